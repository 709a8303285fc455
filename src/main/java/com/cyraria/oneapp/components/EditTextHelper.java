/*
 * Makes an EditText take input without showing the soft keyboard. Touches still move focus, text
 * selection is blocked, and the cursor is kept at the end of the text. The keyboard is hidden at
 * once and again two seconds later through a Handler.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextHelper {
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the helper must
     * be created on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();

    private final Context context;

    public EditTextHelper(Context context){
        this.context=context;
    }

    public void disableSoftKeyboard(final EditText editText) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.setTextIsSelectable(false);
        editText.setSelection(editText.getText().length());
        // With the input type briefly set to none, the view's own touch handling gives focus and
        // places the cursor without raising the keyboard.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = editText.getInputType(); // backup the input type
                editText.setInputType(InputType.TYPE_NULL); // disable soft input
                editText.onTouchEvent(event); // call native handler
                editText.setInputType(inType); // restore input type
                editText.setSelection(editText.getText().length());
                return true; // consume touch event
            }
        });
        // Consuming long clicks keeps the text-selection gesture from starting.
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // don't allow cut/ copy/ paste
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            // Returning false here keeps the cut, copy and paste action mode from being created at
            // all.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each text change moves the cursor back to the end, so typed text is always
                // appended.
                editText.setSelection(editText.getText().length());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // A second hide 2000 ms later covers a keyboard shown after the first hide; until then the
        // Runnable holds the EditText.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }, 2000);

    }
}
