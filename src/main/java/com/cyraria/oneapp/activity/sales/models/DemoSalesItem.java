/*
 * Basket line pairing a commodity with a quantity and a unit price; no total is stored or computed
 * here.
 */
package com.cyraria.oneapp.activity.sales.models;

import java.math.BigDecimal;

public class DemoSalesItem {
    public DemoCommodity commodity;
    public int amount;
    public BigDecimal unitSalesPrice;

    public DemoSalesItem() {
    }

    public DemoSalesItem(DemoCommodity commodity, int amount, BigDecimal unitSalesPrice) {
        this.commodity = commodity;
        this.amount = amount;
        this.unitSalesPrice = unitSalesPrice;
    }
}
