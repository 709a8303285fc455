/*
 * Page base class with the default page layout that also takes on required and constraint checks,
 * handing every call to a WizardFragment2ConstraintValidationHelper bound to the hosting wizard
 * activity.
 */
package com.cyraria.oneapp.wizard2;

import android.os.Bundle;

import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;

public abstract class WizardFragment2WithConstraintValidationSupportAdapter<PageData extends Serializable> extends WizardFragment2WithDefaultElements<PageData> implements IWizardFragment2WithConstraintValidationSupport<PageData> {
    private WizardFragment2ConstraintValidationHelper constraintValidationHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper exists only from onCreate on, so setting required or a constraint earlier
        // throws NullPointerException; each onCreate builds a fresh helper with default settings,
        // so settings must be applied after it.
        this.constraintValidationHelper = new WizardFragment2ConstraintValidationHelper<PageData>(getWizardActivity());
    }

    @Override
    public boolean isRequired() {
        return this.constraintValidationHelper.isRequired();
    }

    @Override
    public void setRequired(boolean required) {
        this.constraintValidationHelper.setRequired(required);
    }

    @Override
    public String getConstraint() {
        return this.constraintValidationHelper.getConstraint();
    }

    @Override
    public void setConstraint(String constraint) {
        this.constraintValidationHelper.setConstraint(constraint);
    }

    @Override
    public String getConstraintMessage() {
        return this.constraintValidationHelper.getConstraintMessage();
    }

    @Override
    public void setConstraintMessage(String constraintMessage) {
        this.constraintValidationHelper.setConstraintMessage(constraintMessage);
    }

    @Override
    public void validate(PageData data) throws UIException {
        this.constraintValidationHelper.validate(data);
    }

    @Override
    public void evaluateConstraint(PageData data) throws UIException {
        this.constraintValidationHelper.evaluateConstraint(data);
    }
}
