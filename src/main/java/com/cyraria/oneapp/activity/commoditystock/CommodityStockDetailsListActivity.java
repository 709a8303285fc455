/*
 * Lists the stock movements of one inventory part unit type held by one member, both given as
 * required intent extras. The header shows the owner's name, the part with its unit, and a
 * current-stock total that populateGridList fills in once it has computed it. Each row shows the
 * event type, its date or date range, and the amount scaled to the unit's decimal places and
 * coloured by sign. Rows linked to a waybill also show the counterparty and waybill number. Excess
 * and loss buttons open CommodityStockExcessLossActivity for the same pair, and the grid reloads
 * on every resume so changes made there appear.
 */
package com.cyraria.oneapp.activity.commoditystock;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.activity.DynaGridActivity;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.CommodityStockTransactionRepository;
import com.cyraria.oneapp.db.repository.user.CommodityStockWaybillRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.MemberRepository2;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.CommodityStockWaybill;
import com.cyraria.oneapp.entities.CommodityWaybillState;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.pseudo.CommodityStockDetail;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommodityStockDetailsListActivity extends DynaGridActivity<CommodityStockDetail, CommodityStockDetailsListActivity.CommodityStockDetailViewHolder> {
    /**
     * Intent extra keys. Both are mandatory, and onCreate throws if either is missing.
     */
    public static final String INTENT_DATA_IPUT_ID = "iput_id";
    public static final String INTENT_DATA_MEMBER_ID = "member_id";
    private MemberRepository2 memberRepository2;
    /**
     * Kept from the header so populateGridList can update the total once it is computed.
     */
    private TextView currentStock;

    private String iput_id;
    private String member_id;

    public CommodityStockDetailsListActivity() {
        // Passes the logistics location-capture context to the grid base class.
        super(LocationHelper.LocationCaptureContext.logistics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras and the repository are set before super.onCreate, so they are ready for the
        // header and grid callbacks that read them.
        iput_id = getIntent().getStringExtra(INTENT_DATA_IPUT_ID);
        if (iput_id == null)
            throw new IllegalArgumentException("iput_id (INTENT_DATA_IPUT_ID) is required!");
        member_id = getIntent().getStringExtra(INTENT_DATA_MEMBER_ID);
        if (member_id == null)
            throw new IllegalArgumentException("member_id (INTENT_DATA_MEMBER_ID) is required!");

        memberRepository2 = RepositoryFactory.getInstance().getMemberRepository2();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list and total, for example after returning from
        // the excess/loss screen.
        reloadGridData();
    }

    @Override
    protected void createHeaderSection(LinearLayout parentLayout) {
        View header = LayoutInflater.from(thiz()).inflate(R.layout.commodity_stock_details_header, parentLayout, false);
        parentLayout.addView(header);

        SQLiteUserDatabaseWrapper db = getApp().getDb();

        TextView ownerName = header.findViewById(R.id.ownerName);
        // A missing or empty name falls back to the not-available text.
        String ownerFullName = memberRepository2.findFullNameByMemberId(db, member_id);
        if (StringUtils.isNotEmpty(ownerFullName))
            ownerName.setText(ownerFullName);
        else
            ownerName.setText(getString(R.string.not_available));

        TextView iputDisplayText = header.findViewById(R.id.iputDisplayText);
        // The result is dereferenced directly, so iput_id must resolve to an existing part unit
        // type.
        InventoryPartUnitType iput = InventoryPartRepository.readInventoryPartUnitType(db, iput_id, false);
        iputDisplayText.setText(iput.getInventoryPart().getShortName() + " (" + iput.getUnitType().getDisplayName() + ")");

        currentStock = header.findViewById(R.id.currentStock);
        currentStock.setText("-"); // will be filled later in background
    }

    @Override
    protected void createFooterSection(LinearLayout parentLayout) {

    }

    @Override
    protected ActionButtonProperties[] getNewActionButtonProperties() {
        // The ids "excess" and "loss" must match the ones onNewActionPressed checks, because any
        // other id makes it throw.
        return new ActionButtonProperties[]{
                new ActionButtonProperties("excess", getString(R.string.commodity_stock_excess), getDrawable(R.color.green_900)),
                new ActionButtonProperties("loss", getString(R.string.commodity_stock_loss), getDrawable(R.color.flat_POMEGRANATE)),
        };
    }

    @Override
    protected void onNewActionPressed(Button button, String actionId) {
        // Both ids are passed on, and the launch mode travels as the enum constant's name.
        Bundle bundle = new Bundle();
        bundle.putString(CommodityStockExcessLossActivity.INTENT_PARAM_IPUT_ID, iput_id);
        bundle.putString(CommodityStockExcessLossActivity.INTENT_PARAM_MEMBER_ID, member_id);
        if ("excess".equals(actionId)) {
            bundle.putString(CommodityStockExcessLossActivity.INTENT_PARAM_LAUNCH_MODE, CommodityStockExcessLossActivity.LaunchMode.Excess.name());
        } else if ("loss".equals(actionId)) {
            bundle.putString(CommodityStockExcessLossActivity.INTENT_PARAM_LAUNCH_MODE, CommodityStockExcessLossActivity.LaunchMode.Loss.name());
        } else {
            throw new RuntimeException("Unknown buttonId " + actionId);
        }
        showActivity(CommodityStockExcessLossActivity.class, bundle);
    }

    @Override
    protected List<CommodityStockDetail> populateGridList(Context context, SQLiteUserDatabaseWrapper db) {
        List<CommodityStockDetail> stockDetailList = CommodityStockTransactionRepository.findStockDetailsByIputAndMember(db, iput_id, member_id, true);
        // The total is derived from the same detail list that the grid displays.
        BigDecimal totalAmount = CommodityStockTransactionRepository.findCurrentStockFromDetails(db, iput_id, stockDetailList);

        // The header TextView is written through handler rather than directly, so the update runs
        // on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentStock.setText(totalAmount.toPlainString());
            }
        });
        return stockDetailList;
    }

    @Override
    protected CommodityStockDetailViewHolder createViewHolder(ViewGroup viewGroup, int gridNumberOfColumns) {
        View view = LayoutInflater.from(thiz())
                .inflate(R.layout.commodity_stock_detail_card, viewGroup, false);
        return new CommodityStockDetailViewHolder(view);
    }

    @Override
    protected void populateGridRow(Context context, CommodityStockDetail stockDetail, CommodityStockDetailViewHolder rowViewHolder, SQLiteUserDatabaseWrapper db) {
        rowViewHolder.eventType.setText(enumTranslator.getLocalizedString(stockDetail.getEventType()));

        // Equal min and max timestamps print one date. Otherwise both are printed on two lines,
        // min above max.
        if (stockDetail.getMinDate().getTime() == stockDetail.getMaxDate().getTime()) {
            rowViewHolder.date.setText(timeUtil.mediumDateTime(stockDetail.getMinDate()));
        } else {
            rowViewHolder.date.setText(
                    timeUtil.mediumDateTime(stockDetail.getMinDate())
                            + "\n" + timeUtil.mediumDateTime(stockDetail.getMaxDate()));
        }

        // Looked up for every row to get the unit's decimal places.
        InventoryPartUnitType iput = InventoryPartRepository.readInventoryPartUnitType(db, iput_id, true);
        // setScale without a rounding mode only pads or keeps digits. An amount of 2.5 with 2
        // decimal places shows 2.50, while an amount that would need rounding throws
        // ArithmeticException.
        rowViewHolder.amount.setText(stockDetail.getAmount().setScale(iput.getUnitType().getDecimalPlaces()).toPlainString());
        // Positive amounts get green; zero and negative amounts get red.
        if (stockDetail.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            rowViewHolder.amount.setBackground(getDrawable(R.drawable.background_rounded_dark_green));
        } else {
            rowViewHolder.amount.setBackground(getDrawable(R.drawable.background_rounded_red));
        }

        // Reset first because view holders are reused; otherwise a row could keep a cancelled
        // label shown for an earlier item.
        rowViewHolder.waybillCancelled.setVisibility(View.GONE);
        rowViewHolder.pendingSync.setVisibility(stockDetail.pendingSync ? View.VISIBLE : View.GONE);
        CommodityStockWaybill linkedWaybill;
        String description = "";
        if (stockDetail.getAssociatedWaybillId() != null) {
            // If no stored waybill matches the id, the description comes from the stock detail
            // alone.
            linkedWaybill = CommodityStockWaybillRepository.readWaybill(db, stockDetail.getAssociatedWaybillId());
            if (linkedWaybill != null) {
                if (linkedWaybill.getState() == CommodityWaybillState.Cancelled) {
                    rowViewHolder.waybillCancelled.setVisibility(View.VISIBLE);
                }

                String ownerFullName;
                // If the counterparty's name is empty, no waybill text is added, not even the
                // waybill number.
                if (stockDetail.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                    // positive amount: display transfer source
                    ownerFullName = memberRepository2.findFullNameByMemberId(db, linkedWaybill.getFrom_id());
                    if (StringUtils.isNotEmpty(ownerFullName)) {
                        description = getString(R.string.commodity_stock_from, ownerFullName) + " [" + linkedWaybill.getWaybillNumber() + "]";
                    }
                } else {
                    // otherwise: display transfer destination
                    ownerFullName = memberRepository2.findFullNameByMemberId(db, linkedWaybill.getTo_id());
                    if (StringUtils.isNotEmpty(ownerFullName)) {
                        description = getString(R.string.commodity_stock_to, ownerFullName) + " [" + linkedWaybill.getWaybillNumber() + "]";
                    }
                }
            }
        }

        // A newline is added only when both parts exist. For example, waybill text "from A [W1]"
        // plus note "damaged" gives two lines, while either one alone shows without a break.
        if (StringUtils.isNotEmpty(stockDetail.getDescription())) {
            if (description.length() > 0) {
                description += "\n";
            }
            description += stockDetail.getDescription();
        }
        rowViewHolder.description.setText(description);
    }

    /**
     * Holds the card's text views, found once per view holder, so populateGridRow can fill them
     * without repeated lookups.
     */
    static class CommodityStockDetailViewHolder extends RecyclerView.ViewHolder {
        TextView eventType;
        TextView date;
        TextView description;
        TextView amount;
        TextView waybillCancelled;
        TextView pendingSync;

        public CommodityStockDetailViewHolder(View itemView) {
            super(itemView);
            eventType = itemView.findViewById(R.id.eventType);
            date = itemView.findViewById(R.id.date);
            description = itemView.findViewById(R.id.description);
            amount = itemView.findViewById(R.id.amount);
            waybillCancelled = itemView.findViewById(R.id.waybillCancelled);
            pendingSync = itemView.findViewById(R.id.pendingSync);
        }
    }
}
