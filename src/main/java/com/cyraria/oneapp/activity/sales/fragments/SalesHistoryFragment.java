/*
 * Shows the logged-in member's smart-card sales for one chosen day, narrowed by an activity picked
 * in a spinner, with per-unit subtotals and printable day reports. Loading runs in two chained
 * background steps: SelectDateTask reads the day's sales, keeps the smart-card ones, stores them
 * in the shared sales page data and refills the activity spinner. The spinner's selection then
 * runs SelectActivityTask, which filters by activity, builds a new list adapter and writes the
 * subtotals. The date buttons, the date picker and a synchronizer event with state 1 all restart
 * the first step, while a progress overlay blocks input during either step. Event bus messages
 * arrive only between onResume and onPause, and print status events drive a separate print
 * overlay.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.SalesHistoryEvent;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.activity.sales.utils.SalesHistoryUtils;
import com.cyraria.oneapp.components.ActivitySpinnerAdapter;
import com.cyraria.oneapp.components.CustomLinearLayoutManager;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.events.PrintStatusEvent;
import com.cyraria.oneapp.events.SynchronizerEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.DatePickerFragment;
import com.cyraria.oneapp.util.TSPLPrintHelper;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;

/**
 * Page of type SALES_HISTORY_PAGE; its view fields are bound in onCreateView, and the adapter is
 * replaced on each activity load rather than updated in place.
 */
public class SalesHistoryFragment extends BaseSalesFragment implements IPage {

    /**
     * Only columns 0 to 3 are used; setViewSettings hides 4 to 7 here, and VHolder hides the same
     * columns in every row so headers and cells line up.
     */
    TextView headerColumn0, headerColumn1, headerColumn2, headerColumn3, headerColumn4, headerColumn5, headerColumn6, headerColumn7;
    Spinner activitySpinner;

    TextView subTotalField, totalPrice;
    TextView unitType;
    RecyclerView list;

    Button newSales;

    AutofitTextView selectedDate;

    ImageButton previousDateButton;
    ImageButton nextDateButton;
    Button printButton;

    /**
     * Overlay shown while a load task runs; its touch listener swallows every touch, so the list
     * and buttons beneath can't be used meanwhile.
     */
    FrameLayout progressFrame;

    //to show the progress while it is printing
    FrameLayout printProgressFrame;
    TextView printProgressMessage;

    /**
     * Posts on the main looper; onDestroyView sets it to null, and both tasks' onPostExecute check
     * that to discard results for a view that no longer exists.
     */
    Handler handler;

    /**
     * Created once per view with the host activity, which must be an AppCompatActivity for the
     * cast in onCreateView to succeed.
     */
    TSPLPrintHelper mTsplPrintHelper;


    /**
     * Built in onCreateView for each new view, as a layout manager serves one list only.
     */
    CustomLinearLayoutManager layoutManager;
    /**
     * Null until the first SelectActivityTask result arrives, which is why the print button checks
     * it before reading its content.
     */
    SalesHistoryAdapter adapter;

    public SalesHistoryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sales_history, container, false);
        newSales = (Button) v.findViewById(R.id.newSalesButton);
        list = (RecyclerView) v.findViewById(R.id.list);
        activitySpinner = (Spinner) v.findViewById(R.id.activitySpinner);
        subTotalField = (TextView) v.findViewById(R.id.subTotalField);
        totalPrice = (TextView) v.findViewById(R.id.totalPrice);
        unitType = (TextView) v.findViewById(R.id.unitType);

        previousDateButton = (ImageButton) v.findViewById(R.id.previousDateButton);
        nextDateButton = (ImageButton) v.findViewById(R.id.nextDateButton);
        selectedDate = (AutofitTextView) v.findViewById(R.id.selectedDate);

        printButton = (Button) v.findViewById(R.id.printButton);


        headerColumn0 = (TextView) v.findViewById(R.id.column0);
        headerColumn1 = (TextView) v.findViewById(R.id.column1);
        headerColumn2 = (TextView) v.findViewById(R.id.column2);
        headerColumn3 = (TextView) v.findViewById(R.id.column3);
        headerColumn4 = (TextView) v.findViewById(R.id.column4);
        headerColumn5 = (TextView) v.findViewById(R.id.column5);
        headerColumn6 = (TextView) v.findViewById(R.id.column6);
        headerColumn7 = (TextView) v.findViewById(R.id.column7);

        progressFrame = (FrameLayout) v.findViewById(R.id.progressFrame);

        // Built from the activity's main looper, so every posted runnable runs on the UI thread
        // where views may be touched.
        handler = new Handler(getActivity().getMainLooper());

        printProgressFrame = (FrameLayout) v.findViewById(R.id.printProgressFrame);
        printProgressMessage = (TextView) v.findViewById(R.id.printProgressMessage);


        // Views must be bound before these two calls touch them, and the first load starts only
        // after both, so its results land in configured views with listeners in place.
        this.setViewSettings();
        setListeners();

        mTsplPrintHelper = new TSPLPrintHelper((AppCompatActivity) getActivity(), getApp());

        // Starts the day load; its result later fills the spinner, whose selection triggers the
        // activity load.
        new SelectDateTask().execute();


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and unregistration in onPause, kept as a pair, limit sync and print
        // status events to the time the page is in front.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Results and print updates still pending for this view are dropped with it.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynchEvent(SynchronizerEvent synchEvent) {

        // Only a synchronizer state of 1 reloads the day; every other state is ignored. A reload
        // also refreshes each row's synched marker, since that is read from the stored sales.
        if (synchEvent.state == 1) {
            this.refreshListWithSelectedDate();
        }


    }

    /**
     * Each call creates a new task because an AsyncTask instance can be executed only once.
     */
    public void refreshListWithSelectedDate() {

        new SelectDateTask().execute();

    }


    public void setViewSettings() {
        headerColumn4.setVisibility(View.GONE);
        headerColumn5.setVisibility(View.GONE);
        headerColumn6.setVisibility(View.GONE);
        headerColumn7.setVisibility(View.GONE);
        headerColumn0.setText("#");
        headerColumn1.setText(getString(R.string.sales_list_header_delivery_time));
        headerColumn2.setText(getString(R.string.sales_list_header_sales_amount));
        headerColumn3.setText(getString(R.string.sync_status));

        // A fixed size lets RecyclerView skip measuring the list itself again when the adapter
        // changes.
        list.setHasFixedSize(true);
        layoutManager = new CustomLinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);

        Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(dividerDrawable);
        list.addItemDecoration(dividerItemDecoration);

        // The label comes from the shared page data rather than from today's date, so it shows
        // whatever day that data already holds.
        SalesDataHolder.SalesHistoryPageData ds = getSalesData().getSalesHistoryPageData();

        this.selectedDate.setText(ds.getSelectedDateString(getActivity()));

        // Stays hidden until SelectDateTask's onPreExecute shows it.
        this.progressFrame.setVisibility(View.GONE);
    }


    private void setListeners() {

        newSales.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {

                // Posts state 1 with this page's type for subscribers to act on; nothing on this
                // page changes.
                EventBus.getDefault().post(new SalesHistoryEvent(1, SalesHistoryFragment.this.getType()));

            }
        });

        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so while the overlay is visible nothing
                // beneath it receives input.
                return true;
            }
        });


        // The three report listeners follow one pattern: show the processing text, take the
        // spinner's current activity and the rows the adapter shows, and fall back to the current
        // moment when no day is selected; only the print helper method differs.
        DialogHelper.OnDialogButtonClickListener sumDayReportListener = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                printProgressMessage.setText(R.string.processing);
                ActivityDesc ad = (ActivityDesc) activitySpinner.getSelectedItem();

                // Prints exactly the rows on screen, that is the day's smart-card sales already
                // filtered by the selected activity.
                List<Sales> salesList = adapter.getContent();

                Date d = getSalesData().getSalesHistoryPageData().selectedDate;
                // With no selected day the report is dated with the moment of the tap.
                if (d == null) {
                    d = new Date();
                }


                mTsplPrintHelper.printSummarizedDayReportSlip(salesList, ad, d, null);


            }
        };


        DialogHelper.OnDialogButtonClickListener dayReportListener = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                printProgressMessage.setText(R.string.processing);
                ActivityDesc ad = (ActivityDesc) activitySpinner.getSelectedItem();

                List<Sales> salesList = adapter.getContent();

                Date d = getSalesData().getSalesHistoryPageData().selectedDate;
                if (d == null) {
                    d = new Date();
                }


                mTsplPrintHelper.printDailyReportSlip(salesList, ad, d, null);

            }
        };

        DialogHelper.OnDialogButtonClickListener detailedDayReportListener = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                printProgressMessage.setText(R.string.processing);
                ActivityDesc ad = (ActivityDesc) activitySpinner.getSelectedItem();

                List<Sales> salesList = adapter.getContent();

                Date d = getSalesData().getSalesHistoryPageData().selectedDate;
                if (d == null) {
                    d = new Date();
                }

                mTsplPrintHelper.printDetailedDayReportSlip(salesList, ad, d, null);

            }
        };


        printButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // adapter is null until the first SelectActivityTask result, so an early tap, or a
                // day without matching sales, takes the error dialog path instead of printing.
                List<Sales> salesList = adapter == null ? null : adapter.getContent();
                if (salesList == null || salesList.size() == 0) {
                    DialogHelper.showMessageDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.printer_message_there_is_no_sales_to_print));
                } else {
                    // The load overlay is hidden first so the page is usable once the dialog
                    // closes; progress during printing is shown by printProgressFrame from print
                    // status events instead.
                    progressFrame.setVisibility(View.GONE);
                    DialogHelper.showDayReportPrintDialog((AppCompatActivity) getActivity(), sumDayReportListener, dayReportListener, detailedDayReportListener, null, null);

                }

            }
        });

        nextDateButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                SalesDataHolder.SalesHistoryPageData sd = getSalesData().getSalesHistoryPageData();
                // Joda's LocalDate steps the calendar date, so month and year boundaries roll
                // over, e.g. the last day of a month becomes the first of the next; selectedDate
                // must be set, since fromDateFields needs a date to read.
                sd.setSelectedDate(LocalDate.fromDateFields(sd.selectedDate).plusDays(1).toDate());
                selectedDate.setText(sd.getSelectedDateString(getActivity()));
                // The label changes at once, before the new day's sales arrive, and the overlay
                // covers the wait.
                new SelectDateTask().execute();


            }
        });

        previousDateButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                SalesDataHolder.SalesHistoryPageData sd = getSalesData().getSalesHistoryPageData();
                // Same as the next button with one day subtracted.
                sd.setSelectedDate(LocalDate.fromDateFields(sd.selectedDate).minusDays(1).toDate());
                selectedDate.setText(sd.getSelectedDateString(getActivity()));
                new SelectDateTask().execute();
            }
        });

        selectedDate.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                showDateDialog();
            }
        });

        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Stored before the task starts, because SelectActivityTask reads the activity
                // from the page data rather than receiving it.
                getSalesData().getSalesHistoryPageData().selectedActivity = (ActivityDesc) activitySpinner.getItemAtPosition(position);
                // Also runs when SelectDateTask refills the spinner and selects its first entry.
                new SelectActivityTask().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

    }

    /**
     * Builds one bracketed entry per unit type present in the totals, e.g. totals 12 and 3 for
     * types printing as A and B give " [12 A]   [3 B]  "; with no unit types the field is set to
     * an empty text.
     */
    private void setSubTotalValues(SalesHistoryUtils.SalesAndTotalContainer container) {


        StringBuilder sb = new StringBuilder();
        for (UnitType type : container.getAvailableUnitTypesFromTotalInfo()) {
            sb.append(" [" + container.getTotalByUnitType(type) + " " + type.toString() + "]  ");
        }
        this.subTotalField.setText(sb.toString());
    }

    /**
     * Puts a synthetic entry with null ids and the all-activities label at index 0, ahead of the
     * day's activities, so SelectDateTask's setSelection(0) lands on it.
     */
    private void setActivityList(List<ActivityDesc> list) {
        List<ActivityDesc> al = new ArrayList<>();

        //Create default ActivityDesc as all activities id is null
       ActivityDesc ad = new ActivityDesc();
       ad.setActivityNumericId(null);
       ad.setId(null);
       ad.setProgramName(this.getString(R.string.all_activities));
       al.add(ad);

       // list must not be null, since ArrayList.addAll throws on a null collection.
       al.addAll(list);

        ActivitySpinnerAdapter sa = new ActivitySpinnerAdapter(getActivity(), al);
        activitySpinner.setAdapter(sa);
    }


    @Override
    public FragmentType getType() {
        return FragmentType.SALES_HISTORY_PAGE;
    }


    /**
     * Each adapter holds one fixed list of sales; new data arrives as a new adapter rather than
     * through notify calls.
     */
    private class SalesHistoryAdapter extends RecyclerView.Adapter<SalesHistoryAdapter.VHolder> {

        public List<Sales> getContent() {
            return mContent;
        }

        public class VHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView column0;
            public TextView column1;
            public TextView column2;
            public TextView column3;
            public TextView column4;
            public TextView column5;
            public TextView column6;
            public TextView column7;

            FrameLayout rowFrame;
            TableRow row;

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
                column6 = (TextView) itemView.findViewById(R.id.column6);
                column7 = (TextView) itemView.findViewById(R.id.column7);

                column4.setVisibility(View.GONE);
                column5.setVisibility(View.GONE);
                column6.setVisibility(View.GONE);
                column7.setVisibility(View.GONE);

                row.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Forwards the holder's current adapter position together with the sale at that
                // position in mContent.
                mlistener.onItemClicked(this.getAdapterPosition(), mContent.get(getAdapterPosition()));
            }
        }

        List<Sales> mContent;
        OnAdapterItemClickListener mlistener;
        /**
         * Set through the chained setters before the adapter is attached; displayFullDate chooses
         * date and time or time only in column 1.
         */
        private boolean displayFullDate, showShopName;

        public SalesHistoryAdapter setShopNameVisibility(boolean visible) {
            showShopName = visible;
            return this;
        }

        public SalesHistoryAdapter setFullDateVisibility(boolean visible) {
            displayFullDate = visible;
            return this;
        }

        Cursor curs;

        public SalesHistoryAdapter(List<Sales> content, OnAdapterItemClickListener listener) {

            mContent = content;
            mlistener = listener;

        }

        /**
         * Bounds-checked access for indexes 0 to size-1, e.g. with three sales, index 3 or -1
         * returns null instead of throwing.
         */
        public Sales getItem(int index) {

            if (index >= 0 && index <= mContent.size() - 1) {
                return mContent.get(index);
            } else {
                return null;
            }
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sales_history_item, parent, false);

            VHolder holder = new VHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(VHolder holder, int position) {

            Sales sales = mContent.get(position);

            if (sales != null) {

                // Evaluated left to right, so position 0 becomes the number 1 before turning into
                // the text "1"; rows are numbered from 1 in list order.
                holder.column0.setText(position + 1 + "");
                if (displayFullDate) {
                    // Both formats use the device's default locale and time zone through
                    // java.text.DateFormat; SelectActivityTask enables the full date and time.
                    holder.column1.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(sales.getSalesDate()));
                } else {
                    holder.column1.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(sales.getSalesDate()));
                }
                // Set unit type display name
                holder.column2.setText(sales.getTotalAmount()+ " "+ Utils.getUnitTypeDisplayName(getApp().getAppDb(), sales.getUnitType()));
                // uploaded is a Boolean: null counts as not synched, and only true turns the row
                // green.
                if (sales.getUploaded() != null && sales.getUploaded()) {
                    holder.column3.setText("SYNCHED");
                    holder.rowFrame.setBackgroundResource(R.color.green_200);
                } else {
                    holder.column3.setText("NOT-SYNCHED");
                    holder.rowFrame.setBackgroundResource(R.color.grey_50);
                }
            }
        }


        @Override
        public int getItemCount() {
            // A null list shows as empty instead of failing.
            if (mContent == null) {
                return 0;
            }
            return mContent.size();
        }
    }


    public interface OnAdapterItemClickListener {

        public void onItemClicked(int adapterPosition, Sales sales);

    }

    /**
     * The picker opens on today's date from the device calendar, not on the day currently
     * selected.
     */
    private void showDateDialog() {

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerFragment fragment = DatePickerFragment.getInstance(getActivity(), year, month, day,
                new DatePickerFragment.OnDateSelectedListener() {
                    @Override
                    public void onSelect(int year, int month, int day) {
                        // Acts only while the date label view is set.
                        if (selectedDate != null) {
                            SalesDataHolder.SalesHistoryPageData sd = getSalesData().getSalesHistoryPageData();
                            String s = day + "." + month + "." + year;
                            selectedDate.setText(s);
                            // The page data receives the same day.month.year text shown on the
                            // label, built from the numbers exactly as the picker reported them,
                            // and then the day is reloaded.
                            sd.setSelectedDate(s);
                            new SelectDateTask().execute();
                        }
                    }
                });

        fragment.show(getFragmentManager(), getString(R.string.select_date));

    }


    /**
     * Loads one day: onPreExecute on the UI thread computes the time window, doInBackground
     * queries and filters, and onPostExecute applies the result. startDate and endDate stay 0 when
     * no date is set, which doInBackground rejects.
     */
    public class SelectDateTask extends AsyncTask<Void, Void, SelectDateTask.ValueContainer> {

        long startDate, endDate;

        public class ValueContainer {
            public List<Sales> daySalesList;
            public List<Sales> filteredDaySalesList;
            public List<ActivityDesc> activityDescList;
        }

        @Override
        protected void onPreExecute() {

            SalesDataHolder.SalesHistoryPageData sd = getSalesData().getSalesHistoryPageData();

            progressFrame.setVisibility(View.VISIBLE);

            if (sd != null && sd.selectedDate != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sd.selectedDate);

                // Zeroing second, minute and hour moves the time to the start of the selected day,
                // e.g. a selection at 14:35:20 becomes 00:00:00 of that day, and endDate then lies
                // one day later.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                startDate = calendar.getTimeInMillis();
                // 24 * 60 * 60 * 1000 = 86,400,000 fits in an int, so the product does not
                // overflow before being widened to long.
                endDate = startDate + 24 * 60 * 60 * 1000;

                super.onPreExecute();
            }
        }

        @Override
        protected ValueContainer doInBackground(Void... voids) {

            try {
                if (getSalesData() == null) {
                    return null;
                }

                SalesDataHolder.SalesHistoryPageData sd = getSalesData().getSalesHistoryPageData();

                // Also rejects a zero or reversed window, which is what remains when onPreExecute
                // found no date.
                if (sd == null || sd.selectedDate == null || startDate <= 0 || endDate <= 0 || endDate < startDate) {
                    return null;
                }

                ValueContainer vc = new ValueContainer();

                // Sales are read only for the logged-in member's id.
                String memberId = getApp().getLoginInfo().getMemberId();

                vc.daySalesList = SalesRepository.findSales(getApp().getDb(), 0, memberId, null, null, startDate, endDate, false);

                // Newest sale first: comparing s2 with s1 inverts the natural date order.
                Collections.sort(vc.daySalesList, new Comparator<Sales>() {
                    @Override
                    public int compare(Sales s1, Sales s2) {
                        //descending
                        return s2.getSalesDate().compareTo(s1.getSalesDate());
                    }
                });

                // Filter Sale with SmartCard only.
                vc.filteredDaySalesList = SalesHistoryUtils.filterSalesWithSalesPaymentSmartCard(vc.daySalesList);
                // Filter Related Activity with SmartCard ProgramType.
                ProgramType[] programType = new ProgramType[]{ProgramType.SmartCard};
                // Only activities tied to the smart-card sales and of the SmartCard program type
                // feed the spinner.
                vc.activityDescList = SalesHistoryUtils.filterActivitiesRelatedToSalesByProgramType(getApp().getDb(), vc.filteredDaySalesList, programType);

                return vc;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ValueContainer valueContainer) {
            if (handler != null) {
                // Going through handler ties the update to the view: a null handler means the view
                // was destroyed and the result is dropped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (valueContainer != null) {
                            progressFrame.setVisibility(View.GONE);

                            // Order matters: the spinner is refilled and the filtered sales stored
                            // before entry 0 is selected, because that selection starts
                            // SelectActivityTask, which reads smarCardSalesOfTheSelectedDay.
                            setActivityList(valueContainer.activityDescList);
                            // Set filtered sales to selected day.
                            getSalesData().getSalesHistoryPageData().smarCardSalesOfTheSelectedDay = valueContainer.filteredDaySalesList;
                            activitySpinner.setSelection(0);

                        }
                        progressFrame.setVisibility(View.GONE);
                    }
                });
            }
            super.onPostExecute(valueContainer);
        }
    }

    /**
     * Second step: filters the stored smart-card sales by the stored activity; without sales
     * stored by SelectDateTask it returns null and only hides the overlay.
     */
    public class SelectActivityTask extends AsyncTask<Void, Void, SalesHistoryUtils.SalesAndTotalContainer> {
        @Override
        protected void onPreExecute() {
            progressFrame.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected SalesHistoryUtils.SalesAndTotalContainer doInBackground(Void... voids) {
            SalesDataHolder.SalesHistoryPageData sd = getSalesData().getSalesHistoryPageData();

            if (sd == null || sd.smarCardSalesOfTheSelectedDay == null) {
                return null;
            }

            return SalesHistoryUtils.filterSalesByActivity(getApp().getDb(), sd.smarCardSalesOfTheSelectedDay, sd.selectedActivity);
        }

        @Override
        protected void onPostExecute(SalesHistoryUtils.SalesAndTotalContainer valueContainer) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (valueContainer != null) {
                            // A new adapter per result; clicking a row stores the sale in the page
                            // data and posts state 11 for subscribers to act on.
                            adapter = new SalesHistoryAdapter(valueContainer.filteredSalesByActivity,
                                    new OnAdapterItemClickListener() {
                                        @Override
                                        public void onItemClicked(int adapterPosition, Sales sales) {
                                            getSalesData().getSalesHistoryPageData().selectedSales = sales;
                                            EventBus.getDefault().post(new SalesHistoryEvent(11));

                                        }
                                    });
                            // setFullDateVisibility returns the adapter itself, so the flag is set
                            // before the list binds any row.
                            list.setAdapter(adapter.setFullDateVisibility(true));
                            // Subtotals come from the same container as the rows, so they always
                            // describe what the list shows.
                            setSubTotalValues(valueContainer);
                        }
                        progressFrame.setVisibility(View.GONE);
                    }
                });
            }
            super.onPostExecute(valueContainer);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintStatusEvent(PrintStatusEvent printStatusEvent) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Codes 51, 41 and 61 only update the message text; 7 shows the print overlay; 8,
                // 9 and 3 (no printer) hide it after 3 s so the last message stays readable.
                // Other codes are ignored.
                switch (printStatusEvent.state) {
                    case 51:
                        printProgressMessage.setText("Uploading Logo..");
                        break;
                    case 41:
                        printProgressMessage.setText("Uploading Font..");
                        break;
                    case 61:
                        printProgressMessage.setText("Printing ...");
                        break;

                    case 3:
                    case 8:
                        // The delayed hide is queued on handler too, so onDestroyView's removal of
                        // pending callbacks cancels it if the view goes first.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                printProgressFrame.setVisibility(View.GONE);
                            }
                        }, 3000);
                        break;
                    case 9:
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                printProgressFrame.setVisibility(View.GONE);
                            }
                        }, 3000);

                        break;
                    // Only state 7 makes the print overlay visible; it stays up until one of the
                    // delayed hides runs.
                    case 7:
                        printProgressFrame.setVisibility(View.VISIBLE);

                        break;
                }

            }

        });


    }

    /**
     * Empty body: reading a card while this page is shown has no effect here.
     */
    @Override
    public void onCardRead(NFCCardReader2 card) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException {
    }

}
