/*
 * Wires a keypad layout so that clicking any tagged view inside its keys container sends a
 * key-down and key-up pair to the parent activity, using the key code stored in the view's tag.
 * After that, if a NumberButtonClickListener is set, the matching callback runs. The constructor
 * walks the container's view tree once with getAllChildren and binds the click handlers. The
 * listener field is read on every click, so it may be set or replaced at any time. Getters look up
 * single buttons by id on demand, and a separate touch blocker view can be shown with its own
 * click handler.
 */
package com.cyraria.oneapp.activity.sales;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyraria.oneapp.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a 10-digit keyboard controller that translates
 * button presses to actual {@link KeyEvent}s that the parent activity
 * receives.
 * 
 * All the button key strokes of this keyboard translates into
 * meaningful key events.
 */
public class NumericKeyboardController{
	
	/**
	 * Listener interface for receiving a callback when a button is clicked on
	 * numeric key board
	 */
	public interface NumberButtonClickListener {
		void onNumber(int i);
		void onDot();
		void onOk();
		void onErase();
		void onBackspace();
		void onCancel();
	}
	
	/**
	 * Raw key codes compared against the integers parsed from button tags; a tag must hold one of
	 * these, a numpad digit code or the numpad dot code to trigger a callback.
	 */
	private static final int KEYCODE_NUMPAD_ERASE = 28;
	private static final int KEYCODE_NUMPAD_BACKSPACE = 67;
	private static final int KEYCODE_NUMPAD_OK = 160;
	private static final int KEYCODE_NUMPAD_CANCEL = 111; // Maps to KEYCODE_ESCAPE
	
    /**
     * Read at click time, not at construction, so replacing or clearing it takes effect on the
     * next press; when it is null only the key events are dispatched.
     */
    private NumberButtonClickListener mNumberButtonClickListener;
    private View layoutKeysNumeric;
    private View touchBlocker;
    
    /**
     * A non-null listener shows the blocker view over the keypad and routes its clicks to that
     * listener; null hides the blocker. The listener is installed on the blocker in both cases.
     */
    public void setOnPadClickListener(View.OnClickListener mClickListener) {
    	if(mClickListener == null){
    		touchBlocker.setVisibility(View.GONE);
    		
    	}else{
    		touchBlocker.setVisibility(View.VISIBLE);
    	}
		touchBlocker.setOnClickListener(mClickListener);
    	 
	}

	/**
     * Constructor for the {@link NumericKeyboardController} to initialize
     * the numeric buttons on the numeric keyboard
     * 
     * @param parent the parent {@link Activity} for which the key events are dispatched
     * @param layoutKeysNumeric the {@link View} containing the buttons making up the keypad
     */
    public NumericKeyboardController(final Activity parent, View layoutKeysNumeric){
    	
    	this.layoutKeysNumeric = layoutKeysNumeric;
    	
    	ViewGroup keysContainer =
    			(ViewGroup) layoutKeysNumeric.findViewById(R.id.keys_container);
    	this.touchBlocker = layoutKeysNumeric.findViewById(R.id.touchBlocker);
    	
    	// getAllChildren includes keysContainer itself, so a tag on the container is bound too.
    	// Every tag must parse as an int, otherwise Integer.parseInt throws NumberFormatException
    	// here and construction fails.
    	for (View child : getAllChildren(keysContainer))
    		if(child.getTag() != null) {
				final int keyCode =Integer.parseInt(child.getTag().toString());
				child.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                // Down then up, so the activity sees a whole key press before the listener
		                // callback below runs.
		                parent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		                parent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		                if (mNumberButtonClickListener != null) {
		                	// Numpad digit codes are consecutive, so subtracting KEYCODE_NUMPAD_0
		                	// gives the digit: a tag of KEYCODE_NUMPAD_0 + 7 reports onNumber(7).
		                	if(keyCode <= KeyEvent.KEYCODE_NUMPAD_9 && keyCode >= KeyEvent.KEYCODE_NUMPAD_0) {
		                		mNumberButtonClickListener.onNumber(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
		                	}
		                	else if (keyCode == KEYCODE_NUMPAD_ERASE)
		                		mNumberButtonClickListener.onErase();
		                	else if (keyCode == KEYCODE_NUMPAD_OK){
		                		// Disabling the OK view for 1000 ms drops repeated taps, so it
		                		// triggers onOk at most once per second; a posted runnable
		                		// re-enables it.
		                		v.setEnabled(false);
		                		v.postDelayed(new Runnable() {
									public void run() {
										v.setEnabled(true);
									}
								}, 1000);
		                		mNumberButtonClickListener.onOk();
		                	}
		                	else if (keyCode == KEYCODE_NUMPAD_CANCEL)
		                		mNumberButtonClickListener.onCancel();
		                	else if (keyCode == KEYCODE_NUMPAD_BACKSPACE)
		                		mNumberButtonClickListener.onBackspace();
		                	else if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT)
		                		mNumberButtonClickListener.onDot();
		                }
				}});
			}
    }

	/**
	 * Register a callback to be invoked when a button on the numeric keyboard is clicked
	 * 
	 * @param l the callback that will run
	 * 
	 * @see #NumberButtonClickListener
	 */
    public void setNumberButtonClickListener(NumberButtonClickListener l) {
    	mNumberButtonClickListener = l;
    }
    
    public Button getOkButton() {
    	return (Button) layoutKeysNumeric.findViewById(R.id.ok);
    }
    
    public Button getCancelButton() {
    	return (Button) layoutKeysNumeric.findViewById(R.id.cancel);
    }
    
    public Button getBackspaceButton() {
    	return (Button) layoutKeysNumeric.findViewById(R.id.backspace);
    }
    
    public Button getDotButton() {
    	return (Button) layoutKeysNumeric.findViewById(R.id.dot);
    }
    
    /**
     * Looks up the button for a digit 0 to 9 on every call; any other value, such as 10 or -1,
     * throws IllegalArgumentException.
     */
    public Button getButton(int keyValue) {
    	switch(keyValue) {
	    	case 0: return (Button) layoutKeysNumeric.findViewById(R.id._0);
	    	case 1: return (Button) layoutKeysNumeric.findViewById(R.id._1);
	    	case 2: return (Button) layoutKeysNumeric.findViewById(R.id._2);
	    	case 3: return (Button) layoutKeysNumeric.findViewById(R.id._3);
	    	case 4: return (Button) layoutKeysNumeric.findViewById(R.id._4);
	    	case 5: return (Button) layoutKeysNumeric.findViewById(R.id._5);
	    	case 6: return (Button) layoutKeysNumeric.findViewById(R.id._6);
	    	case 7: return (Button) layoutKeysNumeric.findViewById(R.id._7);
	    	case 8: return (Button) layoutKeysNumeric.findViewById(R.id._8);
	    	case 9: return (Button) layoutKeysNumeric.findViewById(R.id._9);
	    	default:
	    		throw new IllegalArgumentException(
	    				"Invalid key, keyValue can be between [0-9] inclusive!");
    	}
    }
    
    /* ***********  Private methods *************** */
    
    private List<View> getAllChildren(View v) {

        // A leaf view yields a one-element list holding just itself.
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        // Used as a FIFO queue: remove(0) takes the oldest entry, so the result is breadth-first:
        // v itself, then its direct children, then grandchildren.
        List<View> viewToBeProcessed = new ArrayList<View>();    
        
        viewToBeProcessed.add(vg);
        while(!viewToBeProcessed.isEmpty()) {
        	View child  = viewToBeProcessed.remove(0);
        	result.add(child);
        	if (child instanceof ViewGroup) {
				ViewGroup childGroup = (ViewGroup) child;
				int childCountOfCurrentView = childGroup.getChildCount();
				for (int i=0; i<childCountOfCurrentView; i++) {
	                viewToBeProcessed.add(childGroup.getChildAt(i));
				}
             }
        }
        return result;
    }
}
