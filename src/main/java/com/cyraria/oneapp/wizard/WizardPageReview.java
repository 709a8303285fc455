/*
 * Wizard step that shows read-only review text. postConstruct puts String data into the reviewData
 * view, and getReviewText reads it back. The title, hint and review views are looked up in
 * inflateComponents, which the base constructor calls. The page saves no model data, restores
 * nothing, and its validation never throws.
 */
package com.cyraria.oneapp.wizard;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;

@Deprecated
public class WizardPageReview extends WizardPage {

	private Handler handler = new Handler();
	protected TextView title;
	protected TextView hint;
	protected TextView reviewData;

	public WizardPageReview(WizardActivity activity, String name) {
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

    public String getReviewText() {
        return reviewData.getText().toString();
    }

	@Override
	protected void inflateComponents() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wizardpage_review, this);

		title = (TextView) findViewById(R.id.title);
		hint = (TextView) findViewById(R.id.hint);
		reviewData = (TextView) findViewById(R.id.reviewData);
	}

	@Override
	public void postConstruct(Serializable serializable) {
		super.postConstruct(serializable);

		// TODO: get and reset text for model data
		if (serializable instanceof String) {
			// Null or non-String data leaves the review text as the layout set it.
			reviewData.setText((String) serializable);
		}
	}

	@Override
	public void onPageSelected() {
		//Do nothing
	}

	@Override
	public void restoreModelData(Serializable serializable) {
		// TODO: get and reset text for model data
	}

	@Override
	public Serializable saveModelData() {
		// TODO: save text into model data
		return null;
	}

	@Override
	public void validatePage() throws UIException {
		// TODO: throw UIException() if page is invalid
	}
}
