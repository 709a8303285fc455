/*
 * Handles Cancel on the support request dialog: shows a short toast through the application
 * context and cancels the dialog.
 */
package com.cyraria.oneapp.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cyraria.oneapp.core.R;

class SupportRequestCancelListener implements DialogInterface.OnClickListener {

    final BaseActivity activity;

    SupportRequestCancelListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity.getApplicationContext(), R.string.utility_dialog_support_request_canceled, Toast.LENGTH_SHORT).show();
        dialog.cancel();
    }
}
