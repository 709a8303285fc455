/*
 * Spinner adapter that shows each activity as its program name, followed by its numeric id in
 * parentheses when it has one. The closed spinner and its drop-down list use the same row layout.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;

import java.util.List;

public class ActivitySpinnerAdapter extends ArrayAdapter<ActivityDesc> {

    private final Context mContext;
    private final List<ActivityDesc> items;

    public ActivitySpinnerAdapter(Context context, List<ActivityDesc> items) {
        // The base class never uses the field id 0 for its own view building, because both view
        // methods are overridden to go through createItemView.
        super(context, R.layout.item_activity_list_spinner, 0, items);

        this.mContext = context;
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent){
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // A fresh row is inflated on every call and convertView is ignored; parent must be
        // non-null because the inflater comes from its context.
        View itemView = inflater.inflate(R.layout.item_activity_list_spinner, parent, false);
        TextView textView = (TextView) itemView.findViewById(R.id.value);

        ActivityDesc activityDesc = items.get(position);
        if (activityDesc.getActivityNumericId() == null) {
            textView.setText(activityDesc.getProgramName());
        } else {
            // A program name "Seeds" with numeric id 12 shows as "Seeds (12)".
            textView.setText(activityDesc.getProgramName() + " (" + activityDesc.getActivityNumericId() + ")");
        }
        return itemView;
    }



}
