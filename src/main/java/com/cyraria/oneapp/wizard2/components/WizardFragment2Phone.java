/*
 * Wizard page for a phone number kept as plain text in page data. No parsing is done; the current
 * text is passed straight to the superclass constraint validation when moving on, and updateUI
 * puts page data back into the box.
 */
package com.cyraria.oneapp.wizard2.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.wizard2.WizardFragment2WithConstraintValidationSupportAdapter;

public class WizardFragment2Phone
        extends WizardFragment2WithConstraintValidationSupportAdapter<String> {

    private EditText textBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateSubView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizardfragment2_phone, container, false);
        textBox = view.findViewById(R.id.textBox);
        textBox.setText("");
        setAutoSoftKeyboardPopupOnView(textBox);
        return view;
    }

    @Override
    protected void saveElements() {
        // Empty input is saved as "" rather than null, unlike the number pages.
        setPageData(textBox.getText().toString());
    }

    @Override
    protected void updateUI() {
        String value = getPageData();
        getTextBox().setText(value);
    }

    public EditText getTextBox() {
        return textBox;
    }

    @Override
    protected void onBeforeNextClicked()
            throws UIException {
        super.onBeforeNextClicked();
        // Validates the live text in the box, not the page data saved by saveElements.
        validate(textBox.getText().toString());
    }
}
