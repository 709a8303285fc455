/*
 * Wizard page that lets the user pick one KeyValueStrPair from a spinner, with the selected pair
 * as page data. The adapter starts empty and callers fill it through getAdapter. updateUI
 * reselects the stored pair by equality, and the selected item is checked by the superclass
 * constraint validation before moving on.
 */
package com.cyraria.oneapp.wizard2.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cyraria.oneapp.components.KeyValueStrPair;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.wizard2.WizardFragment2WithConstraintValidationSupportAdapter;

import java.util.ArrayList;

public class WizardFragment2SelectOne
        extends WizardFragment2WithConstraintValidationSupportAdapter<KeyValueStrPair> {

    private Spinner spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateSubView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizardfragment2_selectone, container, false);
        spinner = view.findViewById(R.id.spinner);

        // Backed by a fresh empty list so callers can add items to the adapter after the view is
        // created.
        ArrayAdapter<KeyValueStrPair> spinnerAdapter =
                new ArrayAdapter<>(
                        getActivity(), R.layout.simple_spinner_white_bg,
                        new ArrayList<KeyValueStrPair>());

        spinner.setAdapter(spinnerAdapter);

        return view;
    }

    @Override
    protected void saveElements() {
        setPageData(getValue());
    }

    @SuppressWarnings("unchecked")
    public ArrayAdapter<KeyValueStrPair> getAdapter() {
        // Unchecked cast; it holds because onCreateSubView always sets an ArrayAdapter of
        // KeyValueStrPair.
        return (ArrayAdapter<KeyValueStrPair>) spinner.getAdapter();
    }

    @Override
    protected void updateUI() {
        KeyValueStrPair value = getPageData();
        // With null page data the spinner keeps its current selection.
        if (value != null) {
            int size = getAdapter().getCount();
            for (int i = 0; i < size; i++) {
                // Matching uses equals on the pair; the first match wins, and if none matches the
                // selection is left as it is.
                if (getAdapter().getItem(i).equals(value)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public KeyValueStrPair getValue() {
        // Returns null when the adapter has no items, so validate then receives null.
        return (KeyValueStrPair) spinner.getSelectedItem();
    }

    @Override
    protected void onBeforeNextClicked()
            throws UIException {
        super.onBeforeNextClicked();
        validate(getValue());
    }
}
