/*
 * Wizard step that collects a barcode, either typed into a text box or returned by an external QR
 * scanner launched with request code 1100. postConstruct seeds the box from String data and
 * attaches the listeners, so the scan button and the Enter key do nothing until it has run. Both
 * input paths end in onBarcodeScanned, a hook that subclasses override to check the value.
 * saveModelData returns the current box text, while restoreModelData and validatePage do nothing.
 */
package com.cyraria.oneapp.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.BarcodeHelper;
import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;

@Deprecated
public class WizardPageBarcode extends WizardPage {

	private TextView title;
	private TextView hint;
	protected EditText textBox;
	private Button btnScanBarcode;
	/**
	 * Assigned only after inflateComponents has run, because it is a field initializer. It posts
	 * scan results to the thread that constructed the page.
	 */
	private Handler handler = new Handler();

	public WizardPageBarcode(WizardActivity activity, String name) {
		super(activity, name);
	}

	@Override
	public String getTitle() {
		return title.getText().toString();
	}

	@Override
	public void setTitle(String title) {
		this.title.setText(title);
	}

	@Override
	public String getHint() {
		return hint.getText().toString();
	}

	@Override
	public void setHint(String hint) {
		this.hint.setText(hint);
	}

	public String getBarcodeText() {
		return textBox.getText().toString();
	}

	public void setBarcodeText(String text) {
		textBox.setText(text);
	}

	@Override
	protected void inflateComponents() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wizardpage_barcode, this);

		title = (TextView) findViewById(R.id.title);
		hint = (TextView) findViewById(R.id.hint);
		textBox = (EditText) findViewById(R.id.textBox);
		btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
	}

	@Override
	public void postConstruct(Serializable serializable) {
		super.postConstruct(serializable);

		// TODO: get and reset text for model data
		if (serializable instanceof String) {
			textBox.setText((String) serializable);
		}

		attachListeners();
	}

	protected void attachListeners() {
		btnScanBarcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 1100 must match the value checked in onActivityResult, or the scan
				// result is ignored.
				BarcodeHelper.callQRScanner(getActivity(), 1100, getString(R.string.wizard_barcode_scan_barcode));
			}
		});

		textBox.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					onBarcodeScanned(textBox.getText().toString());
					// An Enter key-down is treated as a finished entry: it passes the typed text
					// to the same hook a camera scan uses.
					return true;
				}
				// Without this, the Enter key-up would reach the EditText's default handling after
				// the action has already fired.
				if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Consume the matching key up
					return true;
				}
				// All other keys fall through to normal text editing.
				return false;
			}
		});
		textBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus change, both gaining and losing focus. When focus arrives,
				// the whole text is selected, so the next scan or typed code replaces it.
				textBox.selectAll();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1100) {
			if (resultCode == Activity.RESULT_OK) {
				// The scanner returns its decoded text in the SCAN_RESULT extra, and this is read
				// only when the result is RESULT_OK.
				String voucherBarcode = data.getStringExtra("SCAN_RESULT");
				// The box update and the hook run later as a message on the handler's thread, not
				// inside the result callback itself.
				handler.post(new Runnable() {
					@Override
					public void run() {
						textBox.setText(voucherBarcode);
						onBarcodeScanned(voucherBarcode);
					}
				});
			}
		}
	}

	@Override
	public Serializable saveModelData() {
		// TODO: save text into model data
		return textBox.getText().toString();
	}

	@Override
	public void onPageSelected() {
		textBox.requestFocus();
	}

	/**
	 * Called after Enter is pressed and after each successful scan. The base version does nothing.
	 */
	public void onBarcodeScanned(String barcodeText) {
		// TODO: override this method to do custom validation.
		// Throw runtime exceptions when error
	}

	@Override
	public void restoreModelData(Serializable serializable) {
		// TODO: get and reset text for model data
	}

	@Override
	public void validatePage() throws UIException {
		// TODO: throw UIException() if page is invalid
	}
}
