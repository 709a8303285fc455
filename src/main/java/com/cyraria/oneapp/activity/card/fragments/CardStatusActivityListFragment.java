package com.cyraria.oneapp.activity.card.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.VoucherSalesActivity;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.ActivityListEvent;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.SmartCardTransactionLog2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.NoActivityAvailableException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Second page of the card status view: who the tapped card belongs to, every wallet read from it
 * with its available amount, and the transactions logged on the card (oldest first). A wallet this
 * vendor can sell from (a smart-card activity with a positive balance and a sales basket of the
 * vendor, see SalesDataHolder.filterActivityDescByProgramTypeWithPositiveBalance) gets a sell
 * button, shown only to users with the sales right; it asks for an amount, puts it in the basket
 * as the sale's line and starts a fast sale (ActivityListEvent state 3).
 */
public class CardStatusActivityListFragment extends BasePageFragment implements IPage {

	private static final Logger logger = LoggerFactory.getLogger(CardStatusActivityListFragment.class);

	TextView cardHolderName;
	TextView cardIdentifier;
	TextView info;
	TextView sellHint;
	TextView cardLog;
	RecyclerView list;
	WalletAdapter adapter;

	public CardStatusActivityListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_card_status_activity_list, container, false);
		cardHolderName = v.findViewById(R.id.cardHolderName);
		cardIdentifier = v.findViewById(R.id.cardIdentifier);
		info = v.findViewById(R.id.info);
		sellHint = v.findViewById(R.id.sellHint);
		cardLog = v.findViewById(R.id.cardLog);
		list = v.findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the page shows the card as last read (e.g. after a sale
		// returned here).
		prepareData();
	}

	/**
	 * Fills the header and the wallet rows from the card read of the previous page. Without a read
	 * result (or without wallets) only the empty-state text is shown.
	 */
	private void prepareData() {
		SalesDataHolder sales = getSalesData();
		// No sales data counts as no read; the page then shows only the empty state.
		NFCCardReader2.InitialCheckoutReadResult read = sales == null ? null : sales.initialCheckoutReadResult;

		List<WalletItem> items = new ArrayList<>();
		if (read != null) {
			cardHolderName.setText(StringUtils.defaultString(read.nameSurname));
			String chipId = StringUtils.defaultString(read.chipIdAtCheckoutStart);
			// Chip id "1234" with extension "5" shows as "1234-5"; without an extension just
			// "1234".
			cardIdentifier.setText(StringUtils.isNotBlank(read.chipIdExtensionAtCheckoutStart) ? chipId + "-" + read.chipIdExtensionAtCheckoutStart : chipId);

			// Worked out once per refresh and checked for each wallet below.
			Set<String> sellableActivityIds = findSellableActivityIds(sales);
			if (read.walletValueAtCheckoutStart != null) {
				for (Map.Entry<String, NFCCardReader2.WalletData> wallet : read.walletValueAtCheckoutStart.entrySet()) {
					ActivityDesc activityDesc = ActivityDescRepository.readActivityDescByActivityId(getApp().getDb(), wallet.getKey(), false);
					if (activityDesc == null) {
						// A wallet of an activity this device does not know (not synced yet).
						logger.warn("Card wallet {} belongs to unknown activity {}", wallet.getValue().getWalletIDOnChip(), wallet.getKey());
						continue;
					}
					WalletItem item = new WalletItem();
					item.activityDesc = activityDesc;
					item.wallet = wallet.getValue();
					item.sellable = sellableActivityIds.contains(wallet.getKey());
					items.add(item);
				}
			}
		} else {
			cardHolderName.setText("");
			cardIdentifier.setText("");
		}

		boolean anySellable = false;
		for (WalletItem item : items) {
			anySellable |= item.sellable;
		}
		// The empty-state text also shows when the card has wallets but none of their activities
		// is known here.
		info.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		// The hint shows only if at least one row has a sell button.
		sellHint.setVisibility(anySellable ? View.VISIBLE : View.GONE);

		// A new adapter on each refresh, so rows always match the latest read.
		adapter = new WalletAdapter(items);
		list.setAdapter(adapter);

		// Log records are matched only against the wallets listed above; a record of an unknown
		// activity shows by number.
		cardLog.setText(describeCardLog(read == null ? null : read.rawTOC, items));
	}

	/**
	 * One line per version-2 record of the card's log: date, activity and amount. The activity is
	 * named after the card's wallet with the same numeric id, else shown by its number (amount with
	 * two decimals then).
	 */
	private String describeCardLog(List<byte[]> rawLog, List<WalletItem> wallets) {
		List<String> lines = new ArrayList<>();
		if (rawLog != null) {
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			for (byte[] record : rawLog) {
				// The first byte is the record's version; empty records and other versions are
				// skipped.
				if (record == null || record.length == 0 || record[0] != 2) {
					continue;
				}
				SmartCardTransactionLog2 log = SmartCardTransactionLog2.fromByteArray(record);
				ActivityDesc activityDesc = null;
				for (WalletItem wallet : wallets) {
					// Checked for null before comparing with the record's id, which would
					// otherwise fail on a missing id. When several wallets match, the last one
					// wins.
					if (wallet.activityDesc.getActivityNumericId() != null && wallet.activityDesc.getActivityNumericId() == log.getActivityNumericId()) {
						activityDesc = wallet.activityDesc;
					}
				}
				// With 2 decimal places a stored amount of 1250 prints as "12.50".
				int decimals = activityDesc == null || activityDesc.getDistributedIputDecimalPlaces() == null ? 2 : activityDesc.getDistributedIputDecimalPlaces();
				String amount = new BigDecimal(log.getAmount()).scaleByPowerOfTen(-decimals).toPlainString() + unitOf(activityDesc);
				String activity = activityDesc == null ? "#" + log.getActivityNumericId() : activityDesc.resolveName();
				lines.add(dateFormat.format(Utils.fromCustomEpochDate(log.getRawDate())) + "  " + activity + "  " + amount);
			}
		}
		// With no usable record the page says the card holds no transactions.
		return lines.isEmpty() ? getString(R.string.card_status_no_transaction_on_the_card) : StringUtils.join(lines, "\n");
	}

	private static String unitOf(ActivityDesc activityDesc) {
		// The unit is left out when the activity, its unit type or the unit itself is missing.
		return activityDesc == null || activityDesc.getDistributedPartUnitType() == null || activityDesc.getDistributedPartUnitType().getUnitType() == null
				? "" : " " + activityDesc.getDistributedPartUnitType().getUnitType().toString();
	}

	/**
	 * Ids of the activities the logged-in user may sell from on this card; empty without the sales
	 * right or when no wallet qualifies.
	 */
	private Set<String> findSellableActivityIds(SalesDataHolder sales) {
		Set<String> ids = new HashSet<>();
		// Without the sales right no sell button is shown, whatever the card holds.
		if (!getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf("ONEAPP_SALES_AND_SALES_HISTORY"))) {
			return ids;
		}
		try {
			for (ActivityDesc activityDesc : sales.filterActivityDescByProgramTypeWithPositiveBalance(getApp(), ProgramType.SmartCard)) {
				ids.add(activityDesc.getId());
			}
		} catch (NoActivityAvailableException e) {
			// Nothing to sell from: the page stays a plain status view.
			logger.info("No wallet of the card can be sold from: {}", e.getMessage());
		} catch (RuntimeException e) {
			// The filter expects every wallet's activity to be known on this device; a wallet of an
			// activity not synced yet must not keep the card's status from being shown.
			logger.warn("Could not work out which wallets can be sold from", e);
		}
		return ids;
	}

	/**
	 * Asks how much to sell from the wallet; the amount then becomes the sale's line (see
	 * sellFromWallet).
	 */
	private void startFastSale(final WalletItem item) {
		SalesDataHolder sales = getSalesData();
		// Without sales data there is no basket to fill, so nothing happens.
		if (sales == null) {
			return;
		}
		// With wallet timeline validation on, an activity outside its validity period is refused
		// (the check shows why) and nothing changes.
		if (ClientSettingRepository.getValidateWalletTimeline(getApp().getAppDb())) {
			if (!VoucherSalesActivity.isWalletTimelineValid(getActivity(), item.activityDesc, false)) {
				return;
			}
		}
		DialogHelper.showValueEntryDialog((AppCompatActivity) getActivity(), getString(R.string.card_status_amount_to_sell, item.activityDesc.getDistributedPartUnitType().getUnitType().toString()),
				new DialogHelper.OnValueEntryDialogButtonClickListener() {
					@Override
					public void onOkClick(String value) {
						sellFromWallet(item, value);
					}
				});
	}

	/**
	 * A fast sale is a new sale whose one line is the amount of the wallet's own unit (the
	 * activity's distributed part) at a unit price of one, so the line's total is the amount. The
	 * amount is refused as the amount and price page refuses a line: when it is not above zero
	 * at the activity's decimal places, or when it is more than the wallet holds. A valid line
	 * selects the activity and asks the activity to show the basket.
	 */
	private void sellFromWallet(WalletItem item, String value) {
		SalesDataHolder sales = getSalesData();
		int decimalPlaces = item.activityDesc.getDistributedPartUnitType().getUnitType().getDecimalPlaces();
		BigDecimal amount;
		try {
			// Rounded half up to the unit's decimal places, e.g. "1.005" with 2 places gives 1.01;
			// empty or non-numeric text counts as zero and is refused.
			amount = new BigDecimal(StringUtils.trimToEmpty(value)).setScale(decimalPlaces, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			amount = BigDecimal.ZERO;
		}
		// Also refuses an amount that rounds to zero, such as "0.004" with 2 places.
		if (amount.compareTo(BigDecimal.ZERO) <= 0) {
			DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.quantity_with_zero_value_not_allowed));
			return;
		}
		// A negative remainder means the wallet holds less than the amount asked for.
		if (item.wallet.getRemainingAmount(amount).compareTo(BigDecimal.ZERO) < 0) {
			DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.dialog_title_not_enough_credits));
			return;
		}

		SalesLine salesLine = new SalesLine();
		salesLine.setId(UUID.randomUUID().toString());
		salesLine.setQuantity(amount);
		salesLine.setActivity_id(item.activityDesc.getId());
		salesLine.setSelectedInventoryPartUnitType_id(item.activityDesc.getDistributedPartUnitType_id());
		// Unit price 1 at the same scale (1.00 with 2 places), so quantity times price equals the
		// total set below.
		salesLine.setUnitPrice(BigDecimal.ONE.setScale(decimalPlaces));
		salesLine.setTotalPrice(amount);
		salesLine.setVersion(new Timestamp(System.currentTimeMillis()));

		// Any sale already in the basket is replaced by a new one holding only this line.
		sales.currentSales = SalesDataHolder.createInitialSales(getApp());
		sales.currentSales.getSalesLines().add(salesLine);
		// The sale and activity are in place before the event is posted, so its handler finds them
		// set.
		sales.selectedActivity = item.activityDesc;
		EventBus.getDefault().post(new ActivityListEvent(ActivityListEvent.ACTIVITY_SELECTED_FOR_FAST_SALES, getType()));
	}

	@Override
	public FragmentType getType() {
		return FragmentType.CARD_STATUS_ACTIVITY_LIST_PAGE;
	}

	@Override
	public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
		// The card was read on the previous page; taps here are not used.
	}

	private static class WalletItem {
		ActivityDesc activityDesc;
		NFCCardReader2.WalletData wallet;
		boolean sellable;
	}

	private class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.WalletViewHolder> {
		private final List<WalletItem> items;

		WalletAdapter(List<WalletItem> items) {
			this.items = items;
		}

		@Override
		public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_status_wallet, parent, false);
			return new WalletViewHolder(v);
		}

		@Override
		public void onBindViewHolder(WalletViewHolder holder, int position) {
			final WalletItem item = items.get(position);
			holder.name.setText(item.activityDesc.resolveName());
			holder.amount.setText(item.wallet.getAvailableAmount().toPlainString() + unitOf(item.activityDesc));
			holder.sellButton.setVisibility(item.sellable ? View.VISIBLE : View.GONE);
			// Set on every bind, since recycled holders would otherwise keep the listener of an
			// earlier row.
			holder.sellButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v) {
					startFastSale(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		class WalletViewHolder extends RecyclerView.ViewHolder {
			final TextView name;
			final TextView amount;
			final Button sellButton;

			WalletViewHolder(View itemView) {
				super(itemView);
				name = itemView.findViewById(R.id.name);
				amount = itemView.findViewById(R.id.amount);
				sellButton = itemView.findViewById(R.id.sellButton);
			}
		}
	}
}
