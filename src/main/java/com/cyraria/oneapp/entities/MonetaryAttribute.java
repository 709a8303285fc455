/*
 * Two-valued marker, NotMonetary or Monetary, used by InventoryPart's monetaryAttribute field.
 */
package com.cyraria.oneapp.entities;

public enum MonetaryAttribute {

	NotMonetary, 
	Monetary
}
