/*
 * Runs a USB fingerprint-scanner screen that either enrolls one finger or checks a finger against
 * templates handed in by the caller, then returns the outcome as the activity result. onResume
 * registers the USB receivers and initializes the SDK, which ends in a USB permission request; the
 * permission broadcast opens and configures the device and starts a finger-present notifier. The
 * notifier callback, possibly off the main thread, scans, grades quality, builds a template and,
 * in check mode, matches it. All screen state lives in the serializable model m so it survives
 * recreation, and each method that touches views reposts itself to the main thread through handler
 * first. A ReentrantLock lets only one finger-present callback work at a time, onPause stops the
 * notifier and closes the device, and onDestroy also closes the library.
 */
package com.cyraria.oneapp.activity;

import SecuGen.FDxSDKPro.JSGFPLib;
import SecuGen.FDxSDKPro.SGAutoOnEventNotifier;
import SecuGen.FDxSDKPro.SGDeviceInfoParam;
import SecuGen.FDxSDKPro.SGFingerInfo;
import SecuGen.FDxSDKPro.SGFingerPresentEvent;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngWriter;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

public class SecugenFingerprintActivity extends BiometricsActivity {
    /**
     * Tags the PendingIntent given to requestPermission and is the only action
     * usbPermissionReceiver listens for, so both uses must stay the same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String TAG = "SecuGen USB2";
    private LinearLayout layoutAccuracy;
    private ProgressBar progressBarAccuracy;
    private TextView textViewInstructions;
    private TextView registerFingerprint;
    private TextView checkFingerprint;
    private Button btnVerify;
    private Button btnRegisterAgain;
    private Button btnComplete;
    /**
     * Placeholder shown in place of a missing registration or check image; it is rebuilt once the
     * device reports its capture size.
     */
    private BitmapDrawable defaultDrawable;

    /**
     * Names for the SDK's numeric result codes; checkError turns any value other than NONE into a
     * SecugenException.
     */
    public enum SecugenError {
        NONE,
        CREATION_FAILED,
        FUNCTION_FAILED,
        INVALID_PARAM,
        NOT_USED,
        DLLLOAD_FAILED,
        DLLLOAD_FAILED_DRV,
        DLLLOAD_FAILED_ALG,
        NO_LONGER_SUPPORTED,
        SYSLOAD_FAILED,
        INITIALIZE_FAILED,
        LINE_DROPPED,
        TIME_OUT,
        DEVICE_NOT_FOUND,
        DRVLOAD_FAILED,
        WRONG_IMAGE,
        LACK_OF_BANDWIDTH,
        DEV_ALREADY_OPEN,
        GETSN_FAILED,
        UNSUPPORTED_DEV,
        FEAT_NUMBER,
        INVALID_TEMPLATE_TYPE,
        INVALID_TEMPLATE1,
        INVALID_TEMPLATE2,
        EXTRACT_FAIL,
        MATCH_FAIL,
        JNI_DLLLOAD_FAILED;

        /**
         * The long is narrowed to int first, so only its low 32 bits pick the case: 54 gives
         * TIME_OUT. A code with no case, such as 300, throws IllegalArgumentException, which is
         * unchecked and so passes through every catch of SecugenException in this class.
         */
        public static SecugenError fromErrorCode(long errorCode)
        {
            int code = (int) errorCode;
            switch (code){
                case 0: return NONE;
                case 1: return CREATION_FAILED;
                case 2: return FUNCTION_FAILED;
                case 3: return INVALID_PARAM;
                case 4: return NOT_USED;
                case 5: return DLLLOAD_FAILED;
                case 6: return DLLLOAD_FAILED_DRV;
                case 7: return DLLLOAD_FAILED_ALG;
                case 8: return NO_LONGER_SUPPORTED;
                case 51: return SYSLOAD_FAILED;
                case 52: return INITIALIZE_FAILED;
                case 53: return LINE_DROPPED;
                case 54: return TIME_OUT;
                case 55: return DEVICE_NOT_FOUND;
                case 56: return DRVLOAD_FAILED;
                case 57: return WRONG_IMAGE;
                case 58: return LACK_OF_BANDWIDTH;
                case 59: return DEV_ALREADY_OPEN;
                case 60: return GETSN_FAILED;
                case 61: return UNSUPPORTED_DEV;
                case 101: return FEAT_NUMBER;
                case 102: return INVALID_TEMPLATE_TYPE;
                case 103: return INVALID_TEMPLATE1;
                case 104: return INVALID_TEMPLATE2;
                case 105: return EXTRACT_FAIL;
                case 106: return MATCH_FAIL;
                case 201: return JNI_DLLLOAD_FAILED;
                default: throw new IllegalArgumentException ("Unknown Error Code " + errorCode);
            }
        }
    }


    /**
     * Carries one SDK error; when overridenMessage is set, displayUnhandledErrorMessage shows it
     * instead of the text derived from the error code.
     */
    public static class SecugenException extends Exception {

        private SecugenError errorCode;
        private String overridenMessage;

        public SecugenError getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(SecugenError errorCode) {
            this.errorCode = errorCode;
        }

        public SecugenException(SecugenError errorCode) {
            this.errorCode = errorCode;
        }

        public String getOverridenMessage() {
            return overridenMessage;
        }

        public void setOverridenMessage(String overridenMessage) {
            this.overridenMessage = overridenMessage;
        }
    }

    /**
     * Filled in onDevicePostInit from the opened device; until then captureSize is null and both
     * sizes are zero, and scanFingerprint, createDefaultDrawable and convertToPng read these
     * values.
     */
    private static final class Config {
        public Size captureSize = null;
        public int maxTemplateSize = 0;
        public int imageDPI = 0;
    }

    /**
     * Immutable width and height pair, equal when both dimensions match. hashCode rotates the
     * width by 16 bits and XORs the height, so 300x400 gives 300 * 65536 ^ 400 = 19661200.
     */
    public static final class Size {
        private final int mWidth;
        private final int mHeight;

        public Size(int width, int height)
        {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth()
        {
            return mWidth;
        }

        public int getHeight()
        {
            return mHeight;
        }

        @Override
        public boolean equals(Object other)
        {
            if (other == null)
            {
                return false;
            }
            if (this == other)
            {
                return true;
            }
            if (!(other instanceof Size))
            {
                return false;
            }

            Size otherSize = (Size) other;
            return (mWidth == otherSize.mWidth && mHeight == otherSize.mHeight);
        }

        @Override
        public String toString() { return mWidth + "x" + mHeight; }

        // assumes width and height are uint16_t
        @Override
        public int hashCode() { return mHeight ^ ((mWidth << (Integer.SIZE / 2)) | (mWidth >>> (Integer.SIZE / 2))); }
    }


    /**
     * Severity of the status line; updateUI maps FAILURE to red, SUCCESS to green, WARNING to
     * orange and INFO to a black background.
     */
    private enum MessageType {
        SUCCESS,
        INFO,
        WARNING,
        FAILURE
    }

    /**
     * REGISTER captures a new template; CHECK matches a capture against registrationTemplates.
     */
    private enum Mode {
        REGISTER,
        CHECK
    }

    /**
     * Outcome of one capture: 8-bit raw pixels, the SDK template, a preview drawable, the two
     * quality values and the status text. success only records whether overallQuality reached the
     * mode's threshold; the other fields are filled either way.
     */
    private static class ScanResult {
        byte[] rawImage;
        byte[] template;
        BitmapDrawable drawable;
        int imageQuality;
        int overallQuality;
        String displayMessage;
        boolean success;
    }

    /**
     * Everything the screen needs after recreation. The bitmaps are transient and are rebuilt from
     * the PNG byte arrays, and the visibility fields hold View constants that updateUI copies onto
     * the widgets.
     */
    private static class ModelData implements Serializable
    {
        private byte[] registrationImageBytes;
        private byte[] checkImageBytes;
        /**
         * In check mode it holds the caller's templates; in register mode it holds at most the
         * template of the latest good scan. finishSuccessfully returns only the first entry.
         */
        private final Vector<BiometricInfoCompact2> registrationTemplates = new Vector<>();
        /**
         * Taken from the launching intent and handed back unchanged in the result.
         */
        private Serializable additionalData;
        private String beneficiaryName;
        private transient Bitmap registrationImage;
        private transient Bitmap checkImage;
        private int btnVerifyVisibility;
        private int btnRegisterAgainVisibility;
        private int btnCompleteVisibility;
        private int registerFingerprintVisibility;
        private String statusMessage;
        private MessageType statusMessageType;
        private Mode mode;
        /**
         * null hides the accuracy bar, a negative value shows it spinning, and zero or more sets
         * its progress and color.
         */
        private Integer lastScanAccuracy;

        public ModelData() {
            super();
            reset();
        }

        /**
         * Synchronized because the finger callback reads the mode while click handlers on the main
         * thread change it.
         */
        public Mode getMode()
        {
            synchronized (this)
            {
                return mode;
            }
        }

        /**
         * Only entering CHECK changes visibilities. With a registration image (local enrollment)
         * Verify is hidden and Register Again shown; without one (templates from the caller) the
         * registration image view is hidden. REGISTER leaves every visibility as it was.
         */
        public void setMode(Mode mode)
        {
            synchronized (this)
            {
                if (mode == Mode.CHECK && registrationImageBytes != null)
                {
                    btnVerifyVisibility = View.GONE;
                    btnRegisterAgainVisibility = View.VISIBLE;
                }
                else if (mode == Mode.CHECK && registrationImageBytes == null)
                {
                    registerFingerprintVisibility = View.GONE;
                }
                this.mode = mode;
            }
        }

        /**
         * setMode(REGISTER) runs first and changes no visibility, then every field gets its
         * default. additionalData and beneficiaryName are left as they are, so caller data
         * survives a Register Again.
         */
        public void reset()
        {
            setMode(Mode.REGISTER);
            registrationImageBytes = null;
            checkImageBytes = null;
            registrationTemplates.clear();
            registrationImage = null;
            checkImage = null;
            btnVerifyVisibility = View.GONE;
            btnRegisterAgainVisibility = View.GONE;
            btnCompleteVisibility = View.GONE;
            registerFingerprintVisibility = View.VISIBLE;
            statusMessage = StringUtils.EMPTY;
            statusMessageType = MessageType.INFO;
            lastScanAccuracy = null;
        }
    }

    /** model data to recycle on activity state change events */
    private ModelData m = new ModelData();

    /**
     * onCreate has already built a fresh model; this swaps in the saved one and decodes both
     * images again, because transient bitmaps come back null after deserialization. The key must
     * match onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        m = (ModelData) savedInstanceState.getSerializable("modelData");
        if (m.registrationImageBytes != null)
        {
            m.registrationImage = BitmapFactory.decodeByteArray(m.registrationImageBytes, 0, m.registrationImageBytes.length);
        }
        if (m.checkImageBytes != null)
        {
            m.checkImage = BitmapFactory.decodeByteArray(m.checkImageBytes, 0, m.checkImageBytes.length);
        }
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The PNG byte arrays travel in the bundle; the transient bitmaps are skipped.
        outState.putSerializable("modelData", m);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stays null if its constructor throws in onCreate, which is why onDestroy checks it before
     * shutting down.
     */
    private JSGFPLib sgfplib;

    private DialogInterface.OnClickListener finishOnOkClicked;
    private BroadcastReceiver usbStateChangeReceiver;
    private BroadcastReceiver usbPermissionReceiver;
    /**
     * Started only after the device is opened in onDevicePostInit and stopped in
     * onDevicePreShutdown.
     */
    private SGAutoOnEventNotifier fingerDetectionListener;

    private Config config = new Config();
    /**
     * Created while the activity is constructed, so its posts run on the main thread; every
     * off-thread UI update goes through it.
     */
    private Handler handler = new Handler();
    /**
     * Held for a whole finger-present callback, including the pause after the scan.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secugen_fingerprint);

        defaultDrawable = createDefaultDrawable();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // reset does not clear additionalData, so it is cleared here before the intent extras are
        // read.
        m.reset();
        m.additionalData = null;

        try {
            // If the SDK wrapper cannot be built the screen closes, and the return keeps the rest
            // of setup from running with a null sgfplib.
            sgfplib = new JSGFPLib((UsbManager) getSystemService(Context.USB_SERVICE));
        } catch (Exception e) {
            Toast.makeText(this, "SYSTEM SERVICE ERROR : USB SERVICE", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (getIntent().getExtras() != null)
        {
            ArrayList<BiometricInfoCompact2> bioTemplates = (ArrayList<BiometricInfoCompact2>) getIntent().getExtras().getSerializable("bioTemplates");
            if (bioTemplates == null)
            {
                // Fall back to the alternative extra name
                bioTemplates = (ArrayList<BiometricInfoCompact2>) getIntent().getExtras().getSerializable("fingerprintTemplates");
            }
            m.additionalData = getIntent().getExtras().getSerializable("additionalData");
            m.beneficiaryName = getIntent().getExtras().getString("memberFullName");
            // Templates from the caller select CHECK. setMode runs while registrationImageBytes is
            // still null, so the registration image view is hidden.
            if (bioTemplates != null)
            {
                m.setMode(Mode.CHECK);
                // Locks the Vector so the clear and addAll happen as one step for other code that
                // synchronizes on it.
                synchronized (m.registrationTemplates)
                {
                    m.registrationTemplates.clear();
                    m.registrationTemplates.addAll(bioTemplates);
                }
            }
            else
            {
                m.setMode(Mode.REGISTER);
            }
        }

        registerFingerprint = (TextView) findViewById(R.id.registerFingerprint);
        checkFingerprint = (TextView) findViewById(R.id.checkFingerprint);
        textViewInstructions = (TextView) findViewById(R.id.textViewInstructions);
        progressBarAccuracy = (ProgressBar) findViewById(R.id.progressBarAccuracy);
        layoutAccuracy = (LinearLayout) findViewById(R.id.layoutAccuracy);
        btnVerify = (Button) findViewById(R.id.btnVerify);
        btnRegisterAgain = (Button) findViewById(R.id.btnRegisterAgain);
        btnComplete = (Button) findViewById(R.id.btnComplete);
        
        // Used after a local enrollment: it switches to CHECK, so the next detected finger is
        // matched against the template just registered.
        btnVerify.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v)
            {
                m.setMode(Mode.CHECK);
                String message = getString(R.string.secugen_fingerprint_please_put_your_finger_onto_the_scanner);
                if (m.beneficiaryName != null)
                {
                    message += " (" + m.beneficiaryName + ")";
                }
                setStatusMessage(message, MessageType.INFO, null);
                updateUI();
            }});
        
        btnRegisterAgain.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v)
            {
                // Wipes images, templates and buttons but keeps the caller's additionalData and
                // name.
                m.reset();
                m.setMode(Mode.REGISTER);
                setStatusMessage(getString(R.string.secugen_fingerprint_please_put_your_finger_onto_the_scanner), MessageType.INFO, null);
                updateUI();
            }});

        btnComplete.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v)
            {
                // No matched template is passed, so the result carries only registration data and
                // additionalData.
                finishSuccessfully(null);
            }});

        finishOnOkClicked = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // Attach starts a new initialization and permission request; detach stops the notifier and
        // closes the device. Only the attach path can throw SecugenException, shown as an error
        // dialog.
        usbStateChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())){
                        onDevicePreInit();
                    }else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())){
                        onDevicePreShutdown();
                    }
                } catch (SecugenException e) {
                    displayUnhandledErrorMessage(e.getErrorCode(), finishOnOkClicked, e.getOverridenMessage());
                }
            }
        };

        // Receives the answer to requestPermission. When granted the device is opened and
        // configured; when denied the screen closes.
        usbPermissionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                UsbDevice usbDevice= intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    onDevicePostInit(usbDevice);
                }
                else
                {
                    log(Level.SEVERE, "usbPermissionReceiver.onReceive() permission denied for device " + usbDevice);
                    finish();
                }
            }
        };

        // The callback may run off the main thread. tryLock fails while another callback holds the
        // lock, so such an event is dropped rather than queued.
        fingerDetectionListener = new SGAutoOnEventNotifier (sgfplib, new SGFingerPresentEvent() {

            @Override
            public void SGFingerPresentCallback(){
                if(lock.tryLock())
                {
                    onFingerDetected();
                    try {
                        // The lock stays held for 3000 ms after the scan, so finger-present events
                        // during that window are ignored.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        
                    }
                    lock.unlock();
                }
            }
        });

        // Initial prompt, with the caller's name in parentheses when one was passed.
        String message = getString(R.string.secugen_fingerprint_please_put_your_finger_onto_the_scanner);
        if (m.beneficiaryName != null)
        {
            message += " (" + m.beneficiaryName + ")";
        }
        setStatusMessage(message, MessageType.INFO, null);
        updateUI();
    }


    /**
     * Needs at least one attached USB device; otherwise it throws with error NONE and an
     * overriding message, so the dialog shows the not-attached text. After Init it requests
     * permission, and the result arrives later in usbPermissionReceiver.
     */
    private void onDevicePreInit() throws SecugenException
    {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if(deviceList == null || deviceList.size()==0){
            SecugenException ex = new SecugenException(SecugenError.NONE);
            ex.setOverridenMessage(getString(R.string.secugen_fingerprint_fingerprint_device_not_attached));
            throw ex;
        }

        // Any result other than zero becomes a SecugenException.
        checkError(sgfplib.Init(255L));

        UsbDevice usbDevice = sgfplib.GetUsbDevice();

        if (usbDevice == null) {
            throw new SecugenException(SecugenError.INITIALIZE_FAILED);
        } else {
            int flags = 0;

            // From API 31 a PendingIntent must state its mutability; a mutable one lets the system
            // add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which usbPermissionReceiver reads.
            if (Build.VERSION.SDK_INT >= 31) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(ACTION_USB_PERMISSION), flags);
            sgfplib.GetUsbManager().requestPermission(usbDevice, pendingIntent);
        }
    }


    /**
     * Runs after permission is granted, in a fixed order: open, read device info, set the template
     * format, read the maximum template size, write the capture settings, then start the notifier.
     * The first SDK failure shows a dialog and the notifier is not started.
     */
    private void onDevicePostInit(UsbDevice usbDevice)
    {
        if (usbDevice != null) {
            log(Level.FINE, "Vendor ID : " + usbDevice.getVendorId() + "\n");
            log(Level.FINE, "Product ID: " + usbDevice.getProductId() + "\n");
        } else {
            // Without a device nothing is opened and the notifier is not started.
            log(Level.SEVERE, "mUsbReceiver.onReceive() Device is null");
            return;
        }

        try
        {
            int id = usbDevice.getDeviceId();
            checkError(sgfplib.OpenDevice(id));

            SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
            checkError(sgfplib.GetDeviceInfo(deviceInfo));

            // captureSize sets the raw buffer size in scanFingerprint and the bitmap size in
            // toGrayscale, so it must be known before the notifier can fire.
            config.captureSize = new Size(deviceInfo.imageWidth, deviceInfo.imageHeight);
            config.imageDPI = deviceInfo.imageDPI;

            // Set before GetMaxTemplateSize, so the reported maximum is read with this format in
            // effect.
            checkError(sgfplib.SetTemplateFormat((short) 512));

            int[] maxSize = new int[1];
            // The SDK writes its answer into the one-element array.
            checkError(sgfplib.GetMaxTemplateSize(maxSize));
            config.maxTemplateSize = maxSize[0];

            // turn on smart capture
            setSmartCapture(true);

            // find out whether the usb connection can handle 64 byte packets
            if(usbDevice.getInterfaceCount() > 0)
            {
                // Only the first endpoint of the first interface is checked; a maximum packet size
                // of 64 or more turns the mode on.
                UsbInterface intf = usbDevice.getInterface(0);
                if(intf.getEndpointCount() > 0)
                {
                    UsbEndpoint endpoint = intf.getEndpoint(0);
                    if (endpoint.getMaxPacketSize() >= 64)
                    {
                        set64ByteUsbPacketMode(true);
                    }
                }
            }

            // Started last, so callbacks only fire once config is fully filled.
            fingerDetectionListener.start();
            // Rebuilt now that captureSize is known, so the placeholder matches the scan
            // dimensions instead of 120x160.
            defaultDrawable = createDefaultDrawable();
            updateUI();
        }
        catch(SecugenException ex)
        {
            displayUnhandledErrorMessage(ex.getErrorCode(), finishOnOkClicked, ex.getOverridenMessage());
        }
    }


    /**
     * Used on USB detach and in onPause. The library itself stays open, so the next onResume can
     * initialize again.
     */
    private void onDevicePreShutdown()
    {
        fingerDetectionListener.stop();
        sgfplib.CloseDevice();
    }


    /**
     * Called only from onDestroy; it closes the device and then releases the library.
     */
    private void onDevicePostShutdown()
    {
        sgfplib.CloseDevice();
        sgfplib.Close();
    }

    /**
     * Reposts itself when called off the main thread, then copies every model field onto the
     * views. When there is no image, both views share the one placeholder drawable.
     */
    public void updateUI()
    {
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    updateUI();
                }});
            return;
        }

        BitmapDrawable registrationDrawable = m.registrationImage != null ? new BitmapDrawable(getResources(), m.registrationImage) : defaultDrawable;
        BitmapDrawable checkDrawable = m.checkImage != null ? new BitmapDrawable(getResources(), m.checkImage) : defaultDrawable;

        // A drawable passed to setCompoundDrawables needs bounds to be drawn; here they match the
        // bitmap's own size, and the image sits below the label.
        registrationDrawable.setBounds(new Rect(0, 0, registrationDrawable.getBitmap().getWidth(), registrationDrawable.getBitmap().getHeight()));
        checkDrawable.setBounds(new Rect(0, 0, checkDrawable.getBitmap().getWidth(), checkDrawable.getBitmap().getHeight()));
        registerFingerprint.setCompoundDrawables(null,null,null,registrationDrawable);
        checkFingerprint.setCompoundDrawables(null,null,null,checkDrawable);
        btnVerify.setVisibility(m.btnVerifyVisibility);
        btnRegisterAgain.setVisibility(m.btnRegisterAgainVisibility);
        btnComplete.setVisibility(m.btnCompleteVisibility);
        registerFingerprint.setVisibility(m.registerFingerprintVisibility);
        textViewInstructions.setText(m.statusMessage);
        if (m.lastScanAccuracy == null)
        {
            layoutAccuracy.setVisibility(View.GONE);
        }
        else
        {
            layoutAccuracy.setVisibility(View.VISIBLE);
            // The -1 passed while capturing lands here and shows an indeterminate bar.
            if (m.lastScanAccuracy < 0)
            {
                progressBarAccuracy.setIndeterminate(true);
                progressBarAccuracy.setProgress(0);
            }
            else
            {
                progressBarAccuracy.setIndeterminate(false);
                progressBarAccuracy.setProgress(m.lastScanAccuracy);
                // The accuracy is used as the hue in degrees: 0 is red and higher scores move
                // toward green, e.g. 75 gives a yellow-green. overallQuality never exceeds 100, so
                // the hue stays between red and yellow-green.
                progressBarAccuracy.getProgressDrawable().setColorFilter(Color.HSVToColor(new float[]{m.lastScanAccuracy, 1.0f, 0.9f}), PorterDuff.Mode.SRC_IN);
            }
        }

        switch (m.statusMessageType)
        {
            case FAILURE:
                textViewInstructions.setBackground(getResources().getDrawable(R.color.red_semi_transparent));
                break;
            case SUCCESS:
                textViewInstructions.setBackground(getResources().getDrawable(R.color.green_semi_transparent));
                break;
            case WARNING:
                textViewInstructions.setBackground(getResources().getDrawable(R.color.orange_semi_transparent));
                break;
            case INFO:
            default:
                textViewInstructions.setBackground(getResources().getDrawable(R.color.black_semi_transparent));
                break;
        }
    }

    /**
     * Opaque white bitmap at the device capture size, or 120x160 before any device info is read.
     */
    public BitmapDrawable createDefaultDrawable()
    {
        Size size;
        if (config.captureSize != null)
        {
            size = config.captureSize;
        }
        else
        {
            size = new Size(120, 160);
        }
        int[] pix = new int[(size.getWidth() * size.getHeight())];
        Arrays.fill(pix, Color.argb(255, 255, 255, 255));
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pix, 0, size.getWidth(), 0, 0, size.getWidth(), size.getHeight());
        return new BitmapDrawable(getResources(), bitmap);
    }


    /**
     * Writes an 8-bit grayscale PNG with no alpha whose size and pixels come from the bundled
     * fingerprint drawable. Text chunks carry the template as single-line Base64 and the biometric
     * type name, and the DPI falls back to 96 when the device reported none. The bytes are kept in
     * the model and returned as registrationImage.
     */
    public byte[] convertToPng(byte[] rawBytes, Size size, int imageDPI, byte[] template) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint_black_192x192);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageInfo info = new ImageInfo(bitmap.getWidth(), bitmap.getHeight(), 8, false, true, false);
        PngWriter writer = new PngWriter(baos, info);
        writer.getMetadata().setDpi(imageDPI > 0 ? imageDPI : 96.0);
        writer.getMetadata().setTimeNow(0);
        writer.getMetadata().setText("template", Base64.encodeToString(template, Base64.NO_WRAP));
        writer.getMetadata().setText("type", BiometricType.SecugenFP_SG400.name());
        for (int y = 0; y < info.rows; y++) {
            ImageLineByte line = new ImageLineByte(info);
            byte[] bacolarr = line.getScanlineByte();
            for (int x = 0; x < info.cols; x++) {
                // The cast keeps the low byte of each ARGB pixel, its blue channel, as the gray
                // value.
                bacolarr[x] = (byte) bitmap.getPixel(x, y);
            }
            writer.writeRow(line);
        }
        writer.end();
        return baos.toByteArray();
    }

    /**
     * Runs on the callback thread while holding the lock. It first shows the capturing status with
     * accuracy -1, then branches on the current mode.
     */
    private void onFingerDetected() {
        try {
            setStatusMessage(getString(R.string.secugen_fingerprint_capturing), MessageType.INFO, -1);
            switch (m.getMode()) {
                case CHECK:
                    ScanResult scanResult = scanFingerprint(new ScanListener()
                    {
                        @Override
                        public void onScanComplete(ScanResult newResult)
                        {
                            m.checkImageBytes = convertToPng(newResult.rawImage, config.captureSize, config.imageDPI, newResult.template);
                            m.checkImage = newResult.drawable.getBitmap();
                            updateUI();
                        }
                    }, Mode.CHECK);
                    // A low-quality scan skips matching, and the warning set by scanFingerprint
                    // stays on screen.
                    if (scanResult.success) {
                        boolean[] matched = new boolean[1];
                        BiometricInfoCompact2 matchedTemplate = null;
                        // Entries with a null or empty template are skipped; the first template
                        // that matches wins and ends the loop.
                        for (BiometricInfoCompact2 template : m.registrationTemplates) {
                            if (template.getTemplate() != null && template.getTemplate().length > 0)
                            {
                                // matched[0] is the SDK's answer for this pair; an SDK error
                                // aborts the loop and surfaces through the catch below.
                                checkError(sgfplib.MatchTemplate(template.getTemplate(), scanResult.template, 5L, matched));
                                if (matched[0])
                                {
                                    matchedTemplate = template;
                                    break;
                                }
                            }
                        }
                        if (matchedTemplate != null)
                        {
                            setStatusMessage(getString(R.string.secugen_fingerprint_fingerprint_matched), MessageType.SUCCESS, scanResult.overallQuality);
                            BiometricInfoCompact2 finalMatchedTemplate = matchedTemplate;
                            // Posted to the main thread because it reads and writes the model. No
                            // registration image means the templates came from the caller, so the
                            // screen finishes at once with the match; otherwise Complete is shown
                            // after a local enroll-and-verify.
                            handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (m.registrationImageBytes == null)
                                                {
                                                    finishSuccessfully(finalMatchedTemplate);
                                                }
                                                else
                                                {
                                                    m.btnCompleteVisibility = View.VISIBLE;
                                                }
                                                updateUI();
                                            }});
                        }
                        else
                        {
                            setStatusMessage(getString(R.string.secugen_fingerprint_fingerprint_does_not_match), MessageType.WARNING, null);
                        }
                    }
                    break;
                case REGISTER:
                default:
                    // Cleared before scanning, so a failed or low-quality scan leaves no template
                    // behind.
                    m.registrationTemplates.clear();
                    updateUI();
                    final ScanResult newScanResult = scanFingerprint(new ScanListener()
                    {
                        @Override
                        public void onScanComplete(ScanResult scanResult)
                        {
                            m.registrationImageBytes = convertToPng(scanResult.rawImage, config.captureSize, config.imageDPI, scanResult.template);
                            m.registrationImage = scanResult.drawable.getBitmap();
                            m.btnVerifyVisibility = View.VISIBLE;
                            updateUI();
                        }
                    }, Mode.REGISTER);
                    // The template is added on the main thread. scanFingerprint already posted
                    // onScanComplete, and the handler runs posts in order, so the image is stored
                    // before the template appears.
                    if (newScanResult != null && newScanResult.success) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                BiometricInfoCompact2 template = new BiometricInfoCompact2();
                                template.setTemplate(newScanResult.template);
                                template.setBiometricType(BiometricType.SecugenFP_SG400);
                                m.registrationTemplates.add(template);
                            }
                        });
                    }
                    break;
            }
        } catch (SecugenException e) {
            // A WRONG_IMAGE result only asks for a retry. Other errors show a dialog whose null
            // listener just dismisses it.
            if (e.getErrorCode() == SecugenError.WRONG_IMAGE)
            {
                setStatusMessage(getString(R.string.secugen_fingerprint_please_retry_and_hold_your_finger_longer), MessageType.FAILURE, null);
            }
            else
            {
                displayUnhandledErrorMessage(e.getErrorCode(), null, e.getOverridenMessage());
            }
        }
    }

    /**
     * Reposts itself to the main thread, then builds the result intent; each extra is added only
     * when its data is present.
     */
    private void finishSuccessfully(BiometricInfoCompact2 matchedTemplate)
    {
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    finishSuccessfully(matchedTemplate);
                }});
            return;
        }

        Intent returnIntent = new Intent();
        if (m.registrationImageBytes != null)
        {
            returnIntent.putExtra("registrationImage", m.registrationImageBytes);
        }
        if (m.additionalData != null)
        {
            returnIntent.putExtra("additionalData", m.additionalData);
        }
        // Only the first template is returned. In check mode with caller templates, this is the
        // caller's first template, not the matched one.
        if (m.registrationTemplates != null && m.registrationTemplates.size() > 0)
        {
            BiometricInfoCompact2 template = m.registrationTemplates.get(0);
            if (template.getTemplate() != null)
            {
                returnIntent.putExtra("registrationTemplate", template.getTemplate());
            }
            returnIntent.putExtra("registrationTemplateType", BiometricType.SecugenFP_SG400.name());
        }
        // Both keys carry the same bioId, and only a non-blank one is sent.
        if (matchedTemplate != null && StringUtils.isNotBlank(matchedTemplate.getBioId()))
        {
            returnIntent.putExtra("matchedBioId", matchedTemplate.getBioId());
            returnIntent.putExtra("matchedFingerId", matchedTemplate.getBioId());
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Always called on the main thread through handler, after the capture has finished.
     */
    private interface ScanListener {
        void onScanComplete(ScanResult result);
    }

    /**
     * Captures, grades, updates the status, builds the preview and template, posts the listener
     * and returns. It returns a result even when quality is too low, so callers must test success.
     */
    private ScanResult scanFingerprint(ScanListener listener, Mode mode) throws SecugenException
    {
        final ScanResult retval = new ScanResult();
        // One byte per pixel, e.g. 260x300 gives a 78000-byte buffer.
        retval.rawImage = new byte[config.captureSize.getWidth() * config.captureSize.getHeight()];
        try
        {
            checkError(sgfplib.GetImage(retval.rawImage));
        }
        catch (NullPointerException exc)
        {
            throw new SecugenException(SecugenError.INITIALIZE_FAILED);
        }

        checkImageQuality(retval.rawImage, config.captureSize, mode, retval);
        setStatusMessage(retval.displayMessage, retval.success ? MessageType.SUCCESS : MessageType.WARNING, retval.overallQuality);

        Bitmap bitmap = toGrayscale(retval.rawImage, config.captureSize);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        retval.drawable = drawable;

        SGFingerInfo fingerInfo = new SGFingerInfo();
        // The measured image quality is passed into template creation.
        fingerInfo.ImageQuality = retval.imageQuality;
        // Sized from config.maxTemplateSize, which stays zero until onDevicePostInit has run.
        retval.template = new byte[config.maxTemplateSize];
        checkError(sgfplib.CreateTemplate(fingerInfo, retval.rawImage, retval.template));
        if (listener != null)
        {
            // Posting hands the listener to the main thread; it runs after this method has
            // returned to the callback thread.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    listener.onScanComplete(retval);
                }});
        }
        return retval;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // sgfplib is null when its constructor failed in onCreate.
        if (sgfplib != null)
        {
            onDevicePostShutdown();
        }
        super.onDestroy();
    }

    /**
     * Paired with onPause: each resume registers both receivers again and restarts initialization,
     * so the device is reopened through a fresh permission broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try{
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbStateChangeReceiver, filter);
            registerReceiver(usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            onDevicePreInit();
        }catch(SecugenException e){
            displayUnhandledErrorMessage(e.getErrorCode(), finishOnOkClicked, e.getOverridenMessage());
        }
    }

    @Override
    protected void onPause()
    {
        // Undoes the registrations made in onResume, then stops the notifier and closes the
        // device.
        unregisterReceiver(usbPermissionReceiver);
        unregisterReceiver(usbStateChangeReceiver);
        onDevicePreShutdown();
        super.onPause();
    }

    /**
     * Combines the SDK image quality with NFIQ: NFIQ n gives (5 - n) * 25, and the smaller of the
     * two becomes overallQuality. For quality 80 and NFIQ 2 it is min(80, 75) = 75, which passes
     * REGISTER (70) and CHECK (40); with NFIQ 4 it is at most 25, which fails both.
     */
    public void checkImageQuality(byte[] rawImage, Size size, Mode mode, ScanResult result) throws SecugenException {
        int[] imageQuality = new int[1];
        checkError(sgfplib.GetImageQuality(size.getWidth(), size.getHeight(), rawImage, imageQuality));
        long nfiq = sgfplib.ComputeNFIQ(rawImage, size.getWidth(), size.getHeight());
        // A result of zero or less is treated as an error.
        if (nfiq <= 0)
        {
            throw new SecugenException(SecugenError.INVALID_PARAM);
        }
        result.imageQuality = imageQuality[0];
        result.overallQuality = Math.min(imageQuality[0], ((5 - (int)nfiq) * 25));
        int requiredScore = mode == Mode.REGISTER ? 70 : 40;
        if (result.overallQuality >= requiredScore)
        {
            result.displayMessage = getString(R.string.secugen_fingerprint_fingerprint_successfully_captured);
            result.success = true;
        }
        else
        {
            result.displayMessage = getString(R.string.secugen_fingerprint_low_fingerprint_quality);
            result.success = false;
        }
    }


    /**
     * Reposts itself when off the main thread. A null accuracy hides the bar, and -1 shows it
     * spinning.
     */
    public void setStatusMessage(String message, MessageType type, Integer accuracy)
    {
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setStatusMessage(message, type, accuracy);
                }});
            return;
        }
        m.statusMessage = message;
        m.statusMessageType = type;
        m.lastScanAccuracy = accuracy;
        updateUI();
    }

    /**
     * true writes 1 and false writes 0; any non-zero SDK result throws SecugenException.
     */
    public void setSmartCapture(boolean enable) throws SecugenException
    {
        checkError(sgfplib.WriteData((byte)5, (byte) (enable ? 1 : 0)));
    }

    public void set64ByteUsbPacketMode(boolean enable) throws SecugenException
    {
        checkError(sgfplib.WriteData((byte)100, (byte) (enable ? 1 : 0)));
    }


    /**
     * The raw buffer must hold exactly width * height bytes. Each gray byte becomes four bytes in
     * R, G, B, A order, the byte order ARGB_8888 uses for copyPixelsFromBuffer, e.g. gray 0x80
     * becomes 0x80, 0x80, 0x80, 0xFF.
     */
    public Bitmap toGrayscale(byte[] mImageBuffer, Size size)
    {
        byte[] Bits = new byte[mImageBuffer.length * 4];
        for (int i = 0; i < mImageBuffer.length; i++) {
            Bits[i * 4] = Bits[i * 4 + 1] = Bits[i * 4 + 2] = mImageBuffer[i]; // copy the gray value into R, G and B
            Bits[i * 4 + 3] = -1;// 0xff, that's the alpha.
        }

        Bitmap bmpGrayscale = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        bmpGrayscale.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
        return  bmpGrayscale;
    }


    /**
     * Reposts itself when off the main thread. An overriding message wins; otherwise
     * DEVICE_NOT_FOUND gets its own text and any other code is named in a generic failure text.
     * The dialog cannot be cancelled, so only OK closes it.
     */
    public void displayUnhandledErrorMessage(final SecugenError errorCode, final DialogInterface.OnClickListener onOkClicked, final String overridenMessage) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            final String overridenExceptionMessage = overridenMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    displayUnhandledErrorMessage(errorCode, onOkClicked, overridenExceptionMessage);
                }});
            return;
        }
        String errorMessage = overridenMessage;
        if (errorMessage == null)
        {
            if (errorCode == SecugenError.DEVICE_NOT_FOUND) {
                errorMessage = getString(R.string.secugen_fingerprint_device_not_supported);
            } else {
                errorMessage = getString(R.string.secugen_fingerprint_fingerprint_device_failure, errorCode.name());
            }
        }
        log(Level.SEVERE, errorMessage);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.utility_dialog_title_generic_error)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onOkClicked)
                .create();
        dlg.show();
    }


    /**
     * Converts every SDK result in this class. A code missing from fromErrorCode throws
     * IllegalArgumentException instead of SecugenException.
     */
    private static void checkError(long errorCode) throws SecugenException
    {
        SecugenError error = SecugenError.fromErrorCode(errorCode);
        if (error != SecugenError.NONE)
        {
            throw new SecugenException(error);
        }
    }


    /**
     * Maps java.util.logging levels onto Android log calls: FINE and below go to debug, CONFIG and
     * INFO to info, WARNING to warn, and SEVERE to error. Levels above SEVERE, such as OFF, are
     * not logged.
     */
    private void log(java.util.logging.Level level, String message)
    {
        if (level.intValue() <= Level.FINE.intValue())
        {
            Log.d(TAG, message);
        }
        else if (level.intValue() <= Level.INFO.intValue())
        {
            Log.i(TAG, message);
        }
        else if (level.intValue() <= Level.WARNING.intValue())
        {
            Log.w(TAG, message);
        }
        else if (level.intValue() <= Level.SEVERE.intValue())
        {
            Log.e(TAG, message);
        }
    }

}
