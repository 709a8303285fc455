/*
 * LinearLayoutManager whose smooth scroll to a position runs at a fixed time per inch of screen.
 * The duration therefore depends on the distance in physical units rather than in pixels.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager (Context context) { super(context);  }

    public CustomLinearLayoutManager  (Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Matches the constructor signature RecyclerView looks up when a layout manager class is named
     * in XML.
     */
    public CustomLinearLayoutManager  (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       final int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            private static final float MILLISECONDS_PER_INCH = 100f;

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegating to the layout manager gives the scroller the direction towards the
                // target position.
                return CustomLinearLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            //This controls the speed of the smooth scroll
            @Override
            protected float calculateSpeedPerPixel
            (DisplayMetrics displayMetrics) {

                // Returns milliseconds per pixel. At 320 dpi this is 100 / 320 = 0.3125 ms, so
                // 1000 pixels take about 312 ms; at 160 dpi the same distance takes 625 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);

    }



}
