/*
 * Supplies Spinner rows for Relation values, with the closed selection and each dropdown entry
 * drawn by one shared builder so they look the same. Each row is the item_finger_spinner layout,
 * with its value TextView set to the relation's localized name through the enum's string resource.
 */
package com.cyraria.oneapp.activity.biometrics.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyraria.oneapp.activity.biometrics.enums.Relation;
import com.cyraria.oneapp.core.R;

public class FingerRelationSpinnerArrayAdapter extends ArrayAdapter<Relation> {
    private final Context mContext;
    private final Relation[] items;

    public FingerRelationSpinnerArrayAdapter(Context context, Relation[] items) {
        // The same array goes to ArrayAdapter, so the adapter's count and getItem match the
        // positions that createItemView indexes into items.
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
        final View view = inflater.inflate(R.layout.item_finger_spinner, parent, false);

        TextView offTypeName = view.findViewById(R.id.value);
        // When setText gets an int it treats it as a string resource id, so the translated name is
        // shown, not the number.
        offTypeName.setText(items[position].getNameResource());

        return view;
    }
}
