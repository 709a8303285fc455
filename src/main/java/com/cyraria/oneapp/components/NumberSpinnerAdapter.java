package com.cyraria.oneapp.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;

import java.util.ArrayList;
import java.util.List;

public class NumberSpinnerAdapter extends ArrayAdapter<Integer> {
    private final List<Integer> items;
    private final Context mContext;
    private boolean enabled = true;

    /**
     * Constructor.
     *
     * @param context the context.
     * @param items the items to display in the spinner.
     */
    public NumberSpinnerAdapter(Context context, ArrayList<Integer> items) {
        super(context, R.layout.item_number_spinner, 0, items);
        this.items = items;
        mContext = context;
    }
    
    /**
     * The range is inclusive from min to max; note that max is the first argument. For example,
     * (5, 1) gives 1 to 5. If min > max the adapter is empty.
     */
    public static NumberSpinnerAdapter getInstance(Context context, int max, int min) {
    	ArrayList<Integer> items = new ArrayList<Integer>();
    	for (int i = min; i < max + 1; i++) {
    		items.add(i);
    	}
    	return new NumberSpinnerAdapter(context, items);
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
        // A new view is inflated on every call and convertView is ignored, which suits only short
        // lists.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_number_spinner, parent, false);

        TextView tv = (TextView) view.findViewById(R.id.value);
        // The "" prefix turns the int into text. Passing an int directly would be treated as a
        // string resource ID.
        tv.setText("" + items.get(position).intValue());  //Sets text on each item in the dropdown.
        return view;
    }
    
    /**
     * This switch applies to all items at once. Disabled items cannot be selected in the dropdown.
     */
    public void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	return this.enabled;
    }
}
