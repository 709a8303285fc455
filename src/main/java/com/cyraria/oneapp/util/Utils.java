/*
 * Static Android helpers with no shared state apart from the logger. They cover hex and byte
 * conversion, network, battery and device lookups, root shell commands run through su, and
 * decoding images into ImageViews, optionally loaded from the user database on a background task
 * with an LRU cache. Further groups handle locale and translation checks, error and list dialogs,
 * masking, bitmap bounding-box scaling, clamping, and custom-epoch dates. The image helpers share
 * one rule: a null Bitmap shows a dark background colour rather than leaving the old picture. Each
 * method stands alone, so no call order is required.
 */
package com.cyraria.oneapp.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ImageRepository;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.UnitType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * Each byte becomes exactly two hex characters, because values below 0x10 get a leading "0".
     * For example, {0x0A, 0xFF} gives "0aff" with forceLower and "0AFF" without it. An empty array
     * gives "".
     */
    public static String bytesToHex(byte[] buf, boolean forceLower) {
        StringBuilder strbuf = new StringBuilder();
        for (int j = 0; j < buf.length; j++) {
            // Masking turns the signed byte into 0..255; without it, byte -1 would print as
            // "ffffffff" instead of "ff".
            int value = buf[j] & 0xFF;
            if (value < 0x10) {
                strbuf.append("0");
            }
            if (forceLower)
                strbuf.append(Integer.toHexString(value).toLowerCase(Locale.US));
            else
                strbuf.append(
                        Integer.toHexString(value).toUpperCase(Locale.US));
        }
        return strbuf.toString();
    }

    /**
     * An odd-length string gets a leading "0" so the characters pair up. For example, "abc"
     * becomes "0abc" and then {0x0A, 0xBC}. Each pair is decoded as a high nibble shifted left by
     * 4 plus a low nibble.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s.length() % 2 == 1) {
            s = "0" + s;
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit accepts hex letters in either case, so "ab" and "AB" decode alike.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Any failure, including a null str, is swallowed and yields null instead of an exception.
     */
    public static byte[] getUTF8Bytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the first non-loopback address of the requested family, in the order the interfaces
     * enumerate, and "" when none is found or enumeration throws. For IPv6, the zone suffix after
     * '%' is cut off, so "FE80::1%WLAN0" becomes "FE80::1".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Uppercasing affects only IPv6 hex letters and the zone name, since IPv4
                        // text is digits and dots.
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.US);
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index
                                // suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // eat exceptions
        return "";
    }

    /**
     * Uses the same filter as getIPAddress but collects every match. The flag selects one family
     * only: true keeps only IPv4 and false keeps only IPv6. If enumeration throws partway, the
     * addresses gathered so far are returned.
     */
    public static List<String> getAllIPAddresses(boolean preferIPV4) {
        List<String> result = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.US);
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (preferIPV4) {
                            if (isIPv4)
                                result.add(sAddr);
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index
                                // suffix
                                result.add(delim < 0 ? sAddr : sAddr.substring(0, delim));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // eat exceptions
        return result;
    }

    /**
     * Passing a null receiver reads the sticky battery broadcast once without registering
     * anything. The return value is level divided by scale, so level 45 of scale 100 gives 0.45.
     * When status is non-null and non-empty, status[0] is filled with true for charging or full
     * and false otherwise.
     */
    public static float getBatteryStats(Context context, boolean[] status) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        if (status != null && status.length > 0) {
            int se = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            status[0] = se == BatteryManager.BATTERY_STATUS_CHARGING
                    || se == BatteryManager.BATTERY_STATUS_FULL;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (float) level / (float) scale;
    }

    /**
     * Returns the SSID text exactly as WifiInfo reports it, and null when there is no connection
     * info or SSID.
     */
    public static String getSSID(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info != null && info.getSSID() != null) {
            return info.getSSID();
        } else {
            return null;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected or still connecting.
        return !(netInfo == null || !netInfo.isConnectedOrConnecting());
    }

    /**
     * Both branches run a single su command and block on waitFor until it finishes. Any failure,
     * such as su being absent, is only logged, so the caller gets no result to check.
     */
    public static void enableSystemBar(boolean enable) {
        try {
            if (enable) {
                Process proc = Runtime.getRuntime().exec(
                        new String[]{"su", "-c",
                                "am startservice -n com.android.systemui/.SystemUIService"}
                );
                proc.waitFor();
            } else {
                Process proc = Runtime.getRuntime().exec(
                        new String[]{"su", "-c",
                                "service call activity 42 s16 com.android.systemui"}

                );
                proc.waitFor();
            }
        } catch (Exception ex) {
            logger.error("Enabling/disabling system bar request failed! Possible cause: Device not rooted.", ex);
        }
    }

    public static void setRWAccessToAppFolder(Context context, boolean enable, boolean recursive) {
        // The folder is built as the platform data directory plus "/data/" plus this app's package
        // name.
        File file = new File(Environment.getDataDirectory(), "/data/"+context.getPackageName());

        setRWAccessToFolder(enable, file, recursive);
    }

    /**
     * Enabling grants read and write to everyone (ownerOnly false). Disabling first strips read
     * and write for everyone, then gives them back to the owner alone. With recursive set, it
     * walks the whole tree depth-first. The boolean results of the set calls are not checked.
     */
    private static void setRWAccessToFolder(boolean enable, File file, boolean recursive) {
        if(enable) {
            file.setWritable(true, false);
            file.setReadable(true, false);
            logger.warn("Gave full access for remote users to file/dir: "+file.getAbsolutePath());
        } else {
            file.setWritable(false, false);
            file.setReadable(false, false);
            // The order matters: the everyone-off calls also clear the owner bits, so the
            // owner-only grant must come after them.
            file.setWritable(true, true);
            file.setReadable(true, true);
            logger.warn("Revoked access for remote users to file/dir:  "+file.getAbsolutePath());
        }
        if(recursive) {
            File[] files = file.listFiles();
            // listFiles returns null for plain files and unreadable directories, which ends the
            // recursion at that node.
            if(files == null) return ;
            for(int i = 0; i < files.length; i++) {
                setRWAccessToFolder(enable, files[i], recursive);
            }
        }
    }

    /**
     * Finds the launcher activity class and runs "pm clear" and "am start" as one su command
     * joined with &&, so the relaunch runs only if the clear succeeds.
     */
    public static void clearAppDataAndRestart(Context context) {
        logger.info("Clearing app data and restarting!");
        try {
            String packageName = context.getPackageName();
            // A package without a launch intent gives null here; the resulting exception is caught
            // and logged below.
            Intent i = context.getPackageManager().getLaunchIntentForPackage(
                    packageName);
            String className = i.getComponent().getClassName();

            Process proc = Runtime.getRuntime().exec(
                    new String[]{"su", "-c",
                            "pm clear " + packageName + " && am start -n "
                                    + packageName + "/" + className}

            );
            proc.waitFor();
        } catch (Exception ex) {
            logger.error("Enabling/disabling system bar request failed! Possible cause: Device not rooted.", ex);
        }
    }

    /**
     * Sets the adb TCP port property to 5555 or -1, then stops and starts adbd so the daemon
     * rereads it. Success and failure are both reported through a long Toast, the failure one
     * showing the exception message.
     */
    public static void enableRemoteADB(Context context, boolean enable) {
        try {
            final String LISTEN_PORT = "service.adb.tcp.port";
            if (enable) {
                Process proc = Runtime.getRuntime().exec(
                        new String[]{"su", "-c", "setprop " + LISTEN_PORT + " 5555"}
                );
                proc.waitFor();
            } else {
                Process proc = Runtime.getRuntime().exec(
                        new String[]{"su", "-c", "setprop " + LISTEN_PORT + " -1"}

                );
                proc.waitFor();
            }
            // The daemon restart runs for both enable and disable, after the property has been
            // set.
            Process proc = Runtime.getRuntime().exec(
                    new String[]{"su", "-c", "stop adbd"}
            );
            proc.waitFor();
            proc = Runtime.getRuntime().exec(
                    new String[]{"su", "-c", "start adbd"}

            );
            proc.waitFor();
            Toast toast = Toast.makeText(context, enable ? "Enabled Remote ADB at port 5555"
                    : "Disabled Remote ADB", Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception ex) {
            Toast toast = Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;

        return release;
    }

    /**
     * Reads this app's own package info, so NameNotFoundException is not expected here; it is
     * rethrown unchecked rather than returned as a sentinel.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it, for example "samsung" plus
     * "SM-G950F" gives "Samsung SM-G950F". The prefix check is case-sensitive.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is uppercased and the rest is kept as given; null or empty gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void vibrate(final Context context) {
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms and needs the VIBRATE permission.
        v.vibrate(500);
    }

    /**
     * An AppCompatActivity context gets DialogHelper's fail dialog. Any other context shows a
     * plain non-cancelable AlertDialog with an OK button, after beeping and vibrating when the
     * application is a RedRoseApp. It also passes the message to DialogHelper.sendAcraLog and logs
     * a warning.
     */
    public static void displayErrorMessage(final Context context, int titleResId, String messageToDisplay) {
        if (context instanceof AppCompatActivity) {
            DialogHelper.showFailDialog((AppCompatActivity) context, context.getString(titleResId), messageToDisplay);
        } else {
            if(context.getApplicationContext() instanceof RedRoseApp) {
                ((RedRoseApp)context.getApplicationContext()).playNegativeBeep();
                Utils.vibrate(context);
            }
            DialogHelper.sendAcraLog(context, messageToDisplay);
            // The throwaway Exception only captures the caller's stack trace in the log entry.
            logger.warn(messageToDisplay, new Exception());
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(titleResId)).setMessage(messageToDisplay)
                    .setIconAttribute(android.R.attr.alertDialogIcon).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // The listener is empty because the positive button dismisses the dialog
                        // by itself.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false);
            alertDialog.show();
        }
    }

    public static void displayErrorMessage(final Context context, String messageToDisplay) {
        displayErrorMessage(context, R.string.utility_dialog_title_generic_error, messageToDisplay);
    }

    /**
     * Unlike displayImage, a null array leaves whatever the view already shows.
     */
    public static void displayProfileImage(ImageView imgView, byte[] image) {
        if(image == null) return;
        displayImage(imgView, BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    public static void displayImage(ImageView imgView, byte[] image) {

        // A decode failure yields a null bitmap, which the Bitmap overload turns into the dark
        // background.
        if(image != null)
            displayImage(imgView, BitmapFactory.decodeByteArray(image, 0, image.length));
        else
            clearImage(imgView);
    }

    /**
     * Decodes the bytes, then crops and scales them to exactly dstWidth by dstHeight through
     * rescaleBitmap. A null array or an undecodable one leaves the view showing the dark
     * background.
     */
    public static void displayScaledImage(ImageView imgView, byte[] image, int dstWidth,
                                          int dstHeight) {
        if(image != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
            if(bm != null)
                bm = rescaleBitmap(bm, dstWidth, dstHeight);
            else
                clearImage(imgView);
            displayImage(imgView, bm);
        } else
            clearImage(imgView);
    }

    public static void displayProfileImage(ImageView imgView, Bitmap image) {
        // A null bitmap is ignored here, so the previous profile picture stays.
        if(image == null) return ;
        imgView.setImageBitmap(image);
    }

    public static void displayImage(ImageView imgView, Bitmap image) {

        if(image == null)
            imgView.setImageResource(android.R.color.background_dark); // without this, if image is null, then we still show old images
        else
            imgView.setImageBitmap(image);
    }

    public static void clearImage(ImageView imgView) {
        displayImage(imgView, (Bitmap) null);
    }

    /**
     * JPEG at quality 80, so any transparency in the drawable is lost.
     */
    public static byte[] imageToBytes(BitmapDrawable drawable) {
        return imageToBytes(drawable.getBitmap());
    }

    public static byte[] imageToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }

    /**
     * Probes every locale the runtime knows through isTranslationExist, creating one configuration
     * context per locale, so each call does substantial work.
     */
    public static ArrayList<Locale> getAvailableTranslations(Context context) {
        ArrayList<Locale> trans = new ArrayList<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (int i = 0; i < locales.length; i++) {
            if (isTranslationExist(context, locales[i])) {
                trans.add(locales[i]);
            }
        }
        return trans;
    }

    /**
     * @param context   : an instance of {@link Context} you can retrieve wherever
     * @param locale    : an instance of {@link Locale} you want to test
     * @param stringRes : the id of a string in your res directory. for
     *                  instance R.string.an_id
     * @return : The translated string for the {@code locale} given
     */
    public static String translateByLocale(Context context, Locale locale, int stringRes) {

        // keep the current configuration
        Configuration readOnlyConfig = context.getResources().getConfiguration();

        // retrieve a new configuration based on the current one
        Configuration conf = new Configuration(readOnlyConfig);

        // change the locale
        conf.setLocale(locale);

        // create a new context for the new locale
        Context localizedContext = context.createConfigurationContext(conf);

        // Android resource lookup falls back to less specific folders, ending at the default
        // values, when the locale has no exact match.
        return localizedContext.getResources().getString(stringRes);
    }

    /**
     * @return: boolean that tells if the string based on a {@code locale} is
     * available.
     */
    public static boolean isTranslationExist(final Context context, final Locale locale) {
        // A locale counts as translated only when its own language_code string equals
        // locale.toString(), ignoring case. A locale without its own resources receives a fallback
        // value, which matches only a locale whose code equals that value.
        String str = translateByLocale(context, locale, R.string.language_code);
        return locale.toString().equalsIgnoreCase(str);
    }

    /**
     * Check if a {@link Service} is running
     *
     * @return boolean true in case, the service is found
     */
    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE removes the list limit. On newer Android versions, getRunningServices
        // reports only the caller's own services.
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            // Matches on the fully qualified class name of the running service component.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thumbnail extraction from a bitmap.
     *
     * @return the scaled bitmap
     */
    public static Bitmap rescaleBitmap(Bitmap original, int requiredWidth, int requiredHeight) {
        // extractThumbnail scales and centre-crops to exactly the requested size, so the aspect
        // ratio is kept by cutting edges.
        return ThumbnailUtils.extractThumbnail(original, requiredWidth, requiredHeight);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Displays a Bitmap, scaled down for a view, from an image blob
     * in a local DB. The image is loaded in a background task.
     */
    public static void displayScaledImageAsync(ImageView imgView, String imgId,
                                               SQLiteUserDatabaseWrapper db) {
        displayScaledImageAsync(imgView, imgId, db, null);
    }

    /**
     * On a cache hit the bitmap is shown at once on the calling thread. Otherwise an
     * ImageDisplayTask loads it, and the cache key is the image id.
     */
    public static void displayScaledImageAsync(ImageView imgView, String imgId,
                                               SQLiteUserDatabaseWrapper db,
                                               LruCache<String, Bitmap> cache) {
        if(cache != null) {
            Bitmap bmp = cache.get(imgId);
            if(bmp != null) {
                displayImage(imgView, bmp);
                return;
            }
        }
        // The id is passed again as the task argument and read back as args[0] in doInBackground.
        new ImageDisplayTask(imgView, db, cache, imgId).execute(imgId);
    }

    /**
     * Reads an image row from the user database off the main thread, decodes and crops it to the
     * view size, then shows it and fills the cache on the main thread.
     */
    private static class ImageDisplayTask extends AsyncTask<Object, Void, Bitmap> {
        private ImageView container;
        LruCache<String, Bitmap> memoryCache;
        String imageId;
        private int width, height;
        private SQLiteUserDatabaseWrapper db;

        public ImageDisplayTask(ImageView container, SQLiteUserDatabaseWrapper db,
                                LruCache<String, Bitmap> memoryCache, String imageId) {
            this.container = container;
            // The size is read when the task is created, before the view may have been laid out,
            // so it can still be 0.
            this.width = container.getWidth();
            this.height = container.getHeight();
            this.db = db;
            this.memoryCache = memoryCache;
            this.imageId = imageId;
        }

        @Override
        protected Bitmap doInBackground(Object... args) {

            String imgId = (String) args[0];
            // A view not yet measured reports 0, so 100 px is used instead to keep the crop size
            // positive.
            if (width == 0)
                width = 100;
            if (height == 0)
                height = 100;
            Bitmap bmp = null;
            // Runs on the background thread; a missing row leaves bmp null, which shows the dark
            // background.
            Image imageEntity = ImageRepository.readImage(db, imgId);
            if (imageEntity != null) {
                bmp = BitmapFactory.decodeByteArray(imageEntity.getImage(), 0, imageEntity.getImage().length);
                if (bmp != null)
                    bmp = Utils.rescaleBitmap(bmp, width, height);
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Only non-null results are cached, and an entry already put by another task for the
            // same id is not overwritten.
            if (memoryCache != null && result != null && memoryCache.get(imageId) == null)
                memoryCache.put(imageId, result);
            displayImage(container, result);
            super.onPostExecute(result);
        }

    }

    /**
     * Lists every available translation with its name written in its own language, and on a pick
     * switches the locale through BaseActivity.setLocale before calling run. The activity must
     * therefore be a BaseActivity and, for the error path, an AppCompatActivity. An exception from
     * run is shown in a fail dialog.
     */
    public static void changeLanguage(final Activity activity, final Callable<?> run) {
        int numLanguages = getAvailableTranslations(activity).size();
        CharSequence[] langNames = new CharSequence[numLanguages];
        for(int i=0; i<numLanguages; i++) {
            Locale l = getAvailableTranslations(activity).get(i);
            String lang = l.getDisplayName(getAvailableTranslations(activity).get(i));
            // the "lv" locale is shown as Karen
            if(StringUtils.equals(l.toString(), "lv"))
                lang = "Karen";
            // StringUtils.capitalize uppercases only the first letter of the display name.
            langNames[i] = StringUtils.capitalize(lang);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.utility_dialog_change_language_title));
        builder.setItems(langNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ((BaseActivity) activity).setLocale(getAvailableTranslations(activity).get(item).getLanguage(), false);
                try {
                    run.call();
                } catch(Exception e) {
                    DialogHelper.showFailDialog((AppCompatActivity)
                            activity, activity.getString(R.string.dialog_title_generic_error),
                            e.getMessage());
                }
            }
        });
        builder.show();
    }

    public static String currencyDisplayFormat(BigDecimal number) {
        // Formats with US grouping and two decimals through a double, for example 1234567.891
        // becomes "1,234,567.89".
        return String.format(Locale.US, "%1$,.2f", number.doubleValue());
    }

    public static void printToPopup(Activity activity, StringBuilder sb) {
        AlertDialog d = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setMessage(sb.toString())
                .show();
        // The message TextView exists only after show() has created the dialog's views, so this
        // lookup must follow show().
        TextView messageTV = d.findViewById(android.R.id.message);
        messageTV.setTextSize(14);
        messageTV.setTypeface(Typeface.MONOSPACE);
    }

    /**
     * Returns "" for monetary unit types while the client setting hides currency types, and
     * otherwise the unit's own display name.
     */
    public static String getUnitTypeDisplayName(SQLiteAppDatabaseWrapper db, UnitType unitType) {
        boolean hideCurrencyTypes = ClientSettingRepository.getHideCurrencyTypes(db);
        if(unitType.isMonetaryType()
                && hideCurrencyTypes)
            return "";
        return unitType.getDisplayName();
    }

    /**
     * Reads a static int field by name through reflection, for example an id field of a generated
     * resource class. The object passed to getInt is ignored for static fields. Any lookup or
     * access failure becomes an unchecked RuntimeException.
     */
    public static int getResId(String variableName, Class<?> cls) {
        try {
            int id = 0;
            Field idField = cls.getDeclaredField(variableName);
            id = idField.getInt(idField);
            return id;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shrinks to fit within target while keeping the aspect ratio, and never enlarges. For
     * example, 400x200 into 100x100 gives ratios 0.25 and 0.5, so the smaller 0.25 yields 100x50.
     * The scaling call passes false, so the bitmap is not filtered.
     */
    public static Bitmap scaleBitmapToBoundingBox(Bitmap srcBitmap, Dimension target) {
        Dimension dimension = new Dimension(srcBitmap.getWidth(), srcBitmap.getHeight());
        Dimension result = calculateAspectRatioBoundingSize(dimension, new Dimension(target.width, target.height));
        // Dimension does not override equals, so this is an identity check. It is false only when
        // the calculation returned a new object, because an image that already fits comes back as
        // the same srcSize instance.
        if (!result.equals(dimension))
            return Bitmap.createScaledBitmap(srcBitmap, result.width, result.height, false);
        else
            return srcBitmap;
    }

    private static Dimension calculateAspectRatioBoundingSize(Dimension srcSize,
                                                              Dimension bounds) {

        if (srcSize.width <= bounds.width && srcSize.height <= bounds.height)
            return srcSize;

        // A zero source side gives ratio 0, so the minimum is 0 and the result is 0x0 whenever the
        // other side overflows the bounds.
        final double ratio1 = srcSize.width != 0 ? ((double) bounds.width / (double) srcSize.width)
                : 0;
        final double ratio2 = srcSize.height != 0 ? ((double) bounds.height / (double) srcSize.height)
                : 0;
        final double ratio = Math.min(ratio1, ratio2);

        // Casting to int truncates toward zero, so the result never rounds up past the bounds.
        Dimension result = new Dimension((int) (srcSize.width * ratio),
                (int) (srcSize.height * ratio));

        if ((result.width > bounds.width) || (result.height > bounds.height))
            logger.error("Programming error result exceeded bounding size");

        return result;
    }

    /**
     * A null value returns null and a null min or max is simply skipped. Comparison uses
     * compareTo, so 2.50 and 2.5 count as equal. Min is applied before max, so if min exceeds max
     * the result is max; for example clamp(15, 0, 10) gives 10.
     */
    public static BigDecimal clamp(BigDecimal value, BigDecimal min, BigDecimal max) {
        if (value == null)
            return null;

        if (min != null && value.compareTo(min) < 0) {
            value = min;
        }
        if (max != null && value.compareTo(max) > 0) {
            value = max;
        }
        return value;
    }
    public static class Dimension {
        private int width;
        private int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Parses "WIDTHxHEIGHT" with a lowercase x and trims each side, so " 640 x 480 " gives 640
         * by 480. Null input, a missing part or a non-number all end in a RuntimeException that is
         * caught, giving null.
         */
        public static Dimension fromString(String string) {
            try {
                String[] parts = string.split("x");
                return new Dimension(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
            } catch (RuntimeException ignored) {
            }
            return null;
        }

    }

    public static String getDeviceUID(Context context) {
        // ANDROID_ID comes from secure settings and may be null if the provider has no value.
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return deviceId;
    }


    /**
     * Returns "" unless READ_PHONE_STATE is granted. On Android O and later it tries getImei, then
     * getMeid when that is empty, and turns null into "". Older versions use getDeviceId, whose
     * result is returned unchanged.
     */
    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei();
                    if(TextUtils.isEmpty(imei))
                        imei = telephonyManager.getMeid();
                    if (imei == null)
                        imei = "";
                } else {
                    imei = telephonyManager.getDeviceId();
                }
            }
        } catch (SecurityException unlikely){
            imei = "";
        }

        return imei;
    }

    public static String getCurrentVersion(Context context){
        String result = "";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Keeps the version name up to the first underscore and prefixes "v", so "2.3.1_beta"
            // gives "v2.3.1". String.valueOf turns a null name into the text "null".
            result = "v"+String.valueOf(pInfo.versionName).split("_")[0];
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

        return result;
    }

    public static Bitmap getLogo(Context context, String imageName) {
        if(TextUtils.isEmpty(imageName)) {
            return null;
        }
        try {
            // Reads from the assets folder "logo/"; a missing file gives null through the
            // IOException branch, and undecodable data also yields null from decodeStream.
            InputStream in = context.getAssets().open("logo/" +imageName);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Keeps the first and last characters and masks everything between. For example, "secret" with
     * "*" gives "s****t". Two characters give the first character plus one mask, one character
     * comes back unchanged, and null or empty gives "".
     */
    public static String maskWord(String word, String maskCharacter) {
        if(word == null || word.length() == 0)
            return "";
        if(word.length() == 1)
            return word;
        else if(word.length() == 2)
            return word.charAt(0) + maskCharacter;
        else {
            String mask= StringUtils.repeat(""+maskCharacter, word .length() - 2);
            return word.charAt(0) + mask + word.charAt(word.length() - 1);
        }
    }

    /**
     * StringTokenizer treats each character of delimiter as a separator and drops empty tokens, so
     * runs of separators collapse. Tokens are masked with "*" and rejoined with the full delimiter
     * string, for example "John Smith" with " " gives "J**n S***h".
     */
    public static String maskMultiWord(String word, String maskCharacter, String delimiter) {
        String words = "";
        StringTokenizer st = new StringTokenizer(word, delimiter);
        while(st.hasMoreTokens()) {
            String currWord = st.nextToken();
            if(words.length() == 0)
                words = maskWord(currWord, "*");
            else
                words += delimiter + maskWord(currWord, "*");
        }
        return words;
    }

    public static String convertStringToValidFilename(String string) {
        // Trims, turns each whitespace character into "_", then deletes anything outside letters,
        // digits, "_", "." and "-". For example, "My File (1).txt" gives "My_File_1.txt".
        return string.trim().replaceAll("[\\s]", "_").replaceAll("[^a-zA-Z0-9_.-]", "");
    }

    /**
     * Calls the non-public isWifiApEnabled method of WifiManager through reflection; any
     * reflection failure is rethrown unchecked carrying only the message.
     */
    public static boolean isWifiHotspotOpen(Context context) {
        boolean isOpen = false;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            isOpen = (Boolean) method.invoke(manager);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e.getMessage());
        }
        return isOpen;
    }


    /**
     * True only when the package is installed and its version code is at least minVersion. Android
     * P and later use the long version code, and older versions use the int field.
     */
    public static boolean isVersionOfPackageValid(Context ctx, String packageName, long minVersion) {

        long packageVersion = 0l;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                packageVersion = packageInfo.getLongVersionCode();
            }else{
                packageVersion = packageInfo.versionCode;
            }
            if(packageVersion >= minVersion)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return false;
    }

    public static boolean isActivityExistForIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity with this intent could launch.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * customDate counts seconds after ExternalizableHelper.customEpoch, and negative values reach
     * back before it.
     */
    public static Date fromCustomEpochDate(int customDate){
        return ExternalizableHelper.customEpoch.plusSeconds(customDate).toDate();
    }

    public static int toCustomEpochDate(Date date) {
        DateTime dt = new DateTime(date.getTime());
        // Inverse of fromCustomEpochDate: a date 90 seconds after the custom epoch gives 90. An
        // int of seconds spans about 68 years on either side of the epoch.
        return Seconds.secondsBetween(ExternalizableHelper.customEpoch, dt).getSeconds();
    }

    /**
     * Writes the lowest size bytes of value big-endian and silently drops the higher ones. For
     * example, 0x012345 with size 2 gives {0x23, 0x45}. A size below 1 gives null, and a size
     * above 4 gives an all-zero array of that length.
     */
    public static byte[] intToLimitedByteArray(int value, int size){
        if(size < 1)
            return null;
        byte[] result = new byte[size];
        if(size == 1){
            result[0] = (byte) ((value >> 0) & 0xff);
        }else if(size == 2){
            result[1] = (byte) ((value >> 0) & 0xff);
            result[0] = (byte) ((value >> 8) & 0xff);
        }else if(size == 3){
            result[2] = (byte) ((value >> 0) & 0xff);
            result[1] = (byte) ((value >> 8) & 0xff);
            result[0] = (byte) ((value >> 16) & 0xff);
        }else if(size == 4) {
            result[3] = (byte) ((value >> 0) & 0xff);
            result[2] = (byte) ((value >> 8) & 0xff);
            result[1] = (byte) ((value >> 16) & 0xff);
            result[0] = (byte) ((value >> 24) & 0xff);
        }
        return result;
    }

    /**
     * Reads 2 to 4 bytes big-endian, treating each byte as unsigned, so {0x01, 0x00} gives 256,
     * and a 4-byte array with the top bit set gives a negative int. This reverses
     * intToLimitedByteArray for those sizes. Null or empty gives 0, and any other length returns
     * the first byte as a signed value.
     */
    public static int byteArrayToInt(byte[] byteArray){
        if(byteArray == null || byteArray.length == 0)
            return 0;

        int ff = 0xff;
        int result=0;
        if (byteArray.length == 4)
            result = (byteArray[0] & ff) <<24 | (byteArray[1] & ff) << 16 | (byteArray[2] & ff) << 8  | (byteArray[3] & ff) << 0 ;
        else if (byteArray.length == 3)
            result = (byteArray[0] & ff) <<16 | (byteArray[1] & ff) << 8  | (byteArray[2] & ff) << 0 ;
        else if (byteArray.length == 2)
            result = (byteArray[0] & ff) <<8  | (byteArray[1] & ff) << 0 ;
        else
            return byteArray[0];
        return result;
    }

    /**
     * A commons-lang ToStringStyle that drops the class name and identity hash and puts each field
     * on its own line. Each field is preceded by a blank line and "*", and its name is followed by
     * "*: " before the value.
     */
    public static class CustomToStringStyle extends ToStringStyle {
        private static final long serialVersionUID = 1L;

        /**
         * <p>Constructor.</p>
         *
         * <p>Use the static constant rather than instantiating.</p>
         */
        CustomToStringStyle() {
            super();
            this.setUseClassName(false);
            this.setUseIdentityHashCode(false);
            this.setFieldSeparator("\n\n*");
            // With the separator also placed before the first field, every field, including the
            // first, starts on a fresh line.
            this.setFieldSeparatorAtStart(true);
            setFieldNameValueSeparator("*: ");
        }

        /**
         * <p>Ensure <code>Singleton</code> after serialization.</p>
         *
         * @return the singleton
         */
        private Object readResolve() {
            // Deserialization hands back the shared constant instead of a second instance.
            return CUSTOM_TO_STRING_STYLE;
        }

        /**
         * The <code>ToStringStyle</code> to use.
         */
        public static final CustomToStringStyle CUSTOM_TO_STRING_STYLE = new CustomToStringStyle();
    }

}
