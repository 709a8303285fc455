/*
 * Four beneficiary states, Candidate, Approved, Rejected and Default, with no attached data.
 */
package com.cyraria.oneapp.entities;

public enum BeneficiaryStatus {
    Candidate,
    Approved,
    Rejected,
    Default
}
