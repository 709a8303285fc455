/*
 * Holds the amount and optional comment for the excess or loss page. The hosting activity calls
 * setDecimalPlaces once the view exists. saveElements copies the fields into PageData, updateUI
 * writes PageData back into the fields, and next is refused unless the amount parses as a number
 * above zero.
 */
package com.cyraria.oneapp.activity.commoditystock;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.wizard2.WizardFragment2WithDefaultElements;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class CommodityStockExcessLossWizardFragment extends WizardFragment2WithDefaultElements<CommodityStockExcessLossWizardFragment.PageData> {
    private EditText amount, comment;

    @Override
    protected View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.commodity_stock_excess_loss_details, container, false);
        amount = (EditText) root.findViewById(R.id.amount);
        comment = (EditText) root.findViewById(R.id.comment);
        return root;
    }

    /**
     * Call only after onCreateSubView has created the amount field; this replaces any filters
     * already on the field.
     */
    public void setDecimalPlaces(int decimalPlaces) {
        amount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(decimalPlaces)});
    }

    @Override
    protected void updateUI() {
        // A null value leaves its field as it is, so an empty PageData changes nothing on screen.
        CommodityStockExcessLossWizardFragment.PageData pageData = getPageData();
        if (pageData.amount != null) {
            amount.setText(pageData.amount.toPlainString());
        }
        if (pageData.comment != null) {
            comment.setText(pageData.comment);
        }
    }

    @Override
    protected PageData getPageData() {
        // An empty PageData is created on first access, so callers never receive null.
        if (super.getPageData() == null) {
            setPageData(new PageData());
        }
        return super.getPageData();
    }

    @Override
    protected void saveElements() {
        PageData pageData = getPageData();
        try {
            // Text that does not parse, such as an empty field or "abc", throws and is stored as a
            // null amount.
            pageData.amount = new BigDecimal(amount.getText().toString());
        } catch (RuntimeException e) {
            pageData.amount = null;
        }
        // A blank or whitespace-only comment is stored as null; any other text is kept untrimmed.
        if(comment.getText() == null || !StringUtils.isNotBlank(comment.getText())){
            pageData.comment = null;
        } else {
            pageData.comment = comment.getText().toString();
        }
    }

    @Override
    protected void onBeforeNextClicked() throws UIException {
        super.onBeforeNextClicked();
        validate();
    }

    private void validate() throws UIException {
        try{
            // The amount is parsed again from the field; compareTo ignores scale, so "0.00" is
            // refused while "0.01" passes, and unparsable text gets the same message.
            if(new BigDecimal(amount.getText().toString()).compareTo(BigDecimal.ZERO) <= 0){
                throw new RuntimeException();
            }
        } catch (RuntimeException e){
            throw new UIException(getString(R.string.commodity_stock_new_waybill_error_please_enter_an_amount_greater_than_zero));
        }
    }

    /**
     * Serializable because the wizard keeps each page's data in a map of Serializable values.
     */
    public static class PageData implements Serializable {
        public BigDecimal amount;
        public String comment;
    }
}
