/*
 * Three account states: active, awaiting approval, or inactive.
 */
package com.cyraria.oneapp.entities;

public enum AccountStatus {
	Active,
	PendingApproval,
	Inactive
}
