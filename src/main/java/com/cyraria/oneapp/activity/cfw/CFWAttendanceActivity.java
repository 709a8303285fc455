/*
 * Hosts the CFW attendance flow, showing one page fragment at a time in contentFrame. CFWEvent
 * states posted on the EventBus move the flow forward, and onBackPressed maps each page to the
 * page before it. Pages share state through the CFWDataProvider methods: the CFWDataHolder, the
 * Location instance and the LocationHelper. NFC reads are forwarded only to the barcode/NFC read
 * page. Fingerprint (1201) and face (1202) activity results set the matched bio ID and jump to the
 * result page. The current page, the holder and the location are saved to and restored from the
 * instance-state bundle.
 */
package com.cyraria.oneapp.activity.cfw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.cfw.fragments.BaseCFWFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWAttendanceBarcodeNFCReadFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWAttendanceBiometricFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWAttendanceEntryFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWAttendanceHistoryFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWAttendanceResultFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWSiteListFragment;
import com.cyraria.oneapp.activity.cfw.interfaces.CFWDataProvider;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IImageRecorder;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.events.SoundEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.Arrays;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFWAttendanceActivity extends NFCReceiverActivity implements CFWDataProvider, IImageRecorder {
    private static Logger logger = LoggerFactory.getLogger(CFWAttendanceActivity.class);
    /**
     * A face result below 0.62 fails even when the verified template matches one in the holder.
     */
    private final float DEFAULT_MIN_SIMILARITY = 0.62f;
    /**
     * Intent extra keys. onActivityResult reads only the similarity, result-template and
     * additional-data keys.
     */
    public static final String RETURN_PARAM_SIMILARITY = "similarity";
    public static final String RETURN_PARAM_RESULT_TEMPLATE = "resultTemplate";
    public static final String RETURN_PARAM_RESULT_TEMPLATE_TYPE = "resultTemplateType";
    public static final String RETURN_PARAM_EXIF_EMBEDDED_RESULT_TEMPLATE = "exifEmbeddedResultTemplate";
    public static final String RETURN_PARAM_CAPTURED_IMAGE = "capturedImage";
    public static final String RETURN_PARAM_ADDITIONAL_DATA = "additionalData";

    private FrameLayout contentFrame;
    private AutofitTextView lblDeviceTraceInfo;
    private ImageView btn_redrose;
    private ImageView btnGPSFix;
    private ImageButton exitButton;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. onActivityResult uses it to run the holder update and navigation as
     * a later message.
     */
    Handler handler;

    private FragmentManager fragmentManager;
    /**
     * Changes only when a navigateTo transaction commits. It is saved in onSaveInstanceState so a
     * recreated activity reopens the same page.
     */
    private FragmentType currentPage;

    CFWDataHolder dataHolder;
    /**
     * The same instance is given to LocationHelper and returned by getLocationData, so replacing
     * this reference after onCreate would split the two.
     */
    private Location loc;
    private LocationHelper locationHelper;
    /**
     * Created in onStart and released and nulled in onStop, so they exist only while the activity
     * is started.
     */
    MediaPlayer mpFail;
    MediaPlayer mpSuccess;

    public CFWAttendanceActivity() {
        loc = new Location();
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives a fresh holder on every create. When a bundle is present, the restored holder
        // replaces it below.
        resetData();
        setContentView(R.layout.activity_cfw_attendance);
        fragmentManager = getSupportFragmentManager();
        contentFrame = findViewById(R.id.contentFrame);
        lblDeviceTraceInfo = (AutofitTextView) findViewById(R.id.lblDeviceTraceInfo);
        btn_redrose = (ImageView) findViewById(R.id.btn_redrose);
        btnGPSFix = (ImageView) findViewById(R.id.btnGPSFix);
        exitButton = findViewById(R.id.exitButton);

        // Restore rules: with no saved holder, start over with a new holder on the history page;
        // with a saved holder but no page, keep the holder and still open history.
        if (savedInstanceState != null) {
            dataHolder = (CFWDataHolder) savedInstanceState.getSerializable("dataHolder");
            currentPage = (FragmentType) savedInstanceState.getSerializable("currentPage");
            loc = (Location) savedInstanceState.getSerializable("location");

            if (dataHolder == null) {
                dataHolder = new CFWDataHolder();
                currentPage = FragmentType.CFW_ATTENDANCE_HISTORY;
            } else {
                if (currentPage == null) currentPage = FragmentType.CFW_ATTENDANCE_HISTORY;
            }
        } else {
            currentPage = FragmentType.CFW_ATTENDANCE_HISTORY;
        }

        // Built after the restore, so the helper fills the same loc instance that
        // getLocationData returns.
        locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.cfw, btnGPSFix, loc);

        // A restored activity recreates the saved page as a new fragment.
        navigateTo(currentPage, false, 0);
        setListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("currentPage", currentPage);
        bundle.putSerializable("dataHolder", dataHolder);
        bundle.putSerializable("location", loc);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with detach in onPause, so location capture runs only while the activity is in
        // the foreground.
        locationHelper.attach();


    }


    @Override
    protected void onPause() {
        locationHelper.detach();
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Tag reading starts blocked on each start. Here allowNFCTag is only called when a fail
        // dialog is dismissed.
        blockNFCTag();
        // Registration is paired with unregister in onStop, so onEvent and onSoundEvent receive
        // events only while the activity is started.
        EventBus.getDefault().register(this);

        try {

            // The null checks keep existing players. After onStop has nulled them, the next
            // onStart builds new ones. A creation failure is swallowed and leaves the player null.
            if (mpFail == null) mpFail = MediaPlayer.create(this, R.raw.negativebeep);
            if (mpSuccess == null) mpSuccess = MediaPlayer.create(this, R.raw.ok);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        try {
            // Each player is nulled after release so the next onStart recreates it instead of
            // reusing a released player.
            if (mpFail != null) mpFail.release();
            mpFail = null;
            if (mpSuccess != null) mpSuccess.release();
            mpSuccess = null;
        } catch (Exception ignored) {
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    private void setListeners() {
        // The exit button goes through onBackPressed, so it follows the same per-page back rules
        // as the system back key.
        exitButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
               onBackPressed();
            }
        });
    }

    /**
     * super is never called, so back never pops fragments or finishes by default. Only the history
     * page finishes the activity, and a fragment that is not an IPage makes back do nothing. From
     * the entry page, a confirmation dialog must be accepted before going to the site list.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentFrame);
        if (fragment != null) {
            if (fragment instanceof IPage) {
                IPage page = (IPage) fragment;
                FragmentType type = page.getType();
                switch (type) {

                    case CFW_SITE_LIST:
                        navigateTo(FragmentType.CFW_ATTENDANCE_HISTORY, true, 0);
                        break;

                    case CFW_ATTENDANCE_HISTORY:
                        finish();
                        break;

                    case CFW_ATTENDANCE_BARCODE_NFC_READ:
                        navigateTo(FragmentType.CFW_SITE_LIST, true, 0);
                        break;

                    case CFW_ATTENDANCE_RESULT:
                        navigateTo(FragmentType.CFW_ATTENDANCE_ENTRY, true, 0);
                        break;

                    case CFW_ATTENDANCE_BIOMETRICS:
                        navigateTo(FragmentType.CFW_ATTENDANCE_ENTRY, true, 0);
                        break;

                    case CFW_ATTENDANCE_ENTRY:
                        DialogHelper.showMessageDialog(CFWAttendanceActivity.this, getString(R.string.utility_dialog_title_are_you_sure),
                                getString(R.string.utility_dialog_there_is_unsaved_data),
                                new DialogHelper.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        navigateTo(FragmentType.CFW_SITE_LIST, true, 0);
                                    }
                                }, new DialogHelper.OnDialogButtonClickListener());
                        break;
                }
            }
        }
    }

    /**
     * Always creates a new fragment and replaces the current one without adding to the fragment
     * back stack, so backward moves rely on onBackPressed's mapping. A page type with no case
     * leaves the screen and currentPage unchanged.
     */
    private void navigateTo(FragmentType page, boolean addToHistory, int historyFragmentNumber) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BaseCFWFragment fragment = null;

        switch (page) {
            case CFW_SITE_LIST:
                fragment = new CFWSiteListFragment();
                break;

            case CFW_ATTENDANCE_HISTORY:
                fragment = new CFWAttendanceHistoryFragment();
                break;

            case CFW_ATTENDANCE_BARCODE_NFC_READ:
                fragment = new CFWAttendanceBarcodeNFCReadFragment();
                break;

            case CFW_ATTENDANCE_RESULT:
                fragment = new CFWAttendanceResultFragment();
                break;

            case CFW_ATTENDANCE_BIOMETRICS:
                fragment = new CFWAttendanceBiometricFragment();
                break;

            case CFW_ATTENDANCE_ENTRY:
                fragment = new CFWAttendanceEntryFragment();
                break;
        }

        if (fragment != null) {
            transaction.replace(R.id.contentFrame, fragment);
            // runOnCommit is registered before commit, so currentPage follows the shown page.
            transaction.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    currentPage = page;
                }
            });
            transaction.commit();
        }
    }

    /**
     * Runs on the main thread because it commits fragment transactions. The states map as: 5 to
     * the site list, 4 to the barcode/NFC read page, 6 to entry, 7 to biometrics or the result, 8
     * to history and 70 to the result. Any other state is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CFWEvent event) {
        if (event.state == 5) {
            navigateTo(FragmentType.CFW_SITE_LIST, false, 0);
        } else if (event.state == 4) {
            navigateTo(FragmentType.CFW_ATTENDANCE_BARCODE_NFC_READ, false, 0);
        } else if (event.state == 6) {
            navigateTo(FragmentType.CFW_ATTENDANCE_ENTRY, false, 0);
        } else if (event.state == 7) {
            // biometrics step, or straight to the result when no scanner is used
            BiometricScannerMode scannerMode = getDataHolder().getBiometricScannerMode();
            // A holder with no scanner mode is treated like mode none and skips the biometrics
            // page.
            if (scannerMode == null) {
                navigateTo(FragmentType.CFW_ATTENDANCE_RESULT, false, 0);
            } else {
                switch (scannerMode) {
                    case required:
                    case optional:
                        navigateTo(FragmentType.CFW_ATTENDANCE_BIOMETRICS, false, 0);
                        break;
                    case none:
                        navigateTo(FragmentType.CFW_ATTENDANCE_RESULT, false, 0);
                        break;
                }
            }
        } else if (event.state == 8) {
            navigateTo(FragmentType.CFW_ATTENDANCE_HISTORY, false, 0);
        } else if (event.state == 70) {
            navigateTo(FragmentType.CFW_ATTENDANCE_RESULT, false, 0);
        }
    }


    /**
     * Runs on a background thread. State 1 plays the fail beep and state 2 plays the success beep.
     * An exception, such as from a player left null by onStop or a failed create, is swallowed so
     * no sound plays.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSoundEvent(SoundEvent event) {
        try {
            if (event.state == 1) {
                mpFail.start();
            } else if (event.state == 2) {
                mpSuccess.start();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public CFWDataHolder getDataHolder() {
        return dataHolder;
    }

    @Override
    public void resetData() {
        // Replaces the holder object, so pages that kept the previous holder reference keep seeing
        // the old data.
        dataHolder = new CFWDataHolder();
    }

    @Override
    public Location getLocationData() {
        return loc;
    }

    @Override
    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    /**
     * Reports NFC as optional for this flow.
     */
    @Override
    public boolean isNFCOptional() {
        return true;
    }

    /**
     * A card read reaches a page only while the barcode/NFC read page is shown. On any other page
     * the read is dropped without an error.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException, BiometricDataException {
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentFrame);
        if (fragment != null) {
            if (fragment instanceof IPage) {
                IPage page = (IPage) fragment;
                FragmentType type = page.getType();
                switch (type) {

                    case CFW_ATTENDANCE_BARCODE_NFC_READ:
                        page.onCardRead(cardReader);
                        break;
                }
            }
        }
    }

    /**
     * Every failure posts the fail sound and blocks tag reading until the dialog is dismissed, so
     * a new card cannot be read while the message is shown. A connection exception gets a fixed
     * card-moved message. Any other exception shows and logs its own message.
     */
    @Override
    public void onNFCOperationException(Exception ex) {
        EventBus.getDefault().post(new SoundEvent(1));
        if (ex instanceof DesfireCardConnectionException) {
            blockNFCTag();
            DialogHelper.showFailDialog(CFWAttendanceActivity.this,
                    getString(R.string.dialog_title_generic_error),
                    getString(R.string.nfc_card_moved_while_reading), true, new DialogHelper.OnDialogDissmissListener() {
                        @Override
                        public void onDismiss() {
                            allowNFCTag();
                        }
                    });

        } else {
            blockNFCTag();
            DialogHelper.showFailDialog(CFWAttendanceActivity.this,
                    getString(R.string.dialog_title_generic_error),
                    ex.getMessage(), true, new DialogHelper.OnDialogDissmissListener() {
                        @Override
                        public void onDismiss() {
                            allowNFCTag();
                        }
                    });
            logger.warn(ex.getMessage());
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip both branches and go only to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1201) {
                // fingerprint verification result
                String additionalData = data.getExtras().getString(CFWAttendanceActivity.RETURN_PARAM_ADDITIONAL_DATA);
                String matchedBioId = data.getExtras().getString("matchedBioId");
                // A null matchedBioId extra counts as a failed fingerprint match and stays on the
                // current page.
                if (matchedBioId != null) {

                    final String finalBioId = matchedBioId;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getDataHolder().setBioID(finalBioId);
                            navigateTo(FragmentType.CFW_ATTENDANCE_RESULT, false, 0);
                        }
                    });
                } else {
                    Utils.displayErrorMessage(this, getString(R.string.fingerprint_verification_failed));
                }

            } else if (requestCode == 1202) {
                // face recognition result

                byte[] resultTemplate = (byte[]) data.getSerializableExtra(CFWAttendanceActivity.RETURN_PARAM_RESULT_TEMPLATE);
                float similarity = data.getFloatExtra(CFWAttendanceActivity.RETURN_PARAM_SIMILARITY, 0.0f);
                String additionalData = data.getStringExtra(CFWAttendanceActivity.RETURN_PARAM_ADDITIONAL_DATA);

                byte[] verifiedTemplate = (byte[]) data.getSerializableExtra("verifiedTemplate");
                // Looked up by exact byte match against the holder's templates. It can be null if
                // none matches, which is treated as a failed match.
                String bioID = findBiometricIdOfTemplate(verifiedTemplate);

                // With no result template, nothing is shown and the page stays as it is.
                if (resultTemplate != null) {
                    // Both checks must pass. For example, similarity 0.70 with a matching template
                    // stores its bio ID and opens the result page, while 0.60 shows the failure
                    // message even when the template matches.
                    if (similarity < DEFAULT_MIN_SIMILARITY || bioID == null) {
                        Utils.displayErrorMessage(this, getString(R.string.face_recognition_failed));
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getDataHolder().setBioID(bioID);
                                navigateTo(FragmentType.CFW_ATTENDANCE_RESULT, false, 0);
                            }
                        });

                    }
                }
            }
        }
        // Called for every result, handled or not, so the base activity also receives it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scans the holder's templates in order and returns the bio ID of the first one with identical
     * bytes, or null when none matches.
     */
    private String findBiometricIdOfTemplate(byte[] template) {
        for (BiometricInfoCompact2 info2 : getDataHolder().biometricTemplates) {
            if (Arrays.equals(info2.getTemplate(), template)) return info2.getBioId();
        }
        return null;
    }

    @Override
    public void saveImage(Bitmap savedImage) {
        getDataHolder().setSavedImage(savedImage);
    }
}
