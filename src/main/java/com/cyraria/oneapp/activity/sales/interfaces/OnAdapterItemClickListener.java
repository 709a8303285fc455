/*
 * Callback for a clicked adapter item, passing its position and an extra description.
 */
package com.cyraria.oneapp.activity.sales.interfaces;

public interface OnAdapterItemClickListener {

    void onItemClicked(int position, String additionalDescription);
}
