/*
 * Three card states, Active, Cancelled or Suspended, with no attached data.
 */
package com.cyraria.oneapp.entities;

public enum BeneficiaryCardStatus {
	Active,
	Cancelled,
	Suspended
}
