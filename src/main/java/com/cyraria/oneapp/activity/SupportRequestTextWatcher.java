/*
 * Watches the support text field and enables OK only when it holds non-whitespace text; for
 * example, "  " keeps it disabled and "help" enables it.
 */
package com.cyraria.oneapp.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import org.apache.commons.lang3.StringUtils;

class SupportRequestTextWatcher implements TextWatcher {

    final SupportDialogShowListener owner;
    final Button okButton;

    SupportRequestTextWatcher(SupportDialogShowListener owner, Button okButton) {
        this.owner = owner;
        this.okButton = okButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so clearing the text disables OK again.
        okButton.setEnabled(StringUtils.isNotBlank(s));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
