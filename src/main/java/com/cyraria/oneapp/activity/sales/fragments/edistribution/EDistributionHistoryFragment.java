/*
 * Shows one day's smart-card e-distribution sales for the logged-in member as a list, with an
 * activity filter, day navigation and day-report printing. Changing the date with the arrows or
 * the picker writes it to the shared page data and runs SelectDateTask. That task loads the day's
 * sales, keeps those paid by smart card and fills the activity spinner; resetting the spinner to
 * its first entry then runs SelectActivityTask through the spinner's listener. SelectActivityTask
 * filters the stored day sales by the chosen activity and builds a fresh list adapter and subtotal
 * line. Both tasks show a touch-blocking progress overlay and skip UI updates when the fragment is
 * no longer attached, and other screens are reached by posting numbered events on the default
 * EventBus.
 */
package com.cyraria.oneapp.activity.sales.fragments.edistribution;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.cyraria.oneapp.activity.models.events.EDistributionHistoryEvent;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;
import com.cyraria.oneapp.activity.sales.utils.SalesHistoryUtils;
import com.cyraria.oneapp.components.ActivitySpinnerAdapter;
import com.cyraria.oneapp.components.CustomLinearLayoutManager;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.DatePickerFragment;
import com.cyraria.oneapp.util.TSPLPrintHelper;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import me.grantland.widget.AutofitTextView;

import org.apache.commons.lang3.mutable.MutableObject;
import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

/**
 * Page state such as the selected date, activity, day sales and tapped sale lives in the page data
 * from getHistoryDataHolder, not in fields here; the fields below only hold views and helpers
 * bound in onCreateView.
 */
public class EDistributionHistoryFragment extends BaseEDistributionHistoryFragment implements IPage {
    RecyclerView list;
    CustomLinearLayoutManager layoutManager;

    Spinner activitySpinner;
    TextView unitType;
    TextView subTotalField;
    TextView totalPrice;
    AutofitTextView selectedDate;
    ImageButton previousDateButton;
    ImageButton nextDateButton;
    Button printButton;
    Button newEDistributionButton;
    FrameLayout progressFrame;

    TextView headerColumn0;
    TextView headerColumn1;
    TextView headerColumn2;
    TextView headerColumn3;
    TextView headerColumn4;
    TextView headerColumn5;
    TextView headerColumn6;
    TextView headerColumn7;

    /**
     * Replaced with a new instance each time SelectActivityTask finishes; the print listeners read
     * its mContent, so they print exactly the rows currently listed.
     */
    SalesHistoryAdapter adapter;
    TSPLPrintHelper mTsplPrintHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_e_distribution_history, container, false);

        list = (RecyclerView) view.findViewById(R.id.list);
        activitySpinner = (Spinner) view.findViewById(R.id.activitySpinner);
        subTotalField = (TextView) view.findViewById(R.id.subTotalField);
        totalPrice = (TextView) view.findViewById(R.id.totalPrice);
        unitType = (TextView) view.findViewById(R.id.unitType);
        previousDateButton = (ImageButton) view.findViewById(R.id.previousDateButton);
        nextDateButton = (ImageButton) view.findViewById(R.id.nextDateButton);
        selectedDate = (AutofitTextView) view.findViewById(R.id.selectedDate);
        printButton = (Button) view.findViewById(R.id.printButton);
        newEDistributionButton = (Button) view.findViewById(R.id.newEDistributionButton);

        headerColumn0 = (TextView)view.findViewById(R.id.column0);
        headerColumn1 = (TextView)view.findViewById(R.id.column1);
        headerColumn2 = (TextView)view.findViewById(R.id.column2);
        headerColumn3 = (TextView)view.findViewById(R.id.column3);
        headerColumn4 = (TextView)view.findViewById(R.id.column4);
        headerColumn5 = (TextView)view.findViewById(R.id.column5);
        headerColumn6 = (TextView)view.findViewById(R.id.column6);
        headerColumn7 = (TextView)view.findViewById(R.id.column7);
        progressFrame = (FrameLayout)view.findViewById(R.id.progressFrame);
        // The view fields must be bound first, because setViewSettings and setListeners read them.
        setViewSettings();
        setListeners();
        mTsplPrintHelper = new TSPLPrintHelper((AppCompatActivity) getActivity(), getApp());


        // Loads the day already stored in the page data, the same value setViewSettings put in the
        // date label.
        new SelectDateTask().execute();
        return view;
    }

    public void setViewSettings()
    {
        // Only columns 0 to 3 are used; VHolder hides the same four columns in each row, so the
        // header and the rows line up.
        headerColumn4.setVisibility(View.GONE);
        headerColumn5.setVisibility(View.GONE);
        headerColumn6.setVisibility(View.GONE);
        headerColumn7.setVisibility(View.GONE);

        headerColumn0.setText("#");
        headerColumn1.setText(getString(R.string.sales_list_header_delivery_time));
        headerColumn2.setText(getString(R.string.sales_list_header_sales_amount));
        headerColumn3.setText(getString(R.string.sync_status));
        list.setHasFixedSize(true);
        layoutManager = new CustomLinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);

        Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
        // 1 is DividerItemDecoration.VERTICAL, which draws a divider between stacked rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),1);
        dividerItemDecoration.setDrawable(dividerDrawable);
        list.addItemDecoration(dividerItemDecoration);

        EDistributionDataHolder.EDistributionHistoryPageData holder = getHistoryDataHolder().getmHistoryPageData();

        selectedDate.setText(holder.getSelectedDateString(getActivity()));

        // The overlay starts hidden; each task shows it while loading and hides it on every exit
        // path.
        progressFrame.setVisibility(View.GONE);
    }

    private void setListeners(){

        // Returning true consumes every touch while the overlay is visible, so the buttons and
        // list beneath it can't be used during a load.
        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        newEDistributionButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Posts event code 1; what happens next is left to the event's subscribers.
                EventBus.getDefault().post(new EDistributionHistoryEvent(1));
            }
        });

        // The three report listeners differ only in the helper method they call; each passes the
        // listed sales, the spinner's selected activity (possibly the all-activities entry) and
        // the page's selected date.
        DialogHelper.OnDialogButtonClickListener sumDayReportListener = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                mTsplPrintHelper.printSummarizedDayReportSlip(adapter.mContent, (ActivityDesc) activitySpinner.getSelectedItem(),
                        getHistoryDataHolder().getmHistoryPageData().selectedDate, null);
            }
        };

        DialogHelper.OnDialogButtonClickListener dayReportListener = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                mTsplPrintHelper.printDailyReportSlip(adapter.mContent, (ActivityDesc) activitySpinner.getSelectedItem(),
                        getHistoryDataHolder().getmHistoryPageData().selectedDate, null);
            }
        };

        DialogHelper.OnDialogButtonClickListener detailedDayReportListener = new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                mTsplPrintHelper.printDetailedDayReportSlip(adapter.mContent, (ActivityDesc) activitySpinner.getSelectedItem(),
                        getHistoryDataHolder().getmHistoryPageData().selectedDate, null);
            }
        };

        printButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Lets the user choose among the summarized, daily and detailed day report
                // listeners built above.
                DialogHelper.showDayReportPrintDialog((AppCompatActivity)getActivity(), sumDayReportListener, dayReportListener, detailedDayReportListener, null, null);

            }
        });

        nextDateButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                EDistributionDataHolder.EDistributionHistoryPageData pageData = getHistoryDataHolder().getmHistoryPageData();

                // Joda LocalDate moves by one calendar day and drops the time, e.g. 5 March
                // becomes 6 March. The label is updated before the reload, so it shows the new day
                // while loading.
                LocalDate salesDateLocal = LocalDate.fromDateFields(pageData.selectedDate);
                salesDateLocal = salesDateLocal.plusDays(1);
                pageData.setSelectedDate(salesDateLocal.toDate());

                selectedDate.setText(pageData.getSelectedDateString(getActivity()));

                new SelectDateTask().execute();
            }
        });

        previousDateButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                EDistributionDataHolder.EDistributionHistoryPageData pageData = getHistoryDataHolder().getmHistoryPageData();


                // Mirrors the next-day handler one day back, e.g. 1 March becomes the last day of
                // February.
                LocalDate salesDateLocal = LocalDate.fromDateFields(pageData.selectedDate);
                salesDateLocal = salesDateLocal.minusDays(1);
                pageData.setSelectedDate(salesDateLocal.toDate());

                selectedDate.setText(pageData.getSelectedDateString(getActivity()));
                new SelectDateTask().execute();
            }
        });

        selectedDate.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                showDateDialog();
            }
        });

        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EDistributionDataHolder.EDistributionHistoryPageData pageData = getHistoryDataHolder().getmHistoryPageData();
                // Position 0 is the all-activities entry from setActivityList; the choice is
                // stored before SelectActivityTask reads it in the background.
                pageData.selectedActivity = (ActivityDesc)activitySpinner.getItemAtPosition(position);
                new SelectActivityTask().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds one bracketed segment per unit type in the totals, each holding the total followed by
     * the unit type's text, with spaces between segments; with no unit types the field is left
     * empty.
     */
    private void setSubTotalValues(SalesHistoryUtils.SalesAndTotalContainer holder) {


        StringBuilder summarySalesMessage = new StringBuilder();
        for (UnitType type : holder.getAvailableUnitTypesFromTotalInfo()) {
            summarySalesMessage.append (" [" + holder.getTotalByUnitType(type) + " " + type.toString() + "]  ");
        }
        subTotalField.setText(summarySalesMessage.toString());
    }

    private void setActivityList(List<ActivityDesc> activityDescList) {
        // A new list is built, so the caller's list is not changed.
        List<ActivityDesc> localActivityDescList = new ArrayList<>();
        // A pseudo entry with null ids and the all-activities label goes first, so position 0,
        // which SelectDateTask selects, is always this entry.
        ActivityDesc filterAll = new ActivityDesc();
        filterAll.setActivityNumericId(null);
        filterAll.setId(null);
        filterAll.setProgramName(getString(R.string.all_activities));
        localActivityDescList.add(filterAll);
        localActivityDescList.addAll(activityDescList);
        ActivitySpinnerAdapter adapter = new ActivitySpinnerAdapter(getActivity(), localActivityDescList);
        activitySpinner.setAdapter(adapter);
    }

    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    @Override
    public FragmentType getType() {
        return FragmentType.E_DISTRIBUTION_HISTORY_PAGE;
    }

    private void showDateDialog() {
        // The picker opens on today's date, not on the day currently selected.
        Calendar c = Calendar.getInstance();

        int initialYear = c.get(Calendar.YEAR);
        int initialMonth = c.get(Calendar.MONTH);
        int initialDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerFragment dpd = DatePickerFragment.getInstance(this.getActivity(), initialYear, initialMonth, initialDay, new DatePickerFragment.OnDateSelectedListener() {
            @Override
            public void onSelect(int year, int month, int dayOfMonth) {
                // Does nothing if the views were never bound.
                if (selectedDate != null) {
                    EDistributionDataHolder.EDistributionHistoryPageData pageData = getHistoryDataHolder().getmHistoryPageData();
                    // The picker's month is passed through unchanged; DatePickerFragment already
                    // counts it from 1, so March 5, 2024 becomes "5.3.2024", and setSelectedDate
                    // parses this string.
                    String dateString = dayOfMonth + "." + month + "." + year;
                    selectedDate.setText(dateString);
                    pageData.setSelectedDate(dateString);
                    new SelectDateTask().execute();
                }
            }
        }
        );

        dpd.show(getFragmentManager(), getString(R.string.select_date));
    }

    /**
     * Pads the value on each side with half the free space of a 32-character line, rounded down,
     * then adds a newline. For example, a 5-character value leaves 27 spaces: 13 go before and 13
     * after, giving a 31-character line. A value of 32 or more characters gets no padding.
     */
    private synchronized static void appendToCenter(StringBuilder sb, String value) {
        int width = 32;
        int space = width - value.length();
        for (int i = 0; i < (space / 2); i++) {
            sb.append(" ");
        }
        sb.append(value);
        for (int i = 0; i < (space / 2); i++) {
            sb.append(" ");
        }
        sb.append("\n");
    }


    /**
     * Null or empty names are returned unchanged before the setting is read; otherwise the client
     * setting decides whether the name goes through Utils.maskMultiWord with "*" and a space as
     * its arguments.
     */
    protected String evaluateBeneficiaryName(String beneficiaryName, SQLiteAppDatabaseWrapper app) {
        if (TextUtils.isEmpty(beneficiaryName)) {
            return beneficiaryName;
        }

        if (ClientSettingRepository.getMaskedBeneficiaryNameOnPrintSlip(app) == true) {
            return Utils.maskMultiWord(beneficiaryName, "*", " ");
        } else {
            return beneficiaryName;
        }
    }



    /**
     * Sums into a two-level map keyed by rowKey, then commodity name, both kept in natural string
     * order by TreeMap. A missing pair is created at zero and keeps the currency unit type from
     * its first call; later calls only add. E.g. two calls for the same pair with amounts 2 and 3
     * and prices 10 and 15 leave amount 5 and price 25.
     */
    private void updateCommoditySummary(TreeMap<String, TreeMap<String, CommoditySummaryData>> result,
                                        String rowKey,
                                        BigDecimal amount,
                                        String commodityName,
                                        BigDecimal totalPrice,
                                        UnitType currencyUnitType) {
        TreeMap<String, CommoditySummaryData> rowSummaryData = result.get(rowKey);
        if(rowSummaryData == null){
            rowSummaryData = new TreeMap<>();
            result.put(rowKey, rowSummaryData);
        }

        CommoditySummaryData commoditySummaryData = rowSummaryData.get(commodityName);

        if(commoditySummaryData == null){
            commoditySummaryData = new CommoditySummaryData();
            commoditySummaryData.amount.setValue(BigDecimal.ZERO);
            commoditySummaryData.totalPrice.setValue(BigDecimal.ZERO);
            commoditySummaryData.currencyUnitType = currencyUnitType;
            rowSummaryData.put(commodityName, commoditySummaryData);
        }

        commoditySummaryData.amount.setValue(commoditySummaryData.amount.getValue().add(amount));
        commoditySummaryData.totalPrice.setValue(commoditySummaryData.totalPrice.getValue().add(totalPrice));
    }

    private enum PrintReportType {
        DAY,
        DETAILED_DAY,
        DETAILED,
        SUMMARIZED_DAY;
    }

    /**
     * Holds the list it was given and reads it on each bind; a null list counts as empty in
     * getItemCount.
     */
    private class SalesHistoryAdapter extends RecyclerView.Adapter<SalesHistoryAdapter.VHolder> {

        Cursor curs;
        List<Sales> mContent;
        OnAdapterItemClickListener mlistener;
        private boolean showShopName;

        public Sales selectedSales;
        private boolean displayFullDate;

        /**
         * The setters return the adapter so they can be chained, as in
         * list.setAdapter(adapter.setFullDateVisibility(true)).
         */
        public SalesHistoryAdapter setShopNameVisibility(boolean value) {
            this.showShopName = value;
            return this;
        }

        public SalesHistoryAdapter setFullDateVisibility(boolean value) {
            this.displayFullDate = value;
            return this;
        }

        public SalesHistoryAdapter(List<Sales> content, OnAdapterItemClickListener listener) {
            this.mContent = content;
            this.mlistener = listener;
        }

        public Sales getItem (int position){
            // Out-of-range positions give null instead of throwing; on an empty list size minus
            // one is -1, so every position gives null.
            if (position < 0 || position > mContent.size() - 1){
                return null;
            } else {
                return mContent.get(position);
            }
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sales_history_item, parent, false);
            return new VHolder(v);
        }

        @Override
        public void onBindViewHolder(VHolder holder, int position) {
            Sales obj = this.mContent.get(position);
            if (obj != null){
                // The index shown is 1-based.
                holder.column0.setText(""+(position + 1));
                // Shows the short date and time when displayFullDate is set, as SelectActivityTask
                // does; otherwise only the time.
                if (displayFullDate) {
                    holder.column1.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(obj.getSalesDate()));
                } else {
                    holder.column1.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(obj.getSalesDate()));
                }

                // The unit name comes from a lookup in the app database for the sale's unit type.
                holder.column2.setText(obj.getTotalAmount() + " " + Utils.getUnitTypeDisplayName(getApp().getAppDb(), obj.getUnitType()));
                // A null uploaded flag counts as not synced; synced rows get a green background
                // and the others light grey.
                if (obj.getUploaded() != null && obj.getUploaded()) {
                    holder.column3.setText(R.string.sync_status_synced);
                    holder.rowFrame.setBackgroundResource(R.color.green_300);
                }
                else {
                    holder.column3.setText(R.string.sync_status_not_synced);
                    holder.rowFrame.setBackgroundResource(R.color.grey_50);
                }
            }
        }

        @Override
        public int getItemCount() {
            if(mContent == null){
                return 0;
            }
            return mContent.size();
        }

        /**
         * Binds all eight row columns but hides 4 to 7 to match the header; a tap on the row
         * passes its adapter position and sale to the adapter's listener.
         */
        public class VHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            TableRow row;
            FrameLayout rowFrame;
            public TextView column0;
            public TextView column1;
            public TextView column2;
            public TextView column3;
            public TextView column4;
            public TextView column5;
            public TextView column6;
            public TextView column7;

            public VHolder(View v) {
                super(v);
                row = (TableRow)v.findViewById(R.id.row);
                rowFrame = (FrameLayout)v.findViewById(R.id.rowFrame);
                column0 = (TextView)v.findViewById(R.id.column0);
                column1 = (TextView)v.findViewById(R.id.column1);
                column2 = (TextView)v.findViewById(R.id.column2);
                column3 = (TextView)v.findViewById(R.id.column3);
                column4 = (TextView)v.findViewById(R.id.column4);
                column5 = (TextView)v.findViewById(R.id.column5);
                column6 = (TextView)v.findViewById(R.id.column6);
                column7 = (TextView)v.findViewById(R.id.column7);
                column4.setVisibility(View.GONE);
                column5.setVisibility(View.GONE);
                column6.setVisibility(View.GONE);
                column7.setVisibility(View.GONE);


                row.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                mlistener.onItemClicked(getAdapterPosition(), mContent.get(getAdapterPosition()));
            }
        }

    }

    /**
     * The MutableObject holders let updateCommoditySummary replace the running BigDecimal sums
     * inside an entry already stored in the map.
     */
    public static class CommoditySummaryData {
        public MutableObject<BigDecimal> amount = new MutableObject<>();
        public MutableObject<BigDecimal> totalPrice = new MutableObject<>();
        public UnitType currencyUnitType;
    }

    /**
     * Implemented in SelectActivityTask, which stores the tapped sale in the page data.
     */
    public interface OnAdapterItemClickListener {
        public void onItemClicked(int position, Sales sales);
    }

    /**
     * Needs SelectDateTask to have stored the day's smart-card sales first; with no page data or
     * no stored sales, doInBackground returns null and only the overlay is hidden.
     */
    public class SelectActivityTask extends AsyncTask<Void,Void, SalesHistoryUtils.SalesAndTotalContainer>{
        @Override
        protected void onPreExecute() {
            progressFrame.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected SalesHistoryUtils.SalesAndTotalContainer doInBackground(Void... voids) {
            EDistributionDataHolder.EDistributionHistoryPageData pageData = getHistoryDataHolder().getmHistoryPageData();

            if (pageData != null && pageData.smarCardSalesOfTheSelectedDay != null){
                // Filtering by the stored activity, which may be the all-activities pseudo entry,
                // is done by SalesHistoryUtils with the database.
                return SalesHistoryUtils.filterSalesByActivity(getApp().getDb(), pageData.smarCardSalesOfTheSelectedDay, pageData.selectedActivity);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(SalesHistoryUtils.SalesAndTotalContainer sales) {
            if (sales != null) {
                // If the fragment is no longer on screen, the overlay is hidden and the list is
                // left as it was.
                if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving() || !isAdded()) {
                    progressFrame.setVisibility(View.GONE);
                    return;
                } else {
                    // Newest first: comparing the second sale's date to the first's reverses
                    // ascending order.
                    Collections.sort(sales.filteredSalesByActivity, new Comparator<Sales>() {
                        @Override
                        public int compare(Sales sales1, Sales sales2) {
                            return (sales2.getSalesDate().compareTo(sales1.getSalesDate()));
                        }
                    });
                    adapter = new SalesHistoryAdapter(sales.filteredSalesByActivity, new OnAdapterItemClickListener() {
                        @Override
                        public void onItemClicked(int position, Sales selectedSales) {
                            // The sale is stored in the page data before event code 20 is posted,
                            // so subscribers can read it there.
                            getHistoryDataHolder().getmHistoryPageData().selectedSales = selectedSales;
                            EventBus.getDefault().post(new EDistributionHistoryEvent(20));
                        }
                    });

                    progressFrame.setVisibility(View.GONE);
                    list.setAdapter(adapter.setFullDateVisibility(true));
                    // The subtotal text is rebuilt from the same filtered container as the list.
                    setSubTotalValues(sales);
                    super.onPostExecute(sales);
                }
            }
            else {
                progressFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Task to load the smart card sales and related activities of the selected day
     */
    public class SelectDateTask extends AsyncTask<Void,Void, SelectDateTask.ValueContainer>{

        public class ValueContainer {
            public List<Sales> daySalesList;
            public List<Sales> filteredDaySalesList;
            public List<ActivityDesc> activityDescList;
        }

        /**
         * Millisecond bounds of the selected day, set on the UI thread in onPreExecute and read in
         * doInBackground; they stay 0 when no date is selected, which makes doInBackground return
         * null.
         */
        long startDate;
        long endDate;

        @Override
        protected void onPreExecute() {
            EDistributionDataHolder.EDistributionHistoryPageData pageData = getHistoryDataHolder().getmHistoryPageData();
            progressFrame.setVisibility(View.VISIBLE);
            if (pageData != null && pageData.selectedDate != null){
                // Moves the selected date to local midnight by clearing hours, minutes and
                // seconds; endDate adds 86,400,000 ms (24 hours), so a start of T gives the range
                // T to T plus 86,400,000.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(pageData.selectedDate);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                startDate = calendar.getTimeInMillis();
                endDate = startDate + 86400000;

                super.onPreExecute();
            }
        }

        @Override
        protected ValueContainer doInBackground(Void... voids) {
            ValueContainer holder = null;

            // Activity and page data are checked again on the worker thread; a missing piece or an
            // unset range yields null, which onPostExecute treats as nothing to show.
            if (getActivity() != null && getHistoryDataHolder() != null && getHistoryDataHolder().getmHistoryPageData() != null) {
                EDistributionDataHolder.EDistributionHistoryPageData pageData = getHistoryDataHolder().getmHistoryPageData();
                if (pageData != null && pageData.selectedDate != null && startDate > 0 && endDate > 0 && endDate >= startDate){
                    holder = new ValueContainer();
                    // Loads the logged-in member's sales between startDate and endDate.
                    holder.daySalesList = SalesRepository.findSales(getApp().getDb(), 0, getApp().getLoginInfo().getMemberId(), null, null, startDate, endDate, false);
                    ValueContainer result = holder;
                    // Keeps only sales paid by smart card, then collects the SmartCardDistribution
                    // activities linked to them, which become the spinner entries.
                    holder.filteredDaySalesList = SalesHistoryUtils.filterSalesWithSalesPaymentSmartCard(result.daySalesList);
                    holder.activityDescList = SalesHistoryUtils.filterActivitiesRelatedToSalesByProgramType(getApp().getDb(), holder.filteredDaySalesList, new ProgramType[]{ProgramType.SmartCardDistribution});
                    return holder;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ValueContainer holder) {
            if (holder != null) {
                if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving() || !isAdded()) {
                    progressFrame.setVisibility(View.GONE);
                    return;
                } else {

                    // The spinner is refilled and the filtered day sales are stored for
                    // SelectActivityTask; selecting position 0 resets the filter to all
                    // activities, and the spinner's listener then starts SelectActivityTask.
                    setActivityList(holder.activityDescList);
                    getHistoryDataHolder().getmHistoryPageData().smarCardSalesOfTheSelectedDay = holder.filteredDaySalesList;
                    activitySpinner.setSelection(0);
                    progressFrame.setVisibility(View.GONE);
                    super.onPostExecute(holder);
                }
            }
            else {
                progressFrame.setVisibility(View.GONE);
            }
        }
    }
}
