package com.cyraria.oneapp.entities.pseudo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One line of a member's stock history for a commodity: an event, when it happened and the amount
 * it added (positive) or removed (negative). Consecutive distributions or reversals may be merged
 * into one line; minDate..maxDate then spans them and numberOfPeople counts them.
 */
public class CommodityStockDetail {

	/**
	 * Decides which rows may be merged. Only distributions or reversals are combined.
	 */
	private CommodityStockTransactionDescExt eventType;

	private Date minDate;

	private Date maxDate;

	/**
	 * Waybill the event belongs to; null for events without one.
	 */
	private String associatedWaybillId;

	private String description;

	/**
	 * BigDecimal keeps quantities exact, so adding up lines introduces no rounding. The sign gives
	 * the direction.
	 */
	private BigDecimal amount;

	/**
	 * True while the event exists only on this device.
	 */
	public boolean pendingSync;

	/**
	 * One event stands for one person until others are merged into it.
	 */
	private int numberOfPeople = 1;

	public CommodityStockTransactionDescExt getEventType() {
		return eventType;
	}

	public void setEventType(CommodityStockTransactionDescExt eventType) {
		this.eventType = eventType;
	}

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	public String getAssociatedWaybillId() {
		return associatedWaybillId;
	}

	public void setAssociatedWaybillId(String associatedWaybillId) {
		this.associatedWaybillId = associatedWaybillId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setPendingSync(boolean pendingSync) {
		this.pendingSync = pendingSync;
	}

	public int getNumberOfPeople() {
		return numberOfPeople;
	}

	public void setNumberOfPeople(int numberOfPeople) {
		this.numberOfPeople = numberOfPeople;
	}

}
