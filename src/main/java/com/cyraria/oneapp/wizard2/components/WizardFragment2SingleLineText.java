/*
 * Wizard page for one line of free text, kept as a String in page data. saveElements copies the
 * box text into page data, and updateUI puts it back. On Next, the current text is passed to the
 * superclass constraint validation.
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

public class WizardFragment2SingleLineText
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

        View view = inflater.inflate(R.layout.wizardfragment2_singlelinetext, container, false);
        textBox = view.findViewById(R.id.textBox);
        textBox.setText("");
        setAutoSoftKeyboardPopupOnView(textBox);
        return view;
    }

    @Override
    protected void saveElements() {
        // Empty input is stored as "", never null.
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
        // Checks the text currently in the box, so edits since the last save are validated too.
        validate(textBox.getText().toString());
    }
}
