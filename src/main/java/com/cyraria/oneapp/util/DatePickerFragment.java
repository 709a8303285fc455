/*
 * Shows a Holo-light date picker dialog preset to a given date, or to today when none is given,
 * and reports the chosen date to an OnDateSelectedListener. The getInstance factories copy
 * settings into fields, which onCreateDialog reads once. With disableFuture, the picker's latest
 * date is set some days before now. The listener receives a 1-based month, while the preset month
 * is 0-based as in Calendar.
 */
package com.cyraria.oneapp.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.cyraria.oneapp.components.LanguageHelper;

import java.util.Calendar;
import java.util.Locale;

/**
 * Provides date picker spinner
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    OnDateSelectedListener mListener;
    int curYear;
    /**
     * Zero-based like Calendar.MONTH because it goes straight to DatePickerDialog, so 0 is
     * January.
     */
    int curMonth;
    int curDay;

    /**
     * When true, no date after now minus minusDays can be picked.
     */
    boolean disableFuture = false;

    /**
     * Days taken off now to get the latest selectable date; read only when disableFuture is set.
     */
    int minusDays;

    /**
     * Lets a listener be attached after construction; without one, selections are ignored.
     */
    public void setmListener(OnDateSelectedListener mListener) {
        this.mListener = mListener;
    }

    public DatePickerFragment() {
    }

    public static DatePickerFragment getInstance(int year,
                                                 int month,
                                                 int day,
                                                 OnDateSelectedListener listener, boolean disableFuture, int minusDays) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.curDay = day;
        fragment.curMonth = month;
        fragment.curYear = year;
        fragment.mListener = listener;
        fragment.disableFuture = disableFuture;
        fragment.minusDays = minusDays;
        return fragment;
    }

    public static DatePickerFragment getInstance(int year,
                                                 int month,
                                                 int day,
                                                 OnDateSelectedListener listener, boolean disableFuture) {

        return getInstance(year, month, day, listener, disableFuture, 0);
    }


    public static DatePickerFragment getInstance(Context context,
                                                 int year,
                                                 int month,
                                                 int day,
                                                 OnDateSelectedListener listener) {
        return getInstance(year, month, day, listener, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String languageCode = LanguageHelper.getSavedLanguageCode(getContext());
        Calendar now = Calendar.getInstance(new Locale(languageCode));

        // All three being zero is the marker for no preset date, and then today's date from a
        // calendar in the saved language's locale is used.
        if (curYear == 0 && curMonth == 0 && curDay == 0) {
            curYear = now.get(Calendar.YEAR);
            curMonth = now.get(Calendar.MONTH);
            curDay = now.get(Calendar.DAY_OF_MONTH);
        }

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT, this, curYear, curMonth, curDay
        );

        if (disableFuture) {
            long today = System.currentTimeMillis();
            // 24L forces long arithmetic, since 30 days is 2,592,000,000 ms, more than an int
            // holds. Example: minusDays 1 makes this time yesterday the latest selectable moment.
            today = today - minusDays * 24L * 60 * 60 * 1000;
            dialog.getDatePicker().setMaxDate(today);
        }

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (mListener != null) {
            // DatePickerDialog reports months 0–11, and adding 1 gives the listener 1–12, so March
            // arrives as 3.
            mListener.onSelect(year, month + 1, day);
        }
    }

    public interface OnDateSelectedListener {
        void onSelect(int year, int month, int day);
    }
}
