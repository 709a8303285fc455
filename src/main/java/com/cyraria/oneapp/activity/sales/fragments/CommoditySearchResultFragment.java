/*
 * Shows commodity search results in a three-column grid and lets the user pick one. A query comes
 * either from initializeWith, run on each start, or from a CommoditySearchEvent received while the
 * fragment is resumed. Each query runs a SearchTask over the shared SalesDataHolder's barcode map
 * and commodity list. Picking an item stores it in the holder as the selected item and posts a
 * CommodityListEvent.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CommodityListEvent;
import com.cyraria.oneapp.activity.models.events.CommoditySearchEvent;
import com.cyraria.oneapp.activity.sales.adapters.CommodityAdapter;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.ItemOffsetDecoration;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommoditySearchResultFragment extends BaseSalesFragment implements IPage {
	RecyclerView list;
	GridLayoutManager layoutManager;
	FrameLayout progressFrame;
	TextView infoText;

	String initialSearchData;

	public CommoditySearchResultFragment() {


	}

	/**
	 * Creates a fragment that searches for the given text as soon as it starts; the text is kept
	 * in a plain field rather than in the arguments Bundle.
	 */
	public static CommoditySearchResultFragment initializeWith(String initialSearchData){
		CommoditySearchResultFragment fragment = new CommoditySearchResultFragment();
		fragment.initialSearchData = initialSearchData;
		return fragment;
	}

	private final String INITIAL_DATA = "INITIAL_DATA";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_commodity_search_result, container, false);


		list = (RecyclerView)view.findViewById(R.id.list);
		progressFrame = (FrameLayout)view.findViewById(R.id.progressFrame);
		infoText = (TextView)view.findViewById(R.id.infoText);

		layoutManager = new GridLayoutManager(getActivity(), 3);
		list.setLayoutManager(layoutManager);
		ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.commodity_item_offset);
		list.addItemDecoration(itemDecoration);
		// Before any search the info text is shown and the grid is hidden; INVISIBLE keeps the
		// grid's space in the layout.
		infoText.setVisibility(View.VISIBLE);
		list.setVisibility(View.INVISIBLE);

		return view;
	}

	/**
	 * Registered only between resume and pause, so a search posted while this fragment is paused
	 * is not received.
	 */
	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSearchTriggered(CommoditySearchEvent event) {
		// 1: run a search
		if (event.state == 1) {
			setData(event.message);
		}
	}

	/**
	 * The initial query runs on every start, so coming back to this fragment repeats the search.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!TextUtils.isEmpty(initialSearchData)){
			setData(initialSearchData);
		}
	}

	private void setAdapterData(){

	}

	/**
	 * Empty queries are ignored, so the previous results stay on screen.
	 */
	private void setData(String data){
		if (TextUtils.isEmpty(data)){
			return;
		}
		SearchTask task = new SearchTask(data);
		task.execute();

	}

	@Override
	public FragmentType getType() {
		return FragmentType.SALES_COMMODITY_SEARCH_PAGE;
	}

	@Override
	public void onCardRead(NFCCardReader2 card) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

	}

	/**
	 * An exact barcode match wins: when itemHashByBarcode has a non-empty list for the text, that
	 * list is returned as it is. Otherwise each commodity is checked by a case-insensitive
	 * substring match against the short name, then the second short name, then the translated
	 * text. For example, "cola" matches an item whose short name is "Coca-Cola".
	 */
	private class SearchTask extends AsyncTask<Void, List<SalesBasketItemHeader>, List<SalesBasketItemHeader>> {
		String searchData;

		public SearchTask(String data) {
			this.searchData = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressFrame.setVisibility(View.VISIBLE);
			infoText.setVisibility(View.INVISIBLE);
			list.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List<SalesBasketItemHeader> doInBackground(Void... params) {
			if (TextUtils.isEmpty(searchData)){
				return null;
			}

			SalesDataHolder holder = getSalesData();

			List<SalesBasketItemHeader> resultList = holder.itemHashByBarcode.get(searchData);
			if (resultList != null && resultList.size() != 0){
				return resultList;
			}

			resultList = new ArrayList<>();

			// The continue after each hit adds an item at most once even when several of its
			// fields match.
			for (SalesBasketItemHeader item : holder.allCommodities) {

				if (!TextUtils.isEmpty(item.getInventoryPartShortName())){
					if (item.getInventoryPartShortName().toLowerCase().contains(searchData.toLowerCase())){
						resultList.add(item);
						continue;
					}
				}

				if (!TextUtils.isEmpty(item.getInventoryPartShortName2())){
					if (item.getInventoryPartShortName2().toLowerCase().contains(searchData.toLowerCase())){
						resultList.add(item);
						continue;
					}
				}

				if (!TextUtils.isEmpty(item.getTranslatedLanguage())){
					if (item.getTranslatedLanguage().toLowerCase().contains(searchData.toLowerCase())){
						resultList.add(item);
						continue;
					}
				}
			}

			return resultList;
		}

		@Override
		protected void onPostExecute(List<SalesBasketItemHeader> salesBasketItemHeaders) {
			// Null and empty results both show the no-result text; the progress frame is hidden in
			// either branch.
			if (salesBasketItemHeaders == null || salesBasketItemHeaders.size()==0){
				infoText.setText(R.string.no_result);
				infoText.setVisibility(View.VISIBLE);
				list.setVisibility(View.INVISIBLE);
			}
			else{
				// A new adapter replaces the previous one for every non-empty result.
				CommodityAdapter adapter = new CommodityAdapter(getApp().getDb(), salesBasketItemHeaders, new CommodityAdapter.OnItemSelectListener() {
					@Override
					public void onItemSelect(SalesBasketItemHeader selectedSalesItem, int selectedPosition) {
						getSalesData().selectedSalesItem = selectedSalesItem;
						// 2: open the selected item
						EventBus.getDefault().post(new CommodityListEvent(2, getType()));
					}
				});
				list.setAdapter(adapter);
				list.setVisibility(View.VISIBLE);
				infoText.setText(R.string.enter_commodity_info_to_search_box_above);
				infoText.setVisibility(View.INVISIBLE);
			}
			progressFrame.setVisibility(View.GONE);
			super.onPostExecute(salesBasketItemHeaders);
		}
	}
}
