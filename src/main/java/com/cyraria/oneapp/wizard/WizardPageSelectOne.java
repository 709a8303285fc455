/*
 * Wizard step offering a single choice from a spinner of KeyValueStrPair items. postConstruct
 * installs an empty adapter, keeps any initial selection and attaches the listener. onPageSelected
 * then refills the adapter from populateSpinnerContents and reselects the remembered item, so
 * postConstruct must run before the page is first shown. currentSelection, which the spinner
 * listener keeps up to date, is what saveModelData returns and what validatePage checks when the
 * page is required.
 */
package com.cyraria.oneapp.wizard;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyraria.oneapp.components.KeyValueStrPair;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class WizardPageSelectOne extends WizardPage {

	private Handler handler = new Handler();
	private TextView title;
	private TextView hint;
	private Spinner spinner;
	private KeyValueStrPair currentSelection;
	/**
	 * Defaults to false, so validation passes with no selection unless setRequired(true) is
	 * called.
	 */
	private boolean required = false;

	public WizardPageSelectOne(WizardActivity activity, String name) {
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

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public ArrayAdapter<List<KeyValueStrPair>> getSpinnerAdapter() {
		return (ArrayAdapter) spinner.getAdapter();
	}

	@Override
	protected void inflateComponents() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wizardpage_select_one, this);

		title = (TextView) findViewById(R.id.title);
		hint = (TextView) findViewById(R.id.hint);
		spinner = (Spinner) findViewById(R.id.spinner);
	}

	@Override
	public void postConstruct(Serializable serializable) {
		super.postConstruct(serializable);

		// TODO: get and reset text for model data
		ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_white_bg, new ArrayList<>());
		// The adapter starts empty, and items arrive only in onPageSelected, which casts the
		// spinner's adapter back to an ArrayAdapter.
		spinner.setAdapter(adapter);

		if (serializable instanceof KeyValueStrPair) {
			// Kept so that onPageSelected can reselect it once items exist. indexOf matches it
			// using equals.
			currentSelection = (KeyValueStrPair) serializable;
		}

		attachListeners();
	}

	protected List<KeyValueStrPair> populateSpinnerContents() {
		List<KeyValueStrPair> spinnerItems = new ArrayList<>();
		// The base list holds only a placeholder with an empty key, which validatePage treats as
		// no selection. Subclasses override this method to add real options after it.
		spinnerItems.add(0, new KeyValueStrPair("",
				getString(R.string.wizard_select_one_please_select_an_option)));
		return spinnerItems;
	}

	protected void attachListeners() {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Reads the item at the selected position, so choosing the placeholder stores a
				// pair whose key is empty.
				currentSelection = (KeyValueStrPair) spinner.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				currentSelection = null;
			}
		});
	}

	@Override
	public Serializable saveModelData() {
		return currentSelection;
	}

	@Override
	public void validatePage() throws UIException {
		// TODO: add more validations
		if (isRequired()) {
			// Fails both when nothing is selected and when the placeholder is selected, because
			// isBlank is true for an empty or whitespace-only key.
			if (currentSelection == null || StringUtils.isBlank(currentSelection.getKey())) {
				throw new UIException(getString(R.string.wizard_select_one_please_select_an_option));
			}
		}
	}

	@Override
	public void onPageSelected() {
		List<KeyValueStrPair> spinnerItems = populateSpinnerContents();

		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
		// The list is cleared and rebuilt each time the page is selected, so options can change
		// between visits.
		adapter.clear();
		adapter.addAll(spinnerItems);

		if (currentSelection != null) {
			// If the remembered pair is missing from the new list, indexOf returns -1 and the
			// spinner position is left unchanged.
			int i = spinnerItems.indexOf(currentSelection);
			if (i >= 0) {
				spinner.setSelection(i);
			}
		}
	}

	@Override
	public void restoreModelData(Serializable serializable) {
	}
}
