/*
 * Array adapter whose dropdown contents come from a caller-supplied FilterHandler each time the
 * filter runs, replacing the whole list with the handler's result.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleDropdownFilteringDataAdapter<T> extends ArrayAdapter<T> {
	
	public interface FilterHandler<T> {
		public List<T> doFiltering(Context context, String partialName);
	}
	
	private FilterHandler<T> filterHandler;
	
    public SimpleDropdownFilteringDataAdapter(Context context, FilterHandler<T> filterHandler) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<T>());
        this.filterHandler = filterHandler;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // The item's toString is the text put into the field when the item is chosen.
            return resultValue.toString();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Filter runs this on a worker thread, so the handler may do slow lookups; a null
            // constraint is passed on as null, and a null result becomes an empty list.
            List<T> list = filterHandler.doFiltering(getContext(),
                    constraint == null ? null : constraint.toString());
            
            if(list==null){
            	list = new ArrayList<>();
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = list;
            filterResults.count = list.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Notifications are held while clearing and adding, then sent once, so the dropdown
            // redraws a single time.
            setNotifyOnChange(false);
            clear();
            if (results != null && results.values instanceof List) {
                addAll((List<T>) results.values);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    };
}
