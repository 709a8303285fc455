/*
 * Writes a newly captured fingerprint template to the tapped NFC card within the paged biometrics
 * flow. The steps mirror the face-save page and use the SecugenFP_SG400 type and its own parameter
 * key. onResume dismisses dialogs and allows tag handling, and onPause blocks it. onCardRead
 * validates the pending parameters, checks that the card's chip id, chip id extension and
 * beneficiary id match those held in BiometricsDataHolder, and writes the record. It then
 * refreshes the holder's biometrics metadata from the card, queues the success dialog, and posts a
 * NewBiometricsSaveEvent. Card-specific failures surface as UIException.
 */
package com.cyraria.oneapp.activity.biometrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.biometrics.events.NewBiometricsSaveEvent;
import com.cyraria.oneapp.activity.biometrics.fragments.BaseBiometricsPageFragment;
import com.cyraria.oneapp.activity.biometrics.models.NewBiometricParams;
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
import com.cyraria.oneapp.nfc.exceptions.CardDataTamperedException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.nfc.exceptions.NullCardAuthenticationKeyException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class NFCReadForFingerPrintsSaveFragment extends BaseBiometricsPageFragment implements IPage {

    /**
     * Hint text, set to the fingerprint-save message when the view is built.
     */
    TextView extraInfo;
    /**
     * Progress overlay, shown and hidden only via setProgressVisibility.
     */
    FrameLayout progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_read_nfc, container, false);
        progress = view.findViewById(R.id.progress);
        extraInfo = view.findViewById(R.id.extraInfo);
        extraInfo.setText(R.string.finger_print_biometric_save);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart(); // Always call the superclass method first
    }

    @Override
    public void onStop() {
        super.onStop(); // Always call the superclass method first
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears dialogs, including the success dialog of a previous save, before the page accepts
        // tags again.
        DialogHelper.dismissAllDialogs(getFragmentManager());
        allowNFCTag();
    }

    @Override
    public void onPause() {
        // Blocking comes before super.onPause, in reverse of onResume, which allows tags only
        // after super.onResume.
        blockNFCTag();
        super.onPause();
    }

    private void setProgressVisibility(final boolean isVisible) {
        // runOnUiThread lets onCardRead toggle the overlay no matter which thread calls it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    progress.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the overlay's space in the layout instead of collapsing it.
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public FragmentType getType() {
        return FragmentType.READ_NFC_FOR_FINGERPRINT_SAVE;
    }

    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, DesfireProtocol.NFCCardException, UIException {
        try {
            // Placed inside the try so the finally block undoes it on every path.
            setProgressVisibility(true);

            BiometricsDataHolder data = getBiometricsDataHolder();
            // Reads the params stored under the fingerprint key; the cast fails with
            // ClassCastException if another type was stored there, and a null result is rejected
            // just below.
            NewBiometricParams newBiometricParams = (NewBiometricParams) data.getParam("PARAM_KEY_NEW_FINGER_DATA");
            if (newBiometricParams == null) {
                throw new IOException("[FINGERPRINT] Missing new biometric param.");
            }
            // The stored type must be exactly SecugenFP_SG400 before validateFor is asked for
            // field-level errors.
            if (newBiometricParams.type != BiometricType.SecugenFP_SG400) {
                throw new IOException("[FINGERPRINT] Wrong biometric type param.");
            }
            String error = newBiometricParams.validateFor(BiometricType.SecugenFP_SG400);
            // validateFor reports success as a blank string; null, empty or whitespace all pass.
            if (StringUtils.isNotBlank(error)) {
                throw new IOException("[FINGERPRINT] Parameter error: " + error);
            }

            //compare required data from card and data holder
            String chipIDEx = cardReader.readChipIdExtension();
            String chipID = cardReader.getChipId();
            String benID = cardReader.readBeneficiaryCardId().toString();
            // Identity checks precede the write, so a different card never receives the template.
            // StringUtils.equals lets two nulls match but fails when only one side is null.
            if (!StringUtils.equals(chipIDEx, data.chipIdExtension)) {
                // The bracketed tag tells the user which identity value differed.
                throw new UIException(getString(R.string.error_card_has_changed, "[FINGERPRINT][CIDEX]"));
            }
            if (!StringUtils.equals(chipID, data.chipId)) {
                throw new UIException(getString(R.string.error_card_has_changed, "[FINGERPRINT][CID]"));
            }
            if (!StringUtils.equals(benID, data.currentBeneficiaryID)) {
                throw new UIException(getString(R.string.error_card_has_changed, "[FINGERPRINT][BID]"));
            }
            //generate the biometric record to store
            CardBiometricData bioData = CardBiometricData.generate(
                    (byte) 1, 0,
                    BiometricType.SecugenFP_SG400,
                    newBiometricParams.selectedRelation, newBiometricParams.selectedFinger, newBiometricParams.templateToBeSaved);
            // Stamps the record with the current time at the moment of writing.
            bioData.setDate(new Date());

            //save to card
            cardReader.setEmbeddedBiometricData(data.biometricsMetaData, bioData);

            //recompute meta-data
            DesfireEV1CardReader2.BiometricsMetaData newMetaData = cardReader.readBiometricsMetaData();
            // Refreshes the holder with metadata read back after the write, replacing the copy
            // passed to setEmbeddedBiometricData.
            getBiometricsDataHolder().biometricsMetaData = newMetaData;

            // Here the success dialog is handed to sendToHandler before the save event is posted,
            // the reverse of the face page.
            sendToHandler(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),
                            getString(R.string.dialog_title_success),
                            getString(R.string.fingerprint_registration_completed));
                }
            });
            //move to next page
            EventBus.getDefault().post(new NewBiometricsSaveEvent(30, getType()));

        } catch (AppDoesNotExistOnCardException e) {
            // Translates the four card-specific exceptions into UIException with a fingerprint
            // prefix and the original message. Other declared exceptions propagate as they are.
            throw new UIException("[FINGERPRINT] This is not a biometrics enabled card. " + e.getMessage());
        } catch (BiometricDataException e) {
            throw new UIException("[FINGERPRINT] Biometric Data Failure.[R:" + e.getReasonCode() + "] " + e.getMessage());
        } catch (CardDataTamperedException e) {
            throw new UIException("[FINGERPRINT] Card Data Tempered. " + e.getMessage());
        } catch (NullCardAuthenticationKeyException e) {
            throw new UIException("[FINGERPRINT] Null Key. " + e.getMessage());
        } finally {
            // Hides the overlay after success or any thrown exception.
            setProgressVisibility(false);
        }

    }
}
