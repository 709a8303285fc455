/*
 * Supplies Spinner rows for Fingers values, and the closed spinner and the dropdown list both go
 * through one builder, so a chosen finger looks the same in both places. Each row inflates
 * item_finger_spinner and writes the finger's localized name into its value TextView.
 */
package com.cyraria.oneapp.activity.biometrics.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyraria.oneapp.activity.biometrics.enums.Fingers;
import com.cyraria.oneapp.core.R;

public class FingerSpinnerArrayAdapter extends ArrayAdapter<Fingers> {
    private final Context mContext;
    private final Fingers[] items;

    public FingerSpinnerArrayAdapter(Context context, Fingers[] items) {
        super(context, R.layout.item_finger_spinner, 0,items);
        mContext = context;
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent){
        final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot false leaves adding the row to the spinner, while passing
        // parent still applies the layout's own layout params.
        final View view = inflater.inflate(R.layout.item_finger_spinner, parent, false);

        TextView offTypeName = view.findViewById(R.id.value);
        offTypeName.setText(items[position].getNameResource());

        return view;
    }
}
