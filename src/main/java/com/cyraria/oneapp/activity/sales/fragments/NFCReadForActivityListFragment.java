/*
 * Waits for an NFC card tap and performs the initial checkout read that comes before the activity
 * list. Tag reading is allowed only between onResume and onPause. onCardRead first checks that
 * sales are permitted at the current time, then runs preCheckout on the card. A card with no
 * wallet values is rejected unless the user holds the debug-view right. The result is stored in
 * the shared SalesDataHolder, optionally followed by biometric and PIN parameters for the PIN
 * page, and sound and navigation events are posted last. Each failure dialog blocks further taps
 * until it is dismissed, and a progress overlay is shown and hidden through a main-looper Handler.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.ReadNFCForActivityListEvent;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.events.SoundEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.BiometricDataHelper;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class NFCReadForActivityListFragment extends BasePageFragment implements IPage {

    public static final String PARAM_WITH_BIOMETRIC_DATA = "PARAM_WITH_BIOMETRIC_DATA";


    FrameLayout progress;

    /**
     * Bound to the main looper in onCreateView. setProgressVisibility needs it to exist before any
     * card is processed.
     */
    Handler handler;

    /**
     * newInstance sets this directly, but onCreate overwrites it from the arguments. The arguments
     * are what remain after the fragment is recreated.
     */
    boolean withBiometricData;

    public NFCReadForActivityListFragment() {
    }


    public static NFCReadForActivityListFragment newInstance(boolean withBiometricData){
        NFCReadForActivityListFragment fragment = new NFCReadForActivityListFragment();
        fragment.withBiometricData = withBiometricData;

        final Bundle args = new Bundle();
        args.putBoolean(PARAM_WITH_BIOMETRIC_DATA, withBiometricData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, the field keeps whatever it already held, which is false on a fresh
        // instance.
        if (getArguments() != null) {
            withBiometricData = getArguments().getBoolean(PARAM_WITH_BIOMETRIC_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_read_nfc, container, false);

        progress = (FrameLayout) view.findViewById(R.id.progress);

        // Because of the main looper, the runnables posted by setProgressVisibility change the
        // progress view on the UI thread, whatever thread calls onCardRead.
        handler = new Handler(getActivity().getMainLooper());

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Session data is reset whenever the page starts. onCardRead resets it again before each
        // read.
        resetSessionData();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with blockNFCTag in onPause, so taps are handled only while this page is in the
        // foreground.
        allowNFCTag();

        // Any dialog still open when the page returns to the foreground is dismissed here.
        DialogHelper.dismissAllDialogs(getFragmentManager());
    }

    @Override
    public void onPause() {
        // Do not read any tags while we are in other screens
        blockNFCTag();
        super.onPause();
    }

    /**
     * Posting instead of setting the view directly lets this be called from any thread. Posts run
     * in the order they were made, so the hide from the finally block runs after the earlier show.
     */
    private void setProgressVisibility(final boolean isVisible){
        handler.post(new Runnable() {
            public void run() {
                if (isVisible){
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public FragmentType getType() {
        return FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE;
    }

    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, DesfireProtocol.NFCCardException, UIException, BiometricDataException {
        // The finally block hides the progress overlay on every exit, whether through an early
        // return or a thrown exception.
        try{
            setProgressVisibility(true);


            // The time window is checked before the card is read. Outside the window, tags stay
            // blocked until the warning is dismissed, so no other card is handled while it is
            // shown.
            if (!ClientSettingRepository.getAllowedTimeIntervalConfig(getApp().getAppDb()).isCurrentTimeInAllowedInterval()){
                blockNFCTag();

                DialogHelper.showFailDialog((AppCompatActivity)getActivity(),
                        getString(R.string.utility_dialog_title_warning),
                        getString(R.string.sales_not_allowed_this_time_of_day),
                        new DialogHelper.OnDialogDissmissListener() {
                            @Override
                            public void onDismiss() {
                                allowNFCTag();
                            }
                        });
                return;
            }

            Log.d("NFC_LOG_TIME", "Begin PreCheckout : " + System.currentTimeMillis());

            // Reset again here so each tap starts from reset session state, even when onStart has
            // not run between two taps.
            resetSessionData();

            final NFCCardReader2.InitialCheckoutReadResult initialCheckoutReadResult = cardReader.preCheckout(getApp(), getApp().getDb());

            final SalesDataHolder salesData = getSalesData();

            Log.d("NFC_LOG_TIME", "End PreCheckout : " + System.currentTimeMillis());

            // Example: if walletValueAtCheckoutStart is null or empty and the user lacks the
            // right, the card is rejected. A user holding the right continues even with no wallet
            // values. The message shows the chip id and its extension joined by "-".
            if(!hasElevatedRights() && (initialCheckoutReadResult.walletValueAtCheckoutStart == null || initialCheckoutReadResult.walletValueAtCheckoutStart.size() ==0)){
                blockNFCTag();

                DialogHelper.showFailDialog((AppCompatActivity)getActivity(),
                        getString(R.string.utility_dialog_title_warning),
                        "[INITIAL_CARD_READ] " + getString(R.string.beneficiary_does_not_have_anough_credits, initialCheckoutReadResult.nameSurname, initialCheckoutReadResult.beneficiaryCard.getChipId()+ "-" + initialCheckoutReadResult.beneficiaryCard.getChipIdExt()),
                        new DialogHelper.OnDialogDissmissListener() {
                            @Override
                            public void onDismiss() {
                                allowNFCTag();
                            }
                        });
                return;
            }

            // Stored only after both checks pass. loadBiometricInformation reads the result from
            // the holder, not from the local variable.
            salesData.initialCheckoutReadResult = initialCheckoutReadResult;

            // Can throw UIException or RuntimeException. If it does, none of the events below are
            // posted, the exception reaches the caller, and progress is still hidden.
            loadBiometricInformation();

            // Both events are posted only after the read and the optional biometric setup have
            // succeeded.
            EventBus.getDefault().post(new SoundEvent(2));
            EventBus.getDefault().post(new ReadNFCForActivityListEvent(1));
            Log.d("NFC_LOG_TIME", "Bio Step 7 : " + System.currentTimeMillis());

            // Sends the full read result, prefixed with this class's simple name, through the
            // logging helper.
            DialogHelper.sendAcraLog(getActivity(), "[INITIAL_CARD_READ] : " + this.getClass().getSimpleName() + "\n" + initialCheckoutReadResult.toString());
            Log.d("NFC_LOG_TIME", "Bio Step 7.1 : " + System.currentTimeMillis());


        } finally {
            setProgressVisibility(false);
            Log.d("NFC_LOG_TIME", "Bio Step 7.2 : " + System.currentTimeMillis());
        }
    }


    /**
     * True when the logged-in user holds the card debug-view right. A user with it can pass a card
     * that has no wallet values.
     */
    private boolean hasElevatedRights(){
        return getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf("ONEAPP_CARD_DEBUG_VIEW"));
    }

    /**
     * Builds pinCodePageParameters in the shared holder from the stored card read. When
     * withBiometricData is false it returns at once and leaves the field as it was.
     */
    private void loadBiometricInformation() throws UIException {
        if (!withBiometricData) {
            return;
        }

        Log.d("NFC_LOG_TIME", "Bio Step 1 : " + System.currentTimeMillis());

        final SalesDataHolder salesData = getSalesData();


        /*
         * For biometric verification, the beneficiary's stored templates and any templates on the card are
         * collected. Fingers to scan are configured by the 'fingerprintTagsToScan' client setting.
         */

        if (salesData.initialCheckoutReadResult == null){
            throw new RuntimeException("[INITIAL_CARD_READ] Error. Please get help from Acme support!");
        }

        // A new parameters object on each call, so nothing carries over from an earlier card.
        salesData.pinCodePageParameters = new PinCodeFragment.PinCodeParameters();


        final RedRoseApp app = getApp();
        final BiometricScannerMode biometricScannerMode = FusedClientSettingRepository.getBiometricScannerMode(app.getAppDb(), app.getLoginInfo().getMemberId());

        salesData.pinCodePageParameters.biometricScannerMode = biometricScannerMode;

        Log.d("NFC_LOG_TIME", "Bio Step 2 : " + System.currentTimeMillis());

        // The required and optional modes share the biometric branch. Any other mode goes straight
        // to the PIN setup below.
        switch (biometricScannerMode) {
            case required:
            case optional: {
                final boolean hasBiometricAccessRight = getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"));
                if (!hasBiometricAccessRight){
                    // Cleared before throwing so the holder is not left holding a partly filled
                    // object.
                    salesData.pinCodePageParameters = null;
                    throw new RuntimeException("[INITIAL_CARD_READ] " + getString(R.string.biometric_data_access_required_for_activity_list));
                }
                Log.d("NFC_LOG_TIME", "Bio Step 3 : " + System.currentTimeMillis());

                // Defaults to "RightThumb" when the setting is absent. The split does not trim, so
                // "RightThumb,LeftThumb" gives two tags, while "RightThumb, LeftThumb" keeps a
                // leading space on the second.
                final String fingerprintTagsToScan = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "fingerprintTagsToScan", "RightThumb");
                salesData.pinCodePageParameters.fingerprintTagsToScan = fingerprintTagsToScan.split(",");
                salesData.pinCodePageParameters.fullName = salesData.resolveBuyerName();

                Log.d("NFC_LOG_TIME", "Bio Step 4 : " + System.currentTimeMillis());

                salesData.pinCodePageParameters.biometricTemplates = BiometricDataHelper.getBiometricTemplates(getApp(), salesData.initialCheckoutReadResult.beneficiaryCard.getOwnerId());

                // A null result becomes an empty list so that templates read from the card can be
                // appended to it.
                if (salesData.pinCodePageParameters.biometricTemplates == null){
                    salesData.pinCodePageParameters.biometricTemplates = new ArrayList<>();
                }

                // Load any biometric data from card if any.
                if (salesData.initialCheckoutReadResult.cardBiometricData != null
                        && salesData.initialCheckoutReadResult.cardBiometricData.existingBiometricsData != null
                        && salesData.initialCheckoutReadResult.cardBiometricData.existingBiometricsData.size() != 0){

                    Log.d("NFC_LOG_TIME", "Bio Step 5.1 : " + System.currentTimeMillis());

                    final ArrayList<BiometricInfoCompact2> biometricTemplatesFromCard = BiometricDataHelper.convertToBiometricTemplates(
                            salesData.initialCheckoutReadResult.beneficiaryCard.getOwnerId(),
                            salesData.initialCheckoutReadResult.cardBiometricData.existingBiometricsData);
                    // Card templates go after the stored ones in the same list.
                    salesData.pinCodePageParameters.biometricTemplates.addAll(biometricTemplatesFromCard);

                    Log.d("NFC_LOG_TIME", "Bio Step 5.2 : " + System.currentTimeMillis());
                }

                // Only the required mode fails when no template was found. The optional mode
                // continues with an empty list and PIN entry.
                if (biometricScannerMode == BiometricScannerMode.required
                        && (salesData.pinCodePageParameters.biometricTemplates == null || salesData.pinCodePageParameters.biometricTemplates.size() == 0)){
                    salesData.pinCodePageParameters = null;
                    throw new UIException("[INITIAL_CARD_READ] " + getString(R.string.biometric_authentication_is_required_and_there_is_no_template_registered));
                }
                break;
            }
            default:
                break;
        }

        // required for textual PinCode entry if necessary
        salesData.pinCodePageParameters.pinCodes = new ArrayList<PinCodeFragment.PinCodeParameters.PincodeContainer>();
        salesData.pinCodePageParameters.pinCodes.add(new PinCodeFragment.PinCodeParameters.PincodeContainer(1, salesData.initialCheckoutReadResult.storedCardPin));


        Log.d("NFC_LOG_TIME", "Bio Step 6 : " + System.currentTimeMillis());
    }

}
