/*
 * Collects voucher barcodes from an embedded barcode reader into a list, shows each one as a
 * dashed serial, and only lets the wizard continue when exactly the configured number has been
 * scanned. onCreateSubView builds the voucher builder, the list adapter, the optional decode
 * formats and the scan listener. Each scan goes through onBarcodeScanned into the adapter.
 * saveElements copies the adapter's list and the manual flag into PageData, and updateUI copies
 * them back. getAdapter, saveElements and updateUI all need the view to have been created first.
 */
package com.cyraria.oneapp.wizard2.components;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.RREmbeddedBarcodeReader;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.voucher.VoucherBuilder;
import com.cyraria.oneapp.wizard2.WizardFragment2WithDefaultElements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

public class WizardFragment2VoucherScan extends WizardFragment2WithDefaultElements<WizardFragment2VoucherScan.PageData> {
	
	/**
	 * Key in the page's constructor-args bundle for a list of BarcodeFormat constant names; each
	 * name must match a constant exactly, or valueOf throws IllegalArgumentException.
	 */
	public static final String BARCODE_DECODE_FORMATS = "BARCODE_DECODE_FORMATS";

	public static class PageData implements Serializable {
		public ArrayList<String> rawVoucherBarcodes = new ArrayList<String>();

		/**
		 * Holds only the flag from the most recent scan, not one flag per voucher.
		 */
		public boolean manualScan;
	}

	/**
	 * ArrayAdapter keeps the list given to its constructor as its backing store, so add, remove
	 * and clear on the adapter change voucherList as well.
	 */
	public class ScannedVouchersItemAdapter extends ArrayAdapter<String> {
		private ArrayList<String> voucherList;

		public ScannedVouchersItemAdapter(Context context, ArrayList<String> users) {
			super(context, 0, users);
			this.voucherList = users;
		}

		/**
		 * Returns the backing list itself rather than a copy, and saveElements stores this same
		 * list in PageData.
		 */
		public ArrayList<String> getVoucherList() {
			return voucherList;
		}

		/**
		 * Uses String.equals against the current list, so the same barcode typed or scanned twice
		 * counts as a duplicate.
		 */
		public boolean contains(String barcode) {
			return this.voucherList.contains(barcode);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// The row layout is inflated here, so the resource id 0 passed to super is never
				// used.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_scanned_vouchers, parent, false);

				ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
				// The delete listener is attached only when a row is first inflated. It reads the
				// barcode from the button's tag, which is set again on every bind, so a recycled
				// row deletes the item it currently shows.
				btnDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String voucherBarcode = (String) view.getTag();
						ScannedVouchersItemAdapter.this.remove(voucherBarcode);
					}
				});
			}

			ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
			// Lookup view for data population
			TextView text = (TextView) convertView.findViewById(R.id.text);
			// Populate the data into the template view using the data object
			String barcode = getItem(position);

			// If the barcode cannot be built into a voucher, the row shows the raw barcode instead
			// of the dashed serial.
			String voucherSerial = barcode;
			try {
				voucherSerial = voucherBuilder.buildFromBarcode(barcode).toDashedSerial();
			} catch (UIException e) {
				// Ignore
			}

			text.setText(voucherSerial);
			btnDelete.setTag(barcode);
			// Return the completed view to render on screen
			return convertView;
		}
	}

	private RREmbeddedBarcodeReader barcodeReader;
	private ListView scannedVouchers;
	
	/**
	 * Built in onCreateSubView from the serial-format client setting and used by every row in
	 * getView.
	 */
	private VoucherBuilder voucherBuilder;
	
	// PageData
	protected boolean manualScan;

	// PageSettings
	private int numberOfVouchersToScan = 1;

	public WizardFragment2VoucherScan() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizardfragment2_voucherscan, container, false);

		String voucher2SerialFormat = ClientSettingRepository.getVoucher2SerialFormat(getApp().getAppDb());
		voucherBuilder = new VoucherBuilder(getContext(), voucher2SerialFormat);
		
		barcodeReader = view.findViewById(R.id.barcodeReader);
		scannedVouchers = view.findViewById(R.id.scannedVouchers);

		ArrayList<String> alList = new ArrayList<String>();
		scannedVouchers.setAdapter(new ScannedVouchersItemAdapter(getContext(), alList));

		// Decode formats are optional; without them the reader's own format set is left unchanged.
		ArrayList<String> barcodeFormats = null;
		if(this.getDefinition().getConstructorArgs() != null) {
			barcodeFormats = this.getDefinition().getConstructorArgs().getStringArrayList(BARCODE_DECODE_FORMATS);
		}

		if(barcodeFormats != null) {
			// An EnumSet drops repeated format names.
			Set<BarcodeFormat> barcodeReaderFormats = EnumSet.noneOf(BarcodeFormat.class);
			for (String barcodeFormatStr : barcodeFormats) {
				barcodeReaderFormats.add(BarcodeFormat.valueOf(barcodeFormatStr));
			}
			barcodeReader.setDecodeFormats(barcodeReaderFormats);
		}
		
		boolean allowManualVoucherSerialEntry = FusedClientSettingRepository.isAllowManualVoucherSerialEntry(getApp().getAppDb(), getApp().getLoginInfo().getMemberId());

		barcodeReader.setAllowManualEntry(allowManualVoucherSerialEntry);

		barcodeReader.addBarcodeReaderListener(new RREmbeddedBarcodeReader.RRBarcodeReaderListener() {

			@Override
			public void onBarcodeScanned(String barcode, boolean manualEntry) {
				WizardFragment2VoucherScan.this.onBarcodeScanned(barcode, manualEntry);
			}
			
			@Override
			public void onBluetoothScannerStateChanged(RREmbeddedBarcodeReader.BluetoothScannerStates bluetoothScannerState) {
				// empty block
			}
		});

		return view;
	}

	/**
	 * The duplicate check runs before the count check. Example with a limit of 2 and list [A,B]:
	 * scanning A shows the already-scanned warning, and scanning C shows "2 of 2" and is not
	 * added.
	 */
	protected void onBarcodeScanned(String barcode, boolean manualScan) {
		if(getAdapter().contains(barcode)) {
			DialogHelper.showWarningDialog(getWizardActivity(), getString(R.string.utility_dialog_title_generic_error), getString(R.string.wizard_fragment2_voucher_scan_you_ve_already_scanned_this_voucher, barcode));
		}
		else if(getAdapter().getCount() >= getNumberOfVouchersToScan()) {
			DialogHelper.showWarningDialog(getWizardActivity(), getString(R.string.utility_dialog_title_generic_error), getString(R.string.wizard_fragment2_voucher_scan_you_ve_scanned_x_of_x_vouchers_please_confirm_and_press_next, Integer.toString(getAdapter().getCount()), Integer.toString(getNumberOfVouchersToScan())));
		}
		else {
			getAdapter().add(barcode);
		}
		
		// This runs for rejected scans too, so a rejected manual entry still sets the flag.
		this.manualScan = manualScan;
	}

	// Settings

	public int getNumberOfVouchersToScan() {
		return numberOfVouchersToScan;
	}

	public void setNumberOfVouchersToScan(int numberOfVouchersToScan) {
		this.numberOfVouchersToScan = numberOfVouchersToScan;
	}

	@Override
	protected PageData getPageData() {
		// Creating PageData lazily means saveElements and updateUI never get null.
		if(super.getPageData() == null) {
			setPageData(new PageData());
		}
		
		return super.getPageData();
	}
	
	@Override
	protected void saveElements() {
		PageData pageData = getPageData();
		
		pageData.rawVoucherBarcodes = getAdapter().getVoucherList();
		pageData.manualScan = manualScan;
	}
	
	@Override
	protected void updateUI() {
		PageData pageData = getPageData();
		
		// Suspending notifications makes clear plus addAll trigger a single refresh, and
		// notifyDataSetChanged sets the flag back to true so that later add and remove calls
		// refresh the list again.
		getAdapter().setNotifyOnChange(false);
		getAdapter().clear();
		getAdapter().addAll(pageData.rawVoucherBarcodes);
		getAdapter().notifyDataSetChanged();
		
		this.manualScan = pageData.manualScan;
	}
	
	public ScannedVouchersItemAdapter getAdapter() {
		// The cast relies on onCreateSubView having installed a ScannedVouchersItemAdapter.
		return (ScannedVouchersItemAdapter)getScannedVouchers().getAdapter();
	}
	
	@Override
	protected void onBeforeNextClicked() throws UIException {
		super.onBeforeNextClicked();

		// validate ...
		if (getNumberOfVouchersToScan() != getAdapter().getVoucherList().size()) {
			throw new UIException(getString(R.string.wizard_fragment2_please_scan_n_vouchers, Integer.toString(getNumberOfVouchersToScan())));
		}
	}

	public ListView getScannedVouchers() {
		return scannedVouchers;
	}
	
	public boolean isManualScan() {
		return manualScan;
	}
}
