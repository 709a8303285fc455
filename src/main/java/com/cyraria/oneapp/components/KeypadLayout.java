/*
 * Arranges its children as a four-column keypad grid inside a square area. onMeasure picks the
 * smaller incoming spec for both sides and sizes itself to the largest visible child plus padding.
 * onLayout splits the padded area into 4 by 4 cells and fills them row by row in child order,
 * skipping GONE children. A child with AbsoluteLayout params is then placed again at its own x and
 * y.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

@SuppressWarnings("unused")
public class KeypadLayout extends ViewGroup {

    public KeypadLayout(Context c) {
        this(c, null);
    }

    public KeypadLayout(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public KeypadLayout(Context c, AttributeSet attrs, int defStyle) {
        this(c, attrs, defStyle, 0);
    }

    public KeypadLayout(Context c, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(c, attrs, defStyle, defStyleRes);
    }

    /**
     * Both dimensions take the spec with the smaller of the two incoming sizes, so the keypad is
     * measured as a square.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;
        int count = getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;
        // For example, with an incoming width of 600 and a height of 900, the width spec is used
        // for both sides.
        width = MeasureSpec.getSize(width) <= MeasureSpec.getSize(height) ? width : height;
        height = width;

        measureChildren(width,height);
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            maxWidth = Math.max(maxWidth, childWidth);
            maxHeight = Math.max(maxHeight, childHeight);
        }

        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // resolveSizeAndState keeps the result within the square spec, so an exact or at-most size
        // limits the content size.
        setMeasuredDimension(resolveSizeAndState(maxWidth, width, 0),
                resolveSizeAndState(maxHeight, height, 0));

    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // The padded width and height are each divided by 4 using integer division, so a 400px
        // inner width gives 100px columns and up to 3px can be left unused.
        int columnWidth = (r - l - getPaddingLeft() - getPaddingRight()) / 4;
        int rowHeight = (b - t - getPaddingTop() - getPaddingBottom()) / 4;
        int currentRow = 0;
        int currentColumn = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // The child at index 11 is not placed in the grid, but it still takes up a cell,
            // because the column counter below advances for it.
            if(i != 11){
                int childLeft = getPaddingLeft() + currentColumn*columnWidth;
                int childTop = getPaddingTop() + currentRow*rowHeight;
                child.layout(childLeft, childTop, childLeft + columnWidth, childTop + rowHeight);
            }
            currentColumn++;
            // After every fourth placed cell, placement wraps to the next row; with no GONE
            // children, child 5 lands at row 1, column 1, so its top left is at 100,100 with 100px
            // cells.
            if(currentColumn % 4 == 0){
                currentRow++;
                currentColumn = 0;
            }

            if (!(child.getLayoutParams() instanceof AbsoluteLayout.LayoutParams)) continue;

            // A child that carries an AbsoluteLayout position is laid out again at that position.
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();

            int childLeft = getPaddingLeft() + lp.x;
            int childTop = getPaddingTop() + lp.y;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());

        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldDelayChildPressedState()
    {
        // Returning false shows a pressed key's state at once, instead of delaying it as the
        // ViewGroup default does for scrolling containers.
        return false;
    }

}
