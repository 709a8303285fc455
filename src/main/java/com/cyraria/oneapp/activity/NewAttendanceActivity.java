/*
 * Records one member's attendance at an event session through up to three screens: badge scan,
 * biometric check or registration, and GPS fix, then saves one attendance record. Results from the
 * scanner and biometric activities come back through onActivityResult, keyed by request code, and
 * are posted to a Handler. Those callbacks set badgeData, bioId or loc and then call
 * tryToShowNextScreen. showScreen and tryToShowNextScreen call each other, so a single call can
 * move across several screens when their conditions are already met. saveAndFinish builds the
 * record from eventSession, badgeData, bioId and loc, and isSaveFinishedAlready keeps it to one
 * write.
 */
package com.cyraria.oneapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.BiometricInfoRepository;
import com.cyraria.oneapp.db.repository.user.BiometricRegistrationRepository;
import com.cyraria.oneapp.db.repository.user.EventSessionAttendanceRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.MemberRepository2;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.entities.pseudo.BiometricRegistrationCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionAttendanceCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.util.BadgeUtils;
import com.cyraria.oneapp.util.BarcodeHelper;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewAttendanceActivity extends BaseActivity {
    /**
     * Chooses how a scanned badge is decoded. Beneficiary badges go through
     * decodeBeneficiaryBarcode with the database and the short-code format, and staff badges go
     * through decodeBadgeData plus a user lookup. The value arrives in the "mode" intent extra.
     */
    enum AttendanceMode{
        BeneficiaryAttendance,
        StaffAttendance
    }

    /**
     * Written to only when the staff badge checks throw a NullPointerException.
     */
    private static Logger logger = LoggerFactory.getLogger(NewAttendanceActivity.class);

    /**
     * Comes from the "eventSession" intent extra or from the saved bundle, and onCreate
     * dereferences it at once, so it must be non-null. Its id becomes the session id of the saved
     * record.
     */
    private EventSessionCompact2 eventSession;
    private AttendanceMode mode;
    /**
     * Read from client settings for the logged-in member. With none the FingerprintScan screen is
     * skipped, optional offers a confirmed skip, and required hides the skip button.
     */
    private BiometricScannerMode biometricScannerMode;
    /**
     * Split on commas from the "fingerprintTagsToScan" setting, which defaults to "RightThumb".
     * Only element 0 is used, as the bioId of a new fingerprint registration. For example,
     * "RightThumb,LeftThumb" yields "RightThumb". The parts are not trimmed.
     */
    private String[] fingerprintTagsToScan;
    /**
     * Stays null until a badge decodes to a member id. Non-null is the condition for leaving
     * BadgeScan and for the unsaved-data prompt on back, and its member id is used by every later
     * step.
     */
    private BadgeUtils.BadgeData badgeData;
    /**
     * Identifier of the matched or newly registered biometric, or "face" for face checks. While
     * null under optional or required mode, FingerprintScan stays open. It is saved as the
     * record's fingerId.
     */
    private String bioId;
    private MemberRepository2 memberRepository2;
    /**
     * Once true, saveAndFinish returns at once. It is stored in the bundle, so a recreated
     * activity does not save a second record.
     */
    private boolean isSaveFinishedAlready;

    //UI
    private Button backButton;
    private ImageView btn_redrose;
    private ImageView btnGPSFix;
    private View badgeScan;
    private View biometricScan;
    private View gpsFix;
    private TextView lblCaptureBiometrics;
    private Button btnCaptureFingerprint;
    private Button btnCaptureFace;
    private TextView sessionName;
    private Button btnScanBadge;
    private Button btnIgnoreBiometrics;
    private Button btnComplete;

    //Components
    private LocationHelper locationHelper;


    /**
     * Created with the activity, so posted runnables run on that thread after onActivityResult has
     * returned rather than inside it.
     */
    private Handler handler = new Handler();

    /**
     * Used as the bioId both when a face match succeeds and when a face registration is stored.
     */
    private final String faceTagToScan = "face";

    /**
     * Serializable so it can ride out as the "additionalData" extra of the fingerprint
     * registration intent and come back in the 1200 result. For face registration (1203) it is
     * built locally with only bioIdToRegister set.
     */
    private static class InternalBiometricRegistrationInfo implements Serializable {
        private String bioIdToRegister;
        private String fullName;
    }

    /**
     * Shared with LocationHelper, which writes fixes into it. A null latitude means no fix yet.
     */
    private Location loc = new Location();

    /**
     * Screens are visited in declaration order. Each one is left only when tryToShowNextScreen
     * finds its condition met.
     */
    private enum Screen{
        BadgeScan,
        FingerprintScan,
        GpsFix
    }

    /**
     * Null until the first showScreen call. It is kept in the bundle so recreation reopens the
     * same screen.
     */
    private Screen currentScreen = null;

    /**
     * Only these fields are kept across recreation. The scanner mode, tags and repository are read
     * again in onCreate, and isSaveFinishedAlready is saved, so a finished save stays finished after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("eventSession", eventSession);
        outState.putSerializable("mode", mode);
        outState.putSerializable("badgeData", badgeData);
        outState.putString("bioId", bioId);
        outState.putSerializable("loc", loc);
        outState.putSerializable("currentScreen", currentScreen);
        outState.putBoolean("isSaveFinishedAlready", isSaveFinishedAlready);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeView, because findViewById searches it.
        setContentView(R.layout.activity_new_attendance);

        initializeView();
        attachListeners();

        SQLiteAppDatabaseWrapper appModuleDb = getApp().getAppDb();
        biometricScannerMode = FusedClientSettingRepository.getAttendanceBiometricScannerMode(appModuleDb, getApp().getLoginInfo().getMemberId());
        String strTagsToScan = ClientSettingRepository.getClientSettingAsString(appModuleDb, "fingerprintTagsToScan", "RightThumb");
        // Each comma-separated part becomes one tag. A setting without commas gives a one-element
        // array.
        fingerprintTagsToScan = strTagsToScan.split(",");

        memberRepository2 = RepositoryFactory.getInstance().getMemberRepository2();
        // Reset for a fresh start, then overwritten just below when the activity is recreated.
        isSaveFinishedAlready = false;

        if(savedInstanceState != null){
            //if activity is recreated
            eventSession = (EventSessionCompact2)savedInstanceState.getSerializable("eventSession");
            mode = (AttendanceMode) savedInstanceState.getSerializable("mode");
            badgeData = (BadgeUtils.BadgeData)savedInstanceState.getSerializable("badgeData");
            bioId = savedInstanceState.getString("bioId");
            loc = (Location)savedInstanceState.getSerializable("loc");
            currentScreen = (Screen)savedInstanceState.getSerializable("currentScreen");
            isSaveFinishedAlready = savedInstanceState.getBoolean("isSaveFinishedAlready");
        }
        else{
            //if opened from previous screen
            eventSession = (EventSessionCompact2)getIntent().getSerializableExtra("eventSession");
            mode=(AttendanceMode)getIntent().getSerializableExtra("mode");
        }

        // The helper writes fixes into this loc instance, which is created after loc has been
        // restored from the saved state.
        locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.attendance, btnGPSFix, loc);

        // On recreation this resets the header to event and session names only, so a member name
        // appended after a badge scan is not shown again.
        String sessionNameStr = eventSession.getEventName()+" - "+ eventSession.getSessionName();
        sessionName.setText(sessionNameStr);

        // A restored screen is shown again here. Only a fresh start enters the chain at BadgeScan.
        if(currentScreen == null) {
            showScreen(Screen.BadgeScan);
        } else {
            showScreen(currentScreen);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is attached only while the activity is in the foreground and detached in
        // onPause.
        locationHelper.attach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationHelper.detach();
    }

    /**
     * A pending badge means the attendance is not yet saved, so leaving asks for confirmation
     * first.
     */
    @Override
    public void onBackPressed() {
        //ask for confirmation if there is unsaved data
        if(badgeData != null){
            //there is unsaved data
            DialogHelper.showMessageDialog(this, getString(R.string.utility_dialog_title_are_you_sure), getString(R.string.utility_dialog_there_is_unsaved_data),
                    new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Calls the superclass back handling directly. Calling this override
                            // would show the dialog again.
                            NewAttendanceActivity.super.onBackPressed();
                        }
                    },
                    new DialogHelper.OnDialogButtonClickListener()
            );
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1100 is the QR scan started by btnScanBadge. The text in "SCAN_RESULT" is routed to the
        // decoder that matches the attendance mode.
        if (requestCode == 1100 && resultCode == RESULT_OK) {
            final String contents = data.getStringExtra("SCAN_RESULT");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(mode == AttendanceMode.BeneficiaryAttendance) {
                        onBeneficiaryBadgeScanned(contents);
                    }
                    else{
                        onStaffBadgeScanned(contents);
                    }
                }
            });
        }
        else if (requestCode == 1201 && resultCode == RESULT_OK) {
            // 1201 is the fingerprint validator. A non-null "matchedBioId" is the only sign of a
            // match, and "additionalData" echoes back the full name sent at launch.
            final String fullName = data.getExtras().getString("additionalData");

            if(data.getExtras().getString("matchedBioId")!=null){
                //true biometric match

                final String matchedBioId = data.getExtras().getString("matchedBioId");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBiometricsMatched(fullName, matchedBioId);
                    }
                });
            }
            else{
                //biometric match failed
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBiometricsMatchFailed(fullName);
                    }
                });
            }
        }
        else if (requestCode == 1202 && resultCode == RESULT_OK) {
            // 1202 is the face validator. When resultTemplate is null, nothing is posted and the
            // screen stays as it is.
            byte[] resultTemplate = (byte[])data.getSerializableExtra("resultTemplate");
            float similarity = data.getFloatExtra("similarity", 0);
            final String fullName = data.getStringExtra("additionalData");

            if(resultTemplate != null){
                //user provided biometrics

                if (similarity < 0.62f) {
                    //biometrics did not match
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBiometricsMatchFailed(fullName);
                        }
                    });

                }
                else {
                    //true biometric match

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBiometricsMatched(fullName, faceTagToScan);
                        }
                    });
                }

            }
        } else if (requestCode == 1200 && resultCode == RESULT_OK) {
            // 1200 is fingerprint registration. BiometricType.valueOf throws if the returned type
            // name is null or unknown, and the registration info comes back from "additionalData".
            final byte[] registrationTemplate = (byte[])data.getSerializableExtra("registrationTemplate");
            final BiometricType registrationTemplateType = BiometricType.valueOf(data.getStringExtra("registrationTemplateType"));
            final InternalBiometricRegistrationInfo regInfo = (InternalBiometricRegistrationInfo)data.getSerializableExtra("additionalData");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    onBiometricsRegistrationInfoRetrieved(regInfo, registrationTemplate, registrationTemplateType);
                }
            });
        } else if (requestCode == 1203 && resultCode == RESULT_OK) {
            // 1203 is face registration. The result carries no registration info, so one is built
            // on the handler with bioId "face" and no full name.
            final byte[] registrationTemplate = (byte[])data.getSerializableExtra("resultTemplate");
            final BiometricType registrationTemplateType = BiometricType.valueOf(data.getStringExtra("resultTemplateType"));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    final InternalBiometricRegistrationInfo regInfo = new InternalBiometricRegistrationInfo();
                    regInfo.bioIdToRegister=faceTagToScan;

                    onBiometricsRegistrationInfoRetrieved(regInfo, registrationTemplate, registrationTemplateType);
                }
            });
        }
        // Runs for every request code. Results that are not RESULT_OK are otherwise ignored, which
        // leaves the current screen and state unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the widgets from the layout. It must run before attachListeners and before any
     * showScreen call.
     */
    private void initializeView(){
        backButton = (Button)findViewById(R.id.backButton);
        btn_redrose = (ImageView)findViewById(R.id.btn_redrose);
        btnGPSFix = (ImageView)findViewById(R.id.btnGPSFix);
        sessionName = (TextView)findViewById(R.id.sessionName);
        badgeScan = (View)findViewById(R.id.badgeScan);
        btnScanBadge = (Button)findViewById(R.id.btnScanBadge);
        biometricScan = (View)findViewById(R.id.biometricScan);
        lblCaptureBiometrics = (TextView)findViewById(R.id.lblCaptureBiometrics);
        btnCaptureFingerprint = (Button)findViewById(R.id.btnCaptureFingerprint);
        btnCaptureFace = (Button)findViewById(R.id.btnCaptureFace);
        btnIgnoreBiometrics = (Button)findViewById(R.id.btnIgnoreBiometrics);
        gpsFix = (View)findViewById(R.id.gpsFix);
        btnComplete = (Button)findViewById(R.id.btnComplete);
    }

    private void attachListeners(){
        // button to go to previous activity screen
        backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                NewAttendanceActivity.this.onBackPressed();
            }
        });

        btn_redrose.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                NewAttendanceActivity.this.displaySupportRequestDialog();
            }
        });

        //scan the badge
        btnScanBadge.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Scanning needs the basic data access right. Without it only an error message is
                // shown.
                if (!getApp().getLoginInfo()
                        .hasAnyRight(getApp(), Right.valueOf("ONEAPP_SYSTEM_USER_BASIC_DATA_ACCESS"))) {
                    Utils.displayErrorMessage(thiz(), getString(R.string.attendance_system_user_basic_data_access_right_required));
                } else {
                    // The request code 1100 ties the scan result back to the first branch of
                    // onActivityResult.
                    BarcodeHelper.callQRScanner(thiz(), 1100);
                }
            }
        });

        // This handler is the manual path on the GPS screen when the fix was not taken
        // automatically.
        btnComplete.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onCompleteClicked();
            }
        });
    }

    /**
     * Sets the visibility of the three panels. For FingerprintScan it also runs
     * onFingerprintScanScreenDisplayed, which may itself call showScreen(GpsFix). currentScreen is
     * assigned only after that setup, so a nested jump is followed by this assignment and another
     * tryToShowNextScreen. A repeated save is stopped by isSaveFinishedAlready.
     */
    private void showScreen(Screen screen){
        switch (screen){
            case BadgeScan:
                badgeScan.setVisibility(View.VISIBLE);
                biometricScan.setVisibility(View.GONE);
                gpsFix.setVisibility(View.GONE);
                break;
            case FingerprintScan:
                badgeScan.setVisibility(View.GONE);
                biometricScan.setVisibility(View.VISIBLE);
                gpsFix.setVisibility(View.GONE);
                onFingerprintScanScreenDisplayed();
                break;
            case GpsFix:
                badgeScan.setVisibility(View.GONE);
                biometricScan.setVisibility(View.GONE);
                gpsFix.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        currentScreen = screen;

        // Checking right away means a screen whose condition already holds is passed straight
        // through. For example, with a badge, scanner mode none and capture mode none, one call
        // reaches saveAndFinish.
        tryToShowNextScreen();
    }

    /**
     * currentScreen must be non-null here, since a switch on null throws. Each case moves forward
     * only when its screen's data is present, and otherwise leaves the screen open.
     */
    private void tryToShowNextScreen(){
        switch (currentScreen){
            case BadgeScan:
                if(badgeData == null){
                    //do not close this screen
                }
                else{
                    //we have badge data
                    if(biometricScannerMode != BiometricScannerMode.none){
                        showScreen(Screen.FingerprintScan);
                    }
                    else{
                        showScreen(Screen.GpsFix);
                    }
                }
                break;
            case FingerprintScan:
                switch (biometricScannerMode) {
                    case none:
                        showScreen(Screen.GpsFix);
                        break;
                    case optional:
                    case required:
                        // A match, a registration or the confirmed skip is needed to go on. The
                        // skip goes to GpsFix through showScreen without setting bioId.
                        if(bioId == null){
                            //do not close this screen
                        }
                        else{
                            showScreen(Screen.GpsFix);
                        }
                        break;
                }
                break;
            case GpsFix:
                // With capture mode none no fix is needed. Optional and required wait here until
                // the helper writes a latitude, or until btnComplete is used.
                switch (locationHelper.getLocationCaptureMode()) {
                    case none:
                        saveAndFinish();
                        break;
                    case optional:
                    case required:
                        if (loc.getLatitude() != null) {
                            saveAndFinish();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Builds the attendance record from the state gathered on the earlier screens, saves it and
     * shows a confirmation dialog. badgeData and eventSession must be non-null by this point.
     */
    private void saveAndFinish(){
        if(isSaveFinishedAlready){
            return;
        }

        EventSessionAttendanceCompact o = new EventSessionAttendanceCompact();
        // A fresh random id for each record. A second save is blocked by isSaveFinishedAlready,
        // not by the id.
        o.setId(UUID.randomUUID().toString());
        o.setCreationDate(new Date());
        o.setCreatedById(getApp().getLoginInfo().getMemberId());
        o.setSessionId(eventSession.getId());
        o.setMemberId(badgeData.getMemberId());
        TransactionTraceData data = TransactionTraceData.createTraceData(getApp());
        o.setTransactionSource(data.getTransactionSource());
        o.setIpAddress(data.getIpAddress());
        o.setSourceUid(data.getSourceUid());
        // The location fields are copied as they are. They stay null when no fix was taken and
        // none was filled in.
        o.setLatitude(loc.getLatitude());
        o.setLongitude(loc.getLongitude());
        o.setAltitude(loc.getAltitude());
        o.setLocationAccuracy(loc.getLocationAccuracy());
        // Null when biometrics were skipped or the scanner mode is none.
        o.setFingerId(bioId);
        if(isSaveFinishedAlready == false) {
            EventSessionAttendanceRepository.saveEventSessionAttendance(getApp().getDb(), o);
            isSaveFinishedAlready = true;
        }

        // The name is looked up after saving and is used only for the message. A null or empty
        // name is replaced by the not-available text.
        String fullName = memberRepository2.findFullNameByMemberId(getApp().getDb(), o.getMemberId());
        if(StringUtils.isEmpty(fullName)){
            fullName = getString(R.string.name_not_available);
        }
        //finish the activity
        DialogHelper.showMessageDialog(thiz(), getString(R.string.utility_dialog_title_info),
                getString(R.string.attendance_successfully_completed, fullName),
                new DialogHelper.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog may be clicked after the activity has started finishing or
                        // has been destroyed, so finish is called only while it is still alive.
                        if(!isFinishing() && !isDestroyed()) {
                            thiz().finish();
                        }
                    }
                }
        );
    }

    /**
     * Decodes a beneficiary badge using the database and the configured short-code format. On any
     * failure badgeData stays as it was, so BadgeScan stays on screen with an error.
     */
    private void onBeneficiaryBadgeScanned(String barcode) {
        try {
            SQLiteUserDatabaseWrapper db = getApp().getDb();

            BadgeUtils.BadgeData paramBadgeData = BadgeUtils.decodeBeneficiaryBarcode(db, ClientSettingRepository.getShortCodeBarcodeFormat(db.getAppDB()), barcode);

            if (paramBadgeData == null || paramBadgeData.getMemberId() == null) {
                Utils.displayErrorMessage(this, getString(R.string.please_scan_attendees_badge));
            }
            else{
                String fullName = paramBadgeData.getFullName();

                // The header is rebuilt from the session names, so a second scan replaces the name
                // instead of adding another one.
                String sessionNameStr = eventSession.getEventName()+" - "+ eventSession.getSessionName()+"\n"+ fullName;
                sessionName.setText(sessionNameStr);

                badgeData = paramBadgeData;
                tryToShowNextScreen();
            }
        } catch (BadgeUtils.InvalidBadgeException ibe) {
            // The exception message is shown inside the invalid-badge text.
            Utils.displayErrorMessage(this,getString(R.string.attendance_invalid_badge, ibe.getMessage()));
        } catch (LinkageError e) {
            // BadgeUtils could not set up its badge cipher
            Utils.displayErrorMessage(this, getString(R.string.attendance_invalid_badge, String.valueOf(e.getCause() != null ? e.getCause() : e)));
        }

    }


    /**
     * Decodes a staff badge without the database, then accepts it only when its member exists as a
     * local user. Unknown members get an area or an expired/invalid message.
     */
    private void onStaffBadgeScanned(String barcode){
        try {
            BadgeUtils.BadgeData paramBadgeData = BadgeUtils.decodeBadgeData(barcode);
            SQLiteUserDatabaseWrapper db = getApp().getDb();

            if (paramBadgeData == null || paramBadgeData.getMemberId() == null) {
                Utils.displayErrorMessage(this, getString(R.string.please_scan_attendees_badge));
            }
            else {
                // A missing user triggers a check of whether the badge's geo hierarchy lies under
                // the logged-in user's. This chooses between two error texts, and neither path
                // accepts the badge.
                User user = UserRepository.findUserById(db,paramBadgeData.getMemberId());
                if(user == null){
                    try {
                        User loginUser = UserRepository.findUserById(db,getApp().getLoginInfo().getMemberId());
                        GeoHierarchy badgeGeoHierarchy = GeoHierarchyRepository.findGeoHierarchyById(db, paramBadgeData.getGhId());
                        GeoHierarchy loginUserGeoHierarchy = GeoHierarchyRepository.findGeoHierarchyById(db, loginUser.getGh_id());
                        if (!loginUserGeoHierarchy.isSubGh(badgeGeoHierarchy)) {
                            Utils.displayErrorMessage(NewAttendanceActivity.this,
                                    getString(R.string.this_badge_does_not_belong_to_your_area,
                                    loginUserGeoHierarchy.getDisplayName(),
                                    badgeGeoHierarchy.getDisplayName()));
                        }
                        else {
                            //this badge is expired or invalid
                            Utils.displayErrorMessage(this, getString(R.string.this_badge_is_expired_or_invalid, paramBadgeData.getFullName()));
                        }
                    }
                    catch(NullPointerException e){
                        //this badge is expired or invalid
                        Utils.displayErrorMessage(this, getString(R.string.this_badge_is_expired_or_invalid, paramBadgeData.getFullName()));

                        logger.error(getString(R.string.this_badge_is_expired_or_invalid, paramBadgeData.getFullName()), e);
                    }
                }
                else
                {
                    // Unlike the beneficiary path, this appends to the current header text, so
                    // each accepted scan adds another line.
                    String sessionNameStr = sessionName.getText().toString()+"\n"+ user.getFullName();
                    sessionName.setText(sessionNameStr);

                    badgeData = paramBadgeData;
                    tryToShowNextScreen();
                }

            }

        } catch (BadgeUtils.InvalidBadgeException ibe) {
            Utils.displayErrorMessage(this,getString(R.string.attendance_invalid_badge, ibe.getMessage()));
        } catch (LinkageError e) {
            // BadgeUtils could not set up its badge cipher
            Utils.displayErrorMessage(this, getString(R.string.attendance_invalid_badge, String.valueOf(e.getCause() != null ? e.getCause() : e)));
        }

    }

    /**
     * Collects the member's biometric templates and sets the capture buttons. With no templates
     * the buttons register, and otherwise they validate against the templates present. It applies
     * the scanner mode rules and may move on to GpsFix itself. badgeData must be set.
     */
    private void onFingerprintScanScreenDisplayed(){
        //load all identifiers from local info database
        SQLiteUserDatabaseWrapper db = getApp().getDb();

        //when user clicks on a button for fingerprint, launch fingerprint validator
        //when user clicks on a button for face, launch face validator

        ArrayList<BiometricInfoCompact2> allBiometricTemplates = new ArrayList<>();



        //find biometric info from local info database
        BiometricInfoCompact2[] compacts = BiometricInfoRepository.findBiometricInfos(db, badgeData.getMemberId());
        // Local registrations are used only when the member has no biometric info and no deleted
        // info. If deleted info exists, the list stays empty and registration is offered.
        if((compacts == null || compacts.length == 0)
                && BiometricInfoRepository.hasAnyDeletedData(db, badgeData.getMemberId()) == false){

            //find local biometric registrations from local info database
            List<BiometricRegistrationCompact> registrationCompacts = BiometricRegistrationRepository.findByMemberId(db, badgeData.getMemberId());
            if(registrationCompacts != null && registrationCompacts.size() > 0){
                for(BiometricRegistrationCompact compact : registrationCompacts){
                    // Copies each registration into the info type, so both sources feed the same
                    // filters and validators.
                    BiometricInfoCompact2 compactImposter = new BiometricInfoCompact2();
                    compactImposter.setBioId(compact.getBioId());
                    compactImposter.setMemberId(compact.getMemberId());
                    compactImposter.setTemplate(compact.getTemplate());
                    compactImposter.setBiometricType(compact.getBiometricType());

                    allBiometricTemplates.add(compactImposter);
                }
            }
        }
        else if(compacts != null){
            allBiometricTemplates.addAll(Arrays.asList(compacts));
        }

        // Both capture buttons switch to registration labels. Their visibility is not changed on
        // this branch.
        if(allBiometricTemplates.size() == 0){
            //no identifiers: offer registration

            lblCaptureBiometrics.setText(getString(R.string.attendance_register_biometrics_title));
            btnCaptureFingerprint.setText(R.string.register_fingerprint);
            btnCaptureFace.setText(R.string.register_face);
        }
        else{
            //if there are valid identifiers
            BiometricInfoRepository.BiometricInfoTypes biometricInfoTypes = BiometricInfoRepository.extractBiometricInfoTypes(allBiometricTemplates);

            //show only the validation methods the member has identifiers for

            lblCaptureBiometrics.setText(getString(R.string.attendance_capture_biometrics_title));
            // Only capture methods for which the member has templates are shown.
            btnCaptureFace.setVisibility(biometricInfoTypes.hasFace ? View.VISIBLE : View.GONE);
            btnCaptureFingerprint.setVisibility(biometricInfoTypes.hasFinger ? View.VISIBLE : View.GONE);
            btnCaptureFingerprint.setText(R.string.capture_fingerprint);
            btnCaptureFace.setText(R.string.capture_face);
        }

        //show skip button for optional attendance

        btnIgnoreBiometrics.setVisibility(View.VISIBLE);

        switch (biometricScannerMode) {
            // With mode none this screen passes straight on to the location step.
            case none:
                showScreen(Screen.GpsFix);
                break;
            case optional:
                // The skip needs a confirmation dialog before it leaves this screen.
                btnIgnoreBiometrics.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        ignoreFingerprintWithApproval();
                    }
                });

                break;
            case required:
                //hide skip button for required attendance
                btnIgnoreBiometrics.setVisibility(View.GONE);

                // A bioId already set, for example after recreation, lets a required check move on
                // without a new scan.
                if(bioId != null){
                    showScreen(Screen.GpsFix);
                }
                
                break;
        }

        // The name is looked up once here and captured by both button listeners for dialogs and
        // registration info.
        User user = UserRepository.findUserById(db,badgeData.getMemberId());
        final String fullName;
        if(user == null){
            fullName = getString(R.string.name_not_available);
        }
        else {
            fullName = user.getFullName();
        }


        btnCaptureFingerprint.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {

                // The list built above decides at click time whether to register or to validate.
                if(allBiometricTemplates.size() == 0) {
                    InternalBiometricRegistrationInfo info = new InternalBiometricRegistrationInfo();
                    // New fingerprint registrations always use the first configured tag.
                    info.bioIdToRegister = fingerprintTagsToScan[0];
                    info.fullName = fullName;

                    launchFingerprintRegistration(info);
                }
                else{
                    //only capture fingerprint Secugen
                    ArrayList<BiometricInfoCompact2> fingerprintTemplates = BiometricInfoRepository.filterByBiometricTypes(allBiometricTemplates,
                            BiometricType.SecugenFP_ANSI378,
                            BiometricType.SecugenFP_ISO19794,
                            BiometricType.SecugenFP_SG400);

                    launchFingerprintValidator(fullName, fingerprintTemplates);
                }
            }
        });

        btnCaptureFace.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                if(allBiometricTemplates.size() == 0){
                    launchFaceRegistration();
                }
                else {

                    //filter by face only
                    ArrayList<BiometricInfoCompact2> faceTemplates = BiometricInfoRepository.filterByBiometricTypes(allBiometricTemplates,
                            BiometricType.RRFace_V1);

                    launchFaceValidator(fullName, faceTemplates);
                }
            }
        });
    }

    /**
     * On confirmation, goes to GpsFix with bioId still null, so the record is saved without a
     * fingerId.
     */
    private void ignoreFingerprintWithApproval(){
        DialogHelper.OnDialogButtonClickListener actionOnConfirm = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(Screen.GpsFix);
            }
        };

        DialogHelper.showMessageDialog(this, getString(R.string.utility_dialog_title_info), getString(R.string.attendance_without_verification_is_discouraged),
                actionOnConfirm,
                new DialogHelper.OnDialogButtonClickListener()
        );
    }

    /**
     * Needs both the registration right and the access right (hasAllRights). The info object is
     * sent as "additionalData" and returns with result 1200.
     */
    private void launchFingerprintRegistration(InternalBiometricRegistrationInfo info){
        if (!getApp().getLoginInfo()
                .hasAllRights(getApp(),
                        Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_REGISTRATION"),
                    Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"))) {
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.attendance_system_beneficiary_biometric_data_registration_access_and_registration_right_required));
        } else {
            Intent secugenIntent = new Intent(this, SecugenFingerprintActivity.class);
            secugenIntent.putExtra("memberFullName", info.fullName);
            secugenIntent.putExtra("additionalData", info);
            startActivityForResult(secugenIntent, 1200);
        }
    }

    /**
     * Needs the same two rights. It also checks that an activity answers the face recognition
     * action and that its package meets AppSettings.BIOMETRICS_APP_VERSION before starting it with
     * code 1203.
     */
    private void launchFaceRegistration(){
        if (!getApp().getLoginInfo()
                .hasAllRights(getApp(),
                        Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_REGISTRATION"),
                        Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"))) {
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.attendance_system_beneficiary_biometric_data_registration_access_and_registration_right_required));
        } else {

            Intent biometricsAppIntent = new Intent("com.cyraria.onebiometrics.FACE_RECOGNITION");
            if(Utils.isActivityExistForIntent(this, biometricsAppIntent)) {
                if(!Utils.isVersionOfPackageValid(this, "com.cyraria.onebiometrics", AppSettings.BIOMETRICS_APP_VERSION)){
                    DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_version_must_be, ""+AppSettings.BIOMETRICS_APP_VERSION));
                }
                else {
                    startActivityForResult(biometricsAppIntent, 1203);
                }
            }
            else{
                //new biometrics app is not installed
                DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_is_not_installed_please_install_latest_version));
            }
        }
    }

    /**
     * Only the raw template bytes are sent, with a minimum similarity of 0.62 that the 1202 branch
     * checks again. The full name goes out as "additionalData" so the result handler can name the
     * member.
     */
    private void launchFaceValidator(String fullName, ArrayList<BiometricInfoCompact2> bioTemplates){
        if (!getApp().getLoginInfo()
                .hasAnyRight(getApp(),
                        Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"))) {
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.attendance_system_beneficiary_biometric_data_access_right_required));
        } else if(bioTemplates == null || bioTemplates.size() == 0){
            Utils.displayErrorMessage(this, getString(R.string.member_does_not_have_any_registered_face_biometrics, fullName));
        }
        else {

            ArrayList<byte[]> templates = new ArrayList<>();
            for(BiometricInfoCompact2 compact: bioTemplates){
                templates.add(compact.getTemplate());
            }

            Intent biometricsAppIntent = new Intent("com.cyraria.onebiometrics.FACE_RECOGNITION");
            if(Utils.isActivityExistForIntent(this, biometricsAppIntent)) {
                if(!Utils.isVersionOfPackageValid(this, "com.cyraria.onebiometrics", AppSettings.BIOMETRICS_APP_VERSION)){
                    DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_version_must_be, ""+AppSettings.BIOMETRICS_APP_VERSION));
                }
                else {
                    biometricsAppIntent.putExtra("bioTemplates", templates);
                    biometricsAppIntent.putExtra("memberFullName", fullName);
                    biometricsAppIntent.putExtra("minimumSimilarity", 0.62f);
                    biometricsAppIntent.putExtra("additionalData", fullName);
                    startActivityForResult(biometricsAppIntent, 1202);
                }
            }
            else{
                //new biometrics app is not installed
                DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_is_not_installed_please_install_latest_version));
            }
        }
    }

    /**
     * The template objects are sent as they are. The fingerprint activity returns the matched
     * identifier as "matchedBioId" under code 1201.
     */
    private void launchFingerprintValidator(String fullName, ArrayList<BiometricInfoCompact2> bioTemplates){
        if (!getApp().getLoginInfo()
                .hasAnyRight(getApp(),
                        Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"))) {
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.attendance_system_beneficiary_biometric_data_access_right_required));
        } else if(bioTemplates == null || bioTemplates.size() == 0){
            Utils.displayErrorMessage(this, getString(R.string.member_does_not_have_any_registered_fingerprints, fullName));
        }
        else {
            Intent secugenIntent = new Intent(this, SecugenFingerprintActivity.class);
            secugenIntent.putExtra("bioTemplates", bioTemplates);
            secugenIntent.putExtra("additionalData", fullName);
            secugenIntent.putExtra("memberFullName", fullName);
            startActivityForResult(secugenIntent, 1201);
        }
    }

    /**
     * Setting bioId meets the FingerprintScan condition, so the next step can advance to GpsFix.
     */
    private void onBiometricsMatched(String fullName, String matchedBioId){
        //remember the matched identifier and move on

        this.bioId = matchedBioId;

        tryToShowNextScreen();
    }

    /**
     * Only a message is shown. bioId stays null, so the biometric screen stays open for another
     * try.
     */
    private void onBiometricsMatchFailed(String fullName){
        if(StringUtils.isEmpty(fullName)) {
            Utils.displayErrorMessage(this, getString(R.string.biometrics_verification_failed));
        }
        else{
            Utils.displayErrorMessage(this, getString(R.string.biometrics_verification_failed_with_member_info, fullName));
        }
    }

    /**
     * Stores the new template as a local registration for the badge member, tagged with the
     * current location. That location may be empty, because the GPS step comes later. It then sets
     * bioId to the registered tag, for example "RightThumb" or "face", which counts as verified.
     */
    private void onBiometricsRegistrationInfoRetrieved(InternalBiometricRegistrationInfo registrationParams, byte[] registrationTemplate, BiometricType registrationTemplateType){
        //save biometric registration

        BiometricRegistrationCompact o = new BiometricRegistrationCompact();
        o.setId(UUID.randomUUID().toString());
        o.setCreationDate(new Date());
        o.setCreatedById(getApp().getLoginInfo().getMemberId());
        o.setMemberId(badgeData.getMemberId());
        o.setBioId(registrationParams.bioIdToRegister);
        o.setTemplate(registrationTemplate);
        o.setLongitude(loc.getLongitude());
        o.setLatitude(loc.getLatitude());
        o.setAltitude(loc.getAltitude());
        o.setLocationAccuracy(loc.getLocationAccuracy());
        o.setBiometricType(registrationTemplateType);

        BiometricRegistrationRepository.saveBiometricRegistration(getApp().getDb(), o);

        bioId = registrationParams.bioIdToRegister;

        tryToShowNextScreen();
    }

    /**
     * With a latitude, saves at once. Without one, optional asks to continue without GPS and
     * required shows an error. Capture mode none has no case here, so nothing happens.
     */
    private void onCompleteClicked(){
        //GPS state
        if(loc.getLatitude() != null){
            saveAndFinish();
        }
        else{
            //location capture failed

            switch (locationHelper.getLocationCaptureMode()) {
                case optional:
                    //ask for justification
                    ignoreGpsFixWithApproval();

                    break;
                case required:
                    //keep this screen until user succeeds in grabbing the location or presses back to change location mode
                    Utils.displayErrorMessage(this, getString(R.string.location_could_not_be_grabbed));

                    break;
            }
        }
    }

    /**
     * On confirmation, uses the last known device location when one exists and sets the accuracy
     * to -1f instead of a reported value. It then saves, with null location fields if there is no
     * last known location.
     */
    private void ignoreGpsFixWithApproval(){
        DialogHelper.OnDialogButtonClickListener actionOnConfirm = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                android.location.Location androidLocation = LocationUtil2.getLastKnownLocation(thiz());
                if(androidLocation != null){
                    loc.setLatitude(androidLocation.getLatitude());
                    loc.setLongitude(androidLocation.getLongitude());
                    loc.setAltitude(androidLocation.getAltitude());
                    loc.setLocationAccuracy(-1f);
                }

                saveAndFinish();
            }
        };

        DialogHelper.showMessageDialog(this, getString(R.string.utility_dialog_title_info), getString(R.string.attendance_without_gps_is_discouraged),
                actionOnConfirm,
                new DialogHelper.OnDialogButtonClickListener()
        );
    }
}
