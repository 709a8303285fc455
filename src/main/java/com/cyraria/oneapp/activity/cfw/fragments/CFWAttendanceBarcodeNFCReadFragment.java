/*
 * Identifies a beneficiary at the selected CFW site from either an NFC card read or a scanned
 * badge barcode. Both paths clear the per-beneficiary holder data, check that the member is
 * whitelisted for the holder's selected site, and fill in the name and id. They then load
 * biometric templates according to the configured scanner mode, record the raw card or badge as
 * the clock-in/out source, and post a sound event and CFWEvent state 6. Bus registration is active
 * only between onResume and onPause, and the barcode format is loaded in onStart, before any QR
 * event can arrive.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.SimpleQRReadFragment;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.activity.models.events.QRReadEvent;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.CFW2SiteRepository;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.CFW2ClockInOutBadge;
import com.cyraria.oneapp.entities.CFW2ClockInOutSmartCard;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.events.SoundEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.BadgeUtils;
import com.cyraria.oneapp.util.BiometricDataHelper;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CFWAttendanceBarcodeNFCReadFragment extends BaseCFWFragment implements IPage {

    /**
     * Overlay shown while a card is processed; it is changed only through setProgressVisibility.
     */
    FrameLayout progress;
    /**
     * Bound to the main looper so visibility changes posted from card reads run on the UI thread.
     */
    Handler handler;
    /**
     * Set in onStart, which runs before onResume registers for QR events, so onQRRead finds it
     * loaded.
     */
    Pattern shortCodeBarcodeFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cfw_barcode_nfc_read, container, false);

        progress = view.findViewById(R.id.progressFrame);
        handler = new Handler(getActivity().getMainLooper());
        return view;
    }

    /**
     * Replaces the child QR reader with a new SimpleQRReadFragment under the tag "qrFrag" so
     * another code can be scanned after a rejected one; the success path does not call it.
     */
    private void refreshQRFrame(){
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        SimpleQRReadFragment frag = new SimpleQRReadFragment();
        ft.replace(R.id.qrFrame, frag, "qrFrag");
        ft.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on every start, so a changed client setting applies when the page comes back.
        shortCodeBarcodeFormat = ClientSettingRepository.getShortCodeBarcodeFormat(getApp().getAppDb());
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // QR events are handled only while resumed; allowNFCTag here and blockNFCTag in onPause
        // bracket the same window, and leftover dialogs are dismissed on each resume.
        EventBus.getDefault().register(this);
        allowNFCTag();
        DialogHelper.dismissAllDialogs(getFragmentManager());
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);

        blockNFCTag();
        super.onPause();

    }



    /**
     * Callable from any thread because the change is posted to the main-looper handler; INVISIBLE
     * hides the overlay but keeps its layout space.
     */
    private void setProgressVisibility(final boolean vis){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (vis){
                    progress.setVisibility(View.VISIBLE);
                }else {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }




    @Override
    public FragmentType getType() {
        return FragmentType.CFW_ATTENDANCE_BARCODE_NFC_READ;
    }

    /**
     * Order matters. The holder is cleared first so nothing from a previous beneficiary survives.
     * The checkout result is stored before loadBiometricInformation so card templates can be
     * merged, and the beneficiary id is set before that call because stored templates are looked
     * up by it. A member who is not whitelisted gets a dialog and no event. Any exception clears
     * the holder again and is rethrown, and finally hides the overlay in every case.
     */
    @Override
    public void onCardRead(NFCCardReader2 nfcCardReader2) throws NotVendorCardException, IOException, NegativeValueException, DesfireProtocol.NFCCardException, UIException, BiometricDataException {

        try {
            setProgressVisibility(true);
            getCFWData().clearAfterSiteData();
            NFCCardReader2.InitialCheckoutReadResult checkoutReadResult = nfcCardReader2.preCheckout(getApp(), getApp().getDb());
            CFWDataHolder cfwDataHolder = getCFWData();
            cfwDataHolder.mInitialCheckoutReadResult = checkoutReadResult;

            // The whitelist is keyed by the holder's selected site id, so a site must already be
            // selected before a card is read.
            if (CFW2SiteRepository.isMemberWhiteListed(getApp().getDb(), cfwDataHolder.getSelectedSite().getId(), checkoutReadResult.beneficiaryCard.getOwnerId())) {

                cfwDataHolder.setBeneficiaryName(checkoutReadResult.nameSurname);
                cfwDataHolder.setBeneficiaryID(checkoutReadResult.beneficiaryCard.getOwnerId());
                loadBiometricInformation("CARD_READ");

                // The raw record keeps the card id and the chip ids captured at the start of
                // checkout as the clock-in/out source.
                CFW2ClockInOutSmartCard rawSmartCard = new CFW2ClockInOutSmartCard();
                rawSmartCard.setBeneficiaryCard_id(checkoutReadResult.beneficiaryCard.getId());
                rawSmartCard.setChipId(checkoutReadResult.chipIdAtCheckoutStart);
                rawSmartCard.setChipIdExt(checkoutReadResult.chipIdExtensionAtCheckoutStart);
                getCFWData().setmCfw2ClockInOutRaw(rawSmartCard);

                // Posted only after biometric loading has succeeded; a UIException from it skips
                // both posts.
                EventBus.getDefault().post(new SoundEvent(2));
                EventBus.getDefault().post(new CFWEvent(6, getType()));

            }else {
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.utility_dialog_title_generic_error),"[CFW_ATTENDANCE_CARD_READ] Beneficiary is not whitelisted");
            }
        } catch (Exception e) {
            getCFWData().clearAfterSiteData();
            throw e;
        }finally {
            setProgressVisibility(false);
        }

    }

    /**
     * Stores the configured scanner mode on the holder. For required or optional modes it gathers
     * stored templates plus any templates on the card, and the beneficiary id must already be set.
     * Example: optional mode with no stored templates and a card carrying two entries gives two
     * templates, while required mode with neither stored nor card templates throws. Any other mode
     * sets only the mode and leaves the templates as they were.
     */
    private void loadBiometricInformation(String operationName) throws UIException{
        CFWDataHolder holder = getCFWData();
        RedRoseApp app = getApp();

        BiometricScannerMode requiredBiometricScannerMode = FusedClientSettingRepository.getCFW2BiometricScannerMode(app.getAppDb(), app.getLoginInfo().getMemberId());
        holder.setBiometricScannerMode(requiredBiometricScannerMode);

        switch (requiredBiometricScannerMode) {
            case required:
            case optional:
                if (!getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"))) {
                    // This is a UIException, so both the card and barcode paths report it as an
                    // error.
                    throw new UIException("["+"CFW Attendance "+operationName+"] " + getString(R.string.error_please_get_help_from_redrose));
                }

                holder.biometricTemplates = BiometricDataHelper.getBiometricTemplates(getApp(),holder.getBeneficiaryID());
                // A null result is turned into an empty list so that card templates can be
                // appended with addAll and the empty check below works.
                if (holder.biometricTemplates == null) {
                    holder.biometricTemplates = new ArrayList<>();
                }

                // Card templates apply only after an NFC read; on the barcode path
                // mInitialCheckoutReadResult is cleared before this runs.
                if (holder.mInitialCheckoutReadResult != null && holder.mInitialCheckoutReadResult.cardBiometricData != null && holder.mInitialCheckoutReadResult.cardBiometricData.existingBiometricsData != null && holder.mInitialCheckoutReadResult.cardBiometricData.existingBiometricsData.size() != 0) {
                    ArrayList<BiometricInfoCompact2> candidates = BiometricDataHelper.convertToBiometricTemplates(holder.mInitialCheckoutReadResult.beneficiaryCard.getOwnerId(), holder.mInitialCheckoutReadResult.cardBiometricData.existingBiometricsData);
                    holder.biometricTemplates.addAll(candidates);
                }

                if (requiredBiometricScannerMode == BiometricScannerMode.required && (holder.biometricTemplates == null || holder.biometricTemplates.size() == 0)) {
                    throw new UIException("[Initial Card Read] " +  getString(R.string.biometric_authentication_is_required_and_there_is_no_template_registered));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only QR_READ_COMPLETE is acted on; other states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQRRead(QRReadEvent event) {
        if (event.state == QRReadEvent.QR_READ_COMPLETE){

            try {
                CFWDataHolder holder = getCFWData();
                // Cleared before the rights check, so even a rejected scan leaves no earlier
                // beneficiary, card result included, in the holder.
                holder.clearAfterSiteData();
                holder.mInitialCheckoutReadResult = null;

                // Basic-data access is required before the badge is decoded; without it the scan
                // is rejected and the reader is refreshed.
                if (getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf("ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS"))){
                    // Decodes with the client's short-code format; a badge that cannot be decoded
                    // throws InvalidBadgeException, handled below.
                    BadgeUtils.BadgeData badgeData = BadgeUtils.decodeBeneficiaryBarcode(getApp().getDb(), shortCodeBarcodeFormat, event.message);

                    if (CFW2SiteRepository.isMemberWhiteListed(getApp().getDb(), holder.getSelectedSite().getId(), badgeData.getMemberId())) {
                        holder.setBeneficiaryID(badgeData.getMemberId());
                        holder.setBeneficiaryName(badgeData.getFullName());
                        loadBiometricInformation("Barcode Read");

                        CFW2ClockInOutBadge badge = new CFW2ClockInOutBadge();
                        // The badge source keeps the raw scanned text, not the decoded fields.
                        badge.setBadgeBarcodeText(event.message);
                        holder.setmCfw2ClockInOutRaw(badge);

                        EventBus.getDefault().post(new SoundEvent(2));
                        EventBus.getDefault().post(new CFWEvent(6, getType()));
                    }else {
                        DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.utility_dialog_title_generic_error),"[CFW Attendance Barcode Read] Beneficiary is not whitelisted");
                        refreshQRFrame();
                    }
                }else {
                    DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.utility_dialog_title_generic_error),"[CFW Attendance Barcode Read] " + getString(R.string.error_message_yout_need_basic_data_access_to_read_barcode));
                    refreshQRFrame();
                }
            } catch (BadgeUtils.InvalidBadgeException | UIException e) {
                getCFWData().clearAfterSiteData();
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), e.getMessage());
                refreshQRFrame();
            } catch (LinkageError e) {
                // BadgeUtils could not set up its badge cipher
                getCFWData().clearAfterSiteData();
                // Shows the underlying cause when there is one, otherwise the error itself.
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), String.valueOf(e.getCause() != null ? e.getCause() : e));
                refreshQRFrame();
            }

        }
    }
}
