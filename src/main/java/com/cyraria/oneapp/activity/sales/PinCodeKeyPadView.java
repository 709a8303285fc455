/*
 * A FrameLayout that hosts one of three inflated keypad layouts (numeric, animal or color) plus a
 * semi-transparent overlay that swallows touches while the keypad is untouchable. initWith clears
 * the current children, inflates the layout for the chosen type, binds click listeners to its keys
 * and adds the overlay last so it sits above them. Key and control clicks go to a single
 * KeyListener that is read at click time, so it survives rebuilds. The overlay's visibility is
 * kept in a field so that a type change keeps the current touchable state.
 */
package com.cyraria.oneapp.activity.sales;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyraria.oneapp.core.R;

/**
 * PinCodeKeyPadView implements customizable keypad
 * supporting various purposes - such as entering a PIN
 * with numeric, animal or color keys.
 */
public class PinCodeKeyPadView extends FrameLayout {
	public enum KeyType {
		NUMERIC,
		ANIMAL,
		COLOR
	}
	
	public enum ProcessType {
		CANCEL,
		OK,
		BACKSPACE
	}
	
	public interface KeyListener {
		public void onNumberKey(int value);
		public void onAnimalKey(int value);
		public void onColorKey(int value);
		
		public void onOK();
		public void onCancel();
		public void onBackSpace();
	}
	
	/**
	 * Reports a fixed key index through onNumberKey; all three set*KeyListeners methods bind their
	 * keys with it, so animal and color keys also arrive as onNumberKey with values 0 to 5.
	 */
	private class OnValueClickListener implements OnClickListener {
		int value;
		public OnValueClickListener(int value) {
			this.value = value;
		}
		@Override
		public void onClick(View view) {
			if (mKeyListener != null)
				mKeyListener.onNumberKey(value);
		}
	}
	
	private class OnColorClickListener implements OnClickListener {
		int value;
		public OnColorClickListener(int value) {
			this.value = value;
		}
		@Override
		public void onClick(View view) {
			if (mKeyListener != null)
				mKeyListener.onColorKey(value);
		}
	}
	
	/**
	 * Maps the cancel, backspace and OK controls to their callbacks; nothing happens when no
	 * KeyListener is set.
	 */
	private class OnProcessButtonListener implements OnClickListener {
		ProcessType type;
		public OnProcessButtonListener(ProcessType type) {
			this.type = type;
		}
		@Override
		public void onClick(final View v) {
			if (mKeyListener != null) {
				switch(type) {
					case CANCEL:
						mKeyListener.onCancel();
						break;
						
					case OK:
						// OK is disabled for 1000 ms before onOK runs, so rapid repeated taps on
						// that button yield at most one onOK per second.
						v.setEnabled(false);
						v.postDelayed(new Runnable() {
							public void run() {
								v.setEnabled(true);
							}
						}, 1000);
						mKeyListener.onOK();
						break;
						
					case BACKSPACE:
						mKeyListener.onBackSpace();
						break;
						
					default:
						break;
				}
			}
		}
	}
	private KeyListener mKeyListener;
	/**
	 * Type of the layout now inflated, which changeKeyTypeTo compares against to skip needless
	 * rebuilds.
	 */
	KeyType currentType;
	View touchPreventerFrame;
	/**
	 * Remembered overlay visibility, reapplied whenever initWith recreates the overlay; GONE means
	 * touchable. Field initialisers run before the constructor body, so the first initWith sees
	 * GONE and the keypad starts touchable.
	 */
	int touchPreventerVisibility = View.GONE;
	
	public PinCodeKeyPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWith(context, KeyType.NUMERIC);
	}
	
	public PinCodeKeyPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWith(context, KeyType.NUMERIC);
	}
	
	public PinCodeKeyPadView(Context context) {
		super(context); 
		initWith(context, KeyType.NUMERIC); 
	}
	
	/**
	 * Safe to call again: removeAllViews drops the previous keys and overlay before the new layout
	 * is inflated, and NUMERIC takes the default branch. Being synchronized, two rebuilds on this
	 * instance cannot interleave.
	 */
	public synchronized void initWith(Context context, KeyType t) {
		this.removeAllViews();
		currentType = t;
		switch(currentType) {
			case COLOR:
				setColorKeyListeners(
						inflate(context, R.layout.keys_pincode_colors, PinCodeKeyPadView.this));
				break;
			case ANIMAL:
				setAnimalKeyListeners(
						inflate(context, R.layout.keys_pincode_animals, PinCodeKeyPadView.this));
				break;
			default:
				setNumberKeyListeners(
						inflate(context, R.layout.keys_pincode_numeric, PinCodeKeyPadView.this));
				
		}
		
		// set the touch block view
		touchPreventerFrame = new View(context);
		// MATCH_PARENT in both directions makes the overlay cover the whole keypad, and since it
		// is added after the inflated layout the FrameLayout draws it on top.
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT);
		touchPreventerFrame.setLayoutParams(params);
		touchPreventerFrame.setBackgroundResource(R.color.black_semi_transparent);
		// Returning true consumes every touch, so while the overlay is visible no touch reaches
		// the keys beneath it.
		touchPreventerFrame.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// not touchable
				return true;
			}
		});
		touchPreventerFrame.setVisibility(touchPreventerVisibility);
		addView(touchPreventerFrame);
	}
	
	/**
	 * Make this keypad touchable or untouchable
	 * @param touchable <code>true</code> makes the keypad interactive and
	 * <code>false</code> makes the keypad non-interactive
	 */
	public void setKeyPadTouchable(boolean touchable) {
		// Updates the live overlay and the stored visibility together, so a later rebuild by
		// changeKeyTypeTo keeps the same state.
		touchPreventerFrame.setVisibility(
				touchable ? View.GONE : View.VISIBLE);
		touchPreventerVisibility =
				touchable ? View.GONE : View.VISIBLE;
	}
	
	/**
	 * Rebuilds with the view's own context only when the type differs, so passing the current type
	 * keeps the existing views.
	 */
	public void changeKeyTypeTo(KeyType t) {
		if (t != currentType)
			initWith(getContext(), t);
	}
	
	public KeyType getCurrentType() {
		return currentType;
	}
	
	/**
	 * Expects the numeric layout to hold ten Button digits, a Button cancel and ImageButton back
	 * and OK controls; key_0 to key_9 report values 0 to 9.
	 */
	private void setNumberKeyListeners(View v) {
		Button k0 = (Button) v.findViewById(R.id.key_0);
		Button k1 = (Button) v.findViewById(R.id.key_1);
		Button k2 = (Button) v.findViewById(R.id.key_2);
		Button k3 = (Button) v.findViewById(R.id.key_3);
		Button k4 = (Button) v.findViewById(R.id.key_4);
		Button k5 = (Button) v.findViewById(R.id.key_5);
		Button k6 = (Button) v.findViewById(R.id.key_6);
		Button k7 = (Button) v.findViewById(R.id.key_7);
		Button k8 = (Button) v.findViewById(R.id.key_8);
		Button k9 = (Button) v.findViewById(R.id.key_9);
		Button cancel = (Button) v.findViewById(R.id.key_Cancel);
		ImageButton back = (ImageButton) v.findViewById(R.id.key_Back);
		ImageButton ok = (ImageButton) v.findViewById(R.id.key_Ok);
		
		k0.setOnClickListener(new OnValueClickListener(0));
		k1.setOnClickListener(new OnValueClickListener(1));
		k2.setOnClickListener(new OnValueClickListener(2));
		k3.setOnClickListener(new OnValueClickListener(3));
		k4.setOnClickListener(new OnValueClickListener(4));
		k5.setOnClickListener(new OnValueClickListener(5));
		k6.setOnClickListener(new OnValueClickListener(6));
		k7.setOnClickListener(new OnValueClickListener(7));
		k8.setOnClickListener(new OnValueClickListener(8));
		k9.setOnClickListener(new OnValueClickListener(9));
		cancel.setOnClickListener(new OnProcessButtonListener(ProcessType.CANCEL));
		back.setOnClickListener(new OnProcessButtonListener(ProcessType.BACKSPACE));
		ok.setOnClickListener(new OnProcessButtonListener(ProcessType.OK));
	}
	
	/**
	 * The color layout has six Button keys, key_0 to key_5, which report 0 to 5 through the same
	 * value listener as the numeric keys.
	 */
	private void setColorKeyListeners(View v) {
		Button k0 = (Button) v.findViewById(R.id.key_0);
		Button k1 = (Button) v.findViewById(R.id.key_1);
		Button k2 = (Button) v.findViewById(R.id.key_2);
		Button k3 = (Button) v.findViewById(R.id.key_3);
		Button k4 = (Button) v.findViewById(R.id.key_4);
		Button k5 = (Button) v.findViewById(R.id.key_5);
		Button cancel = (Button) v.findViewById(R.id.key_Cancel);
		ImageButton back = (ImageButton) v.findViewById(R.id.key_Back);
		ImageButton ok = (ImageButton) v.findViewById(R.id.key_Ok);
		
		k0.setOnClickListener(new OnValueClickListener(0));
		k1.setOnClickListener(new OnValueClickListener(1));
		k2.setOnClickListener(new OnValueClickListener(2));
		k3.setOnClickListener(new OnValueClickListener(3));
		k4.setOnClickListener(new OnValueClickListener(4));
		k5.setOnClickListener(new OnValueClickListener(5));
		cancel.setOnClickListener(new OnProcessButtonListener(ProcessType.CANCEL));
		back.setOnClickListener(new OnProcessButtonListener(ProcessType.BACKSPACE));
		ok.setOnClickListener(new OnProcessButtonListener(ProcessType.OK));
	}
	
	/**
	 * Same wiring as the color keys, except that the six keys are ImageButtons, so the casts
	 * differ.
	 */
	private void setAnimalKeyListeners(View v) {
		ImageButton k0 = (ImageButton) v.findViewById(R.id.key_0);
		ImageButton k1 = (ImageButton) v.findViewById(R.id.key_1);
		ImageButton k2 = (ImageButton) v.findViewById(R.id.key_2);
		ImageButton k3 = (ImageButton) v.findViewById(R.id.key_3);
		ImageButton k4 = (ImageButton) v.findViewById(R.id.key_4);
		ImageButton k5 = (ImageButton) v.findViewById(R.id.key_5);
		Button cancel = (Button) v.findViewById(R.id.key_Cancel);
		ImageButton back = (ImageButton) v.findViewById(R.id.key_Back);
		ImageButton ok = (ImageButton) v.findViewById(R.id.key_Ok);
		
		k0.setOnClickListener(new OnValueClickListener(0));
		k1.setOnClickListener(new OnValueClickListener(1));
		k2.setOnClickListener(new OnValueClickListener(2));
		k3.setOnClickListener(new OnValueClickListener(3));
		k4.setOnClickListener(new OnValueClickListener(4));
		k5.setOnClickListener(new OnValueClickListener(5));
		cancel.setOnClickListener(new OnProcessButtonListener(ProcessType.CANCEL));
		back.setOnClickListener(new OnProcessButtonListener(ProcessType.BACKSPACE));
		ok.setOnClickListener(new OnProcessButtonListener(ProcessType.OK));
	}
	
	/**
	 * May be called before or after initWith or changeKeyTypeTo, since every key listener reads
	 * this field on each click; null silences all callbacks.
	 */
	public void setOnKeyListener(KeyListener listener) {
		this.mKeyListener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
