/*
 * Extends the common payment data with what a smart-card payment records: the card and chip ids,
 * the id of the on-chip transaction, the remaining balance, and two raw slot values.
 */
package com.cyraria.oneapp.entities;

import java.math.BigDecimal;

/**
 * A sales payment on chip.
 *
 */
public class SalesPaymentSmartCard extends SalesPayment {

    private String beneficiaryCard_id;
    private Integer transactionOnChip_id;
    private String chipId;

    /**
     * remainingBalance is a BigDecimal like the amount in SalesPayment, while the raw slot values
     * are boxed Integers, so any of them may be null.
     */
    private BigDecimal remainingBalance;
    private Integer rawSlotDataAP;
    private Integer rawSlotDataBP;

    public BigDecimal getRemainingBalance() {
        return remainingBalance;
    }

    public void setRemainingBalance(BigDecimal remainingBalance) {
        this.remainingBalance = remainingBalance;
    }

    public Integer getRawSlotDataBP() {
        return rawSlotDataBP;
    }

    public void setRawSlotDataBP(Integer rawSlotDataBP) {
        this.rawSlotDataBP = rawSlotDataBP;
    }

    public Integer getRawSlotDataAP() {
        return rawSlotDataAP;
    }

    public void setRawSlotDataAP(Integer rawSlotDataAP) {
        this.rawSlotDataAP = rawSlotDataAP;
    }

    public String getChipId() {
        return chipId;
    }

    public void setChipId(String chipId) {
        this.chipId = chipId;
    }

    public String getBeneficiaryCard_id() {
        return beneficiaryCard_id;
    }

    public void setBeneficiaryCard_id(String beneficiaryCard_id) {
        this.beneficiaryCard_id = beneficiaryCard_id;
    }

    public Integer getTransactionOnChip_id() {
        return transactionOnChip_id;
    }

    public void setTransactionOnChip_id(Integer transactionOnChip_id) {
        this.transactionOnChip_id = transactionOnChip_id;
    }
}
