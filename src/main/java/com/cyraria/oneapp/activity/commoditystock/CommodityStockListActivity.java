/*
 * Shows the logged-in member's current commodity stock as a grid of summary rows, topped by a
 * header list of in-transit waybills that the member can accept, reject or cancel. The base grid
 * activity calls populateGridList, createViewHolder and populateGridRow for the main rows. The
 * header has its own adapter, which reloadGridData refills on every resume and after each waybill
 * action. Accepting or rejecting saves a new waybill action record that copies the parties and
 * items from the stored waybill and is flagged as not uploaded. Two action buttons open the
 * new-waybill screen in either supervised-receive or send mode.
 */
package com.cyraria.oneapp.activity.commoditystock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.activity.DynaGridActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.CommodityStockTransactionRepository;
import com.cyraria.oneapp.db.repository.user.CommodityStockWaybillActionRepository;
import com.cyraria.oneapp.db.repository.user.CommodityStockWaybillRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.MemberRepository2;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.CommodityStockWaybill;
import com.cyraria.oneapp.entities.CommodityStockWaybillAction;
import com.cyraria.oneapp.entities.CommodityStockWaybillItem;
import com.cyraria.oneapp.entities.CommodityWaybillState;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.pseudo.CommodityStockSummary;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneappx.components.ComponentHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CommodityStockListActivity extends DynaGridActivity<CommodityStockSummary, CommodityStockListActivity.CommodityStockViewHolder> {

    /**
     * Set in onCreate and used by both the header cards and the main grid rows to look up member
     * names and member types, so no row may be bound before onCreate has run.
     */
    private MemberRepository2 memberRepository;

    public CommodityStockListActivity() {
        // Passes the logistics location capture context to the base activity; this screen does
        // nothing else with location.
        super(LocationHelper.LocationCaptureContext.logistics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        memberRepository = RepositoryFactory.getInstance().getMemberRepository2();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, and not only in onCreate, means waybills and stock totals are read again
        // whenever the screen returns to the foreground, for example after the launched
        // new-waybill screen closes.
        reloadGridData();
    }

    /**
     * Wraps the in-transit waybill list; reloadGridData shows it only when at least one waybill is
     * found, otherwise it is GONE and takes no space.
     */
    private LinearLayout layoutIncomingWaybills;
    private RecyclerView dataGridIncomingWaybills;

    @Override
    protected void createHeaderSection(LinearLayout layoutHeader) {

        LayoutInflater inflater = LayoutInflater.from(thiz());

        // Inflated with attachToRoot false and then added by hand, so the returned view is the
        // header layout itself and its children can be looked up from it.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.commodity_stock_list_header_waybills_requiring_attention, layoutHeader, false);
        layoutHeader.addView(view);

        layoutIncomingWaybills = (LinearLayout) view.findViewById(R.id.layoutIncomingWaybills);
        dataGridIncomingWaybills = (RecyclerView) view.findViewById(R.id.dataGridIncomingWaybills);

        // The adapter starts with an empty list, so the header shows no cards until the first
        // reloadGridData call fills it.
        MyItemAdapter dataGridAdapter = new MyItemAdapter();
        dataGridIncomingWaybills.setAdapter(dataGridAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(thiz());
        dataGridIncomingWaybills.setLayoutManager(linearLayoutManager);
        // The header list is given an explicit height in reloadGridData, so its size does not
        // depend on how many cards it holds.
        dataGridIncomingWaybills.setHasFixedSize(true);
    }

    @Override
    protected void createFooterSection(LinearLayout layoutFooter) {

    }

    @Override
    public void reloadGridData() {
        super.reloadGridData();

        // Asks only for waybills in the InTransit state for the logged-in member's id; waybills in
        // any other state never show in the header.
        List<CommodityStockWaybill> receivingWaybills = CommodityStockWaybillRepository.findWaybillsByMemberId(
                getApp().getDb(),
                getApp().getLoginInfo().getMemberId(),
                new CommodityWaybillState[] { CommodityWaybillState.InTransit });

        ((MyItemAdapter) dataGridIncomingWaybills.getAdapter()).setRows(receivingWaybills);
        // setRows above may store a null list; getItemCount treats that as zero rows, and this
        // check hides the header in the same case.
        if(receivingWaybills != null && receivingWaybills.size() != 0) {
            // Re-adjust size of recyclerView only if there's something to display
            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) dataGridIncomingWaybills.getLayoutParams();
            // Caps the list at a third of the screen height using integer division, e.g. a 1920 px
            // tall screen gives 640 px, and longer lists scroll inside that space.
            int v = ComponentHelper.screenHeight_px(thiz()) / 3;

            llParams.height = v;
            dataGridIncomingWaybills.setLayoutParams(llParams);

            layoutIncomingWaybills.setVisibility(View.VISIBLE);
        } else {
            layoutIncomingWaybills.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of one in-transit waybill card, looked up once when the card is inflated.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView shortCode;
        TextView waybillNumber;
        TextView waybillDate;

        ImageView senderMemberType;
        TextView senderName;

        ImageView receiverMemberType;
        TextView receiverName;

        TextView waybillItems;

        Button btnReject;
        Button btnAccept;

        MyViewHolder(View itemView) {
            super(itemView);
            shortCode = (TextView) itemView.findViewById(R.id.shortCode);
            waybillNumber = (TextView) itemView.findViewById(R.id.waybillNumber);
            waybillDate = (TextView) itemView.findViewById(R.id.waybillDate);

            senderMemberType = (ImageView) itemView.findViewById(R.id.senderMemberType);
            senderName = (TextView) itemView.findViewById(R.id.senderName);

            receiverMemberType = (ImageView) itemView.findViewById(R.id.receiverMemberType);
            receiverName = (TextView) itemView.findViewById(R.id.receiverName);

            waybillItems = (TextView) itemView.findViewById(R.id.waybillItems);

            btnReject = (Button) itemView.findViewById(R.id.btnReject);
            btnAccept = (Button) itemView.findViewById(R.id.btnAccept);
        }
    }

    /**
     * Feeds the header list from the waybills given to setRows; the rows are kept separate from
     * the main grid's data held by the base activity.
     */
    class MyItemAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private List<CommodityStockWaybill> rows = new ArrayList<>();

        public List<CommodityStockWaybill> getRows() {
            return rows;
        }

        /**
         * Keeps the given list reference as is, without copying, and redraws every card; a null
         * list is accepted and shows nothing.
         */
        public void setRows(List<CommodityStockWaybill> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(thiz())
                    .inflate(R.layout.commodity_stock_list_card_waybill_requiring_attention, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            SQLiteUserDatabaseWrapper db = getApp().getDb();

            CommodityStockWaybill rowData = rows.get(position);

            holder.shortCode.setText(rowData.getShortCode());
            holder.waybillNumber.setText(rowData.getWaybillNumber());
            holder.waybillDate.setText(timeUtil.mediumDateTime(rowData.getCreationDate()));

            // A member with no known type gives null here, and displayMemberTypeWidget then hides
            // the icon instead of showing a wrong one.
            VoucherStockCompact4.MemberTypes senderMemberType = memberRepository.findMemberTypeByMemberId(getApp().getDb(), rowData.getFrom_id());
            displayMemberTypeWidget(senderMemberType == null ? null : senderMemberType.name(), holder.senderMemberType);

            String senderName = memberRepository.findFullNameByMemberId(db, rowData.getFrom_id());
            // Both null and empty names fall back to the not-available text, so a missing member
            // record still leaves a readable card.
            holder.senderName.setText(StringUtils.isEmpty(senderName) ? getString(R.string.not_available) : senderName);

            VoucherStockCompact4.MemberTypes receiverMemberType = memberRepository.findMemberTypeByMemberId(getApp().getDb(), rowData.getTo_id());
            displayMemberTypeWidget(receiverMemberType == null ? null : receiverMemberType.name(), holder.receiverMemberType);

            String receiverName = memberRepository.findFullNameByMemberId(db, rowData.getTo_id());
            holder.receiverName.setText(StringUtils.isEmpty(receiverName) ? getString(R.string.not_available) : receiverName);

            List<String> itemNames = new ArrayList<>();
            // Each item becomes one line of the form part short name, unit display name in
            // brackets, then the plain amount, e.g. "Rice (kg) 12.5"; toPlainString keeps amounts
            // out of exponent notation.
            for(CommodityStockWaybillItem item : rowData.getItems()) {
                InventoryPartUnitType inventoryPartUnitType = InventoryPartRepository.readInventoryPartUnitType(db, item.getIputId(), true);
                itemNames.add(inventoryPartUnitType.getInventoryPart().getShortName() + " (" +
                        inventoryPartUnitType.getUnitType().getDisplayName() + ") " +
                        item.getAmount().toPlainString());
            }

            // Sorting the whole formatted strings orders the lines by part short name first, since
            // that is the start of each line.
            Collections.sort(itemNames);
            holder.waybillItems.setText(StringUtils.join(itemNames, "\n"));

            // The direction is worked out for the logged-in member, so the same waybill can show
            // different buttons to sender and receiver.
            CommodityStockWaybillRepository.WaybillDirection direction = CommodityStockWaybillRepository
                    .getWaybillDirection(db, rowData.getId(), getApp().getLoginInfo().getMemberId());

            // Incoming shows Reject and Accept; Outgoing shows only the first button, relabelled
            // Cancel; BothIncomingAndOutgoing shows Cancel and Accept; None hides both buttons.
            switch(direction) {
                case Incoming: {
                    holder.btnReject.setText(R.string.reject);
                    holder.btnReject.setVisibility(View.VISIBLE);
                    holder.btnAccept.setVisibility(View.VISIBLE);
                    break;
                }
                case Outgoing: {
                    // Only the label changes: the Cancel button still calls rejectWaybill, so
                    // cancelling an outgoing waybill is saved as a Reject action.
                    holder.btnReject.setText(R.string.cancel);
                    holder.btnReject.setVisibility(View.VISIBLE);
                    holder.btnAccept.setVisibility(View.GONE);
                    break;
                }
                case BothIncomingAndOutgoing: {
                    holder.btnReject.setText(R.string.cancel);
                    holder.btnReject.setVisibility(View.VISIBLE);
                    holder.btnAccept.setVisibility(View.VISIBLE);
                    break;
                }
                case None: {
                    holder.btnReject.setVisibility(View.GONE);
                    holder.btnAccept.setVisibility(View.GONE);
                    break;
                }
                // Any direction value not handled above fails loudly here rather than leaving the
                // buttons in whatever state a recycled card had.
                default: throw new IllegalStateException("Unknown direction " + direction);
            }

            // The listener is set again on every bind, so a recycled card's button always acts on
            // the waybill now shown and not the one it held before.
            holder.btnReject.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
                @Override
                public void internalOnClick(View view) {
                    // Nothing is saved until the user confirms; the second listener, a plain
                    // instance with no override, is passed for the dialog's other button.
                    DialogHelper.showMessageDialog(thiz(),
                            getString(R.string.utility_dialog_title_are_you_sure),
                            getString(R.string.commoditystock_you_will_reject_waybill_are_you_sure),
                            new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View dialogButton) {
                            // Reject WayBill
                            rejectWaybill(rowData.getId());
                            // Refresh data grid
                            reloadGridData();
                        }
                    }, new DialogHelper.OnDialogButtonClickListener());
                }
            });

            holder.btnAccept.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
                @Override
                public void internalOnClick(View view) {
                    DialogHelper.showMessageDialog(thiz(),
                            getString(R.string.utility_dialog_title_are_you_sure),
                            getString(R.string.commoditystock_you_will_accept_waybill_are_you_sure),
                            new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View dialogButton) {
                            // Accept WayBill
                            acceptWaybill(rowData.getId());
                            // Refresh data grid
                            reloadGridData();
                        }
                    }, new DialogHelper.OnDialogButtonClickListener());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Guards against setRows having been given null, in which case the list shows no
            // cards.
            return rows == null ? 0 : rows.size();
        }
    }

    /**
     * Records a Reject action for the waybill without changing the waybill row itself; the action
     * gets a fresh random id, a version timestamp of the current time, and the logged-in member as
     * its creator.
     */
    private void rejectWaybill(String waybillId) {

        CommodityStockWaybill waybill = CommodityStockWaybillRepository.readWaybill(getApp().getDb(), waybillId);

        CommodityStockWaybillAction waybillAction = new CommodityStockWaybillAction();
        waybillAction.setId(UUID.randomUUID().toString());
        waybillAction.setVersion(new Timestamp(System.currentTimeMillis()));

        waybillAction.setCreationDate(new Date());
        waybillAction.setCreatedBy_id(getApp().getLoginInfo().getMemberId());

        // Sender and receiver are copied from the waybill as they stand, whichever of the two
        // members is taking the action.
        waybillAction.setFromMember_id(waybill.getFrom_id());
        waybillAction.setToMember_id(waybill.getTo_id());
        waybillAction.setWaybill_id(waybillId);

        waybillAction.setAction(CommodityStockWaybillAction.Action.Reject);
        waybillAction.setComment(null);
        waybillAction.setTraceData(TransactionTraceData.createTraceData(getApp()));
        // Saved with uploaded set to false, which marks this action as not yet uploaded.
        waybillAction.setUploaded(false);

        // The action gets the waybill's own item list, not a copy, so both objects refer to the
        // same items.
        waybillAction.setItems(waybill.getItems());

        CommodityStockWaybillActionRepository.saveCommodityStockWaybillAction(getApp().getDb(), waybillAction);
    }

    /**
     * Same steps as rejectWaybill, except that the stored action is Accept; a change to one of the
     * two methods usually needs the same change in the other.
     */
    private void acceptWaybill(String waybillId) {

        CommodityStockWaybill waybill = CommodityStockWaybillRepository.readWaybill(getApp().getDb(), waybillId);

        CommodityStockWaybillAction waybillAction = new CommodityStockWaybillAction();
        waybillAction.setId(UUID.randomUUID().toString());
        waybillAction.setVersion(new Timestamp(System.currentTimeMillis()));

        waybillAction.setCreationDate(new Date());
        waybillAction.setCreatedBy_id(getApp().getLoginInfo().getMemberId());

        waybillAction.setFromMember_id(waybill.getFrom_id());
        waybillAction.setToMember_id(waybill.getTo_id());
        waybillAction.setWaybill_id(waybillId);

        waybillAction.setAction(CommodityStockWaybillAction.Action.Accept);
        waybillAction.setComment(null);
        waybillAction.setTraceData(TransactionTraceData.createTraceData(getApp()));
        waybillAction.setUploaded(false);

        waybillAction.setItems(waybill.getItems());

        CommodityStockWaybillActionRepository.saveCommodityStockWaybillAction(getApp().getDb(), waybillAction);
    }

    /**
     * Compares names, not enum values, so a null or unknown type matches neither branch and the
     * icon is hidden; Warehouse gets the stock icon and SystemUser the person icon.
     */
    private void displayMemberTypeWidget(String memberType, ImageView widgetMemberType) {

        if(VoucherStockCompact4.MemberTypes.Warehouse.name().equals(memberType)) {
            widgetMemberType.setVisibility(View.VISIBLE);
            widgetMemberType.setImageResource(R.drawable.ic_stock);
        } else if(VoucherStockCompact4.MemberTypes.SystemUser.name().equals(memberType)) {
            widgetMemberType.setVisibility(View.VISIBLE);
            widgetMemberType.setImageResource(R.drawable.ic_person_add_white_48dp);
        } else {
            widgetMemberType.setVisibility(View.GONE);
        }
    }

    @Override
    protected ActionButtonProperties[] getNewActionButtonProperties() {

        // The first argument of each entry is the button id handed back to onNewActionPressed, so
        // these strings must match the ones tested there.
        ActionButtonProperties[] props = new ActionButtonProperties[] {
                new ActionButtonProperties("supervisedReceive",
                        getString(R.string.commodity_stock_supervised_receive_stock),
                        getDrawable(R.color.green_900)),
                new ActionButtonProperties("send",
                        getString(R.string.commodity_stock_send_stock),
                        getDrawable(R.color.flat_POMEGRANATE))
        };

        return props;
    }

    @Override
    protected void onNewActionPressed(Button itemView, String buttonId) {

        // Both known buttons open the same new-waybill screen and differ only in the launch mode;
        // any other button id throws.
        if("supervisedReceive".equals(buttonId)) {

            Bundle data = new Bundle();
            // The launch mode travels as the enum constant's name string, not as the enum value
            // itself.
            data.putString(CommodityStockNewWaybillActivity.INTENT_PARAM_LAUNCH_MODE,
                    CommodityStockNewWaybillActivity.LaunchMode.SupervisedReceiveStock.name());
            showActivity(CommodityStockNewWaybillActivity.class, data);
        } else if("send".equals(buttonId)) {

            Bundle data = new Bundle();
            data.putString(CommodityStockNewWaybillActivity.INTENT_PARAM_LAUNCH_MODE,
                    CommodityStockNewWaybillActivity.LaunchMode.SendStock.name());
            showActivity(CommodityStockNewWaybillActivity.class, data);
        } else {
            throw new RuntimeException("Unknown buttonId " + buttonId);
        }
    }

    @Override
    protected List<CommodityStockSummary> populateGridList(Context context, SQLiteUserDatabaseWrapper db) {

        // Stock summaries are read for the logged-in member; the main grid shows whatever rows
        // this query returns.
        return CommodityStockTransactionRepository.findCurrentStockSummaryList(db,
                getApp().getLoginInfo().getMemberId(), false);
    }

    @Override
    protected CommodityStockViewHolder createViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View itemView = LayoutInflater.from(thiz())
                .inflate(R.layout.commodity_stock_list_card, parent, false);

        return new CommodityStockViewHolder(this, itemView);
    }

    @Override
    protected void populateGridRow(Context context, CommodityStockSummary rowData, CommodityStockViewHolder viewHolder, SQLiteUserDatabaseWrapper db) {

        String ownerName = memberRepository.findFullNameByMemberId(db, rowData.associatedMember_id);

        viewHolder.ownerName.setText(StringUtils.isEmpty(ownerName) ? getString(R.string.not_available) : ownerName);
        viewHolder.iputDisplayText.setText(rowData.inventoryPartDisplayName);

        // Rounds half up to the part's decimal places before display, e.g. 12.345 with 2 places
        // gives 12.35, 12.344 gives 12.34, and 5 with 2 places gives 5.00.
        BigDecimal currentStock_trunc = rowData.totalAmount.setScale(rowData.decimalPlaces, RoundingMode.HALF_UP);
        viewHolder.currentStock.setText(currentStock_trunc.toPlainString());

        // A count above zero shows how many transactions still await sync; a count of zero hides
        // the line.
        if(rowData.numTransactionsPendingSync > 0) {

            viewHolder.unsyncedStock.setVisibility(View.VISIBLE);
            viewHolder.unsyncedStock.setText(getString(R.string.commodity_stock_num_transactions_pending_sync,
                    Integer.toString(rowData.numTransactionsPendingSync)));

        } else {

            viewHolder.unsyncedStock.setVisibility(View.GONE);
            // The text is also cleared, so a recycled row view keeps no stale count from the row
            // it showed before.
            viewHolder.unsyncedStock.setText("");
        }

        // The member type is read from getApp().getDb() instead of the db argument used for the
        // owner name just above.
        VoucherStockCompact4.MemberTypes memberType = memberRepository.findMemberTypeByMemberId(getApp().getDb(), rowData.associatedMember_id);
        displayMemberTypeWidget(memberType == null ? null : memberType.name(), viewHolder.widgetMemberType);

        // Opens the details list for this row's part and owner, passing the two ids as string
        // extras under the literal keys "iput_id" and "member_id".
        viewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle data = new Bundle();
                data.putString("iput_id", rowData.iput_id);
                data.putString("member_id", rowData.associatedMember_id);

                showActivity(CommodityStockDetailsListActivity.class, data);
            }
        });
    }

    /**
     * Static, so it holds no reference to the activity; its views are looked up once from the
     * inflated card.
     */
    static class CommodityStockViewHolder extends RecyclerView.ViewHolder {

        TextView ownerName;
        TextView iputDisplayText;
        TextView currentStock;
        TextView unsyncedStock;
        ImageView widgetMemberType;
        Button detailsButton;

        CommodityStockViewHolder(Activity activity, View v) {
            super(v);
            ownerName = (TextView) v.findViewById(R.id.ownerName);
            iputDisplayText = (TextView) v.findViewById(R.id.iputDisplayText);
            currentStock = (TextView) v.findViewById(R.id.currentStock);
            unsyncedStock = (TextView) v.findViewById(R.id.unsyncedStock);
            widgetMemberType = (ImageView) v.findViewById(R.id.widgetMemberType);
            detailsButton = (Button) v.findViewById(R.id.detailsButton);
        }
    }
}
