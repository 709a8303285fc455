/*
 * Embeds a camera barcode scanner, a barcode text field and a manual-entry dialog in one layout,
 * and also relays events broadcast by a Bluetooth serial scanner service. Scanned codes reach
 * registered listeners through onBarcodeScanned, with a flag that tells whether the code was typed
 * in the dialog. Construction inflates the layout, wires the buttons and the continuous decoder,
 * then tries to start the service. Attach, window focus and visibility changes drive
 * internalResume and internalPause. These register or drop a single broadcast receiver for service
 * events, and pausing also stops the camera and asks the service to stop. Connection changes reach
 * listeners as BluetoothScannerStates values.
 */
package com.cyraria.oneapp.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.service.BluetoothSPPConnectorService;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RREmbeddedBarcodeReader extends LinearLayout {

	/**
	 * States passed to onBluetoothScannerStateChanged: HIDDEN is sent when the service is asked to
	 * stop; the other three come from service broadcasts, and CONNECTING is also sent when this
	 * view starts the service itself.
	 */
	public enum BluetoothScannerStates {
		HIDDEN, CONNECTING, CONNECTED, CONNECTION_FAILED,
	}

	/**
	 * Callbacks run in the order listeners were added; isManualEntry is true only for codes
	 * confirmed in the manual-entry dialog.
	 */
	public interface RRBarcodeReaderListener {

		public void onBluetoothScannerStateChanged(BluetoothScannerStates state);

		public void onBarcodeScanned(String barcode, boolean isManualEntry);

	}

	protected View cameraContainer;

	protected Button btnFlash;
	protected Button btnScanBarcode;
	protected Button btnManualEntry;

	protected View barcodeScannerMask;
	protected DecoratedBarcodeView barcodeScanner;
	protected EditText editTextBarcode;

	protected BeepManager beepManager;

	/**
	 * Non-null exactly while the view is resumed; internalResume and internalPause use it as the
	 * flag that keeps receiver registration and service start or stop from repeating.
	 */
	private BTSPPDataReceiver btsppDataReceiver;

	private boolean allowManualEntry = true;
	/**
	 * Formats the camera decoder looks for: QR codes only unless setDecodeFormats changes it, and
	 * a null or empty set falls back to the decoder's default formats.
	 */
	private Set<BarcodeFormat> decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);

	/**
	 * Last code reported by the camera; repeats of it are dropped until it is reset by the hide
	 * timer or by starting or pausing the camera.
	 */
	private String lastScannedBarcode = null;

	private List<RRBarcodeReaderListener> listeners = new ArrayList<RRBarcodeReaderListener>();

	private Handler handler = new Handler();
	/**
	 * Created on the first camera scan and then reused, so the one pending handler callback can be
	 * cancelled and posted again.
	 */
	private Runnable hideQRPreviewAction;
	protected ImageView qrPreviewImageView;

	public RREmbeddedBarcodeReader(Context context) {
		this(context, null);
	}

	public RREmbeddedBarcodeReader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RREmbeddedBarcodeReader(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public RREmbeddedBarcodeReader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		inflateComponents(context);
		postConstruct(context);
	}

	public boolean isAllowManualEntry() {
		return allowManualEntry;
	}

	public void setAllowManualEntry(boolean allowManualEntry) {
		this.allowManualEntry = allowManualEntry;
		// GONE removes the button from layout, and with it the only way to open the manual-entry
		// dialog.
		btnManualEntry.setVisibility(allowManualEntry ? VISIBLE : GONE);
	}

	public Set<BarcodeFormat> getDecodeFormats() {
		return decodeFormats;
	}

	public void setDecodeFormats(Set<BarcodeFormat> decodeFormats) {
		this.decodeFormats = decodeFormats;
		// Applies the new set immediately by replacing the decoder factory on the barcode view.
		configureDecoderFactory();
	}

	public void addBarcodeReaderListener(RRBarcodeReaderListener listener) {
		// Duplicates by equals are ignored, so a listener is never called twice for one event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private boolean isTorchOn = false;

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putBoolean("isTorchOn", isTorchOn);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle made by onSaveInstanceState is unwrapped; any other state goes straight to
		// the superclass.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			isTorchOn = bundle.getBoolean("isTorchOn");

			state = bundle.getParcelable("superState");
		}

		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Any visibility other than VISIBLE, including INVISIBLE, pauses. Because resume and pause
		// are guarded, overlapping calls from focus, attach and visibility events do no double
		// work.
		if (visibility == View.VISIBLE) {
			internalResume();
		} else {
			internalPause();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			internalResume();
		} else {
			internalPause();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		internalPause();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		internalResume();
	}

	private void internalResume() {
		// Registers one receiver for all four service actions and starts the service if needed;
		// does nothing when already resumed.
		if (btsppDataReceiver == null) {
			btsppDataReceiver = new BTSPPDataReceiver();
			ContextCompat.registerReceiver(getContext(), btsppDataReceiver,
					new IntentFilter(BluetoothSPPConnectorService.BTSPP_CONNECTING),
					ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(getContext(), btsppDataReceiver,
					new IntentFilter(BluetoothSPPConnectorService.BTSPP_CONNECTED),
					ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(getContext(), btsppDataReceiver,
					new IntentFilter(BluetoothSPPConnectorService.BTSPP_BARCODE_READ),
					ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(getContext(), btsppDataReceiver,
					new IntentFilter(BluetoothSPPConnectorService.BTSPP_CONNECTION_FAILED),
					ContextCompat.RECEIVER_NOT_EXPORTED);

			startBtSppConnectorService();
		}
	}

	private void internalPause() {
		if (btsppDataReceiver != null) {
			// A single unregisterReceiver removes all four filters registered for this receiver.
			// The camera is stopped here too, but resuming does not restart it; only the scan
			// button does.
			getContext().unregisterReceiver(btsppDataReceiver);

			deactivateInternalBarcodeScanner();
			stopBtSppConnectorService();

			btsppDataReceiver = null;
		}
	}

	private void inflateComponents(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this view as root, so the layout's children become children of this
		// LinearLayout.
		inflater.inflate(R.layout.rrcomp_embedded_barcode_reader, this);

		btnFlash = (Button) findViewById(R.id.btnFlash);
		btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
		btnManualEntry = (Button) findViewById(R.id.btnManualEntry);

		editTextBarcode = (EditText) findViewById(R.id.editTextBarcode);

		barcodeScanner = (DecoratedBarcodeView) findViewById(R.id.barcodeScanner);

		cameraContainer = findViewById(R.id.cameraContainer);
		barcodeScannerMask = findViewById(R.id.barcodeScannerMask);
		qrPreviewImageView = (ImageView) findViewById(R.id.qr_preview_image_view);
	}

	private void postConstruct(Context context) {
		new EditTextHelper(context).disableSoftKeyboard(editTextBarcode);
		configureInternalBarcodeScanner();
		attachListeners();

		// Listeners cannot have been added during construction, so a CONNECTING event fired from
		// here reaches no one.
		startBtSppConnectorService();
	}

	public void fireBluetoothScannerStateChanged(BluetoothScannerStates state) {
		if (listeners != null && listeners.size() > 0) {
			for (RRBarcodeReaderListener listener : listeners) {
				listener.onBluetoothScannerStateChanged(state);
			}
		}
	}

	private void fireBarcodeScanned(String barcode, boolean manualEntry) {
		if (listeners != null && listeners.size() > 0) {
			for (RRBarcodeReaderListener listener : listeners) {
				listener.onBarcodeScanned(barcode, manualEntry);
			}
		}
	}

	/**
	 * Walks the ContextWrapper chain, for example a themed wrapper around an Activity, until it
	 * meets an Activity; returns null when the chain holds none, such as the application context.
	 */
	private Activity tryToFindActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	private void configureDecoderFactory() {
		// A null or empty set uses the library's default factory rather than decoding nothing.
		DefaultDecoderFactory decoderFactory = (decodeFormats != null && decodeFormats.size() > 0)
				? new DefaultDecoderFactory(decodeFormats)
				: new DefaultDecoderFactory();
		barcodeScanner.getBarcodeView().setDecoderFactory(decoderFactory);
	}

	private void configureInternalBarcodeScanner() {
		final Activity activity = tryToFindActivity();
		if (activity != null) {
			// Without an Activity no BeepManager is made, and scans are reported without sound or
			// vibration.
			beepManager = new BeepManager(activity);
			beepManager.setVibrateEnabled(true);
			beepManager.setBeepEnabled(true);
		}

		barcodeScanner.setStatusText("");
		configureDecoderFactory();

		btnScanBarcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BarcodeView barcodeView = barcodeScanner.getBarcodeView();
				// Toggles by the camera's actual state: if there is no open camera instance the
				// scanner is started, otherwise paused, and the button text is switched to match.
				if (barcodeView == null
						|| barcodeView.getCameraInstance() == null
						|| !barcodeView.getCameraInstance().isOpen()) {
					activateBarcodeScanner();
				} else {
					deactivateInternalBarcodeScanner();
				}
			}
		});

		btnFlash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the torch and the tracked flag together; the flag is what
				// onSaveInstanceState stores.
				if (isTorchOn) {
					barcodeScanner.setTorchOff();
				} else {
					barcodeScanner.setTorchOn();
				}
				isTorchOn = !isTorchOn;
			}
		});

		barcodeScanner.decodeContinuous(new BarcodeCallback() {
			@Override
			public void barcodeResult(BarcodeResult result) {

				// the same code is reported only once until the preview is hidden again
				if (StringUtils.equals(lastScannedBarcode, result.getText())) {
					return;
				}
				lastScannedBarcode = result.getText();

				fireBarcodeScanned(result.getText(), false);
				if (beepManager != null) beepManager.playBeepSoundAndVibrate();

				// Shows the decoded frame with the result points drawn in green.
				qrPreviewImageView.setVisibility(View.VISIBLE);
				qrPreviewImageView.setImageBitmap(result.getBitmapWithResultPoints(Color.GREEN));

				// Each new code pushes the hide back to 2000 ms after the latest scan: code A at 0
				// ms and code B at 1500 ms hide the preview at 3500 ms, after which B may be
				// reported again.
				if (hideQRPreviewAction == null) {
					hideQRPreviewAction = new Runnable() {
						@Override
						public void run() {
							qrPreviewImageView.setVisibility(View.INVISIBLE);
							lastScannedBarcode = null;
						}
					};
					handler.postDelayed(hideQRPreviewAction, 2000);
				} else {
					handler.removeCallbacks(hideQRPreviewAction);
					handler.postDelayed(hideQRPreviewAction, 2000);
				}
			}

			@Override
			public void possibleResultPoints(List<ResultPoint> resultPoints) {
			}
		});
	}

	private void attachListeners() {
		btnManualEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowManualEntryPopup();
			}
		});

		editTextBarcode.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter in the barcode field reports its text as a non-manual scan, even when
				// empty, then clears the field; the matching ACTION_UP is consumed too, so Enter
				// gets no default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					fireBarcodeScanned(editTextBarcode.getText().toString(), false);
					editTextBarcode.setText("");
					return true;
				}
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					return true;
				}
				return false;
			}
		});
	}

	private void activateBarcodeScanner() {
		barcodeScanner.resume();
		btnScanBarcode.setText(R.string.wizard_voucherscan_pause_scanning);
		// Clearing the last code lets a code seen before the pause be reported again right away.
		lastScannedBarcode = null;
		barcodeScannerMask.setVisibility(View.INVISIBLE);
		btnFlash.setEnabled(true);
	}

	private void deactivateInternalBarcodeScanner() {
		barcodeScanner.pause();
		btnScanBarcode.setText(R.string.wizard_voucherscan_scan_voucher);
		lastScannedBarcode = null;
		barcodeScannerMask.setVisibility(View.VISIBLE);
		btnFlash.setEnabled(false);
	}

	private void startBtSppConnectorService() {
		// Skipped in the layout editor, where no service can run.
		if (isInEditMode()) return;

		// Starts the service and reports CONNECTING only if it is not already running, so repeated
		// resumes do not restart it.
		boolean isRunning = Utils.isServiceRunning(getContext(), BluetoothSPPConnectorService.class);
		if (!isRunning) {
			Intent intent = new Intent(getContext(), BluetoothSPPConnectorService.class);
			getContext().startService(intent);
			fireBluetoothScannerStateChanged(BluetoothScannerStates.CONNECTING);
		}
	}

	private void stopBtSppConnectorService() {
		// Stopping goes through a broadcast with this action rather than stopService, and
		// listeners are told HIDDEN at once without waiting for the service.
		Intent intent = new Intent("com.cyraria.oneapp.StopBluetoothSppService");
		getContext().sendBroadcast(intent);
		fireBluetoothScannerStateChanged(BluetoothScannerStates.HIDDEN);
	}

	private void onShowManualEntryPopup() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Holds the dialog's text field, which can only be looked up once the dialog is shown, so
		// onShow fills it in before the OK button can be pressed.
		class MyListener implements DialogInterface.OnClickListener {
			EditText editTextSingleLine;

			public void onClick(DialogInterface dialog, int id) {
				fireBarcodeScanned(editTextSingleLine.getText().toString(), true);
			};
		}

		final MyListener myListener = new MyListener();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.voucher_sales_voucherscan_dialog_manual_entry_title);
		builder.setMessage(R.string.voucher_sales_voucherscan_dialog_manual_entry_message);
		builder.setView(inflater.inflate(R.layout.dialog_manual_voucher_entry, null));
		builder.setPositiveButton(R.string.ok, myListener);
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		final AlertDialog supportDialog;
		supportDialog = builder.create();
		supportDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// OK stays disabled until a non-blank code is entered
				final Button okButton = supportDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setEnabled(false);
				myListener.editTextSingleLine = (EditText) supportDialog.findViewById(R.id.editTextSingleLine);
				myListener.editTextSingleLine.addTextChangedListener(new TextWatcher() {
					@Override
					
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						okButton.setEnabled(StringUtils.isNotBlank(s));
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
		});

		WindowManager.LayoutParams lp = supportDialog.getWindow().getAttributes();
		// Anchors the dialog at top centre, offset 10 dp down, converted to pixels for the screen
		// density.
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		lp.x = 0;
		lp.y = (int) ComponentHelper.pxFromDp(getContext(), 10.0f);
		
		final Activity activity = tryToFindActivity();
		// The host Activity's soft input mode is switched to ADJUST_NOTHING and stays that way
		// after the dialog closes, so its layout is not resized by the keyboard.
		if(activity!=null){
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}

		// Asks for the keyboard to be shown when the dialog opens, without resizing the dialog
		// window.
		supportDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                                                   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		supportDialog.show();

	}

	private class BTSPPDataReceiver extends BroadcastReceiver {
		public BTSPPDataReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Maps each service action to a listener event. BTSPP_BARCODE_READ carries the code in
			// the BTSPP_MESSAGE extra, which is null if the extra is absent, and the code is
			// reported as non-manual without the camera's duplicate check.
			if (intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_CONNECTED)) {
				fireBluetoothScannerStateChanged(BluetoothScannerStates.CONNECTED);
			} else if (intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_CONNECTING)) {
				fireBluetoothScannerStateChanged(BluetoothScannerStates.CONNECTING);
			} else if (intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_CONNECTION_FAILED)) {
				fireBluetoothScannerStateChanged(BluetoothScannerStates.CONNECTION_FAILED);
			} else if (intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_BARCODE_READ)) {
				String barcode = intent.getStringExtra(BluetoothSPPConnectorService.BTSPP_MESSAGE);
				fireBarcodeScanned(barcode, false);
			}
		}
	}

}
