/*
 * Exposes an integer category type for commodity category objects.
 */
package com.cyraria.oneapp.activity.sales.interfaces;

public interface CommodityCategory {

    int getCategoryType();
}
