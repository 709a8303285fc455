/*
 * Lists the sales activities that have a positive balance for the SmartCard program type as a
 * three-column grid of tiles, and lets the user pick one. The list is rebuilt on every resume from
 * the sales data shared through the base fragment. While the list is built, a progress overlay
 * blocks the screen. A tap can be stopped by a wallet-timeline check. Otherwise it stores the
 * chosen activity in that shared data and posts an ActivityListEvent so that subscribers can move
 * on. Card reads do nothing on this page.
 */
package com.cyraria.oneapp.activity.sales.fragments;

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
import com.cyraria.oneapp.activity.VoucherSalesActivity;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.ActivityListEvent;
import com.cyraria.oneapp.activity.sales.interfaces.OnAdapterItemClickListener;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.ItemOffsetDecoration;
import com.cyraria.oneapp.util.NoActivityAvailableException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;

public class SalesActivityListFragment extends BaseSalesFragment implements IPage {
	FrameLayout			progressFrame;
	RecyclerView		list;
	TextView			info;
	TextView			title;
	GridLayoutManager	layoutManager;
	/**
	 * Replaced by a new adapter on each prepareData call; the click listener reads it back to turn
	 * a tapped position into its list item.
	 */
	ActiviyAdapter		adapter;

	public SalesActivityListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_activity_list, container, false);
		list = (RecyclerView) v.findViewById(R.id.list);
		title = (TextView) v.findViewById(R.id.title);
		info = (TextView) v.findViewById(R.id.info);
		progressFrame = (FrameLayout) v.findViewById(R.id.progressFrame);
		layoutManager = new GridLayoutManager(getActivity(), 3);
		list.setLayoutManager(layoutManager);
		RecyclerView.ItemDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.sales_activity_list_item_offset);
		list.addItemDecoration(itemDecoration);
		return v;
	}

	/**
	 * Card reads are ignored while this page is shown.
	 */
	@Override public void onCardRead(NFCCardReader2 cr) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here means each return to the page re-reads the sales data and runs the
		// balance filter again.
		prepareData();
	}

	private void prepareData() {
		progressFrame.setVisibility(View.VISIBLE);
		// Returning true consumes every touch, so taps cannot reach the list under the overlay
		// while it is shown.
		progressFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		SalesDataHolder sales = getSalesData();
		// With no sales data, no items are built and the overlay is simply hidden, so the list
		// keeps whatever adapter it had before.
		if (sales != null) {
			List<ActivityListItem> items = new ArrayList<>();
			List<ActivityDesc> availableActivity;
			try {
				// When the filter throws, the fail dialog shows the exception message in brackets,
				// the overlay is hidden and the method returns early, so the adapter and the
				// info/title views keep their previous state.
				availableActivity = sales.filterActivityDescByProgramTypeWithPositiveBalance(getApp(), ProgramType.SmartCard);
			} catch (NoActivityAvailableException e) {
				DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.there_is_no_available_activity_to_list) + " [" + e.getMessage() + "]");
				progressFrame.setVisibility(View.GONE);
				return;
			}
			for (ActivityDesc ad : availableActivity) {
				ActivityListItem item = new ActivityListItem();
				item.activityDesc = ad;
				InventoryPart part = ad.getDistributedPartUnitType().getInventoryPart();
				item.iput = ad.getDistributedPartUnitType();
				item.detail = ad.toString();
				// The name is left empty, so each tile shows only the activity's toString text,
				// and the text passed on click is also empty.
				item.name = "";
				Image imageEntity = part.getImage();
				if (imageEntity != null && imageEntity.getImage() != null) {
					// The stored bytes are decoded into a bitmap here; a null image stays null and
					// makes the tile use the default drawable.
					item.image = BitmapFactory.decodeByteArray(imageEntity.getImage(), 0, imageEntity.getImage().length);
				} else {
					item.image = null;
				}
				items.add(item);
			}
			// The filter can return an empty list without throwing; in that case the info text
			// replaces the title, and an empty adapter is still set.
			if (items.size() == 0) {
				info.setVisibility(View.VISIBLE);
				title.setVisibility(View.GONE);
			} else {
				info.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
			}
			setAdapterData(items);
		}
		progressFrame.setVisibility(View.GONE);
	}

	private void setAdapterData(List<ActivityListItem> items) {
		adapter = new ActiviyAdapter(items, new OnAdapterItemClickListener() {
			@Override
			public void onItemClicked(int position, String text) {
				SalesDataHolder sales = getSalesData();
				ActivityDesc selectedProduct = adapter.getItem(position).activityDesc;

				// When the client setting asks for wallet-timeline validation, an invalid timeline
				// for the tapped activity ends the tap with nothing selected.
				if (ClientSettingRepository.getValidateWalletTimeline(getApp().getAppDb())) {
					if (!VoucherSalesActivity.isWalletTimelineValid(getActivity(), selectedProduct, false)) {
						return;
					}
				}
				// Lines in the current sale are cleared only when an activity was already
				// selected, so lines added under the earlier choice do not carry over to the new
				// one.
				if (sales.selectedActivity != null) sales.currentSales.getSalesLines().clear();
				sales.selectedActivity = selectedProduct;
				// The event goes out only for a non-null selection and carries this page's type.
				if (sales.selectedActivity != null) EventBus.getDefault().post(new ActivityListEvent(1, getType()));
			}
		});
		list.setAdapter(adapter);
	}

	@Override public FragmentType getType() {
		return FragmentType.SALES_ACTIVITY_LIST_PAGE;
	}

	private class ActiviyAdapter extends RecyclerView.Adapter<ActiviyAdapter.ItemViewHolder> {
		private List<ActivityListItem> mDataset;

		public void setData(List<ActivityListItem> items) {
			mDataset = items;
		}

		OnAdapterItemClickListener mlistener;

		/**
		 * Any index outside 0 to size-1 gives null; with three items, index 3 or -1 returns null.
		 */
		public ActivityListItem getItem(int index) {
			if (index < 0 || index > mDataset.size() - 1) return null;
			else return mDataset.get(index);
		}

		public ActiviyAdapter(List<ActivityListItem> myDataset, OnAdapterItemClickListener listener) {
			mlistener = listener;
			mDataset = myDataset;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sales_activity_list, parent, false);
			ItemViewHolder vh = new ItemViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			ActivityListItem data = mDataset.get(position);
			holder.name.setText(data.name);
			holder.detail.setText(data.detail);
			// A null bitmap falls back to the default item drawable, so a recycled holder never
			// keeps another row's image.
			if (data.image == null) {
				holder.image.setImageResource(R.drawable.default_item_black);
			} else {
				holder.image.setImageBitmap(data.image);
			}
		}

		@Override
		public int getItemCount() {
			// A null dataset counts as zero rows.
			return mDataset == null ? 0 : mDataset.size();
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public TextView			name;
			public AutofitTextView	detail;
			public ImageView		image;

			public ItemViewHolder(View itemView) {
				super(itemView);
				name = (TextView) itemView.findViewById(R.id.name);
				detail = (AutofitTextView) itemView.findViewById(R.id.detail);
				image = (ImageView) itemView.findViewById(R.id.image);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// laid out or removed; getItem maps that to null.
				mlistener.onItemClicked(getAdapterPosition(), name.getText().toString());
			}
		}
	}

	public class ActivityListItem {
		public ActivityDesc				activityDesc;
		public Bitmap					image;
		public String					name;
		public String					detail;
		public InventoryPartUnitType	iput;
	}
}
