/*
 * Lists event sessions for one calendar day in a six-column grid, starting at today and stepping
 * one day back or forward with the arrow images. The selected LocalDate is kept as the tag of the
 * currentDate view. Both arrows and bindData read that tag, so onCreate must set it before the
 * first onResume binds data. Each resume and each day change rebinds a new cursor for that date,
 * and onPause releases it. Tapping a row opens EventSessionAttendanceListActivity for it if the
 * user has the event attendance right; otherwise a warning dialog appears.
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
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.EventSessionRepository;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneapp.entities.pseudo.EventSessionsHeader;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventSessionListActivity extends BaseActivity {

    /**
     * Joda medium date format, shared by the header date and each row's date column.
     */
    private static final DateTimeFormatter fmt = DateTimeFormat.mediumDate();

    private Button backButton;
    private ImageView btn_redrose;
    private ImageView previousDay;
    private ImageView nextDay;
    protected TextView currentDate;
    protected ViewGroup theGrid;

    private DataGridController dataGridController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventsession_list);

        initializeView();
        attachListeners();

        final LocalDate today = LocalDate.now();
        currentDate.setText(fmt.print(today));
        // The tag holds the LocalDate itself so later steps never parse the displayed text back.
        currentDate.setTag(today);

        List<DataGridController.HeaderDef> headers = new ArrayList<>();
        headers.add(new DataGridController.HeaderDef("", 50f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.event_name), 200f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.session_name), 150f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.date), 150f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.location), 150f));
        headers.add(new DataGridController.HeaderDef(getString(R.string.number_of_attendees)));

        dataGridController = new DataGridController(this, theGrid, headers);
    }

    private void initializeView() {
        backButton = (Button) findViewById(R.id.backButton);
        btn_redrose = (ImageView) findViewById(R.id.btn_redrose);
        previousDay = (ImageView) findViewById(R.id.previousDay);
        nextDay = (ImageView) findViewById(R.id.nextDay);
        currentDate = (TextView) findViewById(R.id.currentDate);
        theGrid = (ViewGroup) findViewById(R.id.theGrid);
    }

    private void attachListeners() {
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

        previousDay.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500) {
            @Override
            public void internalOnClick(View v) {
                onPreviousDayClicked();
            }
        });

        nextDay.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500) {
            @Override
            public void internalOnClick(View v) {
                onNextDayClicked();
            }
        });
    }

    private void onShowEventAttendanceList(long eventSessionId) {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Loads the session from the database by id, so the extra carries EventSessionCompact2,
        // the type the attendance list casts it back to.
        EventSessionCompact2 eventSession = EventSessionRepository.findById(getApp().getDb(), eventSessionId);
        final Intent i = new Intent(this, EventSessionAttendanceListActivity.class);
        i.putExtra(EventSessionAttendanceListActivity.INTENT_DATA_EVENT_SESSION, eventSession);
        startActivity(i);
    }

    private void onPreviousDayClicked() {
        LocalDate today = (LocalDate) currentDate.getTag();
        // Joda's minusDays and plusDays handle month and year boundaries, so repeated clicks walk
        // across them without extra checks.
        LocalDate yesterday = today.minusDays(1);
        currentDate.setText(fmt.print(yesterday));
        currentDate.setTag(yesterday);
        // Rebinds at once so the grid matches the newly shown date.
        bindData();
    }

    private void onNextDayClicked() {
        LocalDate today = (LocalDate) currentDate.getTag();
        LocalDate tomorrow = today.plusDays(1);
        currentDate.setText(fmt.print(tomorrow));
        currentDate.setTag(tomorrow);
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataGridController.closeDataBinder();
    }

    private void bindData() {
        // The cursor covers only sessions on the tagged date.
        final LocalDate date = (LocalDate) currentDate.getTag();
        final Cursor cursor = EventSessionRepository.createCursorOnEventSessions(getApp().getDb(), date);
        dataGridController.setDataBinder(cursor, new DataGridController.DataBinderAdapter() {
            @Override
            public void onViewCreate(Context context, TextView[] tvs, final LinearLayout row) {
                // The listener is attached once when the row view is created and reads row.getTag
                // only at click time, so it uses whatever value bindData last stored on that row.
                row.setOnClickListener(new View.OnClickListener () {
                    @Override
                    public void onClick(View view) {
                        // The right is checked at each click rather than when the grid is built,
                        // so a change in rights takes effect without rebinding.
                        if(getApp().getLoginInfo().hasAnyRight (getApp (), Right.valueOf("ONEAPP_EVENT_ATTENDANCE"))) {
                            Long eventSessionId = (Long)row.getTag();
                            onShowEventAttendanceList(eventSessionId);
                        } else DialogHelper.showWarningDialog(EventSessionListActivity.this,
                                getString(R.string.authorization_required),
                                getString(R.string.authorization_event_attendance_required));
                    }
                });
            }

            @Override
            public void bindData(final Context context, final Cursor cursor, final TextView[] tvs, final LinearLayout row) {
                EventSessionsHeader eventSession = EventSessionRepository.readCurrentRowxx (cursor);
                // One-based row number from the cursor position.
                tvs[0].setText(Objects.toString(cursor.getPosition() + 1, null));
                tvs[1].setText(eventSession.getEventName());
                tvs[2].setText(eventSession.getSessionName());
                tvs[3].setText(fmt.print(eventSession.getDate()));
                tvs[4].setText(eventSession.getGhDisplayName());
                String t = Integer.toString(eventSession.getNumDistinctAttendees());
                tvs[5].setText(t);
                // This tag is the value the row's click listener passes to
                // onShowEventAttendanceList.
                row.setTag (eventSession.getEventId ());
            }
        });
    }
}
