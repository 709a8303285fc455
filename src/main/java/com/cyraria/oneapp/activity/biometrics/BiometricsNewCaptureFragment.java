/*
 * Runs a screen for starting a new biometric capture (fingerprint or face) for the current
 * beneficiary, then turns the captured template into a save request. getInstance stores the
 * biometric type in the arguments, and onCreate reads it back. onCreateView shapes the form for
 * that type, onStart wires the capture button and onResume fills the spinners. A valid click
 * builds a BiometricParams and starts either the in-app fingerprint activity (request 1200) or an
 * external face app (request 1203). onActivityResult rebuilds the params, asks for confirmation,
 * stores or clears a data holder entry, and posts a NewBiometricsSaveEvent on the EventBus.
 */
package com.cyraria.oneapp.activity.biometrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.activity.SecugenFingerprintActivity;
import com.cyraria.oneapp.activity.biometrics.adapters.FingerRelationSpinnerArrayAdapter;
import com.cyraria.oneapp.activity.biometrics.adapters.FingerSpinnerArrayAdapter;
import com.cyraria.oneapp.activity.biometrics.enums.Fingers;
import com.cyraria.oneapp.activity.biometrics.enums.Relation;
import com.cyraria.oneapp.activity.biometrics.events.NewBiometricsSaveEvent;
import com.cyraria.oneapp.activity.biometrics.fragments.BaseBiometricsPageFragment;
import com.cyraria.oneapp.activity.biometrics.models.BiometricParams;
import com.cyraria.oneapp.activity.biometrics.models.NewBiometricParams;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class BiometricsNewCaptureFragment extends BaseBiometricsPageFragment implements IPage {

    /**
     * Bundle key under which the BiometricType is saved in the fragment arguments.
     */
    public static final String BIOMETRIC_TYPE = "BIOMETRIC_TYPE";
    Spinner relationSpinner;
    LinearLayout fingerRow;
    LinearLayout relationRow;
    Button startCaptureButton;
    /**
     * Set directly by getInstance and again from the arguments in onCreate, so the type is still
     * known after the system recreates the fragment through its no-argument constructor.
     */
    BiometricType biometricType;
    Spinner fingerSpinner;

    /**
     * Sets the field and also puts the type into a Bundle; only the arguments copy survives
     * recreation, which is why onCreate reads it again.
     */
    public static BiometricsNewCaptureFragment getInstance(BiometricType biometricType) {
        BiometricsNewCaptureFragment fragment = new BiometricsNewCaptureFragment();
        fragment.biometricType = biometricType;
        Bundle args = new Bundle();
        args.putSerializable(BIOMETRIC_TYPE, biometricType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment built without getInstance has no arguments and keeps whatever biometricType
        // already holds.
        if (getArguments()!=null){
            biometricType = (BiometricType)getArguments().getSerializable(BIOMETRIC_TYPE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_fingerprint_new_entry, container, false);

        relationSpinner = v.findViewById(R.id.relationSpinner);
        fingerSpinner = v.findViewById(R.id.fingerSpinner);
        startCaptureButton = v.findViewById(R.id.startCaptureButton);
        fingerRow = v.findViewById(R.id.fingerRow);
        relationRow = v.findViewById(R.id.relationRow);
        TextView titleView = v.findViewById(R.id.pageTitle);

        // Only RRFace_V1 hides the finger row and uses the face title; every other type,
        // SecugenFP_SG400 included, shows the finger picker.
        if (biometricType == BiometricType.RRFace_V1) {
            fingerRow.setVisibility(View.GONE);
            titleView.setText(R.string.new_face_biometric_entry);
        }else{
            fingerRow.setVisibility(View.VISIBLE);
            titleView.setText(R.string.new_fingerprint_biometric_entry);
        }

        return v;
    }

    private void setListeners() {
        startCaptureButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // The casts hold because setData fills the spinners from Fingers.values() and
                // Relation.values(); an empty selection yields null, which the checks below catch.
                Fingers selectedFinger = (Fingers) fingerSpinner.getSelectedItem();
                Relation selectedRelation = (Relation) relationSpinner.getSelectedItem();

                String errMsg = null;

                // A finger is required only for SecugenFP_SG400, since face capture hides the
                // finger row.
                if (biometricType == BiometricType.SecugenFP_SG400) {
                    if (selectedFinger == null) {
                        // Messages accumulate line by line, e.g. with both missing errMsg becomes
                        // "Select Finger\nSelect Relation\n".
                        errMsg = (errMsg == null ? "" : errMsg) + "Select Finger" + "\n";
                    }
                }

                if (selectedRelation == null) {
                    errMsg = (errMsg == null ? "" : errMsg) + "Select Relation" + "\n";
                }


                // TextUtils.isEmpty treats null as empty, so a form with no errors passes straight
                // through.
                if (!TextUtils.isEmpty(errMsg)) {
                    DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_warning), "Missing Fields :\n" + errMsg);
                    return;
                }


                // Beneficiary name and ID come from the shared data holder; they travel to the
                // capture activity as JSON and come back in its result.
                final BiometricParams params = new BiometricParams();
                params.selectedRelation = selectedRelation;
                params.beneficiaryFullName = getBiometricsDataHolder().currentBeneficiaryFullName;
                params.beneficiaryID = getBiometricsDataHolder().currentBeneficiaryID;
                params.type = biometricType;

                // A type other than these two builds the params but launches nothing.
                if (biometricType == BiometricType.SecugenFP_SG400) {
                    params.selectedFinger = selectedFinger;
                    launchFingerprintRegistration(params);
                } else if (biometricType == BiometricType.RRFace_V1) {
                    launchFaceRegistration(params);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start and simply replaces any earlier listener on the button.
        setListeners();
        blockNFCTag();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adapters are rebuilt on each resume, including the return from a capture activity.
        setData();
    }

    private void setData() {
        FingerSpinnerArrayAdapter fingerAdapter = new FingerSpinnerArrayAdapter(getActivity(), Fingers.values());
        FingerRelationSpinnerArrayAdapter relationAdapter = new FingerRelationSpinnerArrayAdapter(getActivity(), Relation.values());
        fingerSpinner.setAdapter(fingerAdapter);
        relationSpinner.setAdapter(relationAdapter);
    }

    @Override
    public FragmentType getType() {
        return FragmentType.BIOMETRICS_NEW_CAPTURE;
    }


    /**
     * Starts the in-app fingerprint activity; request code 1200 is the one onActivityResult
     * matches for fingerprint results.
     */
    private void launchFingerprintRegistration(BiometricParams params) {
        Intent intent = new Intent(getActivity(), SecugenFingerprintActivity.class);

        intent.putExtra("memberFullName", params.beneficiaryFullName);
        // The whole params object goes out as JSON under "additionalData" and is read back from
        // the result, so finger and relation choices survive the round trip.
        intent.putExtra("additionalData", params.toJsonString());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(intent, 1200);
    }

    private void launchFaceRegistration(BiometricParams params) {

        // Both the registration right and the access right must be held; with either missing a
        // failure dialog is shown and nothing is launched.
        if (!getApp().getLoginInfo().hasAllRights(getApp(), Right.valueOf(Right.ONEAPP_BENEFICIARY_BIOMETRIC_DATA_REGISTRATION), Right.valueOf(Right.ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS))) {
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.attendance_system_beneficiary_biometric_data_registration_access_and_registration_right_required));
            return;
        }

        // An implicit action handled by a separate biometrics app rather than by an activity class
        // in this app.
        Intent intent = new Intent("com.cyraria.onebiometrics.FACE_RECOGNITION");

        // First checks that some activity can handle the action, then that the package version
        // passes AppSettings.BIOMETRICS_APP_VERSION; each failure shows its own dialog and
        // returns.
        if (!Utils.isActivityExistForIntent(getActivity(), intent)) {
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_is_not_installed_please_install_latest_version));
            return;
        }else{
                if (!Utils.isVersionOfPackageValid(getActivity(), "com.cyraria.onebiometrics", AppSettings.BIOMETRICS_APP_VERSION)) {
                    DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_version_must_be, AppSettings.BIOMETRICS_APP_VERSION + ""));
                    return;
                }
        }
        // The click path always passes non-null params; the name extra is added only when it is
        // not blank.
        if (params != null) {
            if (StringUtils.isNotBlank(params.beneficiaryFullName)){
                intent.putExtra("memberFullName", params.beneficiaryFullName);
            }
            intent.putExtra("additionalData", params.toJsonString());
        }
        // Request code 1203 routes the face result to the second branch of onActivityResult.
        startActivityForResult(intent, 1203);
    }

    /**
     * Card reads are ignored while this page is shown.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, DesfireProtocol.NFCCardException, UIException {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed captures skip all handling and only reach the super call.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1200) {
                // The template arrives as a serializable extra and is cast to byte[].
                final byte[] registrationTemplate = (byte[]) data.getSerializableExtra("registrationTemplate");
                final String registrationTemplateType = data.getStringExtra("registrationTemplateType");
                String fingerprintAdditionalData = data.getStringExtra("additionalData");
                // A blank "additionalData" leaves inputParams null, which later makes the OK
                // button post error code 40 instead of saving.
                final BiometricParams inputParams = StringUtils.isNotBlank(fingerprintAdditionalData) ? BiometricParams.fromJson(fingerprintAdditionalData) : null;
                // fails early on an unknown template type
                BiometricType.valueOf(registrationTemplateType);

                // The dialog is posted through sendToHandler instead of being shown directly from
                // onActivityResult.
                sendToHandler(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),
                                getString(R.string.save),
                                getString(R.string.press_ok_to_save_fingerprint_data_on_card),
                                new DialogHelper.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (inputParams != null) {
                                            // Combines the original params with the returned
                                            // template; the result is stored under the finger key
                                            // and event code 20 is posted.
                                            NewBiometricParams params = NewBiometricParams.generateFrom(inputParams, registrationTemplate);
                                            getBiometricsDataHolder().setParam("PARAM_KEY_NEW_FINGER_DATA", params);
                                            EventBus.getDefault().post(new NewBiometricsSaveEvent(20, getType()));
                                        } else {
                                            // Clears any entry left from an earlier capture so an
                                            // old template cannot be saved when this one lacks
                                            // params.
                                            getBiometricsDataHolder().removeParam("PARAM_KEY_NEW_FINGER_DATA");
                                            EventBus.getDefault().post(new NewBiometricsSaveEvent(40, "Finger input parameter is Null", getType()));
                                        }
                                    }
                                },
                                new DialogHelper.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Declining the save also clears the finger entry and
                                        // posts event code 2.
                                        getBiometricsDataHolder().removeParam("PARAM_KEY_NEW_FINGER_DATA");
                                        EventBus.getDefault().post(new NewBiometricsSaveEvent(2, getType()));
                                    }
                                });
                    }
                });
            } else if (requestCode == 1203) {
                // Unlike the fingerprint branch, the face result does not validate a template type
                // before continuing.
                final byte[] resultTemplate = (byte[]) data.getSerializableExtra("resultTemplate");
                final String additionalData = data.getStringExtra("additionalData");
                final BiometricParams inputParams = StringUtils.isNotBlank(additionalData) ? BiometricParams.fromJson(additionalData) : null;

                sendToHandler(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),
                                getString(R.string.save),
                                getString(R.string.press_ok_to_save_face_data_on_card),
                                new DialogHelper.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (inputParams != null) {
                                            // On OK the face template is stored under its own key
                                            // and event code 10 is posted; missing params clear
                                            // that key and post code 40.
                                            NewBiometricParams params = NewBiometricParams.generateFrom(inputParams, resultTemplate);
                                            getBiometricsDataHolder().setParam("PARAM_KEY_NEW_FACE_DATA", params);
                                            EventBus.getDefault().post(new NewBiometricsSaveEvent(10, getType()));
                                        } else {
                                            getBiometricsDataHolder().removeParam("PARAM_KEY_NEW_FACE_DATA");
                                            EventBus.getDefault().post(new NewBiometricsSaveEvent(40, "Face input parameter is Null", getType()));
                                        }
                                    }
                                },
                                new DialogHelper.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Declining the face save clears the face entry and posts
                                        // event code 2, as the fingerprint branch does.
                                        getBiometricsDataHolder().removeParam("PARAM_KEY_NEW_FACE_DATA");
                                        EventBus.getDefault().post(new NewBiometricsSaveEvent(2, getType()));
                                    }
                                });
                    }
                });
            }
        }
        // Called for every result, whatever the request or result code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
