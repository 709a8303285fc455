/*
 * Lists the current sale's lines, lets the user delete a line, go back with the basket cleared, or
 * check out. On checkout, the location capture mode decides what location is stored in the sale's
 * trace data. The wallet must then cover the basket total and the basket must not be empty before
 * a BasketEvent with state 3 is posted. Deleting a line removes it from the adapter's list and
 * from the SalesDataHolder, then posts state 4, which BalanceInfoFragment handles to refresh its
 * totals. Each row binding reads the line's unit type and part from the database.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.BasketEvent;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BasketFragment extends BaseSalesFragment implements IPage {

    RecyclerView list;

    LinearLayoutManager layoutManager;

    Button goBackButton;

    Button checkoutButton;

    BasketAdapter adapter;

    public BasketFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_basket, container, false);

        list = (RecyclerView) v.findViewById(R.id.list);
        // Tells the RecyclerView that changes to the items do not change its own size, so it skips
        // a relayout for them.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this.getActivity());
        list.setLayoutManager(layoutManager);

        goBackButton = v.findViewById(R.id.goBackButton);
        checkoutButton = v.findViewById(R.id.checkoutButton);

        setListeners();

        return v;
    }

    public void setListeners() {
        goBackButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // The basket is cleared before the event is posted, so any receiver already sees
                // the fresh Sales and the updated wallet values.
                clearSalesBasket();
                EventBus.getDefault().post(new BasketEvent(1, getType()));
            }
        });

        checkoutButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                boolean canContinue = true;
                // This location object comes from the host, and the optional branch below fills
                // its fields in place.
                Location location = getLocationData();

                // In required mode, a missing latitude or longitude shows a failure dialog and
                // blocks checkout. In optional mode, the last known device location fills the gap
                // if one exists. Any other mode stores no location.
                if (getLocationHelper().getLocationCaptureMode() == LocationCaptureMode.required) {
                    if (location.getLatitude() == null || location.getLongitude() == null) {
                        canContinue = false;
                        DialogHelper.showFailDialog((AppCompatActivity) getActivity(),
                                getString(R.string.error_title_location_failure),
                                getString(R.string.error_message_could_not_grap_location)
                        );
                    }
                } else if (getLocationHelper().getLocationCaptureMode() == LocationCaptureMode.optional) {
                    if (location.getLatitude() == null || location.getLongitude() == null) {
                        // try again
                        android.location.Location recentLocation = LocationUtil2.getLastKnownLocation(getActivity());
                        if (recentLocation != null) {
                            location.setLatitude(recentLocation.getLatitude());
                            location.setLongitude(recentLocation.getLongitude());
                            location.setAltitude(recentLocation.getAltitude());
                            // The fallback fix's altitude is copied, but its accuracy is not; the
                            // accuracy field is set to -1.0F instead.
                            location.setLocationAccuracy(-1.0F);
                        }
                    }
                } else {
                    location = null;
                }

                if (canContinue) {
                    SalesDataHolder salesDataHolder = getSalesData();

                    // The location is written before the credit and basket checks, so a refused
                    // checkout still leaves it in the trace data.
                    salesDataHolder.currentSales.getTraceData().setLocation(location);

                    NFCCardReader2.WalletData currentWallet = salesDataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(salesDataHolder.selectedActivity.getId());

                    // The credit check comes before the empty-basket check. doubleValue() < 0 lets
                    // a remaining amount of exactly zero through, while for example -3 shows the
                    // not-enough-credits warning and stops.
                    if (currentWallet.getRemainingAmount(salesDataHolder.getTotalAmountFromCurrentSalesLines()).doubleValue() < 0) {
                        DialogHelper.showWarningDialog((AppCompatActivity) getActivity(),
                                getString(R.string.dialog_title_generic_error),
                                getString(R.string.dialog_title_not_enough_credits));
                        return;
                    } else if (salesDataHolder.currentSales == null || salesDataHolder.currentSales.getSalesLines() == null || salesDataHolder.currentSales.getSalesLines().size() == 0) {
                        DialogHelper.showWarningDialog((AppCompatActivity) getActivity(),
                                getString(R.string.dialog_title_generic_error),
                                getString(R.string.there_is_no_item_in_basket));
                        return;
                    }

                    // State 3 is posted only after both checks pass; the warning branches return
                    // without posting anything.
                    EventBus.getDefault().post(new BasketEvent(3, getType()));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        setData();
    }

    /**
     * A new adapter is built on every resume. When the holder, the sale or its lines are missing,
     * the list keeps whatever adapter it had before.
     */
    public void setData() {
        SalesDataHolder salesDataHolder = getSalesData();
        if (salesDataHolder != null && salesDataHolder.currentSales != null && salesDataHolder.currentSales.getSalesLines() != null) {
            adapter = new BasketAdapter(salesDataHolder.currentSales.getSalesLines(), new OnBasketItemClickListener() {
                @Override
                public void onItemDeleted(SalesLine item) {
                    // The holder is fetched again at delete time rather than captured, so the
                    // removal goes to whichever holder the host returns then.
                    SalesDataHolder salesDataHolder = getSalesData();
                    // remove item from basket
                    salesDataHolder.removeSalesline(item);

                    // update view
                    EventBus.getDefault().post(new BasketEvent(4, getType()));
                }
            });

            list.setAdapter(adapter);
        }
    }


    @Override
    public FragmentType getType() {
        return FragmentType.SALES_BASKET_PAGE;
    }

    @Override
    public void onCardRead(NFCCardReader2 nfcCardReader2) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
        // ignore it
    }


    /**
     * Binds each SalesLine to a row with its name, quantity, unit and total price, a delete button
     * and an image loaded through a cache shared by all rows.
     */
    public class BasketAdapter extends RecyclerView.Adapter<BasketAdapter.BasketViewHolder> {
        String activityUnitTypeName;
        private List<SalesLine> mDataset;
        /**
         * With the default entry size of one, the cache holds at most 20 bitmaps and evicts the
         * least recently used one first.
         */
        LruCache<String, Bitmap> imageCache = new LruCache<>(20);

        OnBasketItemClickListener mListener;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class BasketViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView image;
            public TextView amount;
            public TextView unitPrice;
            public TextView totalPrice;
            public ImageButton deleteButton;

            public BasketViewHolder(View v) {
                super(v);

                name = v.findViewById(R.id.name);
                image = v.findViewById(R.id.image);
                amount = v.findViewById(R.id.amount);
                unitPrice = v.findViewById(R.id.unitPrice);
                totalPrice = v.findViewById(R.id.totalPrice);
                deleteButton = v.findViewById(R.id.deleteButton);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public BasketAdapter(List<SalesLine> myDataset, OnBasketItemClickListener listener) {

            mDataset = myDataset;
            this.mListener = listener;

            // Prices are labelled with the selected activity's unit type name, fixed when the
            // adapter is built; setUnitTypeName can replace it afterwards.
            activityUnitTypeName = getSalesData().selectedActivity.getDistributedPartUnitType().getUnitType().toString();
        }

        public BasketAdapter setUnitTypeName(String unitTypeName) {
            this.activityUnitTypeName = unitTypeName;
            return this;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public BasketAdapter.BasketViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_basket, parent, false);
            BasketViewHolder vh = new BasketViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(BasketViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            SalesLine salesLine = mDataset.get(position);

            // set name
            InventoryPartUnitType inventoryPartUnitType = InventoryPartRepository.readInventoryPartUnitType(getApp().getDb(), salesLine.getSelectedInventoryPartUnitType_id(), false);
            InventoryPart inventoryPart = inventoryPartUnitType.getInventoryPart();
            // The name falls back from the localized short name to getShortNameLang2 and then to
            // getShortName, moving on whenever the current value is null or empty.
            String name = inventoryPart.findLocalizedShortName(getActivity(), false);
            if (TextUtils.isEmpty(name)) {
                name = inventoryPart.getShortNameLang2();
                if (TextUtils.isEmpty(name)) {
                    name = inventoryPart.getShortName();
                }
            }
            holder.name.setText(name + "");

            // set amount and prices
            if (inventoryPartUnitType.getUnitType().isMonetaryType()) {
                // Monetary unit types show the bare quantity, while any other unit type appends
                // its name, e.g. "2" followed by a space and the unit name.
                holder.amount.setText(salesLine.getQuantity().toPlainString() + "");
            } else {
                holder.amount.setText(salesLine.getQuantity().toPlainString() + " " + inventoryPartUnitType.getUnitType().toString());
            }
            // Both prices use the activity's unit type name, not the line's own unit type.
            holder.unitPrice.setText(salesLine.getUnitPrice().toPlainString() + " " + this.activityUnitTypeName);
            holder.totalPrice.setText(salesLine.getTotalPrice().toPlainString() + " " + this.activityUnitTypeName);

            holder.deleteButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
                @Override
                public void internalOnClick(View v) {
                    if (mListener != null) {
                        // The line at the position captured at bind time is removed from the
                        // adapter's list before the listener is called; notifyDataSetChanged then
                        // rebinds every row, so each delete button gets its new position.
                        SalesLine salesLine = mDataset.remove(position);
                        mListener.onItemDeleted(salesLine);
                        notifyDataSetChanged();
                    }

                }
            });

            // The image is loaded only when the part has one; otherwise the image is cleared, so
            // the row does not keep what it showed before.
            if (inventoryPart.getImage_id() != null) {
                Utils.displayScaledImageAsync(holder.image, inventoryPart.getImage_id(), getApp().getDb(), imageCache);
            } else {
                holder.image.setImageDrawable(null);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // A null list counts as an empty basket.
            if (mDataset == null) {
                return 0;
            }

            return mDataset.size();
        }

    }

    /**
     * Called by BasketAdapter after a line has been removed from its list.
     */
    public interface OnBasketItemClickListener {
        public void onItemDeleted(SalesLine item);
    }
}
