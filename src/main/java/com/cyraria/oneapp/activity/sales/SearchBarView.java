/*
 * Provides a search bar that inflates its own layout, a text field and a cancel button, and
 * forwards user actions to listeners set from outside. Each constructor runs initWith, which wires
 * the field's search key and the cancel button. Both handlers read the listener fields only when
 * an event fires, so the listeners can be set or replaced at any time after construction, and an
 * unset listener just means the event is ignored.
 */
package com.cyraria.oneapp.activity.sales;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;

public class SearchBarView extends LinearLayout {

    EditText searchText;
    ImageButton cancelSearchButton;

    View.OnClickListener onCancelSearchButtonListener;
    OnSearchActionListener onSearchActionListener;

    public SearchBarView(Context context) {
        super(context);
        initWith(context);
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWith(context);
    }

    public SearchBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWith(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Clearing the children first means a second call replaces the inflated layout instead of
     * adding another copy; searchText and cancelSearchButton then point at new views, and any text
     * typed before is gone.
     */
    public synchronized void initWith(Context context){
        this.removeAllViews();

        View inflatedView = inflate(context, R.layout.action_bar_commodity_search, this);

        searchText = inflatedView.findViewById(R.id.searchText);
        cancelSearchButton = inflatedView.findViewById(R.id.searchCancel);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the IME search action with a listener set is consumed by returning true;
                // any other action, or a missing listener, returns false so the default editor
                // handling still applies.
                if(i != EditorInfo.IME_ACTION_SEARCH)return false;
                if(onSearchActionListener == null) return false;
                onSearchActionListener.onSearch(searchText.getText().toString());
                return true;
            }
        });

        cancelSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onCancelSearchButtonListener != null){
                    onCancelSearchButtonListener.onClick(v);
                }
            }
        });
    }

    public void setCancelSearchButtonListener(OnClickListener onCancelSearchButtonListener) {
        this.onCancelSearchButtonListener = onCancelSearchButtonListener;
    }

    public void setSearchClickListener(OnSearchActionListener onSearchActionListener){
        this.onSearchActionListener = onSearchActionListener;
    }

    public void setSearchText(String searchItem){
        // Null or empty input is ignored, so this cannot clear the field; the existing text stays
        // as it was.
        if(TextUtils.isEmpty(searchItem)) return;
        searchText.setText(searchItem);
    }

    public interface OnSearchActionListener{
        void onSearch(String searchItem);
    }
}
