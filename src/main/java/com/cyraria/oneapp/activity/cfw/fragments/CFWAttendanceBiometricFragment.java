/*
 * Shows the attendance step where a beneficiary's stored biometrics are checked, with a face
 * button, a fingerprint button and a skip button. setListeners reads the shared CFWDataHolder once
 * to decide which buttons to show. Each click handler then reads the holder again, so it acts on
 * the mode and templates current at click time. Skipping, or pressing a biometric button while the
 * scanner mode is none, posts a CFWEvent on EventBus tagged with this page's type. Otherwise the
 * handler checks the user's right and passes the matching templates to a validator, and any
 * exception in a handler becomes a failure dialog showing its message.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no per-beneficiary state of its own; everything it shows or validates comes from
 * getCFWData() each time it is needed.
 */
public class CFWAttendanceBiometricFragment extends BaseCFWFragment implements IPage
{
	Button faceButton,fingerprintButton, ignoreButton;

	FrameLayout progressFrame;

	@Override
	public void  onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(com.cyraria.oneapp.core.R.layout.fragment_cfw_attendance_fingerprint, container, false);
		
		fingerprintButton = (Button) v.findViewById(com.cyraria.oneapp.core.R.id.fingerprintButton);
		ignoreButton = (Button) v.findViewById(com.cyraria.oneapp.core.R.id.ignoreButton);
		faceButton = (Button) v.findViewById(com.cyraria.oneapp.core.R.id.faceButton);
		
		// Must run after the three buttons are found, because it sets their visibility and
		// listeners directly.
		setListeners();
		return v;
	}

    /**
     * Collects the raw template bytes of every RRFace_V1 entry and ignores all other types. A null
     * or empty input gives null, while a non-empty list with no face entries gives an empty list,
     * so callers test both. For example, one SecugenFP_ANSI378 entry plus one RRFace_V1 entry
     * yields a list holding only the face entry's byte array.
     */
    private ArrayList<byte[]> extractFaceTemplates(ArrayList<BiometricInfoCompact2> list)
    {
        if(list == null || list.size() == 0) return null;

        ArrayList<byte[]> facialTemplates = new ArrayList<>();

        for(BiometricInfoCompact2 info : list)
        {
            switch(info.getBiometricType())
            {
                case RRFace_V1:
                    facialTemplates.add(info.getTemplate());
                    break;
                default:
                    break;
            }
        }

        return facialTemplates;
    }

    /**
     * Also keeps the two Evbefen iris types, so an iris-only beneficiary still gets the
     * fingerprint button and the fingerprint validator. Whole info objects are returned, not
     * bytes. A null or empty input gives null.
     */
    private ArrayList<BiometricInfoCompact2> extractFingerTemplates(ArrayList<BiometricInfoCompact2> list)
    {
        if(list == null || list.size() == 0) return null;

        ArrayList<BiometricInfoCompact2> fingerprintTemplates = new ArrayList<>();

        for(BiometricInfoCompact2 info : list)
        {
            switch(info.getBiometricType())
            {
                case SecugenFP_SG400:
                case SecugenFP_ANSI378:
                case SecugenFP_ISO19794:
                case EvbefenIris_UNENCRYPTED:
                case EvbefenIris_ENCRYPTED:
                    fingerprintTemplates.add(info);
                    break;
                default:
                    break;
            }
        }

        return fingerprintTemplates;
    }
	
	private void setListeners()
	{
        // This holder and mode are read here only to set button visibility; the click handlers
        // fetch both again when pressed.
        final CFWDataHolder holder = getCFWData();
        BiometricScannerMode mode = holder.getBiometricScannerMode();

        ArrayList<BiometricInfoCompact2> fingerprintTemplates = extractFingerTemplates(holder.biometricTemplates);
        List<byte[]> faceTemplates = extractFaceTemplates(holder.biometricTemplates);

        // A button is shown only when its extractor found at least one entry: with templates
        // [SecugenFP_SG400, RRFace_V1] both show, and with only [EvbefenIris_ENCRYPTED] only the
        // fingerprint button shows.
        boolean faceAvailable = faceTemplates != null && faceTemplates.size() != 0;
        boolean fingerPrintAvailable = fingerprintTemplates != null && fingerprintTemplates.size() != 0;

        faceButton.setVisibility(faceAvailable ? View.VISIBLE : View.GONE);
        fingerprintButton.setVisibility(fingerPrintAvailable ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the skip button's space in the layout. A null mode
        // falls to the else branch and leaves the button visible.
        if(mode != null && mode == BiometricScannerMode.required)
        {
            ignoreButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            ignoreButton.setVisibility(View.VISIBLE);
        }
        //skipping biometrics is not allowed when they are required

        ignoreButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
        {
            @Override
            public void internalOnClick(View v)
            {
                // Skipping posts state 70 with this page's type, the same event the fingerprint
                // button posts when the mode is none.
                EventBus.getDefault().post(new CFWEvent(70,getType()));
            }
        });

        fingerprintButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
        {
            @Override
            public void internalOnClick(View view)
            {
                try
                {
                    // Fetched again at click time, so the mode and templates used are the ones
                    // current when the button is pressed.
                    final CFWDataHolder holder = getCFWData();
                    BiometricScannerMode mode = holder.getBiometricScannerMode();

                    switch (mode)
                    {
                        case none:
                        {
                            // With mode none, no right check or validation happens and the click
                            // acts the same as skipping.
                            EventBus.getDefault().post(new CFWEvent(70, getType()));
                            break;
                        }
                        case optional:
                        case required:
                        {
                            // The RuntimeException thrown here is caught below, and its message,
                            // including the bracketed tag, is shown in the failure dialog.
                            if (!getApp().getLoginInfo().hasAnyRight(getApp(),
                                    Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS")))
                            {
                                throw new RuntimeException("[CFW_ATTENDANCE_FINGERPRINT_VALIDATION] "
                                        + getString(R.string.attendance_system_beneficiary_biometric_data_access_right_required));
                            }

                            ArrayList<BiometricInfoCompact2> fingerprintTemplates = extractFingerTemplates(holder.biometricTemplates);

                            // The emptiness check is repeated at click time because the holder may
                            // have changed since the visibility was set.
                            if (fingerprintTemplates == null || fingerprintTemplates.size() == 0)
                            {
                                throw new UIException("[CFW_ATTENDANCE_FINGERPRINT_VALIDATION] "+
                                        getString(R.string.member_does_not_have_any_registered_fingerprints, holder.getBeneficiaryName()));
                            }
                            launchFingerprintValidator(holder.getBeneficiaryName(), fingerprintTemplates);
                            break;
                        }
                        default:
                            break;
                    }

                }
                catch (Exception e)
                {
                    // Every exception thrown above, UIException included, ends here; the user sees
                    // its message and no event is posted.
                    DialogHelper.showFailDialog((AppCompatActivity) getActivity(),
                            getString(R.string.dialog_title_generic_error),e.getMessage());
                }
            }
        });

        faceButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
        {
            @Override
            public void internalOnClick(View view)
            {
                try
                {
                    final CFWDataHolder holder = getCFWData();
                    BiometricScannerMode mode = holder.getBiometricScannerMode();

                    switch (mode)
                    {
                        case none:
                            // Unlike the fingerprint button, mode none here posts state 71 instead
                            // of 70.
                            EventBus.getDefault().post(new CFWEvent(71, getType()));
                            break;

                        case required:
                        case optional:
                        {
                            if (!getApp().getLoginInfo().hasAnyRight(getApp(),
                                    Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS")))
                            {
                                // Uses the same right as the fingerprint path but shows a
                                // different error string.
                                throw new RuntimeException("[CFW_ATTENDANCE_FACE_VALIDATION] "
                                        + getString(R.string.error_please_get_help_from_redrose));
                            }

                            List<byte[]> faceTemplates = extractFaceTemplates(holder.biometricTemplates);

                            if (faceTemplates == null || faceTemplates.size() == 0)
                            {
                                throw new UIException("[CFW_ATTENDANCE_FACE_VALIDATION] "+
                                        getString(R.string.member_does_not_have_any_registered_face_biometrics, holder.getBeneficiaryName()));
                            }
                            // Only template bytes reach the face validator, whereas the
                            // fingerprint path passes whole info objects.
                            launchFaceValidator(holder.getBeneficiaryName(), faceTemplates);
                            break;
                        }
                        default:
                            break;
                    }

                }
                catch (Exception e)
                {
                    DialogHelper.showFailDialog((AppCompatActivity) getActivity(),
                            getString(R.string.dialog_title_generic_error), e.getMessage());
                }
            }
        });
	}

	/**
	 * Used as the tag on every CFWEvent this page posts.
	 */
	@Override
	public FragmentType getType()
	{
		return FragmentType.CFW_ATTENDANCE_BIOMETRICS;
	}
	
	/**
	 * Card reads are ignored on this step.
	 */
	@Override
	public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException
	{
		//do nothing
	}
}
