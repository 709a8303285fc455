/*
 * Wizard step with a single free-text box. postConstruct fills the box from String data,
 * onPageSelected gives it focus, and saveModelData returns its current text. restoreModelData and
 * validatePage do nothing, so any text passes, including an empty box.
 */
package com.cyraria.oneapp.wizard;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;

@Deprecated
public class WizardPageText extends WizardPage {

	public static final int ID_QR_SCAN_REQUEST_CODE = 5544;
	private Handler handler = new Handler();
	private TextView title;
	private TextView hint;
	private EditText textBox;

	public WizardPageText(WizardActivity activity, String name) {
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
	public void setHint(String hint) {
		this.hint.setText(hint);
	}

	@Override
	public String getHint() {
		return hint.getText().toString();
	}

	public String getText() {
		return textBox.getText().toString();
	}

	public void setText(String text) {
		textBox.setText(text);
	}

	@Override
	protected void inflateComponents() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this page as the parent attaches the layout to it and returns the page itself,
		// so the lookups below search this page's children.
		View view = inflater.inflate(R.layout.wizardpage_text, this);

		title = (TextView) view.findViewById(R.id.title);
		hint = (TextView) view.findViewById(R.id.hint);
		textBox = (EditText) view.findViewById(R.id.textBox);
	}

	@Override
	public void postConstruct(Serializable serializable) {
		super.postConstruct(serializable);

		// TODO: get and reset text for model data
		if (serializable instanceof String) {
			// Null or non-String data leaves the box as the layout set it.
			textBox.setText((String) serializable);
		}
	}

	/**
	 * Returns an empty string, not null, when the box is empty.
	 */
	@Override
	public Serializable saveModelData() {
		// TODO: save text into model data
		return textBox.getText().toString();
	}

	@Override
	public void onPageSelected() {
		textBox.requestFocus();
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
