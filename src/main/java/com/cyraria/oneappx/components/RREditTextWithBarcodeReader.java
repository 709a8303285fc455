/*
 * Text field with a tinted QR icon at its end edge; tapping the icon opens an
 * RRBarcodeReaderDialog, and the listener set here is handed to each new dialog. All three
 * constructors share one initialization that builds the icon and the touch handling. Other touches
 * fall through to normal editing.
 */
package com.cyraria.oneappx.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyraria.oneapp.core.R;

public class RREditTextWithBarcodeReader extends AppCompatEditText {

    private ComponentHelper helper;
    /**
     * Passed to the dialog when it opens, so changing it later does not affect a dialog already
     * shown.
     */
    private RRBarcodeReaderDialog.RRBarcodeReaderListener listener = null;

    public RREditTextWithBarcodeReader(Context context) {
        super(context);
        this.initialize();
    }

    public RREditTextWithBarcodeReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    public RREditTextWithBarcodeReader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initialize();
    }

    public void setBarcodeReaderListener(RRBarcodeReaderDialog.RRBarcodeReaderListener listener){
        this.listener = listener;
    }

    private void initialize(){
        this.helper = new ComponentHelper(this.getContext());
        Drawable qrCodeDrawable = this.getContext().getDrawable(R.drawable.qr_code_36dp_svg);
        qrCodeDrawable.setTint(this.getContext().getResources().getColor(R.color.black));
        // The end position is the third argument here and index 2 of getCompoundDrawablesRelative
        // in the touch listener.
        this.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, qrCodeDrawable, null);

        // Open the reader when the trailing QR icon is tapped
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Compares the view-relative X against the edge holding the end drawable.
                    // It assumes the end drawable stays set.
                    int drawableWidth = getCompoundDrawablesRelative()[2].getBounds().width();
                    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    // In LTR a tap counts when X lies within the drawable width of the right edge;
                    // in RTL it counts within that width of the left edge. Example: a width of 600
                    // and a 72-pixel icon make an X of 528 or more open the reader in LTR.
                    if (rtl ? event.getX() <= drawableWidth : event.getX() >= (getWidth() - drawableWidth)) {
                        showBarcodeReaderDialog();
                        return true;
                    }
                }
                // Returning false lets the EditText handle every other touch normally.
                return false;
            }
        });
    }

    private void showBarcodeReaderDialog(){
        Activity activity = this.helper.getActivityFromContext();
        // getSupportFragmentManager exists only on FragmentActivity, and the dialog needs it to be
        // shown.
        if(activity instanceof FragmentActivity){
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if(fm != null){
                RRBarcodeReaderDialog dlg = new RRBarcodeReaderDialog();
                dlg.setListener(this.listener);
                dlg.show(fm,null);
            }
        }else{
            Toast.makeText(this.getContext(), "Cannot show barcode reader dialog! Hosting activity must inherit from androidx.fragment.app.FragmentManager!", Toast.LENGTH_LONG).show();
        }
    }

}
