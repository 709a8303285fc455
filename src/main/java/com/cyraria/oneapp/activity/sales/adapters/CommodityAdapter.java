package com.cyraria.oneapp.activity.sales.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader;
import com.cyraria.oneapp.util.Utils;

import java.util.List;

/**
 * Recycler adapter showing basket items with their part image, short name and a translated or
 * secondary name.
 */
public class CommodityAdapter
        extends RecyclerView.Adapter<CommodityAdapter.SalesBasketItemHeaderViewHolder> {
    private List<SalesBasketItemHeader> mDataset;
    OnItemSelectListener mlistener;
    /**
     * Holds up to 20 entries; LruCache counts entries by default, so this is 20 images, not 20
     * bytes.
     */
    LruCache<String, Bitmap> imageCache = new LruCache<>(20);
    SQLiteUserDatabaseWrapper db;

    public CommodityAdapter(SQLiteUserDatabaseWrapper db, List<SalesBasketItemHeader> data, OnItemSelectListener listener) {
        this.mlistener = listener;
        mDataset = data;
        this.db = db;
    }

    public SalesBasketItemHeader getItem(int position) {

        // Out-of-range positions, including the NO_POSITION value of -1 for a detached holder,
        // return null instead of throwing.
        if (position < 0 || position > mDataset.size() - 1) {
            return null;
        }

        return mDataset.get(position);
    }

    public class SalesBasketItemHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public ImageView image;
        public TextView detail;


        public SalesBasketItemHeaderViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            image = itemView.findViewById(R.id.image);
            detail = itemView.findViewById(R.id.detail);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The item may be null when the holder has no current adapter position; the listener
            // gets that null and the raw position.
            mlistener.onItemSelect(getItem(getAdapterPosition()), getAdapterPosition());
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SalesBasketItemHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_commodity_list, parent, false);

        return new SalesBasketItemHeaderViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(SalesBasketItemHeaderViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final SalesBasketItemHeader item = mDataset.get(position);

        // Reads the part from the database on every bind, on the calling thread.
        InventoryPart inventoryPart = InventoryPartRepository.readInventoryPart(db, item.getInventoryPartId(), true);

        // Parts without an image id skip loading and have the image cleared, so a recycled holder
        // does not show the image of its earlier row.
        if (inventoryPart.getImage_id() != null)
            Utils.displayScaledImageAsync(holder.image, inventoryPart.getImage_id(), db, imageCache);
        else
            holder.image.setImageDrawable(null);
        // The translated name comes first, then the second short name, then an empty string, so
        // the detail line is never null.
        String languageName = item.getTranslatedLanguage();
        if(TextUtils.isEmpty(languageName)){
            languageName = item.getInventoryPartShortName2();
            if(TextUtils.isEmpty(languageName))languageName = "";
        }
        // Concatenating with an empty string shows a null short name as the text "null".
        holder.name.setText("" + item.getInventoryPartShortName());
        holder.detail.setText(languageName);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list counts as empty, though getItem and onBindViewHolder expect a list.
        if(mDataset == null){
            return 0;
        }else{
            return mDataset.size();
        }
    }

    public interface OnItemSelectListener {

        public void onItemSelect(SalesBasketItemHeader item, int position);

    }


}
