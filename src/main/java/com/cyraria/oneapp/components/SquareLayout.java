package com.cyraria.oneapp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This layout view will be sized according to the smaller value of its width and height.
 */
public class SquareLayout extends FrameLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are packed mode-and-size ints, so the smaller packed value wins and its mode
        // is passed for both axes; at equal size AT_MOST sorts below EXACTLY.
        int width = Math.min(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(width, width);
    }
}
