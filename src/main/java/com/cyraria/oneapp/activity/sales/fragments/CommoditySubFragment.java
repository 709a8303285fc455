/*
 * Shows the commodities of one sales category as a three-column grid and records which one the
 * user picks. newInstance puts the category name in the argument bundle, and onCreate reads it
 * back. Each onResume builds a fresh CommodityAdapter from the shared sales data's
 * itemHashByCategory map. A selection stores the item in that shared sales data and posts a
 * CommodityListEvent on the default EventBus, tagged with this page's FragmentType.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CommodityListEvent;
import com.cyraria.oneapp.activity.sales.adapters.CommodityAdapter;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.ItemOffsetDecoration;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CommoditySubFragment extends BaseSalesFragment implements IPage {

    /**
     * Bundle key written by newInstance and read back by onCreate.
     */
    private static final String PARAM_COMMODITY_CATEGORY = "PARAM_COMMODITY_CATEGORY";

    GridLayoutManager layoutManager;

    RecyclerView list;
    FrameLayout progressFrame;

    /**
     * Stays null until onCreate finds it in the arguments. A null or empty name makes
     * setAdapterData skip building an adapter, so the grid stays empty.
     */
    String categoryName = null;

    public CommoditySubFragment() {
    }

    /**
     * The category goes into the arguments bundle rather than only a field, so it is still there
     * when the framework recreates the fragment through the no-argument constructor.
     */
    public static CommoditySubFragment newInstance(String categoryName){
        CommoditySubFragment fragment = new CommoditySubFragment();

        final Bundle args = new Bundle();
        args.putString(PARAM_COMMODITY_CATEGORY, categoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment built with the plain constructor has no arguments, so categoryName stays
        // null.
        if (getArguments() != null) {
            categoryName = getArguments().getString(PARAM_COMMODITY_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_sub_commodity, container, false);

        list = (RecyclerView) view.findViewById(R.id.list);
        progressFrame = (FrameLayout) view.findViewById(R.id.progressFrame);

        // set grid of 3 columns
        layoutManager = new GridLayoutManager(getActivity(), 3);
        list.setLayoutManager(layoutManager);
        // Setup decoration for gird item spacing
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.commodity_item_offset);
        list.addItemDecoration(itemDecoration);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is rebuilt on every resume, so the grid shows the map's current contents
        // after returning from another page. This relies on onCreateView having already assigned
        // list.
        setAdapterData();
    }


    private void setAdapterData(){
        if (!TextUtils.isEmpty(categoryName)){
            CommodityAdapter adapter;

            // A category missing from the map yields null, and that null is handed to the adapter
            // unchanged.
            List<SalesBasketItemHeader> categoryCommodities = getSalesData().itemHashByCategory.get(categoryName);

            adapter = new CommodityAdapter(getApp().getDb(), categoryCommodities, new CommodityAdapter.OnItemSelectListener() {
                @Override
                public void onItemSelect(SalesBasketItemHeader selectedSalesItem, int position) {
                    // The item is stored before the event is posted, so the shared holder already
                    // contains it when a subscriber receives the event.
                    getSalesData().selectedSalesItem = selectedSalesItem;
                    EventBus.getDefault().post(new CommodityListEvent(2, getType()));
                }
            });
            list.setAdapter(adapter);

        }
    }

    @Override
    public FragmentType getType() {
        return FragmentType.SALES_COMMODITY_SUB_LIST_PAGE;
    }

    /**
     * Card reads are ignored on this page. Nothing is read and nothing is thrown.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }
}
