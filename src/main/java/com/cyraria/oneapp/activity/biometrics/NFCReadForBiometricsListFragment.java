/*
 * Shows the first page of the biometrics flow and waits for a card tap; NFC is allowed only while
 * the page is resumed. On a tap it reads the beneficiary ID, chip ID extension and chip ID, and
 * requires all three to be non-blank. It then stores the biometric metadata, the beneficiary's
 * full name and the IDs in the shared BiometricsDataHolder and posts BiometricsReadEvent state 1,
 * which the host activity turns into navigation to the list page. Every failure it recognises is
 * rethrown as a UIException carrying a user-facing message, and the progress overlay is hidden on
 * every exit path.
 */
package com.cyraria.oneapp.activity.biometrics;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.biometrics.events.BiometricsReadEvent;
import com.cyraria.oneapp.activity.biometrics.fragments.BaseBiometricsPageFragment;
import com.cyraria.oneapp.activity.card.models.CardBiometricData;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.BiometricsDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.AppDoesNotExistOnCardException;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.text.DateFormat;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class NFCReadForBiometricsListFragment extends BaseBiometricsPageFragment implements IPage {

    TextView extraInfo;
    FrameLayout progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_nfc, container, false);
        progress = view.findViewById(R.id.progress);
        extraInfo = view.findViewById(R.id.extraInfo);
        // Reuses the generic card-reading layout and only changes its hint text to the
        // biometrics-list string.
        extraInfo.setText(R.string.biometrics_list);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any dialog left over from earlier pages before taps are accepted again.
        DialogHelper.dismissAllDialogs(getFragmentManager());
        // Allowed on resume and blocked in onPause, so taps reach this page only while it is
        // visible.
        allowNFCTag();
    }

    @Override
    public void onPause() {
        blockNFCTag();
        super.onPause();
    }

    private void setProgressVisibility(final boolean isVisible) {
        // onCardRead may run off the UI thread, so the visibility change is handed to
        // runOnUiThread, which runs it at once when already on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides the overlay but keeps its layout space, so the page does not
                // reflow.
                if (isVisible)
                    progress.setVisibility(View.VISIBLE);
                else progress.setVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    public FragmentType getType() {
        return FragmentType.READ_NFC_FOR_BIOMETRICS_LIST;
    }

    private void writeBiometricLog(DesfireEV1CardReader2 reader, DesfireEV1CardReader2.BiometricsMetaData biometricsMetaData) {
        StringBuilder log = new StringBuilder();
        log.append("Card Capacity : " + reader.getCardDetails().getStorageSize() + " Bytes\n");
        log.append("Available Biometric Capacity : " + biometricsMetaData.getAvailableCapacity() + " Bytes\n");
        log.append("Available Slots : " + biometricsMetaData.currentAvailableSlot + "\n");
        log.append("Biometric Data Slot File ID : " + biometricsMetaData.biometricDataSlotFileId + "\n");
        log.append("Next Slot Offset : " + biometricsMetaData.biometricDataSlotOffset + "\n");
        log.append("Max Number Of Biometrics : " + biometricsMetaData.maxNumberOfBiometrics + "\n");
        log.append("Number Of Active Slots : " + biometricsMetaData.numberOfActiveSlots + "\n");
        log.append("ChipID : " + biometricsMetaData.chipID + "\n");
        log.append("ChipID EXT : " + biometricsMetaData.chipIDExt + "\n");
        if (biometricsMetaData.existingBiometricsData != null && biometricsMetaData.existingBiometricsData.size() > 0) {
            log.append("BIOMETRIC SLOTS (" + biometricsMetaData.existingBiometricsData.size() + ")\n");
            int i = 0;
            for (CardBiometricData entry : biometricsMetaData.existingBiometricsData) {
                log.append("--[" + i + "] Type :" + entry.getBiometricType().name() + "\n");
                log.append("--[" + i + "] Length : " + entry.getBiometricData().length + "\n");
                log.append("--[" + i + "] Date : " + (DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(entry.getDate())) + "\n");
                if(entry.getBiometricType() == BiometricType.SecugenFP_SG400){
                    log.append("--[" + i + "] Finger : " + entry.getFingerCode().name() + "\n");
                }
                log.append("--[" + i + "] HH Relation : " + entry.getHhRelationship().name() + "\n");
                log.append("--[" + i + "] Storage Version : " + (int) entry.getStorageVersion() + "\n");
                log.append("--[" + i + "] Is Deleted : " + entry.isDeleted() + "\n\n");
                i += 1;
            }
        } else {
            log.append("NO BIOMETRIC DATA REGISTERED YET\n");
        }
        Log.d("BIO_LOG", log.toString());
    }


    @Override
    public void onCardRead(NFCCardReader2 desfireHelper) throws NotVendorCardException, IOException, NegativeValueException, DesfireProtocol.NFCCardException, UIException {
        try {
            setProgressVisibility(true);
            resetBiometricsData();
            String currentBeneficiaryID = desfireHelper.readBeneficiaryCardId().toString();
            String chipIdExtension = desfireHelper.readChipIdExtension();
            String chipID = desfireHelper.getChipId();
            // StringUtils.isBlank is true for null, empty and whitespace-only strings, so one
            // missing identifier sends the read to the "card not activated yet" error.
            if (!StringUtils.isBlank(currentBeneficiaryID) && !StringUtils.isBlank(chipIdExtension) && !StringUtils.isBlank(chipID)) {
                //BIOMETRICS
                BiometricsDataHolder biometricsDataHolder = getBiometricsDataHolder();
                // The holder comes from getBiometricsDataHolder, so the data is written into the
                // object the host shares with the other pages.
                biometricsDataHolder.biometricsMetaData = desfireHelper.readBiometricsMetaData();


                //BENEFICIARY
                String beneficiaryName = desfireHelper.readFullName(getApp().getAppDb());
                biometricsDataHolder.currentBeneficiaryFullName = beneficiaryName;
                biometricsDataHolder.currentBeneficiaryID = currentBeneficiaryID;

                //CHIP ID
                biometricsDataHolder.chipIdExtension = chipIdExtension;
                biometricsDataHolder.chipId = chipID;
                // Posted only after every holder field is set, so the subscriber that navigates to
                // the list never sees a partly filled holder.
                EventBus.getDefault().post(new BiometricsReadEvent(1, getType()));
            } else {
                throw new UIException(getString(R.string.card_not_activated_yet));
            }
        } catch (AppDoesNotExistOnCardException e) {
            // The exception's own message is added after the localized text.
            throw new UIException(getString(R.string.app_does_not_exist_on_card) + e.getMessage());
        } catch (BiometricDataException e) {
            // The reason code is wrapped in the message; for example a code of 3 gives "[BS]
            // Biometric Data Failure.[R:3] " followed by the exception message.
            throw new UIException("[BS] Biometric Data Failure.[R:"+e.getReasonCode()+"] " + e.getMessage());
        } finally {
            // Runs on success and on every exception, including the UIException thrown for blank
            // identifiers, so the spinner never stays up after a read.
            setProgressVisibility(false);
        }
    }
}
