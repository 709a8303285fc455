/*
 * Serializable record of public fields: two strings, a BigDecimal total, a member id string and
 * two int counters.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;
import java.math.BigDecimal;

public class CommodityStockSummary implements Serializable {

    public String iput_id;
    public String inventoryPartDisplayName;
    public BigDecimal totalAmount;
    public String associatedMember_id;
    public int numTransactionsPendingSync;
    public int decimalPlaces;
}
