/*
 * Declares the two voucher kinds, Credit and Item, whose ordinals are 0 and 1.
 */
package com.cyraria.oneapp.entities;

public enum VoucherType {
    Credit, Item
}
