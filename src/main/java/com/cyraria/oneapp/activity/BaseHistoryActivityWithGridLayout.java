/*
 * Base screen that shows one day's records in a data grid, with a summary row above it and buttons
 * to step the day back or forward, pick a day from a dialog, or start a new action. onCreate
 * inflates the shared layout, asks the subclass for its statistics views and grid headers, then
 * restores the serializable page data that holds the selected day. On every resume and every
 * change of day, internalBindData turns that day into a midnight-to-midnight time window and
 * passes it to the subclass's fillStatistics and bindData. onPause closes the grid's data binder.
 */
package com.cyraria.oneapp.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.cyraria.oneapp.components.DataGridController;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.DatePickerFragment;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class BaseHistoryActivityWithGridLayout extends BaseActivity {

    private ImageView btnGPSFix;
    private ImageButton exitButton;
    private LinearLayout summaryRow;
    private ImageButton previousDateButton;
    private ImageButton nextDateButton;
    private Button newAction;
    protected AutofitTextView selectedDate;
    protected ViewGroup mainDataGrid;

    /**
     * Null until restored from saved state or first requested, so read it through getPageData,
     * which creates it on demand.
     */
    protected BaseHistoryPageData pageData = null;
    protected DataGridController dataGridController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are inflated and wired before super.onCreate is called, and the saved page data is
        // read only after that call.
        setContentView(R.layout.rrcomp_base_layout);

        ViewGroup contentFrame = findViewById(R.id.contentFrame);
        LayoutInflater inflater = LayoutInflater.from(thiz());
        View content = inflater.inflate(R.layout.fragment_base_history, contentFrame, false);
        contentFrame.addView(content);

        btnGPSFix = findViewById(R.id.btnGPSFix);
        // This screen has no location capture, so the shared layout's GPS indicator is hidden.
        btnGPSFix.setVisibility(View.GONE);
        exitButton = findViewById(R.id.exitButton);

        summaryRow = content.findViewById(R.id.summaryRow);
        previousDateButton = content.findViewById(R.id.previousDateButton);
        nextDateButton = content.findViewById(R.id.nextDateButton);
        selectedDate = content.findViewById(R.id.selectedDate);
        newAction = content.findViewById(R.id.newAction);
        mainDataGrid = content.findViewById(R.id.mainDataGrid);

        createStatisticsSection(summaryRow);
        List<DataGridController.HeaderDef> headerDefs = createHeaderDefs();

        newAction.setText(getNewActionButtonText());

        // Header definitions from the subclass must exist before the controller is built, because
        // it receives them here.
        dataGridController = new DataGridController(this, mainDataGrid, headerDefs);
        dataGridController.getGrid().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
                // The item at the clicked position is cast to a Cursor, so the grid's adapter has
                // to supply Cursor rows.
                onItemClicked((Cursor) arg0.getItemAtPosition(index));
            }
        });

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        super.onCreate(savedInstanceState);

        // On a fresh launch there is no saved state, so pageData stays null until getPageData
        // creates it with today's date.
        if (savedInstanceState != null) {
            pageData = (BaseHistoryPageData)savedInstanceState.get("pageData");
        }

        selectedDate.setText(getPageData().getSelectedDateString(thiz()));

        registerListeners();
    }

    protected final void internalBindData() {
        // Joda months run 1 to 12 while Calendar months run 0 to 11, hence the minus one: Joda
        // month 3 becomes Calendar month 2, which is the same month.
        LocalDate selDate = getPageData().getSelectedDate();
        Calendar cal = Calendar.getInstance();
        cal.set(selDate.getYear(), selDate.getMonthOfYear() - 1, selDate.getDayOfMonth());
        // Zeroing the time fields moves the window start to local midnight of the selected day.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        long dayStart = cal.getTimeInMillis();
        Date startDate = new Date(dayStart);
        // The end is a fixed 86,400,000 ms (24 hours) after the start.
        Date endDate = new Date(dayStart + (1000L * 60 * 60 * 24));

        // Statistics and grid are both fed the same window, with the statistics filled first.
        fillStatistics(summaryRow, startDate, endDate);
        bindData(startDate, endDate);
    }

    protected abstract void createStatisticsSection(LinearLayout summaryRow);

    protected abstract void fillStatistics(LinearLayout summaryRow, Date startDate, Date endDate);

    protected abstract void bindData(Date startDate, Date endDate);

    protected abstract List<DataGridController.HeaderDef> createHeaderDefs();

    /**
     * By default a row click does nothing; subclasses override this to react to the clicked row's
     * cursor.
     */
    protected void onItemClicked(Cursor detail) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("pageData", pageData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The binder is released on pause because onResume binds the data again through
        // internalBindData.
        dataGridController.closeDataBinder();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinding here refreshes the statistics and grid whenever the screen returns to the
        // foreground.
        internalBindData();
    }

    protected void registerListeners() {
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        newAction.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            public void internalOnClick(View v) {
                onNewActionPressed();
            }
        });

        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseHistoryPageData userData = getPageData();
                // LocalDate is immutable, so the shifted copy must be stored back before the label
                // is updated and the new day is bound.
                userData.setSelectedDate(userData.getSelectedDate().plusDays(1));
                selectedDate.setText(userData.getSelectedDateString(thiz()));
                internalBindData();
            }
        });
        previousDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseHistoryPageData userData = getPageData();
                userData.setSelectedDate(userData.getSelectedDate().minusDays(1));
                selectedDate.setText(userData.getSelectedDateString(thiz()));
                internalBindData();
            }
        });
        selectedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
    }

    private void showDateDialog() {
        // The picker opens on the current date, not on the day currently selected.
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DialogFragment dialog = DatePickerFragment.getInstance(thiz(), year, month, day, new DatePickerFragment.OnDateSelectedListener() {
            @Override
            public void onSelect(int year, int month, int day) {
                if (selectedDate != null) {
                    BaseHistoryPageData userData = getPageData();
                    userData.setSelectedDate(new LocalDate(year, month, day));

                    selectedDate.setText(userData.getSelectedDateString(thiz()));
                    internalBindData();
                }
            }
        });

        dialog.show(getSupportFragmentManager(), getString(R.string.select_date));
    }

    protected abstract void onNewActionPressed();

    protected abstract String getNewActionButtonText();

	/**
	 * Lazily creates the page data so callers never get null; a fresh instance selects today.
	 */
	protected BaseHistoryPageData getPageData() {
        if (pageData == null) {
            pageData = new BaseHistoryPageData();
        }
		return pageData;
	}

    /**
     * Saved into the instance-state Bundle under "pageData", so its fields must stay serializable.
     */
    protected static class BaseHistoryPageData implements Serializable {
        /**
         * Static, so the formatter is not part of the serialized state.
         */
        private static final DateTimeFormatter fmt = DateTimeFormat.mediumDate();

        private org.joda.time.LocalDate selectedDate = LocalDate.now();

        public LocalDate getSelectedDate() {
            return selectedDate;
        }

        public void setSelectedDate(LocalDate selectedDate) {
            this.selectedDate = selectedDate;
        }

        public String getSelectedDateString(Context context) {
            // The comparison is by calendar day, so today's date shows the localized "today"
            // string and any other day uses Joda's medium date style for the default locale.
            if (LocalDate.now().compareTo(new LocalDate(selectedDate)) == 0) {
                return context.getString(R.string.today);
            }
            return fmt.print(selectedDate);
        }
    }
}
