/*
 * One waybill line, an iput id and an amount, which CommodityStockWaybill encodes as
 * "iputId:amount" in its item string.
 */
package com.cyraria.oneapp.entities;

import java.math.BigDecimal;

public class CommodityStockWaybillItem {
	private String iputId;

	private BigDecimal amount;
	
	public String getIputId() {
		return iputId;
	}

	public void setIputId(String iputId) {
		this.iputId = iputId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	
	
}
