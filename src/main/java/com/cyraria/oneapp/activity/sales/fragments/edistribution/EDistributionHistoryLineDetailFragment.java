/*
 * Shows one sale chosen from the e-distribution history: its date, one row per sales line, and a
 * subtotal of the line totals. onCreateView finds the views and wires the back and print buttons,
 * which only post EDistributionHistoryEvent codes on the default EventBus for a subscriber
 * elsewhere to act on. Each onResume reads the selected sale from the shared history data holder
 * and looks up the activity of its first line. It then starts an AsyncTask for the subtotal and
 * installs a fresh SalesDetailAdapter. The subtotal and every row show the unit type of that
 * activity's distributed part, not a unit taken from each line.
 */
package com.cyraria.oneapp.activity.sales.fragments.edistribution;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.EDistributionHistoryEvent;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EDistributionHistoryLineDetailFragment extends BaseEDistributionHistoryFragment implements IPage {


    /**
     * View references are filled in onCreateView and stay null before it, so setListeners and
     * setData rely on onCreateView having run first.
     */
    RecyclerView list;
    ImageButton backButton;
    Button printReportButton;

    LinearLayoutManager layoutManager;
    /**
     * A new adapter is built on every onResume, so the rows always reflect the sale held in the
     * data holder at that moment.
     */
    SalesDetailAdapter adapter;

    TextView subTotalPrice;
    TextView subTotalUnitType;
    TextView selectedDate;


    @Override
    public FragmentType getType() {
        return FragmentType.E_DISTRIBUTION_HISTORY_LINE_DETAIL_PAGE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_sales_history_line_detail, container, false);

        backButton = (ImageButton) v.findViewById(R.id.backButton);
        printReportButton = (Button) v.findViewById(R.id.printReportButton);

        subTotalPrice = (TextView) v.findViewById(R.id.subTotalPrice);
        subTotalUnitType = (TextView) v.findViewById(R.id.subTotalUnitType);
        selectedDate = (TextView) v.findViewById(R.id.selectedDate);



        list = (RecyclerView) v.findViewById(R.id.list);

        // Tells RecyclerView that its own size does not depend on adapter content, so it can skip
        // re-measuring itself when items change.
        list.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        // Must come after the findViewById calls above, since it dereferences backButton and
        // printReportButton.
        setListeners();
        return v;
    }

    public void setListeners() {
        // Only the numeric code tells this event apart from the print event below; the
        // EDistributionHistoryEvent subscriber decides what each code means.
        backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                // go back
                EventBus.getDefault().post(new EDistributionHistoryEvent(40));
            }
        });
        printReportButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                // print report
                EventBus.getDefault().post(new EDistributionHistoryEvent(41));
            }
        });


    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back to this page re-reads the data
        // holder, repeats the activity query and recomputes the subtotal.
        setData();
    }

    private void setData() {

        // The selected sale and its date string are only read here; they were stored in the
        // history page data by the page that made the selection.
        EDistributionDataHolder.EDistributionHistoryPageData data = getHistoryDataHolder().getmHistoryPageData();
        selectedDate.setText(data.getSelectedDateOriginalString());
        // For a null or empty line list nothing below runs, so the date is shown while the
        // subtotal, unit type and list keep their earlier content, which is empty on first
        // display.
        if (data.selectedSales.getSalesLines() != null && data.selectedSales.getSalesLines().size() > 0) {
            // Only the first line's activity id is looked up, and that ActivityDesc supplies the
            // unit type for all rows. An empty result skips the rest in the same way as an empty
            // sale.
            List<ActivityDesc> activityDescs = ActivityDescRepository.findActivityDescs(getApp().getDb(), data.selectedSales.getSalesLines().get(0).getActivity_id(), null, true, null);
            if (activityDescs != null && activityDescs.size() > 0) {
                ActivityDesc activityDesc = activityDescs.get(0);
                // The sum runs on a background thread and subTotalPrice is written in
                // onPostExecute, so the subtotal may appear after the rows.
                ClaculateSubTotalTask cst = new ClaculateSubTotalTask(data.selectedSales.getSalesLines());
                cst.execute();
                subTotalUnitType.setText(activityDesc.getDistributedPartUnitType().getUnitType().getDisplayName());
                adapter = new SalesDetailAdapter(getActivity(),data.selectedSales.getSalesLines(),activityDesc);
                list.setAdapter(adapter);
            }
        }


    }

    /**
     * Adds up getTotalPrice over the given lines with BigDecimal, so the addition does no
     * rounding. For example, lines of 2.50 and 1.25 give 3.75.
     */
    private class ClaculateSubTotalTask extends AsyncTask<Void,Void,BigDecimal>{
        List<SalesLine> lines;

        ClaculateSubTotalTask(List<SalesLine> lines){
            this.lines = lines;
        }
        @Override
        protected BigDecimal doInBackground(Void... voids) {
            // Starting from ZERO means an empty list would yield 0, though setData starts the task
            // only for a non-empty list.
            BigDecimal res = BigDecimal.ZERO;

            for(SalesLine sl:lines){
                res = res.add(sl.getTotalPrice());
            }

            return res;

        }

        @Override
        protected void onPostExecute(BigDecimal s) {
            super.onPostExecute(s);
            // toPlainString avoids scientific notation, so a total of 1E+3 is shown as 1000. Only
            // the number goes here; the unit name is in the separate subTotalUnitType view.
            subTotalPrice.setText(s.toPlainString());

        }
    }

    /**
     * Holds the sale's lines plus their activity and resolves each row's inventory part from the
     * user database when the row is bound.
     */
    public class SalesDetailAdapter extends RecyclerView.Adapter<SalesDetailAdapter.SalesDetailViewHolder> {
        private List<SalesLine> mDataset;
        SQLiteUserDatabaseWrapper db;
        SQLiteAppDatabaseWrapper appDb;
        /**
         * Built with maxSize 20 and LruCache's default entry size of 1, so it keeps at most 20
         * bitmaps and evicts the least recently used one first.
         */
        LruCache<String, Bitmap> imageCache;
        Context ctx;
        ActivityDesc currentActivity;
        UnitType activityUnitType;
        // Provide a reference to the views for each data item
        public class SalesDetailViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView image;
            public TextView amount;
            public TextView unitPrice;
            public TextView totalPrice;

            public SalesDetailViewHolder(View view) {
                super(view);
                name = (TextView) view.findViewById(R.id.name);
                image = (ImageView) view.findViewById(R.id.image);
                amount = (TextView) view.findViewById(R.id.amount);
                unitPrice = (TextView) view.findViewById(R.id.unitPrice);
                totalPrice = (TextView) view.findViewById(R.id.totalPrice);
            }
        }

        public SalesDetailAdapter(Context ctx,List<SalesLine> myDataset,ActivityDesc currentActivity) {
            mDataset = myDataset;
            this.db = getApp().getDb();
            this.appDb = getApp().getAppDb();
            this.imageCache = new LruCache<>(20);
            this.ctx = ctx;
            this.currentActivity = currentActivity;
            // Read once here, so every bind reuses the same unit type display name instead of
            // walking the activity again.
            activityUnitType = currentActivity.getDistributedPartUnitType().getUnitType();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public SalesDetailAdapter.SalesDetailViewHolder onCreateViewHolder(ViewGroup parent,
                                                                           int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_fragment_sales_history_detail, parent, false);
            SalesDetailAdapter.SalesDetailViewHolder vh = new SalesDetailAdapter.SalesDetailViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(SalesDetailViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            SalesLine dataModel = mDataset.get(position);
            // Runs a repository read on every bind, on the thread calling onBindViewHolder, to
            // turn the line's selected inventory-part-unit-type id into the InventoryPart that
            // supplies the name and image.
            InventoryPart part = InventoryPartRepository.readInventoryPartUnitType(this.db, dataModel.getSelectedInventoryPartUnitType_id(), false).getInventoryPart();
            holder.name.setText(part.findLocalizedShortName(ctx,false));
            // Both prices carry the activity unit type's display name after a space, so a price of
            // 2.50 is shown as "2.50" followed by that name.
            holder.totalPrice.setText(dataModel.getTotalPrice().toPlainString()+" "+activityUnitType.getDisplayName());
            holder.unitPrice.setText(dataModel.getUnitPrice().toPlainString()+" "+activityUnitType.getDisplayName());
            holder.amount.setText(""+dataModel.getQuantity().toPlainString());
            // When there is no image id, the image is cleared, so a recycled holder does not
            // show the image of its earlier row.
            if (part.getImage_id() != null) {
                // Loading goes through the adapter's shared cache, so scrolling back to a row can
                // reuse a bitmap that is still cached.
                Utils.displayScaledImageAsync(holder.image, part.getImage_id(), this.db, this.imageCache);
            } else {
                holder.image.setImageDrawable(null);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Returns zero rows for a null list rather than throwing.
            return mDataset == null ? 0 : mDataset.size();
        }
    }



    /**
     * Card reads are ignored on this page; the body is empty.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
    }

}
