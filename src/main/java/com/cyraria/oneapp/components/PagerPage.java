package com.cyraria.oneapp.components;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.BaseActivity;

/**
 * A page shown inside a pager that belongs to an activity of type ParentActivity. Subclasses
 * provide the view and refresh it through updateView().
 */
public abstract class PagerPage<ParentActivity extends BaseActivity> {
	
	protected ParentActivity activity;
	
	public PagerPage(ParentActivity activity) {
		this.activity = activity;
	}
	
	protected Resources getResources() {
		return activity.getResources();
	}
	
	protected RedRoseApp getApp() {
		return activity.getApp();
	}
	
	public abstract View getParentView();
	
	public abstract void updateView();
	
	/**
	 * This hook is called when the page becomes visible. It does nothing by default.
	 */
	public void onPageDisplayed() {
		
	}
	
	/* Called when this page is visible
	 * A true return value means consume event, false therefore would propagate to higher level view managers
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Same contract as onKeyDown: returning true consumes the event.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
