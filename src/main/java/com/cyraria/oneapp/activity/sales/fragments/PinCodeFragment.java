/*
 * Shows a four-slot PIN entry screen for a sales flow and verifies the member in one of two ways:
 * by PIN against a supplied list of codes, or by handing stored biometric templates to a
 * fingerprint or face-recognition activity. Parameters arrive as a serialized PinCodeParameters in
 * the fragment arguments and are read in onCreate. Each time onResume calls setData, those
 * parameters set the layout according to the biometric scanner mode. Keypad events fill and clear
 * the four pin views, and OK joins them and checks them either directly or against stored digits
 * reduced modulo 6. Each outcome is posted on the default EventBus as a PincodeResultEvent tagged
 * with this page's type, and a match also records the PIN or biometric id used on the current
 * sale.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.activity.SecugenFingerprintActivity;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.PincodeResultEvent;
import com.cyraria.oneapp.activity.sales.PinCodeKeyPadView;
import com.cyraria.oneapp.activity.sales.utils.MemoryUtils;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PinCodeFragment extends BaseSalesFragment implements IPage {
    /**
     * Bundle key under which getInstance stores the parameters and onCreate reads them back.
     */
    private static final String PAGE_PARAMS = "PAGE_PARAMS";
    /**
     * Threshold used twice: it is sent to the face activity as its minimum similarity, and the
     * similarity that activity returns is checked against it again, with scores strictly below it
     * failing.
     */
    public static final float DEFAULT_MIN_SIMILARITY = 0.6199999880790710F;
    public static final String INPUT_PARAM_MINIMUM_SIMILARITY = "minimumSimilarity";
    /**
     * Of the return keys below, this class reads back only the result template and similarity from
     * the face-recognition result.
     */
    public static final String RETURN_PARAM_EXIF_EMBEDDED_RESULT_TEMPLATE = "exifEmbeddedResultTemplate";
    public static final String RETURN_PARAM_CAPTURED_IMAGE = "capturedImage";
    public static final String RETURN_PARAM_RESULT_TEMPLATE = "resultTemplate";
    public static final String RETURN_PARAM_RESULT_TEMPLATE_TYPE = "resultTemplateType";
    public static final String RETURN_PARAM_SIMILARITY = "similarity";

    ImageButton changePinTypeButton, fingerprintButton, faceButton;
    TableRow pinCodeFrame, pinCodeInfoFrame, optionGroup;
    TextView pinTitle, pin1, pin2, pin3, pin4, pinNo;
    RecyclerView list;
    Handler handler;
    PinCodeKeyPadView keyPadFrame;
    /**
     * Deserialized in onCreate; every handler after that reads the mode, templates and codes from
     * here.
     */
    PinCodeParameters mPageParameters;

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

    /**
     * Returns null instead of a fragment when no parameters are given, so callers must check the
     * result; otherwise the parameters go into the arguments bundle, which Android keeps across
     * fragment recreation.
     */
    public static PinCodeFragment getInstance(PinCodeParameters pageParameters) {
        if (pageParameters == null) return null;

        PinCodeFragment instance = new PinCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PAGE_PARAMS, pageParameters);

        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPageParameters = (PinCodeParameters) getArguments().getSerializable(PAGE_PARAMS);
        }

        // Without parameters a code 4 event is posted straight away, before any view exists; the
        // fragment itself keeps running.
        if (mPageParameters == null) {
            EventBus.getDefault().post(new PincodeResultEvent(4, getType()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pincode, container, false);

        pinNo = view.findViewById(R.id.pinNo);
        changePinTypeButton = view.findViewById(R.id.pinCodeTypeButton);
        fingerprintButton = view.findViewById(R.id.fingerprintButton);
        faceButton = view.findViewById(R.id.faceButton);
        keyPadFrame = view.findViewById(R.id.keyPadFrame);
        pinCodeFrame = view.findViewById(R.id.pinCodeFrame);
        pinTitle = view.findViewById(R.id.pinTitle);
        pinCodeInfoFrame = view.findViewById(R.id.pinCodeInfoFrame);
        optionGroup = view.findViewById(R.id.optionGroup);
        pin1 = view.findViewById(R.id.pin1);
        pin2 = view.findViewById(R.id.pin2);
        pin3 = view.findViewById(R.id.pin3);
        pin4 = view.findViewById(R.id.pin4);

        handler = new Handler(getActivity().getMainLooper());

        // Must run after every lookup above, since setListeners dereferences those view fields.
        setListeners();

        return view;
    }

    /**
     * Returns true if at least one template is a Secugen fingerprint or an Evbefen iris type. Null
     * or empty template lists give false.
     */
    private boolean isThereFingerPrintTemplate() {
        if (mPageParameters != null && mPageParameters.biometricTemplates != null && mPageParameters.biometricTemplates.size() != 0) {
            for (BiometricInfoCompact2 biometricInfoCompact2 : mPageParameters.biometricTemplates) {
                switch (biometricInfoCompact2.getBiometricType()) {
                    case SecugenFP_SG400:
                    case SecugenFP_ANSI378:
                    case SecugenFP_ISO19794:
                    case EvbefenIris_UNENCRYPTED:
                    case EvbefenIris_ENCRYPTED:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as isThereFingerPrintTemplate, but true only when at least one template has the
     * RRFace_V1 type; null or empty lists give false.
     */
    private boolean isThereFaceTemplate() {
        if (mPageParameters != null && mPageParameters.biometricTemplates != null && mPageParameters.biometricTemplates.size() != 0) {
            for (BiometricInfoCompact2 biometricInfoCompact2 : mPageParameters.biometricTemplates) {
                switch (biometricInfoCompact2.getBiometricType()) {
                    case RRFace_V1:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds visibility for the current scanner mode on each resume. In none mode both biometric
     * buttons are INVISIBLE and keep their layout space. In optional mode each button shows only
     * for a kind that has a template. In required mode the keypad and pin frames are hidden,
     * leaving only the biometric buttons. A mode outside these three leaves the views as they
     * were, and mPageParameters must be non-null here.
     */
    public void setData() {
        pinNo.setText("");

        boolean isThereFingerPrintTemplate = isThereFingerPrintTemplate();
        boolean isThereFaceTemplate = isThereFaceTemplate();

        if (mPageParameters.biometricScannerMode == BiometricScannerMode.none) {
            keyPadFrame.setKeyPadTouchable(true);

            changePinTypeButton.setVisibility(View.VISIBLE);

            fingerprintButton.setVisibility(View.INVISIBLE);
            fingerprintButton.setBackgroundResource(R.drawable.selector_biometric_btn_none);

            faceButton.setVisibility(View.INVISIBLE);
            faceButton.setBackgroundResource(R.drawable.selector_biometric_btn_none);

            keyPadFrame.setVisibility(View.VISIBLE);
            pinCodeFrame.setVisibility(View.VISIBLE);
            pinCodeInfoFrame.setVisibility(View.VISIBLE);
        } else if (mPageParameters.biometricScannerMode == BiometricScannerMode.optional) {
            keyPadFrame.setKeyPadTouchable(true);

            changePinTypeButton.setVisibility(View.VISIBLE);

            fingerprintButton.setBackgroundResource(R.drawable.selector_biometric_btn_optional);
            faceButton.setBackgroundResource(R.drawable.selector_biometric_btn_optional);

            if (isThereFingerPrintTemplate) {
                fingerprintButton.setVisibility(View.VISIBLE);
            } else {
                fingerprintButton.setVisibility(View.GONE);
            }

            if (isThereFaceTemplate) {
                faceButton.setVisibility(View.VISIBLE);
            } else {
                faceButton.setVisibility(View.GONE);
            }

            keyPadFrame.setVisibility(View.VISIBLE);
            pinCodeFrame.setVisibility(View.VISIBLE);
            pinCodeInfoFrame.setVisibility(View.VISIBLE);
        } else if (mPageParameters.biometricScannerMode == BiometricScannerMode.required) {
            keyPadFrame.setKeyPadTouchable(false);

            changePinTypeButton.setVisibility(View.GONE);

            fingerprintButton.setBackgroundResource(R.drawable.selector_biometric_btn_required);
            faceButton.setBackgroundResource(R.drawable.selector_biometric_btn_required);

            // When required mode has no template of either kind, the fingerprint button is still
            // shown; tapping it then leads to the no-registered-fingerprints dialog in
            // openFingerPrintScanPage.
            if (isThereFaceTemplate || isThereFingerPrintTemplate) {
                if (isThereFingerPrintTemplate) {
                    fingerprintButton.setVisibility(View.VISIBLE);
                } else {
                    fingerprintButton.setVisibility(View.GONE);
                }

                if (isThereFaceTemplate) {
                    faceButton.setVisibility(View.VISIBLE);
                } else {
                    faceButton.setVisibility(View.GONE);
                }
            } else {
                fingerprintButton.setVisibility(View.VISIBLE);
                faceButton.setVisibility(View.GONE);
            }

            keyPadFrame.setVisibility(View.GONE);
            pinCodeFrame.setVisibility(View.GONE);
            pinCodeInfoFrame.setVisibility(View.GONE);
        }
    }

    public void setListeners() {
        // One shared instance masks all four slots on screen, while getText still returns the real
        // key values that onOK joins.
        AsteriskPasswordTransformationMethod transformationMethod = new AsteriskPasswordTransformationMethod();
        pin1.setTransformationMethod(transformationMethod);
        pin2.setTransformationMethod(transformationMethod);
        pin3.setTransformationMethod(transformationMethod);
        pin4.setTransformationMethod(transformationMethod);

        fingerprintButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                //GO TO FINGERPRINT SCAN PAGE
                openFingerPrintScanPage();
            }
        });

        faceButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                //GO TO FACE RECOGNITION PAGE
                openFaceRecognitionPage();
            }
        });

        changePinTypeButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                //TOGGLE DIFFERENT PINTYPES - numeric, animals, colors
                switch (keyPadFrame.getCurrentType()) {
                    case NUMERIC:
                        keyPadFrame.changeKeyTypeTo(PinCodeKeyPadView.KeyType.ANIMAL);
                        changePinTypeButton.setImageResource(R.drawable.ic_color_set);
                        break;
                    case COLOR:
                        keyPadFrame.changeKeyTypeTo(PinCodeKeyPadView.KeyType.NUMERIC);
                        changePinTypeButton.setImageResource(R.drawable.animal_fish);
                        break;
                    case ANIMAL:
                        keyPadFrame.changeKeyTypeTo(PinCodeKeyPadView.KeyType.COLOR);
                        changePinTypeButton.setImageResource(R.drawable.ic_number_set);
                        break;
                }

                // Clearing is needed because keys entered on the old keypad type would otherwise
                // be validated under the new type's rule.
                clearPinFrame();

                MemoryUtils.triggerGarbageCollection();
            }
        });

        keyPadFrame.setOnKeyListener(new PinCodeKeyPadView.KeyListener() {
            @Override
            public void onNumberKey(int numberKey) {
                addKeyToPinFrame(numberKey);
            }

            @Override
            public void onColorKey(int colorKey) {
                addKeyToPinFrame(colorKey);
            }

            @Override
            public void onAnimalKey(int animalKey) {
                addKeyToPinFrame(animalKey);
            }

            @Override
            public void onBackSpace() {
                removeLastPinFromPinFrame();
            }

            @Override
            public void onOK() {
                // In required mode OK never validates a PIN, so only the biometric paths or cancel
                // can post a result from here.
                if (mPageParameters.biometricScannerMode == BiometricScannerMode.required) {
                    DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_message_fingerprint_required));
                } else {
                    /*pinFrame contains 4 pins (numbers, animals or colors)*/
                    String s1 = pin1.getText().toString();
                    String s2 = pin2.getText().toString();
                    String s3 = pin3.getText().toString();
                    String s4 = pin4.getText().toString();

                    // Empty slots add nothing, so the joined length equals the number of filled
                    // slots; for example, three keys give length 3 and the 4-pin warning.
                    String concat = TextUtils.isEmpty(s1) ? "" : s1;
                    concat += TextUtils.isEmpty(s2) ? "" : s2;
                    concat += TextUtils.isEmpty(s3) ? "" : s3;
                    concat += TextUtils.isEmpty(s4) ? "" : s4;

                    if (TextUtils.isEmpty(concat) || concat.length() != 4) {
                        /*Warning dialog that user is supposed to enter 4 pins*/
                        DialogHelper.showWarningDialog(
                                (AppCompatActivity) getActivity(),
                                getString(R.string.dialog_title_failed),
                                getString(R.string.dialog_message_4_pin_required));
                    } else {
                        /*Validate the pin codes that user entered*/
                        switch (keyPadFrame.getCurrentType()) {
                            case NUMERIC:
                                PinCodeParameters.PincodeContainer trueCode = validatePinCode(concat);

                                if (trueCode == null) {
                                    EventBus.getDefault().post(
                                            new PincodeResultEvent(2, getType())
                                    );

                                    /*Warning dialog that user is entered an incorrect pin code*/
                                    DialogHelper.showFailDialog(
                                            (AppCompatActivity) getActivity(),
                                            getString(R.string.dialog_title_failed),
                                            getString(R.string.dialog_message_wrong_pin_code));

                                    clearPinFrame();
                                } else {
                                    // The stored code string is recorded, not the typed one; for
                                    // graphical input these differ, e.g. typed "1223" records
                                    // stored "1289".
                                    getSalesData().currentSales.setWhichPin(trueCode.pincode);

                                    EventBus.getDefault().post(
                                            new PincodeResultEvent(1, getType())
                                                    .setPinCodeSuccessDetail(trueCode.pincode, 100)
                                    );
                                }
                                break;
                            case COLOR:
                                trueCode = validateGraphicalPincode(concat);

                                if (trueCode == null) {
                                    EventBus.getDefault().post(
                                            new PincodeResultEvent(2, getType())
                                    );

                                    /*Warning dialog that user is entered an incorrect pin code*/
                                    DialogHelper.showFailDialog(
                                            (AppCompatActivity) getActivity(),
                                            getString(R.string.dialog_title_failed),
                                            getString(R.string.dialog_message_wrong_pin_code));

                                    clearPinFrame();
                                } else {
                                    getSalesData().currentSales.setWhichPin(trueCode.pincode);

                                    EventBus.getDefault().post(
                                            new PincodeResultEvent(1, getType())
                                                    .setPinCodeSuccessDetail(trueCode.pincode, 200)
                                    );
                                }
                                break;
                            case ANIMAL:
                                trueCode = validateGraphicalPincode(concat);

                                if (trueCode == null) {
                                    EventBus.getDefault().post(
                                            new PincodeResultEvent(2, getType())
                                    );

                                    /*Warning dialog that user is entered an incorrect pin code*/
                                    DialogHelper.showFailDialog(
                                            (AppCompatActivity) getActivity(),
                                            getString(R.string.dialog_title_failed),
                                            getString(R.string.dialog_message_wrong_pin_code));

                                    clearPinFrame();
                                } else {
                                    getSalesData().currentSales.setWhichPin(trueCode.pincode);

                                    EventBus.getDefault().post(
                                            new PincodeResultEvent(1, getType())
                                                    .setPinCodeSuccessDetail(trueCode.pincode, 300)
                                    );
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
                // Cancel only posts code 3; the slots and the sale are left as they are.
                EventBus.getDefault().post(new PincodeResultEvent(3, getType()));
            }
        });
    }

    /**
     * Starts the fingerprint activity under request code 1201 when at least one counted template
     * exists; otherwise shows a dialog naming the member.
     */
    private void openFingerPrintScanPage() {
        if (!isThereFingerPrintTemplate()) {
            DialogHelper.showFailDialog(
                    (AppCompatActivity) getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(R.string.member_does_not_have_any_registered_fingerprints, mPageParameters.fullName));
        } else {
            Intent intent = new Intent(getActivity(), SecugenFingerprintActivity.class);
            // Only the three Secugen types are sent, even though isThereFingerPrintTemplate also
            // counts the Evbefen iris types when deciding whether to open this page.
            intent.putExtra("bioTemplates", mPageParameters.getFingerPrintTemplatesOnly());
            // The name sent here is not read back; the result handler takes the name from the
            // additionalData extra.
            intent.putExtra("memberFullName", mPageParameters.fullName);

            startActivityForResult(intent, 1201);
        }
    }

    /**
     * Checks three things in order: that a face template exists, that some activity answers the
     * explicit action in the biometrics package, and that the installed package passes the version
     * check against AppSettings.BIOMETRICS_APP_VERSION. Each failed check shows its own dialog and
     * stops.
     */
    private void openFaceRecognitionPage() {
        if (!isThereFaceTemplate()) {
            DialogHelper.showFailDialog(
                    (AppCompatActivity) getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(R.string.member_does_not_have_any_registered_face_biometrics, mPageParameters.fullName));
        } else {
            Intent intent = new Intent("com.cyraria.onebiometrics.FACE_RECOGNITION");
            intent.setPackage("com.cyraria.onebiometrics");

            if (!Utils.isActivityExistForIntent(getActivity(), intent)) {
                DialogHelper.showFailDialog(
                        (AppCompatActivity) getActivity(),
                        getString(R.string.dialog_title_generic_error),
                        getString(R.string.redrose_biometrics_app_is_not_installed_please_install_latest_version));
            } else if (!Utils.isVersionOfPackageValid(getActivity(), "com.cyraria.onebiometrics", AppSettings.BIOMETRICS_APP_VERSION)) {
                DialogHelper.showFailDialog(
                        (AppCompatActivity) getActivity(),
                        getString(R.string.dialog_title_generic_error),
                        getString(R.string.redrose_biometrics_app_version_must_be, "" + AppSettings.BIOMETRICS_APP_VERSION));
            } else {
                // Cannot be null here, because isThereFaceTemplate already proved the template
                // list non-empty.
                ArrayList<BiometricInfoCompact2> faceTemplates = mPageParameters.getFaceTemplatesOnly();

                // Only raw template bytes are sent, in list order; bio ids stay here and are
                // recovered from the returned template by findBiometricIdOfTemplate.
                ArrayList<byte[]> templates = new ArrayList<>();

                for (BiometricInfoCompact2 biometricInfoCompact2 : faceTemplates) {
                    templates.add(biometricInfoCompact2.getTemplate());
                }

                intent.putExtra("bioTemplates", templates);

                // Concatenating with "" turns a null name into the text "null" rather than a
                // missing extra.
                intent.putExtra("memberFullName", "" + mPageParameters.fullName);
                intent.putExtra(INPUT_PARAM_MINIMUM_SIMILARITY, DEFAULT_MIN_SIMILARITY);
                // The name also goes out as additionalData, which onActivityResult reads back as
                // the name carried by the success event.
                intent.putExtra("additionalData", "" + mPageParameters.fullName);

                startActivityForResult(intent, 1202);
            }
        }
    }

    /**
     * Fills the first empty slot in order 1 to 4; once all four are filled, further keys are
     * dropped.
     */
    private void addKeyToPinFrame(int key) {
        if (TextUtils.isEmpty(pin1.getText().toString())) {
            pin1.setText("" + key);
        } else if (TextUtils.isEmpty(pin2.getText().toString())) {
            pin2.setText("" + key);
        } else if (TextUtils.isEmpty(pin3.getText().toString())) {
            pin3.setText("" + key);
        } else if (TextUtils.isEmpty(pin4.getText().toString())) {
            pin4.setText("" + key);
        }
    }

    /**
     * Used after a wrong PIN and after a keypad type change, so the next entry starts at slot 1.
     */
    private void clearPinFrame() {
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
    }

    /**
     * Clears the last filled slot, undoing addKeyToPinFrame in reverse order; with every slot
     * empty it does nothing.
     */
    private void removeLastPinFromPinFrame() {
        if (!TextUtils.isEmpty(pin4.getText().toString())) {
            pin4.setText("");
        } else if (!TextUtils.isEmpty(pin3.getText().toString())) {
            pin3.setText("");
        } else if (!TextUtils.isEmpty(pin2.getText().toString())) {
            pin2.setText("");
        } else if (!TextUtils.isEmpty(pin1.getText().toString())) {
            pin1.setText("");
        }
    }

    /**
     * Display-only mask that reports every character as '*' with the same length as the source, so
     * four entered keys show as "****".
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        /**
         * Holds a reference to the source rather than a copy, so length is read live from the
         * current text.
         */
        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                return '*'; // This is the important part
            }

            public int length() {
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

    /**
     * Must serialize completely, nested containers and template list included, because getInstance
     * puts it into the arguments Bundle with putSerializable.
     */
    public static class PinCodeParameters implements Serializable {
        public String fullName;
        public BiometricScannerMode biometricScannerMode;
        /**
         * All of the member's templates, of every type; the two helpers below filter them by type.
         */
        public ArrayList<BiometricInfoCompact2> biometricTemplates;
        /**
         * Candidate codes checked in list order, where the first match wins and duplicates after
         * it are never reached.
         */
        public List<PincodeContainer> pinCodes;

        public String[] fingerprintTagsToScan;

        public static class PincodeContainer implements Serializable {
            public int index;
            public String pincode;

            public PincodeContainer(int index, String pincode) {
                this.index = index;
                this.pincode = pincode;
            }
        }

        /**
         * Returns a new list holding only the three fingerprint enum types. It returns null when
         * the source list is null or empty, but an empty list when templates exist and none of
         * them is a fingerprint.
         */
        public ArrayList<BiometricInfoCompact2> getFingerPrintTemplatesOnly() {
            if (biometricTemplates != null && biometricTemplates.size() != 0) {
                ArrayList<BiometricInfoCompact2> fingerPrintTemplates = new ArrayList<>();

                for (BiometricInfoCompact2 biometricInfoCompact2 : biometricTemplates) {
                    switch (biometricInfoCompact2.getBiometricType()) {
                        case SecugenFP_SG400:
                        case SecugenFP_ANSI378:
                        case SecugenFP_ISO19794:
                            fingerPrintTemplates.add(biometricInfoCompact2);
                            break;
                    }
                }

                return fingerPrintTemplates;
            }

            return null;
        }

        /**
         * Same contract as getFingerPrintTemplatesOnly, keeping only RRFace_V1 templates.
         */
        public ArrayList<BiometricInfoCompact2> getFaceTemplatesOnly() {
            if (biometricTemplates != null && biometricTemplates.size() != 0) {
                ArrayList<BiometricInfoCompact2> faceTemplates = new ArrayList<>();

                for (BiometricInfoCompact2 biometricInfoCompact2 : biometricTemplates) {
                    switch (biometricInfoCompact2.getBiometricType()) {
                        case RRFace_V1:
                            faceTemplates.add(biometricInfoCompact2);
                            break;
                    }
                }

                return faceTemplates;
            }

            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the layout is rebuilt after returning from the fingerprint or
        // face activity, and the pinNo text is cleared each time.
        setData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public FragmentType getType() {
        // Used as the source tag on every PincodeResultEvent this page posts.
        return FragmentType.PIN_CODE_SUB_FRAME;
    }

    /**
     * Trims the input, then returns the first container whose non-empty code equals it, ignoring
     * case. It returns null for empty input, a missing or empty list, or no match; for example,
     * codes ["1234","5678"] with input "5678" return the second container.
     */
    private PinCodeParameters.PincodeContainer validatePinCode(String code) {
        code = code.trim();

        if (!TextUtils.isEmpty(code)) {
            if (mPageParameters != null && mPageParameters.pinCodes != null && mPageParameters.pinCodes.size() != 0) {
                for (PinCodeParameters.PincodeContainer pincodeContainer : mPageParameters.pinCodes) {
                    if (!TextUtils.isEmpty(pincodeContainer.pincode) && pincodeContainer.pincode.equalsIgnoreCase(code)) {
                        return pincodeContainer;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Works like validatePinCode, but each stored code is first reduced by modulatePincode; a
     * stored code containing a non-digit reduces to null and is skipped.
     */
    private PinCodeParameters.PincodeContainer validateGraphicalPincode(String code) {
        code = code.trim();

        if (!TextUtils.isEmpty(code)) {
            if (mPageParameters != null && mPageParameters.pinCodes != null && mPageParameters.pinCodes.size() != 0) {
                for (PinCodeParameters.PincodeContainer pincodeContainer : mPageParameters.pinCodes) {
                    if (!TextUtils.isEmpty(pincodeContainer.pincode)) {
                        String modulatedPin = modulatePincode(pincodeContainer.pincode);

                        if (!TextUtils.isEmpty(modulatedPin) && modulatedPin.equalsIgnoreCase(code)) {
                            return pincodeContainer;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replaces each digit with its remainder modulo 6, so 6 to 9 become 0 to 3: "1289" gives
     * "1223" and "0678" gives "0012". Any non-digit makes the whole result null, and an empty code
     * gives an empty string. Different stored codes can reduce to the same string, in which case
     * the earlier one in the list matches.
     */
    private String modulatePincode(String pincode) {
        String result = "";

        for (int i = 0; i < pincode.length(); i++) {
            char c = pincode.charAt(i);

            try {
                result += (Integer.parseInt(String.valueOf(c)) % 6);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        return result;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result other than RESULT_OK, or an unknown request code, goes straight to super and
        // posts no event.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (requestCode == 1201) {
                // The fingerprint result is handled inside a Runnable passed to
                // sendToParentActivityHandler rather than inline.
                sendToParentActivityHandler(new Runnable() {
                    @Override
                    public void run() {
                        String fullName = data.getExtras().getString("additionalData");
                        // Success needs a matchedBioId extra; without it a verification-failed
                        // dialog shows and no event is posted. data and its extras must be
                        // non-null on this path.
                        if (data.getExtras().getString("matchedBioId") != null) {
                            String bioId = data.getExtras().getString("matchedBioId");
                            getSalesData().currentSales.setWhichBiometric(bioId);

                            EventBus.getDefault().post(
                                    new PincodeResultEvent(1, getType())
                                            .setFingerPrintSuccessDetails(bioId, fullName)
                            );
                        } else {
                            DialogHelper.showFailDialog(
                                    (AppCompatActivity) getActivity(),
                                    getString(R.string.dialog_title_generic_error),
                                    getString(R.string.fingerprint_verification_failed));
                        }
                    }
                });
            } else if (requestCode == 1202) {
                final byte[] resultTemplate = (byte[]) data.getSerializableExtra(RETURN_PARAM_RESULT_TEMPLATE);
                // A missing similarity extra reads as 0, which is below the threshold and so
                // fails.
                final float similarity = data.getFloatExtra(RETURN_PARAM_SIMILARITY, 0);

                String fullName = data.getStringExtra("additionalData");
                byte[] matchedTemplate = (byte[]) data.getSerializableExtra("verifiedTemplate");

                // With no result template nothing happens at all: no dialog and no event.
                if (resultTemplate != null) {
                    // The bio id comes from the separate "verifiedTemplate" bytes, not the result
                    // template. It is null when no stored template equals them byte for byte.
                    final String bioId = findBiometricIdOfTemplate(matchedTemplate);

                    sendToParentActivityHandler(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a similarity of 0.5 shows the failure dialog, while 0.7
                            // records the bio id and posts code 1.
                            if (similarity < DEFAULT_MIN_SIMILARITY) {
                                DialogHelper.showFailDialog(
                                        (AppCompatActivity) getActivity(),
                                        getString(R.string.dialog_title_generic_error),
                                        getString(R.string.face_recognition_failed));
                            } else {
                                getSalesData().currentSales.setWhichBiometric(bioId);

                                EventBus.getDefault().post(
                                        new PincodeResultEvent(1, getType())
                                                .setFaceRecognitionSuccessDetails(bioId, fullName)
                                );
                            }
                        }
                    });
                }
            }
        }

        // Called for every result, whatever the request code or outcome.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares contents with Arrays.equals across templates of every type, not just face ones, and
     * returns the first equal template's bio id, or null. biometricTemplates must be non-null
     * here.
     */
    private String findBiometricIdOfTemplate(byte[] matchedTemplate) {
        for (BiometricInfoCompact2 info : mPageParameters.biometricTemplates) {
            if (Arrays.equals(info.getTemplate(), matchedTemplate)) return info.getBioId();
        }

        return null;
    }

    @Override
    public void onCardRead(NFCCardReader2 nfcCardReader2) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }
}
