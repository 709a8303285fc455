/*
 * Lists, in a three-column grid, the activities that the sales data holder returns as smart-card
 * distribution programs with a positive balance, and lets the user pick one. On each onResume,
 * prepareData shows a progress overlay that swallows touches and builds one
 * EDistributionActivityListItem per activity, holding its name, its toString detail and a decoded
 * part image. It then installs a new EVoucherItemAdapter. A tap goes from the view holder through
 * OnAdapterItemClickListener back to the fragment, which stores selectedActivity in the shared
 * data holder and posts an EVoucherItemListEvent. Picking an activity that differs from the one
 * held before empties the current sale's lines.
 */
package com.cyraria.oneapp.activity.sales.fragments.edistribution;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.EVoucherItemListEvent;
import com.cyraria.oneapp.activity.sales.interfaces.OnAdapterItemClickListener;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.ErrorCodes;
import com.cyraria.oneapp.util.ItemOffsetDecoration;
import com.cyraria.oneapp.util.NoActivityAvailableException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;

public class EDistributionItemListFragment extends EDistributionBaseFragment implements IPage {


    /**
     * Empty public no-argument constructor, which the framework uses when it re-creates the
     * fragment.
     */
    public EDistributionItemListFragment() {
    }


    @Override
    public FragmentType getType() {
        return FragmentType.EVOUCHER_ITEM_LIST_PAGE;
    }

    /**
     * Set in onCreateView; prepareData and setAdapterData dereference these, so they need the view
     * to exist.
     */
    RecyclerView list;

    FrameLayout progressFrame;
    EVoucherItemAdapter adapter;
    GridLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_e_distribution_item_list, container, false);
        list = (RecyclerView) v.findViewById(R.id.list);
        progressFrame = (FrameLayout) v.findViewById(R.id.progressFrame);
        // Three cells per row. The decoration below adds spacing taken from the
        // commodity_item_offset dimension around each cell.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        list.setLayoutManager(layoutManager);
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.commodity_item_offset);
        list.addItemDecoration(itemDecoration);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the qualifying activities and their balances are re-read and
        // the grid is rebuilt each time the page comes back.
        prepareData();
    }

    private void prepareData() {
        progressFrame.setVisibility(View.VISIBLE);
        // block touches while the list is being prepared
        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        EDistributionDataHolder dataHolder = getSalesData();
        // With a null data holder no list is built; the overlay is still hidden below and the grid
        // keeps whatever adapter it had.
        if (dataHolder != null) {
            List<EDistributionActivityListItem> all = new ArrayList<>();
            List<ActivityDesc> allActivities;
            try {
                // When nothing qualifies, this throws NoActivityAvailableException instead of
                // returning an empty list. The catch shows a failure dialog prefixed with the
                // bracketed ERROR_88002 code and returns before the list is built.
                allActivities = dataHolder.filterActivityDescByProgramTypeWithPositiveBalance(getApp(), ProgramType.SmartCardDistribution);
            }catch (NoActivityAvailableException e){
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), "[" + ErrorCodes.ERROR_88002 + "]" + getString(R.string.there_is_no_available_activity_to_list));
                return;
            }

            for (ActivityDesc activityDesc : allActivities) {
                EDistributionActivityListItem item = new EDistributionActivityListItem();
                item.activityDesc = activityDesc;
                InventoryPart ipart = activityDesc.getDistributedPartUnitType().getInventoryPart();
                item.iput = activityDesc.getDistributedPartUnitType();
                // The detail line is whatever ActivityDesc.toString returns.
                item.detail = activityDesc.toString();
                item.name = ipart.findLocalizedShortName(getActivity(), false);

                Image part_image = ipart.getImage();
                // Image bytes are decoded right here, during onResume, once per activity. A part
                // with no Image or no bytes keeps a null bitmap, which the adapter replaces with a
                // default drawable.
                if (part_image != null && part_image.getImage() != null) {
                    item.image = BitmapFactory.decodeByteArray(part_image.getImage(), 0, part_image.getImage().length);
                } else {
                    item.image = null;
                }
                all.add(item);
            }

            setAdapterData(all);
        }

        progressFrame.setVisibility(View.GONE);
    }

    private void setAdapterData(List<EDistributionActivityListItem> _data) {
        adapter = new EVoucherItemAdapter(_data, new OnAdapterItemClickListener() {
            @Override
            public void onItemClicked(int position, String name) {

                EDistributionDataHolder dataHolder = getSalesData();
                EDistributionActivityListItem val = (EDistributionActivityListItem) adapter.getItem(position);
                ActivityDesc ad = val.activityDesc;
                // switching to another activity discards the current sales lines
                if (!Objects.equals(ad,  dataHolder.selectedActivity)) {
                    dataHolder.currentSales.getSalesLines().clear();
                    dataHolder.selectedActivity = ad;
                }

                // The event carrying code 2 and this page's type is posted only while an activity
                // is selected.
                if (dataHolder.selectedActivity!=null) {
                     EventBus.getDefault().post(new EVoucherItemListEvent(2, getType()));
                }
            }
        });
        list.setAdapter(adapter);
    }

    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    private class EVoucherItemAdapter extends RecyclerView.Adapter<EVoucherItemAdapter.ItemViewHolder> {
        private List<EDistributionActivityListItem> mDataset;
        OnAdapterItemClickListener mlistener;
        // Provide a reference to the views for each data item
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView name;
            public AutofitTextView detail;
            public ImageView image;

            public ItemViewHolder(View view) {
                super(view);
                name = (TextView) view.findViewById(R.id.name);
                detail = (AutofitTextView) view.findViewById(R.id.detail);
                image = (ImageView) view.findViewById(R.id.image);
                view.setOnClickListener(this); // bind the listener
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the holder's current place in the adapter, which after
                // data changes can differ from the position it was bound at. The name passed along
                // is the text the row shows.
                mlistener.onItemClicked(getAdapterPosition(), name.getText().toString());
            }
        }

        public void setData(List<EDistributionActivityListItem> data) {
            this.mDataset = data;
        }

        public EDistributionActivityListItem getItem(int position) {
            // Bounds-checked lookup: with three items, positions 0 to 2 return an item, while -1
            // or 3 return null.
            if (position < 0 || position > mDataset.size() - 1)
                return null;

            return mDataset.get(position);
        }


        public EVoucherItemAdapter(List<EDistributionActivityListItem> myDataset, OnAdapterItemClickListener listener) {
            mlistener = listener;
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public EVoucherItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_e_distribution_activity_list, parent, false);
            EVoucherItemAdapter.ItemViewHolder vh = new EVoucherItemAdapter.ItemViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            EDistributionActivityListItem dataModel = mDataset.get(position);
            holder.name.setText(dataModel.name);
            holder.detail.setText(dataModel.detail);
            // Rows without a decoded bitmap fall back to default_item_black. Setting an image in
            // both branches keeps a recycled holder from showing an earlier row's picture.
            if (dataModel.image == null) {
                holder.image.setImageResource(R.drawable.default_item_black);
            } else {
                holder.image.setImageBitmap(dataModel.image);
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
     * Plain row model filled field by field in prepareData and read by the adapter and the click
     * listener.
     */
    public class EDistributionActivityListItem {
        public ActivityDesc activityDesc;
        public String name;
        public String detail;

        public Bitmap image;
        public InventoryPartUnitType iput;

    }
}
