/*
 * Holds the required flag, a constraint expression and its message for one wizard page, and checks
 * a page value against them by throwing UIException with a message for the user. validate first
 * enforces required and then always runs evaluateConstraint, which evaluates the OGNL expression
 * against the current page value and the whole wizard's data map.
 */
package com.cyraria.oneapp.wizard2;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.OgnlUtil;
import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;
import java.util.LinkedHashMap;

import ognl.OgnlException;

import org.apache.commons.lang3.StringUtils;

public class WizardFragment2ConstraintValidationHelper<PageData extends Serializable> implements IWizardFragment2WithConstraintValidationSupport<PageData> {
    private WizardActivity2 activity;
    private boolean required = false;
    private String constraint = null;
    private String constraintMessage = "";

    public WizardFragment2ConstraintValidationHelper(WizardActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public String getConstraint() {
        return constraint;
    }

    @Override
    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    @Override
    public String getConstraintMessage() {
        return constraintMessage;
    }

    @Override
    public void setConstraintMessage(String constraintMessage) {
        this.constraintMessage = constraintMessage;
    }

    @Override
    public void validate(PageData data) throws UIException {
        if (required) {
            // Only null and blank text count as empty: "  " fails, while any non-text value
            // passes.
            if (data == null || (data instanceof CharSequence && StringUtils.isBlank((CharSequence) data))) {
                throw new UIException(activity.getString(R.string.all_fields_are_required));
            }
        }
        evaluateConstraint(data);
    }

    @Override
    public void evaluateConstraint(PageData input) throws UIException {
        // A null or empty constraint accepts every value.
        if (StringUtils.isEmpty(this.getConstraint())) {
            return;
        }
        try {
            // root object the OGNL constraint expression is evaluated against
            class BindingContext {
                /**
                 * The activity's live map, not a copy, so expressions see the data saved by every
                 * page so far, keyed by definition.
                 */
                private LinkedHashMap<WizardFragmentDefinition, Serializable> formData = activity.getFragmentDataMap();
                private PageData pageData;

                BindingContext() {
                    this.pageData = input;
                }

                public LinkedHashMap<WizardFragmentDefinition, Serializable> getFormData() {
                    return formData;
                }

                public void setFormData(LinkedHashMap<WizardFragmentDefinition, Serializable> formData) {
                    this.formData = formData;
                }

                public PageData getPageData() {
                    return pageData;
                }

                public void setPageData(PageData pageData) {
                    this.pageData = pageData;
                }
            }

            // The properties formData and pageData are reachable by name in the expression through
            // their getters, and the result is requested as a Boolean.
            Boolean valid = OgnlUtil.getValue(this.getConstraint(), new BindingContext(), Boolean.class);
            // A null result fails like false; the message is an empty string unless set.
            if (valid == null || !valid) {
                throw new UIException(this.getConstraintMessage());
            }
        } catch (OgnlException e) {
            // Expression errors also become a UIException, so callers handle them like a failed
            // check.
            throw new UIException(e);
        }
    }

    @Override
    public boolean isRequired() {
        return required;
    }
}
