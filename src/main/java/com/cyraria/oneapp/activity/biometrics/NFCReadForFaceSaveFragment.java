/*
 * Writes a newly captured face template to the tapped NFC card as one page of a paged biometrics
 * flow. Tag handling is allowed in onResume and blocked in onPause, bracketing the time the page
 * is active. onCardRead takes the pending face parameters from the shared BiometricsDataHolder and
 * checks that the tapped card matches the one recorded there. It then writes the record, re-reads
 * the card's biometrics metadata back into the holder, and posts a NewBiometricsSaveEvent. The
 * progress overlay stays up for the whole read and is hidden on every outcome.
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

public class NFCReadForFaceSaveFragment extends BaseBiometricsPageFragment implements IPage {

    /**
     * Hint text on the shared reading layout, set to the face-save message in onCreateView.
     */
    TextView extraInfo;
    /**
     * Progress overlay, changed only through setProgressVisibility.
     */
    FrameLayout progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_read_nfc, container, false);
        progress = view.findViewById(R.id.progress);
        extraInfo = view.findViewById(R.id.extraInfo);
        extraInfo.setText(R.string.face_biometric_save);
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
        // Any dialog left open, such as the success dialog from an earlier save, is dismissed
        // before tags are allowed again.
        DialogHelper.dismissAllDialogs(getFragmentManager());
        allowNFCTag();
    }

    @Override
    public void onPause() {
        // Tag handling is blocked before the superclass pause runs, the mirror of onResume, which
        // allows it only after super.onResume.
        blockNFCTag();
        super.onPause();
    }

    private void setProgressVisibility(final boolean isVisible) {
        // Posted to the UI thread so the overlay can be toggled from whatever thread delivers
        // onCardRead.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    progress.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the overlay's layout space, so the page
                    // does not reflow.
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public FragmentType getType() {
        return FragmentType.READ_NFC_FOR_FACE_SAVE;
    }

    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, DesfireProtocol.NFCCardException, UIException {
        try {
            // Shown inside the try so the finally block hides it even when validation or the card
            // write throws.
            setProgressVisibility(true);

            BiometricsDataHolder data = getBiometricsDataHolder();
            // The cast assumes an earlier page stored a NewBiometricParams under this exact key; a
            // different object under the key fails here with ClassCastException.
            NewBiometricParams newBiometricParams = (NewBiometricParams) data.getParam("PARAM_KEY_NEW_FACE_DATA");
            if (newBiometricParams == null) {
                throw new IOException("[FACE] Missing new biometric param.");
            }
            if (newBiometricParams.type != BiometricType.RRFace_V1) {
                throw new IOException("[FACE] Wrong biometric type param.");
            }
            String error = newBiometricParams.validateFor(BiometricType.RRFace_V1);
            // isNotBlank treats null, empty and whitespace-only results from validateFor as no
            // error.
            if (StringUtils.isNotBlank(error)) {
                throw new IOException("[FACE] Parameter error: " + error);
            }

            //compare required data from card and data holder
            String chipIDEx = cardReader.readChipIdExtension();
            String chipID = cardReader.getChipId();
            String benID = cardReader.readBeneficiaryCardId().toString();
            // All three comparisons run before anything is written, so a swapped card is rejected
            // untouched; StringUtils.equals is null-safe, so two nulls match but a null against a
            // value does not.
            if (!StringUtils.equals(chipIDEx, data.chipIdExtension)) {
                // The bracketed tag is placed into the shared message so the user-facing error
                // shows which of the three checks failed.
                throw new UIException(getString(R.string.error_card_has_changed, "[FACE][CIDEX]"));
            }
            if (!StringUtils.equals(chipID, data.chipId)) {
                throw new UIException(getString(R.string.error_card_has_changed, "[FACE][CID]"));
            }
            if (!StringUtils.equals(benID, data.currentBeneficiaryID)) {
                throw new UIException(getString(R.string.error_card_has_changed, "[FACE][BID]"));
            }
            //generate the biometric record to store
            CardBiometricData bioData = CardBiometricData.generate(
                    (byte) 1, 0,
                    BiometricType.RRFace_V1,
                    newBiometricParams.selectedRelation, newBiometricParams.selectedFinger, newBiometricParams.templateToBeSaved);
            // The record carries the time of this write, not the time the face was captured.
            bioData.setDate(new Date());

            //save to card
            cardReader.setEmbeddedBiometricData(data.biometricsMetaData, bioData);

            //recompute meta-data
            DesfireEV1CardReader2.BiometricsMetaData newMetaData = cardReader.readBiometricsMetaData();
            // Written back so later pages work from the card's post-write metadata instead of the
            // copy passed to setEmbeddedBiometricData.
            getBiometricsDataHolder().biometricsMetaData = newMetaData;

            //move to next page
            EventBus.getDefault().post(new NewBiometricsSaveEvent(30, getType()));
            // The save event is posted before the success dialog is handed to sendToHandler.
            sendToHandler(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),
                            getString(R.string.dialog_title_success),
                            getString(R.string.face_registration_completed));
                }
            });

        } catch (AppDoesNotExistOnCardException e) {
            // The four card-specific failures are rethrown as UIException with a face prefix.
            // IOException, NotVendorCardException and the other declared exceptions pass through
            // unchanged.
            throw new UIException("[FACE] This is not a biometrics enabled card. " + e.getMessage());
        } catch (BiometricDataException e) {
            throw new UIException("[FACE] Biometric Data Failure.[R:" + e.getReasonCode() + "] " + e.getMessage());
        } catch (CardDataTamperedException e) {
            throw new UIException("[FACE] Card Data Tempered. " + e.getMessage());
        } catch (NullCardAuthenticationKeyException e) {
            throw new UIException("[FACE] Null Key. " + e.getMessage());
        } finally {
            // Runs on success and on every exception, so the overlay is never left showing.
            setProgressVisibility(false);
        }

    }
}
