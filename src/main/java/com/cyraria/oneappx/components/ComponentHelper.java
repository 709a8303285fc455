package com.cyraria.oneappx.components;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Small UI helpers shared by the screens: a click listener that drops repeated taps, a day
 * selector bound to a TextView, and size and keyboard utilities.
 */
public class ComponentHelper {

	private final Context context;

	public ComponentHelper(Context context) {
		this.context = context;
	}

	/**
	 * Unwraps the context until an Activity is found; null when there is none.
	 */
	public Activity getActivityFromContext() {
		Context c = context;
		// Each wrapper layer is checked before it is unwrapped. The loop ends at the first context
		// that is not a ContextWrapper, so an application or service context gives null.
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity)
				return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	public static float pxFromDp(Context context, float dp) {
		// density is pixels per dp, so 16 dp at density 2.0 gives 32 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static int screenHeight_px(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static void showSoftKeyboardPopupOnView(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Calls internalOnClick only when the previous accepted click is older than the interval, so a
	 * double tap does not run an action twice.
	 */
	public abstract static class DuplicateSafeOnClickListener implements View.OnClickListener {

		private final long minIntervalMs;
		private long lastClickTime = 0;

		public DuplicateSafeOnClickListener() {
			this(1000);
		}

		public DuplicateSafeOnClickListener(long minIntervalMs) {
			this.minIntervalMs = minIntervalMs;
		}

		@Override
		public void onClick(View v) {
			long now = SystemClock.elapsedRealtime();
			// lastClickTime 0 means no click has been accepted yet. elapsedRealtime is monotonic,
			// so changing the wall clock cannot block or free taps. Dropped taps do not move
			// lastClickTime, so the interval counts from the last accepted tap.
			if (lastClickTime != 0 && now - lastClickTime < minIntervalMs)
				return;
			lastClickTime = now;
			internalOnClick(v);
		}

		public abstract void internalOnClick(View v);
	}

	/**
	 * Keeps a selected day, shown in the given TextView, starting with today.
	 */
	public static class CurrentDateFieldHelper {

		private final TextView textView;
		/**
		 * Uses the default time zone, and starts at the current time of day. Only the date part is
		 * shown or compared.
		 */
		private final Calendar selectedDay = Calendar.getInstance();

		public CurrentDateFieldHelper(TextView textView) {
			this.textView = textView;
			updateText();
		}

		public void onPreviousDayClicked() {
			// Adding to DAY_OF_MONTH carries over into month and year, so 1 January minus one day
			// is 31 December of the year before.
			selectedDay.add(Calendar.DAY_OF_MONTH, -1);
			updateText();
		}

		public void onNextDayClicked() {
			selectedDay.add(Calendar.DAY_OF_MONTH, 1);
			updateText();
		}

		/**
		 * From the start of the selected day (inclusive) to the start of the next day.
		 */
		public Pair<Date, Date> create24HoursRangeDateFilterFromCurrentSelection() {
			Calendar start = (Calendar) selectedDay.clone();
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			Calendar end = (Calendar) start.clone();
			// One calendar day, not 24 fixed hours: on a daylight-saving change day the range is
			// 23 or 25 hours long.
			end.add(Calendar.DAY_OF_MONTH, 1);
			return new Pair<>(start.getTime(), end.getTime());
		}

		public boolean isTodaySelected() {
			// Today is read on every call, so the answer changes when midnight passes.
			Calendar today = Calendar.getInstance();
			return today.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR)
					&& today.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR);
		}

		private void updateText() {
			textView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectedDay.getTime()));
		}
	}
}
