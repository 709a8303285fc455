/*
 * Shows the lines of the sales record picked on the history page: the selected date, one row per
 * line with part name, image, quantity, unit price and total, and a subtotal. Every figure is
 * scaled to the decimal places of the activity found through the first line. Each resume reloads
 * this from the shared history page data. The subtotal is summed on a background task. Back posts
 * a SalesHistoryEvent. Print hands the selected sales to the TSPL print helper. Progress comes
 * back as PrintStatusEvents, received only between onResume and onPause, and these drive a
 * progress overlay through a main-looper handler whose pending messages are dropped when the view
 * is destroyed.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.SalesHistoryEvent;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.events.PrintStatusEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.TSPLPrintHelper;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SalesHistoryLineDetailFragment extends BaseSalesFragment implements IPage {
	TextView				subTotalPrice;
	TextView				subTotalUnitType;
	TextView				selectedDate;
	RecyclerView			list;
	ImageButton				backButton;
	Button					printReportButton;
	SalesDetailAdapter		adapter;
	LinearLayoutManager		layoutManager;
	/**
	 * Set in setData from the activity's unit type before the subtotal task starts and the adapter
	 * is built; both read this field for rounding.
	 */
	int						decimalPlaces;
	FrameLayout				printProgressFrame;
	TextView				printProgressMessage;
	/**
	 * Bound to the main looper; it carries print-status UI updates and the delayed overlay hides,
	 * and it is emptied in onDestroyView.
	 */
	Handler					handler;
	TSPLPrintHelper			mTsplPrintHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sales_history_line_detail, container, false);
		backButton = (ImageButton) v.findViewById(R.id.backButton);
		printReportButton = (Button) v.findViewById(R.id.printReportButton);
		subTotalPrice = (TextView) v.findViewById(R.id.subTotalPrice);
		subTotalUnitType = (TextView) v.findViewById(R.id.subTotalUnitType);
		selectedDate = (TextView) v.findViewById(R.id.selectedDate);
		list = (RecyclerView) v.findViewById(R.id.list);
		printProgressFrame = (FrameLayout) v.findViewById(R. id.printProgressFrame);
		printProgressMessage = (TextView) v.findViewById(R.id.printProgressMessage);
		handler = new Handler(getActivity().getMainLooper());
		mTsplPrintHelper = new TSPLPrintHelper((AppCompatActivity) getActivity(), getApp());
		// Rows never change the list's own size, so RecyclerView can skip re-measuring the list
		// when the adapter content changes.
		list.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		list.setLayoutManager(layoutManager);
		setListeners();
		return v;
	}

	public void setListeners() {
		backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
			@Override public void internalOnClick(View v) {
				EventBus.getDefault().post(new SalesHistoryEvent(2));
			}
		});
		printReportButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
			@Override public void internalOnClick(View v) {
				SalesDataHolder.SalesHistoryPageData data = getSalesData().getSalesHistoryPageData();
				List<SalesLine> salesLines = data.selectedSales.getSalesLines();

				// Printing needs at least one line and an activity found from the first line's
				// activity id; if either is missing, the click does nothing.
				if (salesLines != null && salesLines.size() > 0) {
					List<ActivityDesc> activities = ActivityDescRepository.findActivityDescs(
							getApp().getDb(),
							salesLines.get(0).getActivity_id(),
							null, true, null);

					if (activities != null && activities.size() > 0) {
						ActivityDesc activity = activities.get(0);
						Date date = data.selectedDate;
						if (date == null) // If not set, default to today
							date = new Date();

						// The message is reset before each print so the overlay does not start
						// with text left from an earlier run.
						printProgressMessage.setText(R.string.processing);
						mTsplPrintHelper.printSalesDetailedReportSlip(data.selectedSales, activity, date, null);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means print statuses posted while the page
		// is paused are not delivered to it.
		EventBus.getDefault().register(this);
		setData();
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Print updates still pending for this view are dropped with it.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private void setData() {
		SalesDataHolder.SalesHistoryPageData data = getSalesData().getSalesHistoryPageData();
		selectedDate.setText(data.getSelectedDateOriginalString());
		List<SalesLine> salesLines = data.selectedSales.getSalesLines();

		// With no lines or no matching activity, the subtotal, unit type label and list are left
		// untouched.
		if (salesLines != null && salesLines.size() > 0) {
			List<ActivityDesc> activities = ActivityDescRepository.findActivityDescs(
					getApp().getDb(),
					salesLines.get(0).getActivity_id(),
					null, true, null);

			if (activities != null && activities.size() > 0) {
				ActivityDesc activity = activities.get(0);
				UnitType unitType = activity.getDistributedPartUnitType().getUnitType(); // activity unit type
				// This must be set before execute, because doInBackground reads decimalPlaces when
				// it runs.
				decimalPlaces = unitType.getDecimalPlaces();
				CalculateSubTotalTask task = new CalculateSubTotalTask(salesLines);
				task.execute();
				subTotalUnitType.setText(unitType.getDisplayName());
				adapter = new SalesDetailAdapter(getActivity(), salesLines, activity);
				list.setAdapter(adapter);
			}
		}
	}

	@Override
	public FragmentType getType() {
		return FragmentType.SALES_HISTORY_LINE_DETAIL_PAGE;
	}

	@Override public void onCardRead(NFCCardReader2 cr) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
		// Do nothing;
	}

	private class CalculateSubTotalTask extends AsyncTask<Void, Void, BigDecimal> {
		List<SalesLine> lines;

		CalculateSubTotalTask(List<SalesLine> lines) {
			this.lines = lines;
		}

		@Override
		protected BigDecimal doInBackground(Void... params) {
			// Each line total is rounded HALF_UP to decimalPlaces before adding, so the sum
			// matches the rounded row totals. With 2 places, 1.005 and 2.335 give 1.01 + 2.34 =
			// 3.35, where rounding the raw sum 3.340 would give 3.34.
			BigDecimal subTotal = BigDecimal.ZERO.setScale(decimalPlaces, RoundingMode.HALF_UP);
			for (SalesLine l : lines) {
				subTotal = subTotal.add(l.getTotalPrice().setScale(decimalPlaces, RoundingMode.HALF_UP));
			}
			return subTotal;
		}

		@Override
		protected void onPostExecute(BigDecimal bigDecimal) {
			super.onPostExecute(bigDecimal);
			// Runs on the main thread after the background sum; toPlainString keeps the text free
			// of exponent notation.
			subTotalPrice.setText(bigDecimal.toPlainString());
		}
	}

	public class SalesDetailAdapter extends RecyclerView.Adapter<SalesDetailAdapter.SalesDetailViewHolder> {
		private List<SalesLine>	mDataset;
		SQLiteUserDatabaseWrapper db;
		SQLiteAppDatabaseWrapper appDb;
		Context	ctx;
		/**
		 * With the default entry size, the cache holds up to 20 bitmaps and evicts the least
		 * recently used; it is shared by every row bound through this adapter.
		 */
		LruCache<String, Bitmap> imageCache = new LruCache<>(20);
		ActivityDesc currentActivity;
		/**
		 * Unit and total prices are suffixed with this unit type's display name, while quantities
		 * use each line's own part unit type.
		 */
		UnitType activityUnitType;

		public SalesDetailAdapter(Context ctx, List<SalesLine> myDataset, ActivityDesc currentActivity) {
			mDataset = myDataset;
			db = getApp().getDb();
			appDb = getApp().getAppDb();
			this.ctx = ctx;
			this.currentActivity = currentActivity;
			activityUnitType = currentActivity.getDistributedPartUnitType().getUnitType();
		}

		@Override
		public SalesDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_sales_history_detail, parent, false);
			SalesDetailViewHolder vh = new SalesDetailViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(SalesDetailViewHolder holder, int position) {
			SalesLine data = mDataset.get(position);
			// The part unit type is read from the user database on every bind, once per row shown.
			InventoryPartUnitType iput = InventoryPartRepository.readInventoryPartUnitType(db, data.getSelectedInventoryPartUnitType_id(), false);
			InventoryPart part = iput.getInventoryPart();
			holder.name.setText(part.findLocalizedShortName(ctx, false));
			holder.totalPrice.setText(data.getTotalPrice().setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString() + " " + activityUnitType.getDisplayName());
			holder.unitPrice.setText(data.getUnitPrice().setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString() + " " + activityUnitType.getDisplayName());
			// The quantity is scaled with the activity's decimal places as well, not with the
			// places of the line's own unit type.
			holder.amount.setText(data.getQuantity().setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString() + " " + iput.getUnitType().toString());

			// When the part has no image, the image is cleared, so the row does not keep what the
			// recycled holder last showed.
			if (part.getImage_id() != null) Utils.displayScaledImageAsync(holder.image, part.getImage_id(), db, imageCache);
			else holder.image.setImageDrawable(null);
		}

		@Override
		public int getItemCount() {
			// A null dataset counts as zero rows.
			return mDataset == null ? 0 : mDataset.size();
		}

		public class SalesDetailViewHolder extends RecyclerView.ViewHolder {
			public TextView	name;
			public ImageView image;
			public TextView	amount;
			public TextView	unitPrice;
			public TextView	totalPrice;

			public SalesDetailViewHolder(View itemView) {
				super(itemView);
				name = (TextView) itemView.findViewById(R.id.name);
				image = (ImageView) itemView.findViewById(R.id.image);
				amount = (TextView) itemView.findViewById(R.id.amount);
				unitPrice = (TextView) itemView.findViewById(R.id.unitPrice);
				totalPrice = (TextView) itemView.findViewById(R.id.totalPrice);
			}
		}
	}

	/**
	 * Handles printer states: 7 shows progress, 8 and 3 (no printer) hide it after 3 s, 9 hides
	 * it after 3 s and shows a failure dialog, and 61, 41 and 51 update the progress text. Any
	 * other state is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPrintStatusEvent(final PrintStatusEvent event) {
		// Delivery is already on the main thread. Posting through the handler ties each update to
		// it, so onDestroyView's removeCallbacksAndMessages also drops updates not yet run.
		handler.post(new Runnable() {
			@Override public void run() {
				int state = event.state;
				switch (state) {
					case 7: {
						printProgressFrame.setVisibility(View.VISIBLE);
						break;
					}
					case 3:
					case 8: {
						// The overlay stays on for 3000 ms after this state before it is hidden.
						handler.postDelayed(new Runnable() {
							@Override public void run() {
								printProgressFrame.setVisibility(View.GONE);
							}
						}, 3000);
						break;
					}
					case 9: {
						// After the same 3000 ms delay, the overlay is hidden and then the fixed
						// failure text is shown in a fail dialog.
						handler.postDelayed(new Runnable() {
							@Override public void run() {
								printProgressFrame.setVisibility(View.GONE);
								DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), "Printing Failed! Please check your printer and retry");
							}
						}, 3000);
						break;
					}
					case 61: {
						printProgressMessage.setText("Printing ...");
						break;
					}
					case 41: {
						printProgressMessage.setText("Uploading Font..");
						break;
					}
					case 51: {
						printProgressMessage.setText("Uploading Logo..");
						break;
					}
					default: break;
				}
			}
		});
	}
}
