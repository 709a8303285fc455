/*
 * Shows a date picker that opens on the LocalDate stored in a TextView's tag, or on today when
 * there is none. On selection it writes the date back as locale short-format text and stores the
 * LocalDate in the tag, so the next opening starts from it. The shorter overloads fill in false
 * for past restriction and month display and a null listener, and all end in the six-argument
 * version. The picker is shown through the given FragmentManager, with the localized select_date
 * string as its tag.
 */
package com.cyraria.oneapp.util;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cyraria.oneapp.core.R;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("deprecation")
public class QuestionnaireDateHelper {

	public final static DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
	public final static DateTimeFormatter dateTimeformatter = DateTimeFormat.forPattern("HH:mm dd.MM.yyyy");
	
	
	public synchronized static void showDateDialog( final TextView selectedDate, final FragmentManager fragmanager, final Context ctx ) {
		showDateDialog(selectedDate,fragmanager,ctx,false);
	}

	public static synchronized void showDateDialog(final TextView selectedDate, final FragmentManager fragmanager, final Context ctx,boolean isRestrictedToPast) {
		showDateDialog(selectedDate,fragmanager,ctx,isRestrictedToPast,false);
	}

	public static synchronized void showDateDialog(final TextView selectedDate, final FragmentManager fragmanager, final Context ctx,boolean isRestrictedToPast, final boolean showMonths) {
		showDateDialog(selectedDate, fragmanager, ctx, isRestrictedToPast, showMonths, (OnResultListener)null);
	}

	public static synchronized void showDateDialog(final TextView selectedDate, final FragmentManager fragmanager, final Context ctx,boolean isRestrictedToPast, final OnResultListener onResultListener) {
		showDateDialog(selectedDate, fragmanager, ctx, isRestrictedToPast, false, onResultListener);
	}

	public static synchronized void showDateDialog(final TextView selectedDate, final FragmentManager fragmanager, final Context ctx,boolean isRestrictedToPast, final boolean showMonths, final OnResultListener onResultListener) {

		final Calendar cal = Calendar.getInstance();

		LocalDate previousLocalDate = null;
		// The tag must be a LocalDate or null; any other tag object makes this cast throw
		// ClassCastException.
		if(selectedDate!=null) previousLocalDate =  (LocalDate) selectedDate.getTag();
		int year, month, day;
		if(previousLocalDate==null) {
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);		
		} else {
			year =  previousLocalDate.getYear();
			month = previousLocalDate.getMonthOfYear() -1; //zero-based month, as with Calendar
			day = previousLocalDate.getDayOfMonth();
		}
		DatePickerFragment.getInstance(year, month, day, new DatePickerFragment.OnDateSelectedListener() {

			@Override
			public void onSelect(int year,int month, int day) {
				if(selectedDate!=null) {
					// Parts are joined without zero padding, e.g. day 5 and month 3 give "5.3."
					// followed by the year, which the dd.MM.yyyy pattern still parses, reading the
					// middle number as month-of-year 1 to 12.
					String dateText = ""+day+"."+month+"."+year;
					LocalDate parsedDate = formatter.parseLocalDate(dateText);
					String dateString = "";
					if(showMonths){
						// Counts whole months from the chosen date to today, rounded down, so a
						// date 14 months and 20 days back gives 14 and a future date gives a
						// negative count.
						int monthsOld = Months.monthsBetween(parsedDate, LocalDate.now()).getMonths();
						dateString += " "+ctx.getString(R.string.months_old,""+monthsOld);
					}
					// The formatted date is put in front, giving the short date followed by the
					// months text.
					dateString = getShortDateFormatterForCurrentLocale().print(parsedDate)+dateString;
					selectedDate.setText(dateString);
					selectedDate.setTag(parsedDate);
					// The listener is only reached when a TextView was passed, since all of this
					// runs inside the null check.
					if(onResultListener != null) onResultListener.onDateSelected(parsedDate);
				}
			}
		}, isRestrictedToPast).show(fragmanager,ctx.getString(R.string.select_date) );
	}
	
	public static DateTimeFormatter getShortDateFormatterForCurrentLocale() {
		return DateTimeFormat.shortDate().withLocale(Locale.getDefault());
	}

	public interface OnResultListener {
		void onDateSelected(LocalDate date);
	}
}
