/*
 * Shows the sales of one selected day in a grid, with that day's total sales value and item count
 * above it. onCreate finds the views, wires the buttons and builds a five-column grid. bindData
 * then takes the day range from the date helper, queries SalesRepository for rows and totals, and
 * hands the resulting cursor to the grid. Data is bound again on every resume and after each day
 * change, and the grid's binder is closed on pause.
 */
package com.cyraria.oneapp.activity.sales;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.components.DataGridController;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.entities.pseudo.SalesHeader;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SalesListActivity extends BaseActivity {

    private Button btnNewSales;
    private Button backButton;
    private ImageView btn_redrose;
    private ImageView previousDay;
    private ImageView nextDay;
    private TextView currentDate;
    private TextView salesOfSelectedDay;
    private TextView itemsOfSelectedDay;

    private DataGridController dataGridController;

    private ComponentHelper.CurrentDateFieldHelper currentDateHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_list);
        btnNewSales = (Button) findViewById(R.id.btnNewSales);
        backButton = (Button) findViewById(R.id.backButton);
        btn_redrose = (ImageView) findViewById(R.id.btn_redrose);
        this.previousDay = (ImageView) findViewById(R.id.previousDay);
        this.nextDay = (ImageView) findViewById(R.id.nextDay);
        this.currentDate = (TextView) findViewById(R.id.currentDate);
        this.salesOfSelectedDay = (TextView) findViewById(R.id.salesOfSelectedDay);
        this.itemsOfSelectedDay = (TextView) findViewById(R.id.itemsOfSelectedDay);
        ViewGroup tableContent = (ViewGroup) findViewById(R.id.salesGrid);

        // The listeners look up currentDateHelper only when clicked, so they can be attached
        // before the helper is assigned below.
        attachListeners();

        this.currentDateHelper = new ComponentHelper.CurrentDateFieldHelper(currentDate);
        // The five headers line up with dataCells[0] to dataCells[4] in bindData: an unlabeled
        // column of width 50 for the row number, then name, delivery time, sales amount and
        // activity name; the last two are given no width.
        List<DataGridController.HeaderDef> headerLabels = new ArrayList<>();
        headerLabels.add(new DataGridController.HeaderDef("", 50f));

        headerLabels.add(new DataGridController.HeaderDef(getString(R.string.sales_list_header_name), 200f));

        headerLabels.add(new DataGridController.HeaderDef(getString(R.string.sales_list_header_delivery_time), 150f));
        headerLabels.add(new DataGridController.HeaderDef(getString(R.string.sales_list_header_sales_amount)));
        headerLabels.add(new DataGridController.HeaderDef(getString(R.string.sales_list_header_sales_activity_name)));


        this.dataGridController = new DataGridController(this, tableContent, headerLabels);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on each resume refreshes the grid and totals when the activity comes back to
        // the foreground, for example after SalesActivity2, and pairs with closeDataBinder in
        // onPause.
        bindData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the binder set in bindData; onResume sets a fresh cursor, so the grid is bound
        // again before it is shown.
        this.dataGridController.closeDataBinder();
    }

    private void attachListeners(){
        btnNewSales.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onShowNewOnlineSalesActivity();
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

        // The day arrows pass 500 to the listener, unlike the other buttons; each click moves the
        // selection by one day and then rebinds the grid and both totals for the new day.
        this.previousDay.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500) {
            @Override
            public void internalOnClick(View v) {
                currentDateHelper.onPreviousDayClicked();
                bindData();
            }
        });

        this.nextDay.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500) {
            @Override
            public void internalOnClick(View v) {
                currentDateHelper.onNextDayClicked();
                bindData();
            }
        });
    }

    private void onShowNewOnlineSalesActivity(){
        showActivity(SalesActivity2.class);
    }

    private void bindData(){
        // Every query below uses this same range, so the grid rows and both totals describe the
        // same selected day.
        Pair<Date, Date> dateRange = this.currentDateHelper.create24HoursRangeDateFilterFromCurrentSelection();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        Cursor cursor = SalesRepository.createCursorOnSales(db, dateRange);


        // A null or empty total is replaced with the zero-sales text; the item count below falls
        // back to the same string.
        String totalValueOfSales = SalesRepository.findTotalValueOfSalesByDateAndType(db, dateRange, null);
        if(StringUtils.isEmpty(totalValueOfSales))totalValueOfSales = getString(R.string.sales_list_sales_zero_sales);
        String totalItemCountInSales = SalesRepository.findTotalItemCountOfSalesByDateAndType(db, dateRange, null);
        if(StringUtils.isEmpty(totalItemCountInSales))totalItemCountInSales = getString(R.string.sales_list_sales_zero_sales);
        // Today gets the shorter wording; any other day uses strings that also take the date text
        // shown in currentDate as a second argument.
        if(this.currentDateHelper.isTodaySelected()){
            this.salesOfSelectedDay.setText(getString(R.string.sales_list_sales_today, totalValueOfSales));
            this.itemsOfSelectedDay.setText(getString(R.string.sales_list_items_today, totalItemCountInSales));
        }else{
            this.salesOfSelectedDay.setText(getString(R.string.sales_list_total_sales_at_date, totalValueOfSales, currentDate.getText()));
            this.itemsOfSelectedDay.setText(getString(R.string.sales_list_total_items_at_date, totalItemCountInSales, currentDate.getText()));
        }

        this.dataGridController.setDataBinder(cursor, new DataGridController.DataBinderAdapter() {
            @Override
            public void bindData(Context context, Cursor cursor, TextView[] dataCells, LinearLayout infoIcon) {
                SalesHeader salesSummary = SalesRepository.readCurrentSalesRow(cursor);
                // Row numbers count from one: the cursor's first row, at position 0, shows "1".
                dataCells[0].setText(Objects.toString(cursor.getPosition() + 1));
                // Rows without a full name show the not-available text instead of an empty cell.
                dataCells[1].setText(StringUtils.isEmpty(salesSummary.getFullName()) ? getString(R.string.name_not_available) : salesSummary.getFullName());
                dataCells[2].setText(timeUtil.mediumTime(salesSummary.getSalesDate()));
                dataCells[3].setText(salesSummary.getSalesAmount());
                dataCells[4].setText(salesSummary.getActivityName());

            }
        });
    }
}
