/*
 * When the support dialog is shown, disables its OK button, hands the text field to the shared
 * SupportRequestListener and attaches a watcher that turns OK back on once non-blank text is
 * entered.
 */
package com.cyraria.oneapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.cyraria.oneapp.core.R;

class SupportDialogShowListener implements DialogInterface.OnShowListener {

    final BaseActivity activity;
    final AlertDialog d;
    final BaseActivity.SupportRequestListener listener;

    SupportDialogShowListener(BaseActivity activity, AlertDialog d, BaseActivity.SupportRequestListener listener) {
        this.activity = activity;
        this.d = d;
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // AlertDialog buttons exist only after show, which is why this runs in onShow and not at
        // build time.
        Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        // Must be set before OK is enabled, because the listener's onClick reads this field.
        listener.editTextSupportRequest = (EditText) d.findViewById(R.id.supportRequest);
        listener.editTextSupportRequest.addTextChangedListener(new SupportRequestTextWatcher(this, okButton));
    }
}
