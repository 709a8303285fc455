/*
 * GridView that is measured with a very large height cap, so it reports the height its content
 * needs rather than a height limited by its parent.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import androidx.annotation.Nullable;

public class GridBox extends GridView {

    public GridBox(Context context) {
        super(context);
    }

    public GridBox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid take all the height its items need
        int customHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, customHeightMeasureSpec);
    }
}
