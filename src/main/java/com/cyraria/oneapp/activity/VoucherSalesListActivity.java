/*
 * Lists voucher sales for one selected day and lets the user step between days or open the new
 * voucher sale and distribution screens. onCreate binds the views, attaches click handlers, builds
 * the six grid columns and a VoucherBuilder from the client's serial format setting. Each onResume
 * calls bindData, which takes a 24-hour range from the date helper's selection, fills the last
 * buyer, day total and item count labels from SalesRepository, and hands a fresh cursor to the
 * grid whose adapter formats each row. onPause closes the grid's binder, and the day arrows move
 * the date and then rebind.
 */
package com.cyraria.oneapp.activity;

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

import com.cyraria.oneapp.components.DataGridController;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesPaymentVoucher;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.VoucherSalesHeader;
import com.cyraria.oneapp.voucher.VoucherBuilder;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class VoucherSalesListActivity extends BaseActivity {

    private Button btnNewSales;
    private Button btnNewDistribution;

	private Button backButton;
	private ImageView btn_redrose;

    private ImageView previousDay;
    private ImageView nextDay;
    private TextView currentDate;

	private TextView lastBeneficiary;
	private TextView voucherSalesOfSelectedDay;
	private TextView itemsOfSelectedDay;
	private ViewGroup voucherSalesGrid;

    /**
     * Holds the selected day shown in currentDate; bindData derives both its range filter and the
     * today check from it.
     */
    private ComponentHelper.CurrentDateFieldHelper currentDateHelper;
    /**
     * Receives a new cursor from each bindData call; closeDataBinder in onPause releases it, so
     * the next resume always binds again.
     */
    private DataGridController dataGridController;
    private BeneficiaryRepository beneficiaryRepository;
    /**
     * Built once in onCreate and shared by every grid row to render that row's serials in dashed
     * form.
     */
    private VoucherBuilder voucherBuilder;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher_sales_list);
        btnNewSales = (Button) findViewById(R.id.btnNewSales);
        btnNewDistribution = (Button) findViewById(R.id.btnNewDistribution);
        backButton = (Button) findViewById(R.id.backButton);
        btn_redrose = (ImageView) findViewById(R.id.btn_redrose);
        previousDay = (ImageView) findViewById(R.id.previousDay);
        nextDay = (ImageView) findViewById(R.id.nextDay);
        currentDate = (TextView) findViewById(R.id.currentDate);
        lastBeneficiary = (TextView) findViewById(R.id.lastBeneficiary);
        voucherSalesOfSelectedDay = (TextView) findViewById(R.id.voucherSalesOfSelectedDay);
        itemsOfSelectedDay = (TextView) findViewById(R.id.itemsOfSelectedDay);
        voucherSalesGrid = (ViewGroup) findViewById(R.id.voucherSalesGrid);

        // Listeners read currentDateHelper only when clicked, so wiring them before that field is
        // assigned below is fine.
        attachListeners();

        beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();
        currentDateHelper = new ComponentHelper.CurrentDateFieldHelper(currentDate);

        // The order of these six headers matches views[0] to views[5] in the row adapter; the
        // blank first column holds the row number, and the sales amount column is the only one
        // given no width here.
        List<DataGridController.HeaderDef> headers = new ArrayList<>();
        headers.add(new DataGridController.HeaderDef("", 50F));
        headers.add(new DataGridController.HeaderDef(getString(R.string.voucher_sales_list_header_voucher_serials), 150F));
        headers.add(new DataGridController.HeaderDef(getString(R.string.voucher_sales_list_header_name), 200F));
        headers.add(new DataGridController.HeaderDef(getString(R.string.voucher_sales_list_header_delivery_time), 150F));
        headers.add(new DataGridController.HeaderDef(getString(R.string.voucher_sales_list_header_sales_amount)));
        headers.add(new DataGridController.HeaderDef(getString(R.string.voucher_sales_list_header_sync_status), 120F));
        dataGridController = new DataGridController(this, voucherSalesGrid, headers);

        // The serial format comes from the app database, while sales data is read from
        // getApp().getDb() in bindData.
        String voucher2sf = ClientSettingRepository.getVoucher2SerialFormat(getApp().getAppDb());
        voucherBuilder = new VoucherBuilder(this, voucher2sf);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on every resume refreshes totals and rows after a sale or distribution made in
        // the screens this list opens.
        bindData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataGridController.closeDataBinder();
    }

    private void attachListeners() {
        //Button Listeners
        btnNewSales.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                onShowNewVoucherSalesActivity();
            }
        });
        btnNewDistribution.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                onShowNewVoucherDistributionActivity();
            }
        });
        backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                VoucherSalesListActivity.this.onBackPressed();
            }
        });
		btn_redrose.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
			@Override
			public void internalOnClick(View view) {
				VoucherSalesListActivity.this.displaySupportRequestDialog();
			}
		});

        //Date listeners
        previousDay.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500L) {
            @Override
            public void internalOnClick(View view) {
                // The date is moved before bindData so the new query uses the newly selected day.
                currentDateHelper.onPreviousDayClicked();
                bindData();
            }
        });
        nextDay.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500L) {
            @Override
            public void internalOnClick(View view) {
                currentDateHelper.onNextDayClicked();
                bindData();
            }
        });
    }

    private void onShowNewVoucherSalesActivity() {
        showActivity(VoucherSalesActivity.class);
    }

    private void onShowNewVoucherDistributionActivity() {
        showActivity(VoucherDistributionActivity.class);
    }

    /**
     * Runs on each resume and day change: one cursor for the grid plus three summary queries, all
     * against the same user database and range.
     */
    private void bindData() {
        Pair<Date, Date> hours24RangeFilter = currentDateHelper.create24HoursRangeDateFilterFromCurrentSelection();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        Cursor cursor = SalesRepository.createCursorOnVoucherSales(db, hours24RangeFilter);

		//last voucher sales
		Sales sales = SalesRepository.findLastVoucherSales(db);
		String clientName;
		// findLastVoucherSales takes no range, so this text shows the latest voucher sale overall,
		// not only one from the selected day.
		if (sales == null) {
			clientName = getString(R.string.voucher_sales_list_sales_no_last_sales);
		} else {
			BeneficiaryCompact4 beneficiaryCompact4 = beneficiaryRepository.findBeneficiaryById(db, sales.getBuyer_id());
			// A sale whose buyer id no longer resolves to a beneficiary shows the generic
			// name-not-available text.
			clientName = beneficiaryCompact4 != null ? beneficiaryCompact4.getFullName() : getString(R.string.name_not_available);
		}
		lastBeneficiary.setText(getString(R.string.voucher_sales_list_last_sales, clientName));

		//total sales of the selected day
		String totalSales = SalesRepository.findTotalValueOfSalesByDateAndType(db, hours24RangeFilter, SalesPaymentVoucher.class);
		// StringUtils.isEmpty is true for both null and "", so a day with no voucher sales shows
		// the zero-sales text rather than an empty value.
		totalSales = StringUtils.isEmpty(totalSales) ? getString(R.string.voucher_sales_list_sales_zero_sales) : totalSales;

		String totalCount = SalesRepository.findTotalItemCountOfSalesByDateAndType(db, hours24RangeFilter, SalesPaymentVoucher.class);
		// The item count falls back to the general sales-list zero text, while the amount above
		// uses the voucher-specific one.
		totalCount = StringUtils.isEmpty(totalCount) ? getString(R.string.sales_list_sales_zero_sales) : totalCount;

        // Today uses the shorter label with no date; any other day appends the text currently
        // shown in currentDate.
        if (currentDateHelper.isTodaySelected()) {
            voucherSalesOfSelectedDay.setText(getString(R.string.sales_list_sales_today, totalSales));
            itemsOfSelectedDay.setText(getString(R.string.sales_list_items_today, totalCount));
        } else {
            voucherSalesOfSelectedDay.setText(getString(R.string.voucher_sales_list_total_sales_at_date, totalSales, currentDate.getText()));
            itemsOfSelectedDay.setText(getString(R.string.sales_list_total_items_at_date, totalCount, currentDate.getText()));
        }

        dataGridController.setDataBinder(cursor, new DataGridController.DataBinderAdapter() {
			@Override
			public void bindData(Context context, Cursor cursor, TextView[] views, LinearLayout view) {
                // Called once per visible row with the cursor already on that row; the row is read
                // into a VoucherSalesHeader before any field is used.
                VoucherSalesHeader _sales = SalesRepository.readCurrentVoucherSalesRow(cursor);
                String serials = _sales.getDashedVoucherSerials(voucherBuilder);
				String beneficiaryName = StringUtils.isEmpty(_sales.getFullName()) ? getString(R.string.name_not_available) : _sales.getFullName();
                // Cursor positions start at 0, so the third row shows "3".
                views[0].setText(Objects.toString(cursor.getPosition() + 1));
                views[1].setText(serials);
                views[2].setText(beneficiaryName);
                views[3].setText(timeUtil.mediumTime(_sales.getSalesDate()));
                views[4].setText(_sales.getSalesAmount());
                String des_approved = _sales.isSynced() ? getString(R.string.voucher_sales_list_sync_status_synced) : getString(R.string.voucher_sales_list_sync_status_not_synced);
                views[5].setText(des_approved);
                // The row background follows the same isSynced flag as the status text in
                // views[5], so colour and label always agree.
                if(_sales.isSynced())
                {
                    view.setBackground(getResources().getDrawable(R.color.synced));
                }
                else
				{
				    view.setBackground(getResources().getDrawable(R.color.unsynced));
				}
			}
		});
    }
}
