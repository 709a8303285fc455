/*
 * Contract for a wizard page that can be marked required and given a constraint expression with a
 * failure message; validate and evaluateConstraint reject a page value by throwing UIException.
 */
package com.cyraria.oneapp.wizard2;

import com.cyraria.oneapp.util.UIException;

import java.io.Serializable;

interface IWizardFragment2WithConstraintValidationSupport<PageData extends Serializable> {
    void setRequired(boolean required);
    boolean isRequired();
    String getConstraint();
    void setConstraint(String constraint);
    String getConstraintMessage();
    void setConstraintMessage(String constraintMessage);
    void validate(PageData data) throws UIException;
    void evaluateConstraint(PageData data) throws UIException;
}
