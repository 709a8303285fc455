/*
 * Shows the attendance records of one event session in a grid and lets the user start recording
 * beneficiary or staff attendance for it. The session comes from a serializable extra, or from
 * saved state after recreation, and onSaveInstanceState writes it back. onCreate builds the
 * four-column grid once. Each onResume checks the user's rights to show or hide the two record
 * buttons and rebinds a new database cursor, and onPause releases it. As a result, attendance
 * added in NewAttendanceActivity appears when the user returns.
 */
package com.cyraria.oneapp.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyraria.oneapp.components.DataGridController;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.EventSessionAttendanceRepository;
import com.cyraria.oneapp.db.repository.user.MemberRepository2;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.EventSessionAttendanceHeader;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneappx.components.ComponentHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Activity that lists attendance of an event session.
 */
public class EventSessionAttendanceListActivity extends BaseActivity {

    /**
     * Extra keys that this activity, EventSessionListActivity and NewAttendanceActivity use to
     * pass the session and the attendance mode.
     */
    public static final String INTENT_DATA_EVENT_SESSION = "eventSession";
    public static final String INTENT_DATA_MODE = "mode";
    /**
     * Short date plus short time in the default locale, applied to each clock-in/out timestamp in
     * the grid.
     */
    private static final DateFormat fmt = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private Button btnBeneficiaryAttendance;
    private Button btnStaffAttendance;
    private Button backButton;
    private ImageView btn_redrose;
    private ViewGroup theGrid;

    TextView accessRightWarning;
    private DataGridController dataGridController;
    private EventSessionCompact2 eventSession;
    private TextView lastAttendance;
    private MemberRepository2 memberRepository2;
    private TextView numParticipatedAttendees;
    private TextView sessionName;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets onCreate restore the session from savedInstanceState instead of the launching
        // intent when the activity is recreated.
        outState.putSerializable(INTENT_DATA_EVENT_SESSION, eventSession);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventsession_attendance_list);
        initializeView();
        memberRepository2 = RepositoryFactory.getInstance().getMemberRepository2();

        // A narrow untitled 50-wide row-number column, then name, clock-in/out and sync status at
        // 200 each; the row binder below fills tvs[0] to tvs[3] in this same order.
        List<DataGridController.HeaderDef> headers = new ArrayList<>();
        headers.add(new DataGridController.HeaderDef("", 50f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.name), 200f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.clock_in_clock_out), 200f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.sync_status), 200f));

        dataGridController = new DataGridController(this, theGrid, headers);

        // Saved state wins over the launching intent. Either way, a missing session throws
        // IllegalArgumentException before any title or listener is set.
        if (savedInstanceState != null) {
            this.eventSession = (EventSessionCompact2) savedInstanceState.getSerializable(INTENT_DATA_EVENT_SESSION);
        } else {
            Intent startingIntent = getIntent();
            this.eventSession = (EventSessionCompact2) startingIntent.getSerializableExtra(INTENT_DATA_EVENT_SESSION);
        }
        if (this.eventSession == null) throw new IllegalArgumentException("eventSession cannot be null!");

        // Title reads "event name - session name".
        sessionName.setText(eventSession.getEventName() + " - " + eventSession.getSessionName());

        // Attached only after eventSession is set, because the attendance buttons forward it in
        // their intents.
        attachListeners();
    }

    private void initializeView() {
        btnBeneficiaryAttendance = (Button) findViewById(R.id.btnBeneficiaryAttendance);
        btnStaffAttendance = (Button) findViewById(R.id.btnStaffAttendance);
        accessRightWarning = (TextView) findViewById(R.id.accessRightWarning);
        backButton = (Button) findViewById(R.id.backButton);
        btn_redrose = (ImageView) findViewById(R.id.btn_redrose);
        theGrid = (ViewGroup) findViewById(R.id.theGrid);
        lastAttendance = (TextView) findViewById(R.id.lastAttendance);
        numParticipatedAttendees = (TextView) findViewById(R.id.numParticipatedAttendees);
        sessionName = (TextView) findViewById(R.id.sessionName);
    }

    private void attachListeners() {
        btnBeneficiaryAttendance.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onShowNewBeneficiaryAttendanceActivity();
            }
        });

        btnStaffAttendance.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onShowNewStaffAttendanceActivity();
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

    private void onShowNewBeneficiaryAttendanceActivity() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        final Intent i = new Intent(this, NewAttendanceActivity.class);
        i.putExtra(INTENT_DATA_EVENT_SESSION, this.eventSession);
        // The mode extra makes NewAttendanceActivity record beneficiary attendance; the staff
        // variant below differs only in this value.
        i.putExtra(INTENT_DATA_MODE, NewAttendanceActivity.AttendanceMode.BeneficiaryAttendance);
        startActivity(i);
    }

    private void onShowNewStaffAttendanceActivity() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        final Intent i = new Intent(this, NewAttendanceActivity.class);
        i.putExtra(INTENT_DATA_EVENT_SESSION, this.eventSession);
        i.putExtra(INTENT_DATA_MODE, NewAttendanceActivity.AttendanceMode.StaffAttendance);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rights are checked again on every resume, so button visibility follows the current login
        // without recreating the activity; bindData then opens the cursor that onPause released.
        setViewStates();
        bindData();
    }

    private void setViewStates() {

        Right beneficiaryBasicDataAccess = Right.valueOf("ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS");
        Right systemUserBasicDataAccess = Right.valueOf("ONEAPP_SYSTEM_USER_BASIC_DATA_ACCESS");

        // A missing beneficiary right sets noMatchedRight, and a present staff right clears it
        // again, so the warning shows only when both rights are missing. In that case the note
        // comes from the staff branch, which overwrites the beneficiary text.
        boolean noMatchedRight = false;
        String noMatchedRightNote = "";
        if (getApp().getLoginInfo().hasAnyRight(getApp(), beneficiaryBasicDataAccess)) {
            btnBeneficiaryAttendance.setVisibility(View.VISIBLE);
            noMatchedRightNote = "";
        } else {
            btnBeneficiaryAttendance.setVisibility(View.GONE);
            noMatchedRight = true;
            // replaceAll treats "_" as a regex and turns each underscore into a space for display.
            noMatchedRightNote = " [ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS]".replaceAll("_", " ");
        }

        if(getApp().getLoginInfo().hasAnyRight(getApp(), systemUserBasicDataAccess)) {
            btnStaffAttendance.setVisibility(View.VISIBLE);
            noMatchedRight = false;
        } else {
            btnStaffAttendance.setVisibility(View.GONE);
            noMatchedRightNote = " [ONEAPP_SYSTEM_USER_BASIC_DATA_ACCESS]".replaceAll("_", " ");
        }

        if(noMatchedRight) {
            accessRightWarning.setVisibility(View.VISIBLE);
            accessRightWarning.setText(getString(R.string.authorization_do_not_have_proper_access_right) + noMatchedRightNote);
        } else {
            accessRightWarning.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the binder and cursor set in bindData; onResume sets up a new one.
        dataGridController.closeDataBinder();
    }

    private void bindData() {
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        // Not closed here: the cursor is passed to setDataBinder below and released through
        // closeDataBinder in onPause.
        final Cursor cursor = EventSessionAttendanceRepository.createCursorOnEventSessionAttendance(db, eventSession.getId());

        // Last attendance
        String name = getString(R.string.name_not_available);
        // Falls back to name_not_available when no attendance exists or the member has no full
        // name.
        String lastMemberId = EventSessionAttendanceRepository.findMemberIdOfLastAttendanceTaken(db, eventSession.getId());
        if(lastMemberId != null) {
            String fullName = memberRepository2.findFullNameByMemberId(db, lastMemberId);
            if(fullName != null) name = fullName;
        }
        lastAttendance.setText(getString(R.string.last_attendance, name));

        // Total number of participated attendees
        long participatedAttendees = EventSessionAttendanceRepository.findTotalNumberOfParticipatedAttendees(db, eventSession.getId());
        // The count is passed as a format argument into the string resource.
        numParticipatedAttendees.setText(getString(R.string.total_number_of_participated_attendees, participatedAttendees));

        dataGridController.setDataBinder(cursor, new DataGridController.DataBinderAdapter() {
            @Override
            public void bindData(final Context context, final Cursor cursor, final TextView[] tvs, final LinearLayout row) {
                EventSessionAttendanceHeader model = EventSessionAttendanceRepository.readCurrentRow (cursor);
                String t;
                // One-based row number: cursor position 0 shows "1".
                tvs[0].setText(Objects.toString(cursor.getPosition() + 1, null));
                tvs[1].setText(model.getFullName() == null ? getString(R.string.name_not_available) : model.getFullName());

                // Clock-in/out times arrive as one comma-separated string of epoch milliseconds.
                // For example, "200, 100" parses to two Dates that sort to 100 then 200. A null
                // value becomes "", which splits into one empty part and is skipped, so the cell
                // stays blank. A non-numeric part makes Long.parseLong throw
                // NumberFormatException.
                String str = model.getRawClockInOuts();
                str = str == null ? "" : model.getRawClockInOuts();
                String[] arr = str.split(",");
                List<Date> dates = new ArrayList<Date>(arr.length);
                for(int i = 0; i < arr.length; i++) {
                    String part = arr[i].trim();
                    if(part.isEmpty()) continue;
                    long l = Long.parseLong(part);
                    dates.add(new Date(l));
                }
                Collections.sort(dates);

                t = "";
                for(int i = 0; i < dates.size(); i++) {
                    t += fmt.format(dates.get(i));
                    if(i < arr.length - 1) {
                        t += "\n";
                    }
                }
                tvs[2].setText(t);
                // Sync column reflects only the row's uploaded flag.
                t = model.isUploaded() ?
                        getString(R.string.sync_status_synced) :
                        getString(R.string.sync_status_not_synced);
                tvs[3].setText(t);
            }
        });
    }
}
