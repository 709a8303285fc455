package com.cyraria.oneapp.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner adapter listing progress values from zero up to a maximum.
 */
public class ProgressSpinnerAdapter extends ArrayAdapter<ProgressSpinnerAdapter.ProgressItem> {
	/**
	 * Items run from 0 to max inclusive, which is max + 1 entries. If max is negative the list is
	 * empty. Each label is "unit value", such as "kg 3", or just the number when the unit is null
	 * or empty.
	 */
	public static ProgressSpinnerAdapter getInstance(Context context, String measurementUnit, int max) {
		ArrayList<ProgressItem> items = new ArrayList<ProgressItem>();
		for (int i = 0; i < max + 1; i++) {
			Integer value = i;
			String name = (TextUtils.isEmpty(measurementUnit) ? "" : measurementUnit + " ") + i;
			items.add(new ProgressItem(value, name));
		}
		return new ProgressSpinnerAdapter(context, items);
	}
	
	public static class ProgressItem {
		/**
		 * The value always equals the item's position in the list built by getInstance.
		 */
		public Integer value;
		public String name;
		
		public ProgressItem(Integer value, String name) {
			this.value = value;
			this.name = name;
		}
	}

    private final List<ProgressItem> items;
    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context the context.
     * @param items the items to display in the spinner.
     */
    public ProgressSpinnerAdapter(Context context, ArrayList<ProgressItem> items) {
        super(context, R.layout.item_progress_spinner, 0, items);
        this.items = items;
        mContext = context;
    }

    /**
     * Creates the view for an item in the expanded dropdown list.
     * @param position position of the item in the list of items.
     * @param convertView the old view to reuse, not used here.
     * @param parent the view that this adapter is attached to.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    /**
     * Creates the view shown for the selected item while the spinner is collapsed.
     * @param position position of the item in the list of items.
     * @param convertView the old view to reuse, not used here.
     * @param parent the view that this adapter is attached to.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    /**
     * Inflates the layout for an item.
     * @param position position of the item in the list.
     * @param convertView the old view to reuse, not used here.
     * @param parent the view that this adapter is attached to.
     */
    private View createItemView(int position, View convertView, ViewGroup parent){
        // A new view is inflated on every call and convertView is ignored, so cost grows with the
        // number of items shown.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_spinner, parent, false);

        TextView tv = (TextView) view.findViewById(R.id.value);
        // The prebuilt label is shown. The value itself is never displayed.
        tv.setText(items.get(position).name);  //Sets text on each item in the dropdown.
        return view;
    }
}
