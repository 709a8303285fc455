/*
 * Runs a biometrics flow as a set of pages swapped into contentFrame, where each page is a fresh
 * fragment built by navigateToPage. Pages move the flow on by posting EventBus events, which the
 * subscriber methods turn into navigation, while back presses use a separate fixed mapping. Card
 * taps reach onCardRead and are forwarded only to the card-reading pages. The activity owns two
 * pieces of state, the shared BiometricsDataHolder and currentPage, and saves and restores both
 * across recreation. Each resume reloads the KEY2 card key from the keystore and registers for
 * events, and each pause unregisters.
 */
package com.cyraria.oneapp.activity.biometrics;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.biometrics.events.BiometricsListPageEvent;
import com.cyraria.oneapp.activity.biometrics.events.BiometricsReadEvent;
import com.cyraria.oneapp.activity.biometrics.events.NewBiometricsSaveEvent;
import com.cyraria.oneapp.activity.biometrics.fragments.BaseBiometricsPageFragment;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IBiometricsDataHolder;
import com.cyraria.oneapp.activity.interfaces.IHandlerProvider;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.BiometricsDataHolder;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As IHandlerProvider it hands fragments a Handler built in onCreate, so posted runnables run on
 * the thread that created the activity.
 */
public class EmbeddedBiometricsActivity extends NFCReceiverActivity implements IBiometricsDataHolder, IHandlerProvider {

    public static final String PARAM_KEY_NEW_FINGER_DATA = "PARAM_KEY_NEW_FINGER_DATA";
    public static final String PARAM_KEY_NEW_FACE_DATA = "PARAM_KEY_NEW_FACE_DATA";

    private ImageView btn_redrose;
    private FrameLayout contentFrame;
    private FrameLayout topContainer;

    private LinearLayout bottomPanel;
    FragmentManager fragmentManager;
    /**
     * Stays null until resetBiometricsDataHolder runs or a saved state restores it; fragments
     * reach it through getBiometricsDataHolder.
     */
    BiometricsDataHolder mBiometricsDataHolder;
    /**
     * Changed only from the commit callback in navigateToPage, so it names the page actually shown
     * rather than one still pending.
     */
    private FragmentType currentPage;

    private ImageButton backButton;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_biometrics_settings);
        fragmentManager = getSupportFragmentManager();
        btn_redrose = findViewById(R.id.btn_redrose);
        bottomPanel = findViewById(R.id.bottomPanel);
        topContainer = findViewById(R.id.topContainer);
        backButton = findViewById(R.id.exitButton);
        // Only on first creation; after recreation onRestoreInstanceState chooses the page
        // instead.
        if (savedInstanceState == null) {
            navigateToPage(FragmentType.READ_NFC_FOR_BIOMETRICS_LIST, false);
        }
        seListeners();

    }

    private void seListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps a second tap from calling finish again on an activity that is already
                // closing.
                if (!EmbeddedBiometricsActivity.this.isFinishing() && !EmbeddedBiometricsActivity.this.isDestroyed()) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Card reads stay blocked from start until a page allows them, as the list-reading page
        // does in its onResume.
        blockNFCTag();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The holder is stored as Serializable and cast back to BiometricsDataHolder on restore,
        // so it must stay serializable.
        outState.putSerializable("activityParams", mBiometricsDataHolder);
        outState.putSerializable("currentPage", currentPage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mBiometricsDataHolder = (BiometricsDataHolder) savedInstanceState.getSerializable("activityParams");
            currentPage = (FragmentType) savedInstanceState.getSerializable("currentPage");
        }
        // No saved page, or a null one, falls back to the first card-reading page.
        if (currentPage == null) {
            currentPage = FragmentType.READ_NFC_FOR_BIOMETRICS_LIST;
        }
        // Navigates again after restore, replacing whatever fragment the system put back, except a
        // restored capture page, which keeps its biometric type.
        if (currentPage != FragmentType.BIOMETRICS_NEW_CAPTURE
                || fragmentManager.findFragmentById(R.id.contentFrame) == null) {
            navigateToPage(currentPage, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so keystore changes made while the activity was paused take
        // effect before the next card read.
        setNFCReaderBaseKeys();
        // Registering here and unregistering in onPause means navigation events are handled only
        // while the activity is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    @Override
    public void onCardRead(NFCCardReader2 reader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException, BiometricDataException {
        // Only the three card-reading page types get the reader; a tap while the list or capture
        // page is shown is silently ignored.
        Fragment currentFrag = fragmentManager.findFragmentById(R.id.contentFrame);
        if (currentFrag != null && currentFrag instanceof IPage) {
            IPage iPage = (IPage) currentFrag;
            FragmentType currentType = iPage.getType();
            switch (currentType) {
                case READ_NFC_FOR_BIOMETRICS_LIST:
                case READ_NFC_FOR_FINGERPRINT_SAVE:
                case READ_NFC_FOR_FACE_SAVE:
                    iPage.onCardRead(reader);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isNFCOptional() {
        return false;
    }

    @Override
    public void onNFCOperationException(Exception exc) {
        // Both branches block NFC while the error dialog is up and allow it again on dismiss, so
        // another tap cannot start a read behind the dialog. A connection loss gets a fixed "card
        // moved" message, and any other exception shows and logs its own message.
        if (exc instanceof DesfireCardConnectionException) {
            blockNFCTag();
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.nfc_card_moved_while_reading), true, new DialogHelper.OnDialogDissmissListener() {
                @Override
                public void onDismiss() {
                    allowNFCTag();
                }
            });
        } else {
            blockNFCTag();
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), exc.getMessage(), true, new DialogHelper.OnDialogDissmissListener() {
                @Override
                public void onDismiss() {
                    allowNFCTag();
                }
            });
            logger.warn(exc.getMessage());
        }
    }


    @Override
    public void onBackPressed() {
        // Read-for-save pages go back to the capture page of the same biometric type, and the
        // capture page goes back to the list. The list and the first reading page use the default
        // back handling, and any other page type ignores the press.
        Fragment currentFrag = fragmentManager.findFragmentById(R.id.contentFrame);
        if (currentFrag != null && currentFrag instanceof IPage) {
            IPage iPage = (IPage) currentFrag;
            FragmentType currentType = iPage.getType();
            switch (currentType) {
                case READ_NFC_FOR_BIOMETRICS_LIST:
                    super.onBackPressed();
                    break;
                case BIOMETRICS_LIST:
                    super.onBackPressed();
                    break;
                case READ_NFC_FOR_FINGERPRINT_SAVE:
                    navigateToPage(FragmentType.BIOMETRICS_NEW_CAPTURE, true, BiometricType.SecugenFP_SG400);
                    break;
                case READ_NFC_FOR_FACE_SAVE:
                    navigateToPage(FragmentType.BIOMETRICS_NEW_CAPTURE, true, BiometricType.RRFace_V1);
                    break;
                case BIOMETRICS_NEW_CAPTURE:
                    navigateToPage(FragmentType.BIOMETRICS_LIST, true);
                    break;

            }
        }

    }

    /**
     * Passes a null biometric type, which is enough for every page except the capture page.
     */
    public void navigateToPage(FragmentType type, boolean addToBackStack) {
        navigateToPage(type, addToBackStack, null);
    }

    /**
     * Builds a new fragment for the type and replaces whatever is in contentFrame. Only the
     * capture page uses biometricType, through BiometricsNewCaptureFragment.getInstance. A type
     * outside the five cases leaves frag null, so nothing is committed and currentPage stays as it
     * was.
     */
    public void navigateToPage(final FragmentType type, boolean addToBackStack, BiometricType biometricType) {
        FragmentTransaction ft;
        ft = fragmentManager.beginTransaction();
        BaseBiometricsPageFragment frag = null;
        switch (type) {
            case READ_NFC_FOR_BIOMETRICS_LIST:
                frag = new NFCReadForBiometricsListFragment();
                break;
            case READ_NFC_FOR_FINGERPRINT_SAVE:
                frag = new NFCReadForFingerPrintsSaveFragment();
                break;
            case READ_NFC_FOR_FACE_SAVE:
                frag = new NFCReadForFaceSaveFragment();
                break;
            case BIOMETRICS_LIST:
                frag = new BiometricsListFragment();
                break;
            case BIOMETRICS_NEW_CAPTURE:
                frag = BiometricsNewCaptureFragment.getInstance(biometricType);
                break;
        }
        if (frag != null) {
            ft.replace(R.id.contentFrame, frag);
            // commit is asynchronous, so currentPage is set when the transaction runs and not when
            // it is only scheduled.
            ft.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    currentPage = type;
                }
            });
            ft.commit();
        }

    }

    private void setNFCReaderBaseKeys() {
        // Values come from a raw Map and are cast to byte[]. KEY2 is replaced only when both the
        // IV and the key are present; otherwise EV1Helper keeps whatever KEY2 it already had.
        Map map = KeystoreRepository.readKeystore(getApp().getDb());
        byte[] newKey2IV = (byte[]) map.get("DF_IV_KEY2");
        byte[] newKey2KEY = (byte[]) map.get("DF_KEY_KEY2");
        if (newKey2IV != null && newKey2KEY != null) {
            EV1Helper.EV1Key.KEY2.setKey(newKey2KEY);
            EV1Helper.EV1Key.KEY2.setIV(newKey2IV);
        }

    }

    @Override
    public BiometricsDataHolder getBiometricsDataHolder() {
        return mBiometricsDataHolder;
    }

    @Override
    public void resetBiometricsDataHolder() {
        // Drops all data from a previous card by swapping in a new, empty holder.
        mBiometricsDataHolder = new BiometricsDataHolder();
    }

    //================================================================== EVENT METHODS

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBiometricsReadEvent(BiometricsReadEvent event) {
        // The list-reading page posts state 1 after a successful card read, which moves the flow
        // to the biometrics list; other states are ignored.
        if (event.state == 1) {
            navigateToPage(FragmentType.BIOMETRICS_LIST, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewBiometricsEntryEvent(BiometricsListPageEvent event) {
        // State 10 opens face capture with RRFace_V1 and 20 opens fingerprint capture with
        // SecugenFP_SG400; any other state does nothing.
        if (event.state == 10) {
            navigateToPage(FragmentType.BIOMETRICS_NEW_CAPTURE, false, BiometricType.RRFace_V1);
        } else if (event.state == 20) {
            navigateToPage(FragmentType.BIOMETRICS_NEW_CAPTURE, false, BiometricType.SecugenFP_SG400);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewBiometricsSaveEvent(NewBiometricsSaveEvent event) {
        // States 2, 30 and 40 all return to the list. State 20 opens the fingerprint save-read
        // page and 10 the face save-read page, and other values are ignored.
        if (event.state == 2) {
            navigateToPage(FragmentType.BIOMETRICS_LIST, true);
        } else if (event.state == 20) {
            navigateToPage(FragmentType.READ_NFC_FOR_FINGERPRINT_SAVE, false, BiometricType.SecugenFP_SG400);
        } else if (event.state == 10) {
            navigateToPage(FragmentType.READ_NFC_FOR_FACE_SAVE, false, BiometricType.RRFace_V1);
        } else if (event.state == 30) {
            navigateToPage(FragmentType.BIOMETRICS_LIST, true);
        } else if (event.state == 40) {
            navigateToPage(FragmentType.BIOMETRICS_LIST, true);
        }
    }

    @Override
    public void sendToHandler(Runnable runnable) {
        // Queues the runnable, so it runs after the current message on the handler's thread
        // instead of running inline.
        handler.post(runnable);
    }
}
