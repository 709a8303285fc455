/*
 * Shows the clock-in/out entries stored for one selected day as a table, and lets the user step
 * that day forward or back or pick it in a date dialog. The selected day is kept in the history
 * page data of the CFW data holder, so the label and the query both read it from there. Every
 * change of day, and every resume, starts a SelectDateTask. The task turns the day into a
 * start/end millisecond range, opens a cursor off the main thread, and on completion wraps it in a
 * new adapter. The fragment holds the open cursor: it closes the old one when a new adapter
 * replaces it, and the last one in onDestroy.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.components.CustomLinearLayoutManager;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.CFW2ClockInOutRepository;
import com.cyraria.oneapp.entities.pseudo.ClockIOHeader;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.DatePickerFragment;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class CFWAttendanceHistoryFragment extends BaseCFWFragment implements IPage {

    RecyclerView list;
    CustomLinearLayoutManager layoutManager;
    TextView summaryField;
    Button printButton;
    FrameLayout progressFrame; // loading bar
    ImageButton nextDateButton;
    ImageButton previousDateButton;
    AutofitTextView selectedDate;
    Button newEntryButton;

    TextView headerColumn0;
    TextView headerColumn1;
    TextView headerColumn2;
    TextView headerColumn3;
    TextView headerColumn4;
    TextView headerColumn5;

    /**
     * Adapter currently set on the list; its cursor is the one open query result this page holds,
     * and the field stays null until the first load delivers a cursor.
     */
    ClockInOutHistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_cfw_attendance_history, container, false);

        list = (RecyclerView) root.findViewById(R.id.list);
        summaryField = (TextView) root.findViewById(R.id.summaryField);
        previousDateButton = (ImageButton) root.findViewById(R.id.previousDateButton);
        nextDateButton = (ImageButton) root.findViewById(R.id.nextDateButton);
        selectedDate = (AutofitTextView) root.findViewById(R.id.selectedDate);
        printButton = (Button) root.findViewById(R.id.printButton);
        newEntryButton = (Button) root.findViewById(R.id.newEntry);
        headerColumn0 = (TextView) root.findViewById(R.id.column0);
        headerColumn1 = (TextView) root.findViewById(R.id.column1);
        headerColumn2 = (TextView) root.findViewById(R.id.column2);
        headerColumn3 = (TextView) root.findViewById(R.id.column3);
        headerColumn4 = (TextView) root.findViewById(R.id.column4);
        headerColumn5 = (TextView) root.findViewById(R.id.column5);
        progressFrame = (FrameLayout) root.findViewById(R.id.progressFrame);

        // setViewSettings and setListeners both use the views found above, so they must run after
        // these lookups.
        setViewSettings();
        setListeners();

        return root;
    } // onCreateView

    /**
     * Card reads are ignored on this page.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader2) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    public void setViewSettings() {

        // Header captions are fixed strings set in code rather than taken from string resources.
        headerColumn0.setText("CIO NO");
        headerColumn1.setText("NAME");
        headerColumn2.setText("TIME");
        headerColumn3.setText("ENTRY WITH");
        headerColumn4.setText("BNF ID");
        headerColumn5.setText("SYNC STATUS");

        // Adapter swaps don't change the list's own size, so RecyclerView can skip re-measuring
        // itself when the rows change.
        list.setHasFixedSize(true);

        layoutManager = new CustomLinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        // Replaces the default divider with the app's divider drawable between the vertical rows.
        Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(dividerDrawable);
        list.addItemDecoration(itemDecoration);

        // The label shows the day stored in the data holder, so it reflects whichever day was
        // chosen last rather than a default.
        CFWDataHolder.HistoryPageData historyPageData = getCFWData().getHistoryPageData();
        selectedDate.setText(historyPageData.getSelectedDateString(getActivity()));
        // The spinner stays hidden until a load starts; onResume triggers the first load.
        progressFrame.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so the table reflects the current database contents whenever the
        // page becomes visible again.
        setData();
    }

    @Override
    public void onDestroy() {
        // Only the current adapter's cursor is still open here, because onPostExecute closed each
        // earlier one when it replaced it.
        if (adapter != null && adapter.curs != null) {
            adapter.curs.close();
        }
        adapter = null;
        super.onDestroy();
    }

    private void setData() {
        // Each call starts a new task. Rapid date taps can queue several tasks, which run one
        // after another on AsyncTask's default serial executor, and each one that finishes
        // replaces the adapter with its own cursor.
        new SelectDateTask().execute();
    }

    @Override
    public FragmentType getType() {
        return FragmentType.CFW_ATTENDANCE_HISTORY;
    }

    private void setListeners() {
        // Consumes every touch that lands on the loading frame, so while the frame is visible taps
        // don't reach the controls it covers.
        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        newEntryButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // This page only posts the event; what happens next depends on the subscribers to
                // CFWEvent.
                EventBus.getDefault().post(new CFWEvent(5));
            }
        });

        nextDateButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                CFWDataHolder.HistoryPageData historyPageData = getCFWData().getHistoryPageData();
                // LocalDate drops the time of day, so the new selection is midnight of the
                // following day in the default zone; for example, day N at 15:30 becomes day N+1
                // at 00:00. The label and the list are then refreshed.
                LocalDate currentDate = LocalDate.fromDateFields(historyPageData.selectedDate);
                historyPageData.setSelectedDate(currentDate.plusDays(1).toDate());
                selectedDate.setText(historyPageData.getSelectedDateString(getActivity()));
                setData();
            }
        });

        previousDateButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                CFWDataHolder.HistoryPageData historyPageData = getCFWData().getHistoryPageData();
                // Mirrors the next-day handler: the time of day is dropped, one day is subtracted,
                // and then the label and the list are refreshed.
                LocalDate currentDate = LocalDate.fromDateFields(historyPageData.selectedDate);
                historyPageData.setSelectedDate(currentDate.minusDays(1).toDate());
                selectedDate.setText(historyPageData.getSelectedDateString(getActivity()));
                setData();
            }
        });

        selectedDate.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                showDateDialog();
            }
        });

    }

    private void showDateDialog() {
        // The picker opens on today's date from the device clock, not on the currently selected
        // day.
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        DatePickerFragment.getInstance(getActivity(), year, month, day, new DatePickerFragment.OnDateSelectedListener() {
            @Override
            public void onSelect(int year, int month, int day) {
                // Skips the update if the label view was never created.
                if (selectedDate != null) {
                    CFWDataHolder.HistoryPageData historyPageData = getCFWData().getHistoryPageData();
                    // This overload takes the date as a dotted day.month.year string, and month is
                    // passed on exactly as the picker reports it.
                    historyPageData.setSelectedDate(day + "." + month + "." + year);
                    selectedDate.setText(historyPageData.getSelectedDateString(getActivity()));
                    setData();
                }
            }
        }).show(getFragmentManager(), getString(R.string.select_date));
    }

    /**
     * Reads rows lazily from an open cursor. getItemCount is the cursor's row count, and each bind
     * moves the cursor to its row and reads one header. All calls share the same cursor, so its
     * position is wherever the last getItem left it.
     */
    private class ClockInOutHistoryAdapter extends RecyclerView.Adapter<ClockInOutHistoryAdapter.VHolder> {
        Cursor curs;
        OnAdapterItemClickListener mlistener;

        public ClockInOutHistoryAdapter(Cursor curs, OnAdapterItemClickListener listener) {
            this.curs = curs;
            mlistener = listener;
        }

        public ClockIOHeader getItem(int index) {

            // Out-of-range indexes return null instead of raising a cursor error. With 3 rows,
            // indexes 0 to 2 are read, while 3 or -1 (RecyclerView.NO_POSITION) return null.
            if (index < 0 || index > curs.getCount() - 1) {
                return null;
            } else {
                curs.moveToPosition(index);
                return CFW2ClockInOutRepository.readCurrentClockIOHeaderRow(curs);
            }
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.item_cfw_attendance_history, parent, false);
            return new VHolder(root);
        }

        @Override
        public void onBindViewHolder(VHolder holder, int position) {

            ClockIOHeader entry = getItem(position);

            if (entry == null) {
                // If the cursor can't supply the row, the recycled holder keeps whatever it last
                // displayed.
                return;
            }

            // Concatenating with "" turns each value into text, and a null field shows as "null".
            holder.column0.setText("" + entry.getRownum());
            holder.column1.setText("" + entry.getFullName());
            // Only the time of day is shown, in the locale's short style, because the whole list
            // covers a single day.
            holder.column2.setText("" + DateFormat.getTimeInstance(DateFormat.SHORT).format(entry.getActionDate()));

            // The identification type is compared, ignoring case, against the two entity names.
            // Any other value, including null, shows as not available.
            if ("CFW2ClockInOutBadge".equalsIgnoreCase(entry.getIdentificationType())) {
                holder.column3.setText(R.string.badge);
            } else if ("CFW2ClockInOutSmartCard".equalsIgnoreCase(entry.getIdentificationType())) {
                holder.column3.setText(R.string.smart_card);
            } else {
                holder.column3.setText(R.string.not_available);
            }

            holder.column4.setText("" + entry.getBeneficiaryIdentifier());


            /*Once the clock io entry is synced, mark the row green,
            otherwise mark it white.*/

            if (entry.isHeaderSynced()) {
                holder.column5.setText(R.string.sync_status_synced);
                holder.rowFrame.setBackgroundResource(R.color.green_200);
            } else {
                holder.column5.setText(R.string.sync_status_not_synced);
                holder.rowFrame.setBackgroundResource(R.color.white);
            }

            /*Once the clock io photo is synced, show a green circle
            at the end of the sync status text view*/
            if (entry.isPhotoSynced()) {
                holder.column5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_green, 0);
            } else {
                holder.column5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

        }

        @Override
        public int getItemCount() {
            // There is no null check on curs, because the adapter is only built in onPostExecute
            // with a non-null cursor.
            return curs.getCount();
        }

        public class VHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TableRow row;
            FrameLayout rowFrame;
            public TextView column0;
            public TextView column1;
            public TextView column2;
            public TextView column3;
            public TextView column4;
            public TextView column5;

            public VHolder(View itemView) {
                super(itemView);

                row = (TableRow) itemView.findViewById(R.id.row);
                rowFrame = (FrameLayout) itemView.findViewById(R.id.rowFrame);
                column0 = (TextView) itemView.findViewById(R.id.column0);
                column1 = (TextView) itemView.findViewById(R.id.column1);
                column2 = (TextView) itemView.findViewById(R.id.column2);
                column3 = (TextView) itemView.findViewById(R.id.column3);
                column4 = (TextView) itemView.findViewById(R.id.column4);
                column5 = (TextView) itemView.findViewById(R.id.column5);


                // Clicks are taken on the table row, not on the whole item view.
                row.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition can be NO_POSITION during layout changes, and getItem then
                // hands the listener null.
                mlistener.onItemClicked(getAdapterPosition(), getItem(getAdapterPosition()));
            }
        }
    }

    public interface OnAdapterItemClickListener {
        void onItemClicked(int position, ClockIOHeader item);
    }

    /**
     * Loads the selected day's entries: onPreExecute computes the range on the main thread,
     * doInBackground opens the cursor, and onPostExecute either swaps the cursor in or closes it.
     */
    public class SelectDateTask extends AsyncTask<Void, Void, Cursor> {

        long startDate;
        long endDate;

        @Override
        protected void onPreExecute() {
            CFWDataHolder.HistoryPageData historyPageData = getCFWData().getHistoryPageData();
            progressFrame.setVisibility(View.VISIBLE);
            // With no selected date, startDate and endDate stay 0, and doInBackground then returns
            // null.
            if (historyPageData != null && historyPageData.selectedDate != null) {

                // Truncating to midnight in the default zone gives the first millisecond of the
                // day.
                Calendar cal = Calendar.getInstance();

                cal.setTime(historyPageData.selectedDate);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                startDate = cal.getTimeInMillis();

                // 24*60*60*1000 is 86,400,000, which fits in int arithmetic. The end is start plus
                // 86,399,999, which is 23:59:59.999 of the same day.
                endDate = startDate + 24 * 60 * 60 * 1000 - 1;

                super.onPreExecute();
            }
        }

        @Override
        protected Cursor doInBackground(Void... voids) {

            try {
                CFWDataHolder.HistoryPageData historyPageData = getCFWData().getHistoryPageData();

                // Reads the holder again off the main thread. The range checks reject the zero
                // values left when onPreExecute found no date.
                if (historyPageData != null && historyPageData.selectedDate != null
                        && startDate > 0 && endDate > 0 && endDate >= startDate) {
                    Pair<Date, Date> datePair = new Pair<>(new Date(startDate), new Date(endDate));
                    Cursor curs = CFW2ClockInOutRepository.createCursorOnClockIO(
                            getApp().getDb(), datePair);
                    return curs;

                }
            } catch (Exception e) {

            }

            // Reached when there is no valid range or the query throws; onPostExecute then keeps
            // the existing adapter.
            return null;
        }

        @Override
        protected void onPostExecute(Cursor curs) {

            // The user may have left the page while the query ran. In that case the views aren't
            // touched, and because no adapter will take the cursor, it is closed here.
            if (getActivity() == null
                    || getActivity().isFinishing()
                    || isDetached()
                    || isRemoving()
                    || !isAdded()) {
                if (curs != null) {
                    curs.close();
                }
                return;
            }

            // A new adapter wraps each new cursor. The earlier adapter's cursor is closed once
            // the new adapter is set.
            if (curs != null) {
                ClockInOutHistoryAdapter oldAdapter = adapter;
                adapter = new ClockInOutHistoryAdapter(curs, new OnAdapterItemClickListener() {
                    @Override
                    public void onItemClicked(int position, ClockIOHeader item) {

                    }
                });

                list.setAdapter(adapter);
                // The old cursor is closed only after setAdapter, so the list has already stopped
                // reading from it.
                if (oldAdapter != null && oldAdapter.curs != null) {
                    oldAdapter.curs.close();
                }
            }

            // The frame is hidden even when no cursor arrived, so a failed load still re-enables
            // the controls it covered.
            progressFrame.setVisibility(View.GONE);
            super.onPostExecute(curs);
        }
    }

}
