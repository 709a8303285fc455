/*
 * Wizard step that shows a read-only distribution summary built from a ReviewModel passed to
 * postConstruct. It displays an HTML message, a summary table of named counts with a bold red
 * total, and a detail table that lists one row per barcode under a header. resetData empties both
 * tables before rebuilding them, so calling it again replaces the content rather than appending to
 * it. Row layouts are inflated with the inflater field. Saving, restoring and validation are
 * no-ops.
 */
package com.cyraria.oneapp.wizard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class WizardPageDistributionReview extends WizardPage {

    private Handler handler = new Handler();
    protected TextView title;
    protected TextView hint;
    protected TableLayout summaryTable;
    protected TableLayout detailTable;
    protected TextView message;
    private LayoutInflater inflater;

    public WizardPageDistributionReview(WizardActivity activity, String name) {
        super(activity, name);
        // Set only after super() returns, but the base constructor has already called
        // inflateComponents by then, so that method has to get its own local inflater.
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public String getTitle() {
        return title.getText().toString();
    }

    @Override
    public void setTitle(String title) {
        this.title.setText(title);
    }

    @Override
    public String getHint() {
        return hint.getText().toString();
    }

    @Override
    public void setHint(String hint) {
        this.hint.setText(hint);
        if (TextUtils.isEmpty(hint)) {
            // A null or empty hint hides the view completely, so it takes up no space in the
            // layout.
            this.hint.setVisibility(GONE);
        } else {
            this.hint.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void inflateComponents() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wizardpage_distribution_review, this);

        title = (TextView) findViewById(R.id.title);
        hint = (TextView) findViewById(R.id.hint);
        summaryTable = (TableLayout) findViewById(R.id.summaryTable);
        detailTable = (TableLayout) findViewById(R.id.detailTable);
        message = (TextView) findViewById(R.id.message);
        // The hint starts hidden and becomes visible only when setHint is given non-empty text.
        hint.setVisibility(GONE);
        hint.setVisibility(GONE);
    }

    @Override
    public void postConstruct(Serializable serializable) {
        super.postConstruct(serializable);

        // TODO: get and reset text for model data
        if (serializable instanceof ReviewModel) {
            resetData((ReviewModel) serializable);
        }
    }

    //remove all child view then rebuild table
    protected void resetData(ReviewModel model) {
        // A null model leaves the current message and tables as they are.
        if (model == null) return;

        // API 24 and above use the flagged overload, and older versions fall back to the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message.setText(Html.fromHtml(model.message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            message.setText(Html.fromHtml(model.message));
        }

        if (summaryTable != null) {
            summaryTable.removeAllViews();
        }

        if (detailTable != null) {
            detailTable.removeAllViews();
        }

        // Counts are summed while the rows are added. For example, items (A,3) and (B,5) add two
        // rows and a total of 8. Each count is unboxed, so it must not be null.
        int totalItem = 0;
        for (Pair<String, Integer> pair : model.summaryTableItems) {
            totalItem += pair.second;
            generateAndAddSummaryRow(pair.first, pair.second);
        }
        // Position 0 inserts the total row at the top of the summary table, above the item rows
        // that were appended before it. It is drawn in bold red at 20dip.
        generateAndAddSummaryRow(getString(R.string.total), totalItem, Color.RED, true, 20, 0);
        // The detail table was just emptied, so this header always comes before the barcode rows.
        generateAndAddHeader(detailTable, getString(R.string.barcodes), true, Color.BLACK, 20);

        for (String str : model.detailTableItems) {
            generateAndAddDetailRow(str);
        }
    }

    private void generateAndAddSummaryRow(String name, Integer value) {
        // Default styling is black, normal weight and 18dip, and position -1 appends the row at
        // the end.
        generateAndAddSummaryRow(name, value, Color.BLACK, false, 18, -1);
    }

    private void generateAndAddSummaryRow(String name, Integer value, int textColor,
                                          boolean isBold, float textSize, int position) {
        //Skip when the summary table does not exist
        if (summaryTable == null) return;
        // attachToRoot is false, so the row takes the table's layout params but is only added by
        // the explicit addView below.
        View rowView = inflater.inflate(R.layout.item_wizardpage_distribution_review_summary, summaryTable, false);

        TextView key = (TextView) rowView.findViewById(R.id.name);
        TextView vl = (TextView) rowView.findViewById(R.id.value);

        // String concatenation turns a null name or value into the text "null" instead of
        // throwing.
        key.setText(name + "");
        vl.setText(value + "");

        if (isBold) {
            key.setTypeface(null, Typeface.BOLD);
            vl.setTypeface(null, Typeface.BOLD);
        }
        key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        vl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        key.setTextColor(textColor);
        vl.setTextColor(textColor);
        // -1 means append. Any other value is the child index at which the row is inserted.
        if (position == -1) {
            summaryTable.addView(rowView);
        } else {
            summaryTable.addView(rowView, position);
        }
    }

    private void generateAndAddHeader(ViewGroup rootView, String header,
                                      boolean isBold, int textColor, float textSize) {
        //Skip when the summary table does not exist
        if (summaryTable == null) return;
        // The row is added to whichever ViewGroup is passed in, which here is the detail table.
        View rowView = inflater.inflate(R.layout.item_wizardpage_distribution_review_header, rootView, false);

        TextView key = (TextView) rowView.findViewById(R.id.title);
        key.setText(header + "");

        if (isBold) {
            key.setTypeface(null, Typeface.BOLD);
        }
        key.setTextColor(textColor);
        key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        rootView.addView(rowView);
    }

    private void generateAndAddDetailRow(String barcode) {
        //Skip when the detail table does not exist
        if (detailTable == null) return;
        View rowView = inflater.inflate(R.layout.item_wizardpage_distribution_review_detail, detailTable, false);
        TextView key = (TextView) rowView.findViewById(R.id.data);
        key.setText(barcode + "");
        detailTable.addView(rowView);
    }

    @Override
    public void onPageSelected() {
        //Do nothing
    }

    @Override
    public void restoreModelData(Serializable serializable) {
        // TODO: get and reset text for model data
    }

    @Override
    public Serializable saveModelData() {
        // TODO: save text into model data
        return null;
    }

    @Override
    public void validatePage() throws UIException {
        // TODO: throw UIException() if page is invalid
    }

    /**
     * Plain data holder filled by the caller. message is HTML, each summary pair is a label and
     * its count, and each detail item is one barcode string. Both lists start empty, so an
     * unfilled model produces only a total of 0 and the barcode header.
     */
    public static class ReviewModel {
        public String message;
        public List<Pair<String, Integer>> summaryTableItems = new ArrayList<>();
        public List<String> detailTableItems = new ArrayList<>();
    }
}
