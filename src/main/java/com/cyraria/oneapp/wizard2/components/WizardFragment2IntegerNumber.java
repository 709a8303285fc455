/*
 * Wizard page for a whole number typed into a text box, with a BigInteger as page data.
 * saveElements parses the text into page data, updateUI shows it again, and the parsed value is
 * checked by the superclass constraint validation before moving on. Empty text counts as null.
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

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

public class WizardFragment2IntegerNumber
        extends WizardFragment2WithConstraintValidationSupportAdapter<BigInteger> {

    private EditText textBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateSubView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Reuses the decimal-number layout; only the parsing differs from the decimal page.
        View view = inflater.inflate(R.layout.wizardfragment2_decimalnumber, container, false);
        textBox = view.findViewById(R.id.textBox);
        textBox.setText("");
        setAutoSoftKeyboardPopupOnView(textBox);
        return view;
    }

    @Override
    protected void saveElements() {
        setPageData(getValue());
    }

    @Override
    protected void updateUI() {
        BigInteger value = getPageData();
        if (value != null) {
            getTextBox().setText(value.toString());
        } else {
            getTextBox().setText(null);
        }
    }

    public EditText getTextBox() {
        return textBox;
    }

    public BigInteger getValue() {
        // Input with a fraction or other non-digit text makes the BigInteger constructor throw
        // NumberFormatException, which onBeforeNextClicked turns into a UIException.
        return StringUtils.isEmpty(textBox.getText().toString()) ? null : new BigInteger(textBox.getText().toString());
    }

    @Override
    protected void onBeforeNextClicked()
            throws UIException {
        super.onBeforeNextClicked();
        try {
            validate(getValue());
        } catch (NumberFormatException e) {
            // Input such as "2.5" reaches here because BigInteger accepts only an optional sign
            // followed by digits.
            throw new UIException(getString(R.string.wizard_not_a_valid_number, textBox.getText()));
        }
    }
}
