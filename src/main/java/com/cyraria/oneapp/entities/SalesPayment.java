/*
 * Holds the data common to every payment kind in a sale: the amount, links by id to an inventory
 * part and an activity, and the payment type as free text. The online, smart-card and voucher
 * subclasses add their own fields.
 */
package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A sales payment.
 *
 */
public abstract class SalesPayment extends BaseObject implements Serializable {

    /**
     * BigDecimal keeps the amount exact, with no binary rounding.
     */
    private BigDecimal amount;

    private String inventoryPart_id;

    private String salesPaymentType;

    private String activity_id;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getInventoryPart_id() {
        return inventoryPart_id;
    }

    public void setInventoryPart_id(String inventoryPart_id) {
        this.inventoryPart_id = inventoryPart_id;
    }

    public String getSalesPaymentType() {
        return salesPaymentType;
    }

    public void setSalesPaymentType(String salesPaymentType) {
        this.salesPaymentType = salesPaymentType;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }
}
