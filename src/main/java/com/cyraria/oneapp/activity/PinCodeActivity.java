/*
 * Verifies a member either by a four-digit PIN typed on an on-screen keypad or by a biometric
 * check, and reports the outcome to the starting activity through a result code and extras.
 * onCreate reads the member id and scanner mode from the launching intent, binds the views, and
 * wires the keypad and button listeners; the mode then decides whether PIN entry is shown, hidden
 * or blocked. Keypad callbacks move one shared cell index through the four PIN cells, and OK
 * checks the joined digits against the beneficiary record. The fingerprint button opens an in-app
 * scanner activity and the face button opens an external biometrics package; onActivityResult
 * turns their replies into a fingerprint or face success result. Each success or cancel path sets
 * a result and then finishes the activity.
 */
package com.cyraria.oneapp.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.sales.NumericKeyboardController;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.BiometricInfoRepository;
import com.cyraria.oneapp.db.repository.user.MemberRepository2;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.util.BiometricDataHelper;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PinCodeActivity extends BaseActivity {

    //region CONSTANTS
    public static final String EXTRAS_KEY_ID = "EXTRAS_KEY_ID";

    /**
     * Optional extra carrying a BiometricScannerMode; when it is absent, readIntentParameters
     * falls back to optional.
     */
    public static final String EXTRAS_KEY_BIOMETRIC_MODE = "EXTRAS_KEY_BIOMETRIC_MODE";
    /**
     * Key of the message put in the result intent when the member id extra is missing or empty; it
     * is sent with RESULT_CODE_ERROR_INVALID_ID.
     */
    public static final String EXTRAS_KEY_RETURN_ERROR_MESSAGE = "EXTRAS_KEY_RETURN_ERROR_MESSAGE";
    public static final int RESULT_CODE_ERROR_INVALID_ID = 401;

    /**
     * Result codes passed to setResult. The PIN code carries the PIN under RESULT_DATA_PIN; the
     * fingerprint and face codes carry the name under RESULT_DATA_FULLNAME and the matched
     * template id under RESULT_DATA_BIO_TEMPLATE_ID.
     */
    public static final int RESULT_CODE_PIN_SUCCESS = 200;//success of pin
    public static final int RESULT_CODE_FINGERPRINT_SUCCESS = 201;//success of fingerprint
    public static final int RESULT_CODE_FACE_SUCCESS = 202;//success of face recognition
    /**
     * Sent with an intent that has no extras.
     */
    public static final int RESULT_CODE_CANCEL = 300;//operation cancelled

    public static final String RESULT_DATA_PIN = "RESULT_DATA_PIN";
    public static final String RESULT_DATA_FULLNAME = "RESULT_DATA_FULLNAME";
    /**
     * Shared by the fingerprint and face success results, so the caller reads the template id from
     * this one key whichever scanner matched.
     */
    public static final String RESULT_DATA_BIO_TEMPLATE_ID = "RESULT_DATA_FINGERPRINT_ID";
    //endregion

    //region PRIVATE FIELDS
    private final float DEFAULT_MIN_SIMILARITY = 0.62f;
    RedRoseApp app;
    /**
     * Holds the member id and scanner mode read from the intent; it is saved as one Serializable
     * in onSaveInstanceState and replaced on restore.
     */
    PinCodeActivityParams mActivityParams = new PinCodeActivityParams();
    private NumericKeyboardController numericKeyboardController;
    private BeneficiaryRepository beneficiaryRepository;

    /**
     * Finger names from the client setting, split on commas: the default "RightThumb" gives a
     * one-element array, and "RightThumb,LeftThumb" gives two.
     */
    private String[] fingerprintTagsToScan;
    private MemberRepository2 memberRepository2;
    /**
     * Index of the next PIN cell to fill. setPinCellValue and clearPinCell keep it in 0..4: 0
     * means every cell is empty and 4 means all four hold a digit. It also selects which cell is
     * highlighted.
     */
    private int currentCellIndx = 0;
    //endregion

    //region protected fields
    FrameLayout progressFrame;
    ImageButton btnFingerprint, btnFace;
    TextView pinCell_0, pinCell_1, pinCell_2, pinCell_3;
    TableRow pinFrame;
    Button backButton;
    ImageView btn_redrose;
    TextView message, pinNo, memberDetails;
    TableRow queryTitle;
    View layoutKeysNumeric;

    //endregion

    // region METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);

        // Must run before anything reads mActivityParams, because resetNumpadState and
        // setViewStates branch on its scanner mode. With no id, this sets an error result and
        // calls finish(), which only schedules closing, so onCreate still runs to the end.
        readIntentParameters();

        beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();

        app = (RedRoseApp) getApplication();
        SQLiteAppDatabaseWrapper db = app.getAppDb();

        progressFrame = findViewById(R.id.progressFrame);


        btnFingerprint = findViewById(R.id.btnFingerprint);
        btnFace = findViewById(R.id.btnFace);
        pinCell_0 = findViewById(R.id.pin_0);
        pinCell_1 = findViewById(R.id.pin_1);
        pinCell_2 = findViewById(R.id.pin_2);
        pinCell_3 = findViewById(R.id.pin_3);
        pinFrame = findViewById(R.id.pinFrame);
        backButton = findViewById(R.id.backButton);
        btn_redrose = findViewById(R.id.btn_redrose);
        message = findViewById(R.id.message);
        pinNo = findViewById(R.id.pinNo);
        memberDetails = findViewById(R.id.memberDetails);
        queryTitle = findViewById(R.id.queryTitle);

        layoutKeysNumeric = findViewById(R.id.vKeysNumeric);
        // The controller wraps the numeric key layout; its listeners are attached later in
        // setViewListeners.
        numericKeyboardController = new NumericKeyboardController(this, layoutKeysNumeric);

        memberRepository2 = RepositoryFactory.getInstance().getMemberRepository2();

        // Read from the app database, with "RightThumb" passed as the default value.
        String strFingerTags = ClientSettingRepository.getClientSettingAsString(
                db,
                "fingerprintTagsToScan",
                "RightThumb");
        fingerprintTagsToScan = strFingerTags.split(",");

        // Needs both the keyboard controller and the scanner mode to exist already; in required
        // mode it installs a pad click listener that shows a verification-required message.
        resetNumpadState();

        setViewStates();

        setViewListeners();
    }

    /**
     * INVISIBLE, unlike GONE, keeps the PIN frame, keypad and title in the layout, so the views
     * around them keep their positions when PIN entry is hidden.
     */
    public void showPinViews(boolean visible) {
        if (visible) {
            pinFrame.setVisibility(View.VISIBLE);
            layoutKeysNumeric.setVisibility(View.VISIBLE);
            queryTitle.setVisibility(View.VISIBLE);

        } else {
            pinFrame.setVisibility(View.INVISIBLE);
            layoutKeysNumeric.setVisibility(View.INVISIBLE);
            queryTitle.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the displayed name is looked up again after returning from a
        // scanner screen.
        setViewData();
    }
    //endregion

    @Override
    protected void onPause() {
        // Hides the progress overlay before the screen leaves, so it is not showing when the
        // screen comes back.
        progressFrame.setVisibility(View.GONE);
        super.onPause();
    }

    //region PRIVATE METHODS
    private void setViewData() {
        // Skips the lookup when there is no id. A null or empty name, or any exception from the
        // repository, leaves memberDetails blank instead of failing the resume.
        if (mActivityParams != null && !TextUtils.isEmpty(mActivityParams.memberID)) {
            try {
                final String name = memberRepository2.findFullNameByMemberId(
                    getApp().getDb(),
                    mActivityParams.memberID);

                if (name != null && !TextUtils.isEmpty(name)) {
                    memberDetails.setText(name);
                } else {
                    memberDetails.setText("");
                }
            } catch (Exception exc) {
                memberDetails.setText("");
            }
        }
    }

    private void readIntentParameters() {
        final Intent intent = getIntent();
        mActivityParams.memberID = intent.getStringExtra(EXTRAS_KEY_ID);

        if (TextUtils.isEmpty(mActivityParams.memberID)) {
            final Intent data = new Intent();
            data.putExtra(EXTRAS_KEY_RETURN_ERROR_MESSAGE, getString(R.string.pin_code_activity_invalid_id));
            setResult(RESULT_CODE_ERROR_INVALID_ID, data);
            this.finish();
        }

        // A missing mode extra becomes optional, which shows both biometric buttons and the PIN
        // pad.
        mActivityParams.mBiometricScannerMode = (BiometricScannerMode) intent.getSerializableExtra(EXTRAS_KEY_BIOMETRIC_MODE);
        if (mActivityParams.mBiometricScannerMode == null) {
            mActivityParams.mBiometricScannerMode = BiometricScannerMode.optional;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "activityParams", the same key that onRestoreInstanceState reads back.
        outState.putSerializable("activityParams", mActivityParams);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored params replace those read from the intent, and visibility is then
        // recomputed from the restored mode; any exception from the lookup, cast or view update is
        // ignored.
        try {
            mActivityParams = (PinCodeActivityParams) savedInstanceState.getSerializable("activityParams");
            setViewStates();
        } catch (Exception exc) {
            // DO NOTHING
        }
    }

    private void setViewStates() {
        // The mode decides the layout: none hides both biometric buttons and shows PIN entry,
        // optional shows everything, and any other value (required) shows the buttons but hides
        // PIN entry, so verification must go through a scanner.
        queryTitle.setVisibility(View.GONE);
        pinNo.setText("");

        if (mActivityParams.mBiometricScannerMode == BiometricScannerMode.none) {
            btnFingerprint.setVisibility(View.GONE);
            btnFace.setVisibility(View.GONE);
            showPinViews(true);
        } else if (mActivityParams.mBiometricScannerMode == BiometricScannerMode.optional) {
            btnFingerprint.setVisibility(View.VISIBLE);
            btnFace.setVisibility(View.VISIBLE);
            showPinViews(true);
        } else {//required
            btnFingerprint.setVisibility(View.VISIBLE);
            btnFace.setVisibility(View.VISIBLE);
            showPinViews(false);
        }
    }

    private void setViewListeners() {
        // A PIN has no decimal point, so the dot button is disabled and onDot ignores it.
        numericKeyboardController.getDotButton().setEnabled(false);

        numericKeyboardController.setNumberButtonClickListener(new NumericKeyboardController.NumberButtonClickListener() {
            @Override
            public void onNumber(int number) {
                setPinCellValue(number);
            }

            @Override
            public void onBackspace() {
                clearPinCell(false);
            }

            @Override
            public void onDot() {
                //DoNothing
            }

            @Override
            public void onOk() {
                // OK validates whatever digits are in the cells, even fewer than four. A failed
                // check shows an error and wipes all cells, so entry restarts at cell 0.
                String pin = isPinSuccessful();
                if (!TextUtils.isEmpty(pin)) {
                    onPinCodeSuccess(pin);
                } else {
                    Utils.displayErrorMessage(PinCodeActivity.this, getString(R.string.pin_code_activity_invalid_pin));
                    clearPinCell(true);
                }
            }

            @Override
            public void onCancel() {
                // Wipes the cells first, then returns RESULT_CODE_CANCEL and closes the screen.
                clearPinCell(true);
                onOperationCancel();
            }

            @Override
            public void onErase() {
                clearPinCell(true);
            }
        });

        // Both biometric buttons start a scan whose reply comes back through onActivityResult,
        // under the request code that each open method passes.
        btnFingerprint.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                openFingerPrintScanPage();
            }
        });

        btnFace.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                openFaceRecognitionPage();
            }
        });

        backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onBackPressed();
            }
        });


        btn_redrose.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                displaySupportRequestDialog();
            }
        });
    }

    /**
     * Falls back to the localized name-not-available text when the repository returns null, so
     * callers can put the result into messages and intents without a null check. An empty name is
     * passed through unchanged.
     */
    private String getMemberName(String id) {
        MemberRepository2 memberRepository2 = RepositoryFactory.getInstance().getMemberRepository2();
        String fullName = memberRepository2.findFullNameByMemberId(app.getDb(), id);
        if (fullName == null) {
            fullName = app.getString(R.string.name_not_available);
        }
        return fullName;
    }

    /**
     * Returns null for null or empty input, but returns an empty list when records exist and none
     * is RRFace_V1, so callers must test for both. Only the raw template bytes are kept, because
     * the external face app receives an ArrayList of byte[].
     */
    private ArrayList<byte[]> extractFaceTemplates(ArrayList<BiometricInfoCompact2> allTemplates) {
        if (allTemplates == null || allTemplates.size() == 0) return null;
        //extract only face templates to be sent
        ArrayList<byte[]> faceTemplates = new ArrayList<>();
        for (BiometricInfoCompact2 biometricInfo : allTemplates) {
            switch (biometricInfo.getBiometricType()) {
                case RRFace_V1:
                    faceTemplates.add(biometricInfo.getTemplate());
                    break;
                default:
                    continue;
            }
        }
        return faceTemplates;
    }

    public void openFaceRecognitionPage() {

        // All stored templates of the member. The face subset is taken below, and
        // findBiometricIdOfTemplate searches the full set again when the reply arrives.
        ArrayList<BiometricInfoCompact2> allTemplates = BiometricDataHelper.getBiometricTemplates(app, mActivityParams.memberID);
        String memberName = getMemberName(mActivityParams.memberID);

        ArrayList<byte[]> faceTemplates = extractFaceTemplates(allTemplates);
        if (faceTemplates == null || faceTemplates.size() == 0) {
            Utils.displayErrorMessage(this, getString(R.string.member_does_not_have_any_registered_face_biometrics, memberName));
            return;
        }
        // An implicit intent limited to the biometrics package, so only that app can answer it.
        // The installed check and the version check each show a failure dialog and return before
        // anything is launched.
        String action = "com.cyraria.onebiometrics.FACE_RECOGNITION";
        Intent intent = new Intent(action);
        intent.setPackage("com.cyraria.onebiometrics");

        final boolean isAppInstalled = Utils.isActivityExistForIntent(this, intent);

        if (isAppInstalled == false) {
            //RedRose Biometrics app is not installed !
            DialogHelper.showFailDialog(this,
                    getString(R.string.dialog_title_generic_error),
                    getString(R.string.redrose_biometrics_app_is_not_installed_please_install_latest_version));
            return;

        } else if (Utils.isVersionOfPackageValid(this, "com.cyraria.onebiometrics", AppSettings.BIOMETRICS_APP_VERSION) == false) {
            //RedRose Biometrics app version is not valid
            DialogHelper.showFailDialog(this,
                    getString(R.string.dialog_title_generic_error),
                    getString(R.string.redrose_biometrics_app_version_must_be, "" + AppSettings.BIOMETRICS_APP_VERSION));
            return;
        }

        // Sent to the external app and checked again in onActivityResult: a returned similarity of
        // 0.55 fails and 0.70 passes.
        float minimumSimilarity = DEFAULT_MIN_SIMILARITY;

        intent.putExtra(INPUT_PARAM_BIO_TEMPLATE, faceTemplates);//array-list of "byte[]"#
        intent.putExtra(INPUT_PARAM_MEMBER_FULL_NAME, memberName + "");
        intent.putExtra(INPUT_PARAM_MINIMUM_SIMILARITY, minimumSimilarity);
        // The name is also sent as additional data; onActivityResult reads the full name back from
        // this same key in the reply.
        intent.putExtra(INPUT_PARAM_ADDITIONAL_DATA, (memberName + ""));//Optional : any string<String>

        // The reply is routed in onActivityResult by FACE_ACTIVITY_REQUEST_CODE.
        startActivityForResult(intent, FACE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, that is, one
     * that declares CATEGORY_DEFAULT and can therefore be started by an implicit intent.
     */
    public boolean isActivityExist(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Keeps whole records for both iris types and the three Secugen fingerprint formats, because
     * the scanner activity receives BiometricInfoCompact2 objects, not raw bytes. Follows the same
     * null versus empty-list rule as extractFaceTemplates.
     */
    private ArrayList<BiometricInfoCompact2> extractFingerTemplates(ArrayList<BiometricInfoCompact2> allTemplates) {
        if (allTemplates == null || allTemplates.size() == 0) return null;
        //extract only fingerprint and iris templates to be sent
        final ArrayList<BiometricInfoCompact2> fingerTemplates = new ArrayList<>();
        for (BiometricInfoCompact2 biometricInfo : allTemplates) {
            switch (biometricInfo.getBiometricType()) {
                case EvbefenIris_UNENCRYPTED:
                case EvbefenIris_ENCRYPTED:
                case SecugenFP_SG400:
                case SecugenFP_ANSI378:
                case SecugenFP_ISO19794:
                    fingerTemplates.add(biometricInfo);
                    break;
                default:
                    continue;
            }
        }
        return fingerTemplates;
    }

    public void openFingerPrintScanPage() {

        // Unlike the face path, the templates and the display name come together from one
        // BiometricInfoRepository call.
        final BiometricInfoRepository.BiometricInfoResult biometricInfoResult = BiometricInfoRepository.getBiometricInfoData(app, mActivityParams.memberID);

        final ArrayList<BiometricInfoCompact2> fingerTemplates = extractFingerTemplates(biometricInfoResult.fingerprintTemplates);
        if (fingerTemplates == null || fingerTemplates.size() == 0) {
            Utils.displayErrorMessage(this, getString(R.string.member_does_not_have_any_registered_fingerprints, biometricInfoResult.fullNameFinal));
            return;
        }

        final String memberFullNameFinal = biometricInfoResult.fullNameFinal;

        //OPEN ACTIVITY
        Intent uercivIntent = new Intent(PinCodeActivity.this, SecugenFingerprintActivity.class);
        // With SINGLE_TOP, if the scanner activity is already at the top of the task, that
        // instance is reused instead of a new one being created.
        uercivIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        uercivIntent.putExtra(INPUT_PARAM_BIO_TEMPLATE, fingerTemplates);//array-list of "BiometricInfoCompact2"
        uercivIntent.putExtra(INPUT_PARAM_ADDITIONAL_DATA, memberFullNameFinal);//Optional : any string<String>
        uercivIntent.putExtra(INPUT_PARAM_MEMBER_FULL_NAME, biometricInfoResult.fullNameFinal);

        // The reply is routed in onActivityResult by BIOMETRIC_REQUEST_CODE.
        startActivityForResult(uercivIntent, BIOMETRIC_REQUEST_CODE);
    }

    /**
     * Returns the entered PIN to the caller in plain form under RESULT_DATA_PIN, with code 200.
     */
    private void onPinCodeSuccess(String pin) {
        final Intent data = new Intent();
        data.putExtra(RESULT_DATA_PIN, pin);
        setResult(RESULT_CODE_PIN_SUCCESS, data);
        finish();
    }

    /**
     * The name and id here come from the scanner's reply, not from a database lookup in this
     * class.
     */
    private void onFingerPrintSuccess(String guarantorName, String fingerprintId) {
        final Intent result = new Intent();
        result.putExtra(RESULT_DATA_FULLNAME, guarantorName);
        result.putExtra(RESULT_DATA_BIO_TEMPLATE_ID, fingerprintId);
        setResult(RESULT_CODE_FINGERPRINT_SUCCESS, result);
        finish();
    }

    private void onOperationCancel() {
        setResult(RESULT_CODE_CANCEL, new Intent());
        finish();
    }

    /**
     * Only required mode gets a pad click listener, which shows the
     * fingerprint-verification-required message; every other mode clears it with null. It is
     * called only from onCreate, so onRestoreInstanceState does not run it again.
     */
    private void resetNumpadState() {
        if (mActivityParams.mBiometricScannerMode == BiometricScannerMode.required) {
            //REQUIRED
            numericKeyboardController.setOnPadClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.displayErrorMessage(PinCodeActivity.this, getString(R.string.fingerprint_verification_required));
                }
            });
        } else {
            numericKeyboardController.setOnPadClickListener(null);
        }
    }

    private void setPinCellValue(int num) {
        // Ignores non-digits, and through the switch default ignores any digit once the index is
        // 4, so a fifth digit is dropped. Example: at index 2, pressing 7 puts 7 in cell 2, moves
        // the index to 3 and highlights cell 3; after the fourth digit the index is 4 and no cell
        // is highlighted.
        if (num < 0 || num > 9 || currentCellIndx >= 5) {
            return;
        }

        switch (currentCellIndx) {
            case 0:
                pinCell_0.setText(Integer.toString(num));
                currentCellIndx = 1;
                break;
            case 1:
                pinCell_1.setText(Integer.toString(num));
                currentCellIndx = 2;
                break;
            case 2:
                pinCell_2.setText(Integer.toString(num));
                currentCellIndx = 3;
                break;
            case 3:
                pinCell_3.setText(Integer.toString(num));
                currentCellIndx = 4;
                break;
            default:
                break;
        }
        setPinCellFrame(currentCellIndx);
    }

    /**
     * Highlights the one cell at the given index and gives the other cells the plain background.
     * An index outside 0..3, such as 4 after a full PIN, leaves all four cells plain.
     */
    private void setPinCellFrame(int pinCellIndx) {
        switch (pinCellIndx) {
            case 0:
                pinCell_0.setBackgroundResource(R.drawable.background_pin_digit_current);
                pinCell_1.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_2.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_3.setBackgroundResource(R.drawable.background_pin_digit);
                break;
            case 1:
                pinCell_0.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_1.setBackgroundResource(R.drawable.background_pin_digit_current);
                pinCell_2.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_3.setBackgroundResource(R.drawable.background_pin_digit);
                break;
            case 2:
                pinCell_0.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_1.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_2.setBackgroundResource(R.drawable.background_pin_digit_current);
                pinCell_3.setBackgroundResource(R.drawable.background_pin_digit);
                break;
            case 3:
                pinCell_0.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_1.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_2.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_3.setBackgroundResource(R.drawable.background_pin_digit_current);
                break;
            default:
                pinCell_0.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_1.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_2.setBackgroundResource(R.drawable.background_pin_digit);
                pinCell_3.setBackgroundResource(R.drawable.background_pin_digit);
                break;
        }
    }

    /**
     * clearAll empties every cell and returns to cell 0. Otherwise it acts as backspace: it clears
     * the cell just before the index and steps back, so index 4 clears cell 3 and highlights it.
     * At index 0 nothing is cleared and cell 0 stays highlighted.
     */
    private void clearPinCell(boolean clearAll) {


        if (clearAll) {
            pinCell_0.setText("");
            pinCell_1.setText("");
            pinCell_2.setText("");
            pinCell_3.setText("");
            currentCellIndx = 0;
            setPinCellFrame(currentCellIndx);
            return;
        }

        if (currentCellIndx > -1) {

            switch (currentCellIndx) {
                case 1:
                    pinCell_0.setText("");
                    currentCellIndx--;
                    break;
                case 2:
                    pinCell_1.setText("");
                    currentCellIndx--;
                    break;
                case 3:
                    pinCell_2.setText("");
                    currentCellIndx--;
                    break;
                case 4:
                    pinCell_3.setText("");
                    currentCellIndx--;
                    break;
                default:
                    break;
            }
            setPinCellFrame(currentCellIndx);
        }
    }

    /**
     * Returns the entered pin if it matches one of the beneficiary's pins; otherwise returns null.
     *
     * @return pin string if pin is valid; otherwise null.
     */
    private String isPinSuccessful() {
        String pin_0 = pinCell_0.getText().toString();
        String pin_1 = pinCell_1.getText().toString();
        String pin_2 = pinCell_2.getText().toString();
        String pin_3 = pinCell_3.getText().toString();

        // An empty cell adds "", so a partial entry such as "12" is checked as it stands; trim
        // removes any surrounding whitespace.
        String pin = (pin_0 + pin_1 + pin_2 + pin_3).trim();

        // The beneficiary is looked up by the member id taken from the intent, and
        // BeneficiaryRepository.validateAnyPinNumber decides whether the PIN matches.
        final boolean valid = BeneficiaryRepository.validateAnyPinNumber(
            beneficiaryRepository.findBeneficiaryById(app.getDb(), this.mActivityParams.memberID),
            pin);

        return valid ? pin : null;
    }
    //endregion

    //region ACTIVITY RESULT CAPTURE - GOTO FINGERPRINT
    public static final String INPUT_PARAM_ADDITIONAL_DATA = "additionalData";
    /**
     * This parameter receives array of templates in:
     * <ul>
     *  <li> "byte[]"     for FACE response and
     *  <li> "BiometricInfoCompact2"    for IRIS/FINGER response
     * </ul>
     *  <p>But always use    this key ("bioTemplates")
     */
    public static final String INPUT_PARAM_BIO_TEMPLATE = "bioTemplates";
    /**
     * Both scanners receive the member name under this key, while only the face app also gets the
     * minimum similarity.
     */
    public static final String INPUT_PARAM_MEMBER_FULL_NAME = "memberFullName";
    public static final String INPUT_PARAM_MINIMUM_SIMILARITY = "minimumSimilarity";


    /**
     * onActivityResult reads RETURN_PARAM_ADDITIONAL_DATA, RETURN_PARAM_RESULT_TEMPLATE and
     * RETURN_PARAM_SIMILARITY, plus the literal keys "matchedBioId" and "verifiedTemplate".
     */
    public static final String RETURN_PARAM_ADDITIONAL_DATA = "additionalData";//Type<String>
    public static final String RETURN_PARAM_RESULT_TEMPLATE = "resultTemplate";//Type<byte[] serialized>
    public static final String RETURN_PARAM_EXIF_EMBEDDED_RESULT_TEMPLATE = "exifEmbeddedResultTemplate";
    public static final String RETURN_PARAM_RESULT_TEMPLATE_TYPE = "resultTemplateType";
    public static final String RETURN_PARAM_SIMILARITY = "similarity";//Type<float>
    public static final String RETURN_PARAM_CAPTURED_IMAGE = "capturedImage";

    /**
     * These request codes tell the fingerprint and face replies apart in onActivityResult.
     */
    private static final int BIOMETRIC_REQUEST_CODE = 1201;
    private static final int FACE_ACTIVITY_REQUEST_CODE = 1202;



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Only RESULT_OK replies are examined; any other result code leaves the screen open with
        // no message. super is called last in every case.
        if (resultCode == RESULT_OK) {
            if (requestCode == BIOMETRIC_REQUEST_CODE) {
                if (requestCode == BIOMETRIC_REQUEST_CODE) {
                    // The fingerprint reply returns the name under "additionalData", the value
                    // sent as INPUT_PARAM_ADDITIONAL_DATA. A null "matchedBioId" means no stored
                    // template matched, so an error is shown and the screen stays open.
                    Bundle extrasBundle = intentData.getExtras();
                    final String fullName = extrasBundle.getString("additionalData");

                    final String foundfingerprintKey = extrasBundle.getString("matchedBioId");
                    if (foundfingerprintKey != null){
                        onFingerPrintSuccess(fullName, foundfingerprintKey);
                    } else {
                        Utils.displayErrorMessage(this,getString(R.string.fingerprint_verification_failed));
                    }

                }
            } else if (requestCode == FACE_ACTIVITY_REQUEST_CODE) {
                // The face reply succeeds only with a non-null resultTemplate and a similarity of
                // at least 0.62; a missing similarity reads as 0.0 and fails. The matched stored
                // template, returned as "verifiedTemplate", is mapped back to its bioId; faceIdKey
                // stays null when no stored template matches, and success is still reported.
                final byte[] resultTemplate = (byte[]) intentData.getSerializableExtra(RETURN_PARAM_RESULT_TEMPLATE);
                final float similarity = intentData.getFloatExtra(RETURN_PARAM_SIMILARITY, 0.0f);
                final String fullName = intentData.getStringExtra(RETURN_PARAM_ADDITIONAL_DATA);

                final byte[] verifiedTemplate = (byte[]) intentData.getSerializableExtra("verifiedTemplate");
                String faceIdKey = null;
                if (verifiedTemplate != null){
                    faceIdKey = findBiometricIdOfTemplate(verifiedTemplate);
                }

                if (resultTemplate != null) {
                    if (similarity < DEFAULT_MIN_SIMILARITY) {
                        Utils.displayErrorMessage(this, getString(R.string.face_recognition_failed));
                    } else {
                        onFaceRecognitionSuccess(fullName, faceIdKey);
                    }

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    /**
     * Scans every stored template of the member, of any biometric type, and returns the bioId of
     * the first one that is equal byte for byte, or null when none matches.
     */
    private String findBiometricIdOfTemplate(byte[] template) {
        final ArrayList<BiometricInfoCompact2> allTemplates = BiometricDataHelper.getBiometricTemplates(app, mActivityParams.memberID);
        for (BiometricInfoCompact2 biometricInfo : allTemplates){
            if (Arrays.equals(biometricInfo.getTemplate(), template)){
                return biometricInfo.getBioId();
            }
        }

        return null;
    }

    /**
     * Mirrors onFingerPrintSuccess but returns code 202, so the caller can tell which scanner
     * verified the member.
     */
    private void onFaceRecognitionSuccess(String fullName, String faceIdKey) {
        final Intent result = new Intent();
        result.putExtra(RESULT_DATA_FULLNAME, fullName);
        result.putExtra(RESULT_DATA_BIO_TEMPLATE_ID, faceIdKey);
        setResult(RESULT_CODE_FACE_SUCCESS, result);
        finish();
    }
    //endregion

    private static class PinCodeActivityParams implements Serializable {
        /**
         * Set from EXTRAS_KEY_ID; an empty value ends the activity with
         * RESULT_CODE_ERROR_INVALID_ID.
         */
        public String memberID;

        /**
         * Never null after readIntentParameters, which substitutes optional for a missing extra.
         */
        public BiometricScannerMode mBiometricScannerMode;
    }

    private static class InternalFingerRegistrationInfo implements Serializable {
        private String fullName;
        private String fingerIdToRegister;
    }

}
