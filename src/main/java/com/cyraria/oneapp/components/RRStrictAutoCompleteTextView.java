/*
 * An auto-complete field that remembers the item picked from its dropdown and, through a
 * validator, accepts only text equal to that item's toString, or empty text when no item is
 * picked. It opens the dropdown on focus and on click. Item clicks and item selections both go to
 * the single listener set with setOnItemSelectedListener, after the item has been recorded. The
 * picked item is kept across recreation in the saved state.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class RRStrictAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Set only from the dropdown, from restored state or by setSelectedItem; typing does not clear
     * it. Adapter items must be Serializable, or the casts below throw ClassCastException.
     */
    private Serializable selectedItem;

    private AdapterView.OnItemSelectedListener rrItemSelectedListener;

    public RRStrictAutoCompleteTextView(Context context) {
        super(context);
        this.attachListeners();
    }

    public RRStrictAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attachListeners();
    }

    public RRStrictAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.attachListeners();
    }

    private void attachListeners() {
        // Installed through super because the overridden item listener setters below would
        // otherwise store or reject these listeners.
        super.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDropDown();
                }
            }
        });

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });

        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                selectedItem = (Serializable) parent.getItemAtPosition(position);
                if (rrItemSelectedListener != null)
                    rrItemSelectedListener.onItemSelected(parent, selectedView, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedItem = null;
                if (rrItemSelectedListener != null)
                    rrItemSelectedListener.onNothingSelected(parent);
            }
        });

        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click in the dropdown is passed to the caller as onItemSelected, the only item
                // callback this view exposes.
                selectedItem = (Serializable) parent.getItemAtPosition(position);
                if (rrItemSelectedListener != null)
                    rrItemSelectedListener.onItemSelected(parent, view, position, id);
            }
        });

        // only text matching the selected item (or empty text) is accepted
        super.setValidator(new Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                // Example: with item "Berlin" picked, the text "Berl" is invalid and fixText
                // returns "Berlin"; with nothing picked, any non-empty text is invalid and fixText
                // returns null.
                return selectedItem == null
                        ? StringUtils.isEmpty(text)
                        : StringUtils.equals(selectedItem.toString(), text);
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return selectedItem == null ? null : selectedItem.toString();
            }
        });
    }

    @Override
    public void setOnItemSelectedListener(android.widget.AdapterView.OnItemSelectedListener listener) {
        rrItemSelectedListener = listener;
    }

    @Override
    public android.widget.AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return rrItemSelectedListener;
    }

    @Override
    public void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener l) {
        // Item clicks are used internally to track the selection, so replacing that listener is
        // refused in favour of setOnItemSelectedListener.
        throw new RuntimeException(new StringBuilder()
                .append("This method is customized for ")
                .append("RRStrictAutoCompleteTextView")
                .append(" please use ")
                .append("setOnItemSelectedListener")
                .append(" instead.")
                .toString());
    }

    @Override
    public android.widget.AdapterView.OnItemClickListener getOnItemClickListener() {
        throw new RuntimeException(new StringBuilder()
                .append("This method is customized for ")
                .append("RRStrictAutoCompleteTextView")
                .append(" please use ")
                .append("getOnItemSelectedListener")
                .append(" instead.")
                .toString());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putSerializable("selectedItem", selectedItem);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            selectedItem = (Serializable) bundle.getSerializable("selectedItem");
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    public Serializable getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Serializable selectedItem) {
        // Changes only the item used for validation and saved state; the displayed text is not
        // updated.
        this.selectedItem = selectedItem;
    }

}
