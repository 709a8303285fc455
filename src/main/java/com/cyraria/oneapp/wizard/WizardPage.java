/*
 * Abstract wizard step drawn as a LinearLayout inside a WizardActivity. The constructor stores the
 * activity and the page name, then calls inflateComponents, so each subclass builds its views
 * before its own field initializers and constructor body run. Subclasses must supply the title and
 * hint accessors, model saving and restoring, and page validation. The selection, lifecycle and
 * activity-result hooks are empty and optional to override. getModelData reads this page's own
 * entry from the activity's model data, using the page name as the key.
 */
package com.cyraria.oneapp.wizard;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.LinearLayout;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;

@Deprecated
public abstract class WizardPage extends LinearLayout {

	private WizardActivity activity;
	private String name;

	public WizardPage(WizardActivity activity, String name) {
		super(activity);
		this.activity = activity;
		this.name = name;
		// Runs during the base constructor, so subclass fields with initializers, such as a
		// Handler, are still unset here and are only assigned after this returns.
		inflateComponents();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	protected abstract void inflateComponents();

	public abstract String getTitle();

	public abstract void setTitle(String title);

	public abstract String getHint();

	public abstract void setHint(String hint);

	public WizardActivity getActivity() {
		return activity;
	}

	/**
	 * Receives the page's initial data. The base version does nothing, and subclasses use it to
	 * seed their views and attach listeners.
	 */
	public void postConstruct(Serializable serializable) {
	}

	public String getName() {
		return name;
	}

	public void onPageSelected() {
	}

	public void onPageUnselected() {
	}

	public abstract void restoreModelData(Serializable serializable);

	public abstract Serializable saveModelData();

	public abstract void validatePage() throws UIException;

	public void onResume() {

	}

	public void onPause() {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public RedRoseApp getApp() {
		return activity.getApp();
	}

	public String getString(final int resourceId) {
		return activity.getString(resourceId);
	}

	public final String getString(final int resourceId, Object... params) {
		return activity.getString(resourceId, params);
	}

	public Serializable getModelData() {
		if (getActivity().getModelData() == null) {
			return null;
		}
		// Returns null when the activity has no model data. Otherwise it returns the entry stored
		// under getName().
		return (Serializable) getActivity().getModelData().get(getName());
	}
}
