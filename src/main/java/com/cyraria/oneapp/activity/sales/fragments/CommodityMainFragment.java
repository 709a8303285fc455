/*
 * Shows the commodity catalogue for the current sale as one tab per category over a ViewPager. It
 * can swap that pager for a search panel or an embedded barcode reader in the same screen. On
 * start it registers on the EventBus and fills the shared SalesDataHolder's category and barcode
 * maps in a background task if the category map is still empty, then builds the tabs with the
 * "all" tab first. Scanned codes and search requests arrive as EventBus events, and totals and the
 * customer's wallet balance are refreshed on each resume.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.client.android.BeepManager;
import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.SimpleQRReadWithControlsFragment;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.ActionMenuEvent;
import com.cyraria.oneapp.activity.models.events.CommodityListEvent;
import com.cyraria.oneapp.activity.models.events.CommoditySearchEvent;
import com.cyraria.oneapp.activity.models.events.QRReadEvent;
import com.cyraria.oneapp.activity.sales.SearchBarView;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.SalesBasketRepository2;
import com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.security.LoginInfo;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CommodityMainFragment extends BaseSalesFragment implements IPage {
	ImageButton commoditiySearchButton;
	LinearLayout summaryButton;
	TextView subTotal, pcsLabel, customerBalance, remaining;
	FrameLayout searchContentFrame;


	/**
	 * The visibility of pager, searchBar and qrFrame also serves as the screen's mode state: the
	 * show and remove methods below check it to skip repeated work, so change it together with the
	 * matching child fragment.
	 */
	ViewPager pager;
	TabLayout tabs;
	FrameLayout progress;

	SearchBarView searchBar;
	FrameLayout qrFrame;

	protected BeepManager beepManager;

	// Required empty public constructor
	public CommodityMainFragment() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v= inflater.inflate(R.layout.fragment_commodity_main, container, false);
		pager = (ViewPager)v.findViewById(R.id.pager);
		tabs = (TabLayout)v.findViewById(R.id.tabs);
		progress = (FrameLayout)v.findViewById(R.id.progressFrame);
		subTotal = (TextView)v.findViewById(R.id.subTotal);
		pcsLabel = (TextView)v.findViewById(R.id.pcsLabel);
		summaryButton = (LinearLayout)v.findViewById(R.id.summaryButton);
		customerBalance = (TextView)v.findViewById(R.id.customerBalance);
		remaining = (TextView)v.findViewById(R.id.remaining);
		searchBar = (SearchBarView)v.findViewById(R.id.searchBar);
		searchContentFrame = (FrameLayout)v.findViewById(R.id.searchContentFrame);
		commoditiySearchButton = (ImageButton)v.findViewById(R.id.commoditiySearchButton);
		qrFrame = (FrameLayout)v.findViewById(R.id.qrFrame);

		searchBar.setVisibility(View.GONE);

		summaryButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
			@Override
			public void internalOnClick(View v) {
				// 30: show the sales summary
				EventBus.getDefault().post(new CommodityListEvent(30, getType()));
			}
		});

		// Starts in catalogue mode with the reader and search hidden and the pager shown, so the
		// first showSearchFrame or showEmbeddedQRReader call gets past its visibility guard.
		qrFrame.setVisibility(View.GONE);
		searchBar.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);
		setListeners();
		return v;
	}

	/**
	 * Wires the moves between modes: cancelling search or touching any tab returns to the pager,
	 * and the search button opens an empty search panel. A submitted query is broadcast as a
	 * CommoditySearchEvent, which the search result fragment receives while it is resumed.
	 */
	private void setListeners(){
		searchBar.setCancelSearchButtonListener(new ComponentHelper.DuplicateSafeOnClickListener() {
			@Override
			public void internalOnClick(View v) {
				showCommoditiyFrame();
			}
		});

		commoditiySearchButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
			@Override
			public void internalOnClick(View v) {
				showSearchFrame();
			}
		});
		searchBar.setSearchClickListener(new SearchBarView.OnSearchActionListener() {
			@Override
			public void onSearch(String searchData) {
				// 1: run a search
				EventBus.getDefault().post(new CommoditySearchEvent(1, searchData, getType()));
			}
		});

		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showCommoditiyFrame();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			// Reselect is handled as well, because onTabSelected does not fire when the user taps
			// the tab that is already current while search or the reader is open.
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				showCommoditiyFrame();
			}
		});
	}

	/**
	 * Returns to the pager and does nothing if it is already shown. Each remove call checks its
	 * own frame's visibility first, so it returns at once when that mode isn't open.
	 */
	public void showCommoditiyFrame(){
		if (pager.getVisibility() == View.VISIBLE){
			return;
		}
		pager.setVisibility(View.VISIBLE);
		removeEmbeddedQRReader();
		removeSearchFragment();
	}

	public void showSearchFrame(){
		showSearchFrame(null);
	}

	/**
	 * Opens search in place of the pager and closes the reader. With non-empty data, the new
	 * result fragment runs that query itself when it starts; otherwise it waits for a query from
	 * the search bar. The fragment is tagged "searchFrag" so that removeSearchFragment can find
	 * it.
	 */
	public void showSearchFrame(String data){
		if (searchBar.getVisibility() == View.VISIBLE){
			return;
		}
		searchBar.setVisibility(View.VISIBLE);
		pager.setVisibility(View.GONE);
		removeEmbeddedQRReader();

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		CommoditySearchResultFragment search;
		if (!TextUtils.isEmpty(data)){
			search = CommoditySearchResultFragment.initializeWith(data);
		}
		else{
			search = new CommoditySearchResultFragment();
		}

		transaction.replace(R.id.searchContentFrame, search, "searchFrag");
		transaction.commit();
	}

	/**
	 * Shows the barcode reader in qrFrame in place of the pager and closes any open search first.
	 * The reader's result comes back as a QRReadEvent, which onQRReadEvent handles.
	 */
	public void showEmbeddedQRReader(){
		if (qrFrame.getVisibility() == View.VISIBLE){
			return;
		}
		qrFrame.setVisibility(View.VISIBLE);
		pager.setVisibility(View.GONE);
		removeSearchFragment();

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		SimpleQRReadWithControlsFragment qrFragment = SimpleQRReadWithControlsFragment.getInstance(true, true, "PLEASE SCAN PRODUCT BARCODE", 20.0F);

		transaction.replace(R.id.qrFrame, qrFragment, "qrFrag");
		transaction.commit();
	}

	/**
	 * Hides the frame and detaches the fragment found under the tag "qrFrag". The transaction is
	 * still committed, empty, when no fragment has that tag.
	 */
	public void removeEmbeddedQRReader(){
		if (qrFrame.getVisibility() != View.VISIBLE){
			return;
		}
		qrFrame.setVisibility(View.GONE);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		SimpleQRReadWithControlsFragment qrFragment = (SimpleQRReadWithControlsFragment)fm.findFragmentByTag("qrFrag");
		if (qrFragment != null){
			transaction.remove(qrFragment);
		}
		transaction.commit();
	}

	public void removeSearchFragment(){
		if (searchBar.getVisibility() != View.VISIBLE){
			return;
		}
		searchBar.setVisibility(View.GONE);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		CommoditySearchResultFragment search = (CommoditySearchResultFragment)fm.findFragmentByTag("searchFrag");
		if (search != null){
			transaction.remove(search);
		}
		transaction.commit();
	}

	/**
	 * Registered from start to stop, so reader and search events are received only while this page
	 * is visible. setData runs on every start but reloads from the database only when the category
	 * map is missing or empty.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);

		setData();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Totals are recomputed on each resume, so basket changes made while another page was in front
	 * are shown here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resetTotalDataViews();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Queries the commodities for the selected activity and the logged-in member on a background
	 * thread and indexes them into the holder's two maps. onPostExecute then builds the tabs and
	 * hides the progress frame, which is shown for the whole run.
	 */
	private class GetCommodityDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			tabs.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			pager.setOffscreenPageLimit(0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			SalesDataHolder holder = getSalesData();
			LoginInfo loginInfo = getApp().getLoginInfo();
			holder.allCommodities = SalesBasketRepository2.findCommoditiesBy(getActivity(), getApp().getDb(), holder.selectedActivity.getId(), loginInfo.getMemberId(), null, null);

			// Both maps are recreated on every run, so a reload drops entries left over from an
			// earlier load.
			holder.itemHashByCategory = new HashMap<>();
			holder.itemHashByBarcode = new HashMap<>();
			for (SalesBasketItemHeader shbdp : holder.allCommodities) {
				String category;
				if (StringUtils.isBlank(shbdp.getCategory())){
					category = getString(R.string.category_others);
				}
				else{
					category = shbdp.getCategory();
				}


				// Each category key collects its items in load order. For example, items A
				// (Drinks), B (blank category) and C (Drinks) give Drinks=[A, C] and the "others"
				// label=[B].
				List<SalesBasketItemHeader> categoryList = holder.itemHashByCategory.get(category);
				if (categoryList == null){
					categoryList = new ArrayList<>();
					holder.itemHashByCategory.put(category, categoryList);
				}

				categoryList.add(shbdp);


				String commodityBarcode;
				// A null barcode is stored under the empty key so the item still gets an entry;
				// onVoucherScanned never looks that key up because it returns early on empty
				// input.
				if (shbdp.getBarcode() == null){
					commodityBarcode = "";
				}
				else {
					commodityBarcode = shbdp.getBarcode();
				}
				List<SalesBasketItemHeader> barcodeList = holder.itemHashByBarcode.get(commodityBarcode);
				if (barcodeList == null){
					barcodeList = new ArrayList<>();
					holder.itemHashByBarcode.put(commodityBarcode, barcodeList);
				}

				barcodeList.add(shbdp);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			showData();
			progress.setVisibility(View.GONE);
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Resolves a scanned code through itemHashByBarcode. No match shows an error dialog, and
	 * exactly one match becomes the selected item and posts the open event. Two or more matches
	 * open the search panel with the code already filled in, and SearchTask then returns that same
	 * barcode list as its result.
	 */
	private void onVoucherScanned(String barcode){
		if (TextUtils.isEmpty(barcode)){
			return;
		}
		SalesDataHolder holder = getSalesData();
		List<SalesBasketItemHeader> itemsFound = holder.itemHashByBarcode.get(barcode);
		if (itemsFound == null || itemsFound.size() == 0){
			DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), "No such item");
		}
		else if (itemsFound.size() == 1){
			holder.selectedSalesItem = itemsFound.get(0);
			// 2: open the selected item
			EventBus.getDefault().post(new CommodityListEvent(2, getType()));
		}
		else{
			// setSearchText only fills the bar; the query itself is run by the new result fragment
			// from its initial data.
			searchBar.setSearchText(barcode);
			showSearchFrame(barcode);
		}
	}

	/**
	 * Skips when there is no sales data yet. The subtotal is the sum of the current sales lines,
	 * and the item count is the number of those lines. Each amount is shown with toPlainString, so
	 * it has no exponent, followed by the selected activity's unit type.
	 */
	private void resetTotalDataViews(){
		SalesDataHolder holder = getSalesData();
		if (holder == null){
			return;
		}

		String unitType = holder.selectedActivity.getDistributedPartUnitType().getUnitType().toString();
		BigDecimal cost = holder.getTotalAmountFromCurrentSalesLines();
		subTotal.setText(cost.toPlainString() + " " + unitType);
		pcsLabel.setText(holder.currentSales.getSalesLines().size() + " item(s)");

		// The wallet value read at checkout start is keyed by activity id, and this reads the
		// entry for the selected activity. The remaining figure is derived from that wallet and
		// the current subtotal.
		NFCCardReader2.WalletData walletData = holder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(holder.selectedActivity.getId());
		customerBalance.setText(walletData.getAvailableAmount().toPlainString() + " " + unitType);
		BigDecimal remainingCost = walletData.getRemainingAmount(cost);
		remaining.setText(remainingCost.toPlainString() + " " + unitType);

	}

	/**
	 * Starts the loading task when the category map is missing or empty; otherwise it reuses the
	 * maps already held in the shared holder and only rebuilds the tabs.
	 */
	private void setData(){
		SalesDataHolder data = getSalesData();
		if ((data.itemHashByCategory == null || data.itemHashByCategory.size() == 0) || (data.itemHashByBarcode == null && data.itemHashByBarcode.size()==0)){
			GetCommodityDataTask getCommodityData = new GetCommodityDataTask();
			getCommodityData.execute();
		}
		else{
			showData();
		}
	}

	/**
	 * Builds the tab list by sorting the category labels and moving the "all" label to the front,
	 * removing it first so it never appears twice. The "all" entry is then mapped to
	 * allCommodities. For example, keys {Snacks, Drinks, All} become [All, Drinks, Snacks].
	 */
	private void showData(){
		SalesDataHolder data = getSalesData();
		if (data.itemHashByCategory == null) {
			return;
		}

		List<String> categories = new ArrayList<>(data.itemHashByCategory.keySet());

		Collections.sort(categories);
		categories.remove(getString(R.string.category_all));
		categories.add(0, getString(R.string.category_all));

		data.itemHashByCategory.put(getString(R.string.category_all), data.allCommodities);

		// The adapter is given the child fragment manager, so each tab's CommoditySubFragment is
		// owned by this fragment.
		CommodityPagerAdapter adapter = new CommodityPagerAdapter(getChildFragmentManager(), categories);
		pager.setAdapter(adapter);
		tabs.setupWithViewPager(pager);
	}

	@Override
	public FragmentType getType() {
		return FragmentType.SALES_COMMODITY_LIST_PAGE;
	}

	@Override
	public void onCardRead(NFCCardReader2 card) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

	}

	/**
	 * State 1 of an action-menu event opens the embedded reader, and other states are ignored
	 * here.
	 */
	@Subscribe
	public void onSearchActionMenuEvent(ActionMenuEvent menuEvent){
		if (menuEvent.state == 1){
			showEmbeddedQRReader();
		}
	}

	/**
	 * Cancel returns to the pager, and a completed read passes the decoded text to
	 * onVoucherScanned. Other states are ignored.
	 */
	@Subscribe
	public void onQRReadEvent(QRReadEvent qrReadEvent){
		if (qrReadEvent.state == QRReadEvent.QR_READ_CANCEL){
			showCommoditiyFrame();
		}
		else if (qrReadEvent.state == QRReadEvent.QR_READ_COMPLETE){
			onVoucherScanned(qrReadEvent.message);
		}
	}

	/**
	 * Gives one page per category label, in list order, and each page is a CommoditySubFragment
	 * created for that label, which is also the tab title.
	 */
	public static class CommodityPagerAdapter extends FragmentPagerAdapter {
		List<String> categoryList;

		public CommodityPagerAdapter(FragmentManager fm, List<String> categoryList) {
			super(fm);
			this.categoryList = categoryList;
		}

		@Override
		public int getCount() {
			if (categoryList == null) {
				return 0;
			}
			return categoryList.size();
		}

		@Override
		public CommoditySubFragment getItem(int position) {
			if (categoryList != null && position < categoryList.size()) {
				return CommoditySubFragment.newInstance(categoryList.get(position));
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return categoryList.get(position);
		}
	}

}
