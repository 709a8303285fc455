/*
 * Enumerates exactly two distribution modes as fixed constants, LEAF and BOOKLET.
 */
package com.cyraria.oneapp.entities.pseudo;

public enum VoucherDistributionMode
{
LEAF, BOOKLET;
}
