/*
 * Gives access to the shared SalesDataHolder and a way to reset it.
 */
package com.cyraria.oneapp.activity.sales.interfaces;

import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;

public interface ISalesDataProvider {

    SalesDataHolder getSalesDataHolder();

    void resetSalesData();
}
