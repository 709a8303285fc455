/*
 * Builds the default set of main-menu tiles as a MainMenuExtPoint implementation.
 * generateMenuItems creates a fresh list on each call and appends one GridButtonDef per tile. Each
 * tile pairs a label, icon and colour resource with a Right (or null), an integer and a click
 * listener. The listener's internalOnClick calls back into the given MainActivity, usually
 * showActivity with a target activity class. The returned list keeps insertion order: fifteen
 * tiles when the voucher serial format setting is non-blank, fourteen otherwise, because the
 * voucher tile is the only one added conditionally.
 */
package com.cyraria.oneapp.extpoints;

import android.view.View;

import com.cyraria.oneapp.activity.EventSessionListActivity;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.PrinterSettingsActivity;
import com.cyraria.oneapp.activity.VoucherSalesListActivity;
import com.cyraria.oneapp.activity.biometrics.EmbeddedBiometricsActivity;
import com.cyraria.oneapp.activity.card.CardStatusActivity;
import com.cyraria.oneapp.activity.card.ResetCardActivity;
import com.cyraria.oneapp.activity.card.VendorCardActivationActivity;
import com.cyraria.oneapp.activity.cfw.CFWAttendanceActivity;
import com.cyraria.oneapp.activity.cfw.CFWSiteProgressActivity;
import com.cyraria.oneapp.activity.commoditystock.CommodityStockListActivity;
import com.cyraria.oneapp.activity.rrcollect2.RRC2VisitHistoryActivity;
import com.cyraria.oneapp.activity.sales.EDistributionActivity;
import com.cyraria.oneapp.activity.sales.SalesActivity2;
import com.cyraria.oneapp.components.GridButtonsAdapter;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneappx.activity.cardactivation.ActivateBeneficiaryCardActivity;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultMainMenuExtPointImpl implements MainMenuExtPoint {
    @Override
    public List<GridButtonsAdapter.GridButtonDef> generateMenuItems(final MainActivity activity) {
        List<GridButtonsAdapter.GridButtonDef> items = new ArrayList<>();

        // Sales tile; the voucher sales and e-distribution tiles below name this same
        // ONEAPP_SALES_AND_SALES_HISTORY right.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_sales_list, R.drawable.icon_basket_white, R.color.flat_CARROT,
                Right.valueOf("ONEAPP_SALES_AND_SALES_HISTORY"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(SalesActivity2.class);
                    }
                }));


        // Card status tile; like most tiles it passes 0 as the integer argument, and logout and
        // commodity stock are the only tiles that pass something else.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_card_status, R.drawable.ic_card_status, R.color.flat_BELIZEHOLE,
                Right.valueOf("ONEAPP_BENEFICIARY_CARD_STATUS_VIEW"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(CardStatusActivity.class);
                    }
                }));

        // The two CFW tiles share the SUNFLOWER colour and differ in right and target screen: site
        // progress here, attendance next.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.cfw_site_progress, R.drawable.ic_percentage, R.color.flat_SUNFLOWER,
                Right.valueOf("ONEAPP_CASHFORWORK2_SITE_PROGRESS"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(CFWSiteProgressActivity.class);
                    }
                }));

        items.add(new GridButtonsAdapter.GridButtonDef(R.string.cfw_attendance, R.drawable.ic_attendance, R.color.flat_SUNFLOWER,
                Right.valueOf("ONEAPP_CASHFORWORK2_CLOCK_IN_OUT"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(CFWAttendanceActivity.class);
                    }
                }));

        // Beneficiary and vendor card activation share the NFC card icon and are told apart by
        // colour and by separate ONEAPP_CARD_ACTIVATION_ rights; the beneficiary screen comes from
        // the oneappx package.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_beneficiary_card_activation, R.drawable.ic_nfc_card, R.color.flat_ALIZARIN,
                Right.valueOf("ONEAPP_CARD_ACTIVATION_BENEFICIARY"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(ActivateBeneficiaryCardActivity.class);
                    }
                }));

        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_vendor_card_activation, R.drawable.ic_nfc_card, R.color.flat_TURQUOISE,
                Right.valueOf("ONEAPP_CARD_ACTIVATION_VENDOR"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(VendorCardActivationActivity.class);
                    }
                }));

        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_card_reset, R.drawable.ic_reset_nfc_card, R.color.brown_900,
                Right.valueOf("ONEAPP_CARD_RESET"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(ResetCardActivity.class);
                    }
                }));

        // Event attendance opens EventSessionListActivity under the ONEAPP_EVENT_ATTENDANCE right,
        // separate from the CFW attendance tile, which uses a different right and screen.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_attendance, R.drawable.ic_timesheet_white_48dp, R.color.flat_GREENSEA,
                Right.valueOf("ONEAPP_EVENT_ATTENDANCE"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(EventSessionListActivity.class);
                    }
                }));

        // The voucher sales tile appears only when the stored voucher2 serial format is non-blank:
        // null, an empty string or whitespace alone leave it out, and the menu then has fourteen
        // tiles. The setting is read from the app database on every call, so a changed value takes
        // effect the next time menu items are generated.
        if (StringUtils.isNotBlank(ClientSettingRepository.getVoucher2SerialFormat(activity.getApp().getAppDb()))) {
            items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_voucher_sales_list, R.drawable.ic_local_grocery_store_white_48dp, R.color.flat_SUNFLOWER,
                    Right.valueOf("ONEAPP_SALES_AND_SALES_HISTORY"), 0,
                    new ComponentHelper.DuplicateSafeOnClickListener() {
                        @Override
                        public void internalOnClick(View v) {
                            activity.showActivity(VoucherSalesListActivity.class);
                        }
                    }));
        }
        // Logout is the only tile with both a null right and a non-zero integer
        // (Integer.MAX_VALUE). It calls onLogout instead of opening a screen.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_logout, R.drawable.ic_input_white_48dp, R.color.flat_MIDNIGHTBLUE,
                null, Integer.MAX_VALUE,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.onLogout();
                    }
                }));

        // E-distribution comes after logout in list order and uses the same sales right as the
        // first tile.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_e_distribution, R.drawable.ic_new_sales, R.color.flat_WISTERIA,
                Right.valueOf("ONEAPP_SALES_AND_SALES_HISTORY"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(EDistributionActivity.class);
                    }
                }));

        // Printer settings passes a null right like logout, but 0 as the integer, and opens
        // PrinterSettingsActivity.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.printer_settings, R.drawable.ic_printer_settings, R.color.flat_BELIZEHOLE,
                null, 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(PrinterSettingsActivity.class);
                    }
                }));

        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_embedded_biometrics, R.drawable.ic_fingerprint_on_card, R.color.flat_GREENSEA,
                Right.valueOf("ONEAPP_BENEFICIARY_EMBEDDED_BIOMETRIC_DATA_REGISTRATION"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(EmbeddedBiometricsActivity.class);
                    }
                }));

        // This beneficiary tile is gated by the RRCOLLECT2 data viewer right and opens the RRC2
        // visit history screen.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_beneficiary, R.drawable.ic_beneficiary, R.color.flat_EMERALD,
                Right.valueOf("ONEAPP_RRCOLLECT2_DATA_VIEWER"), 0,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(RRC2VisitHistoryActivity.class);
                    }
                }));

        // Commodity stock is the only tile passing 10 as the integer argument.
        items.add(new GridButtonsAdapter.GridButtonDef(R.string.main_menu_item_commodity_stock, R.drawable.ic_package_48dp, R.color.flat_EMERALD,
                Right.valueOf("ONEAPP_COMMODITY_STOCK"), 10,
                new ComponentHelper.DuplicateSafeOnClickListener() {
                    @Override
                    public void internalOnClick(View v) {
                        activity.showActivity(CommodityStockListActivity.class);
                    }
                }));

        // The caller receives the list itself, built fresh on each call, so it can reorder or
        // extend it without affecting later calls.
        return items;
    }
}
