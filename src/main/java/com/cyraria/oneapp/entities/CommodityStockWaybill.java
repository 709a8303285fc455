/*
 * Serializable waybill for moving commodity stock from one party to another, tracking its state,
 * receipt and comment. Line items are not kept as objects. setItems flattens them into a string of
 * iput_id:amount pairs joined by commas, and getItems parses that string into new
 * CommodityStockWaybillItem objects on each call. setCommaSeparatedItems and
 * getCommaSeparatedItems expose the raw string, so a stored value can be loaded directly and
 * expanded later through getItems.
 */
package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommodityStockWaybill implements Serializable {

	private String id;

	private Timestamp version;

	private boolean deleted;

	private Date creationDate;

	private String from_id;

	private String to_id;

	private String supervisor_id;

	private String shortCode;

	private String waybillNumber;

	private CommodityWaybillState state;

	private boolean completeShipmentImmediately;

	private String comment;

	/**
	 * Encoded item list such as "A1:2.5,B7:10"; neither an id nor an amount may contain ',' or
	 * ':', or parsing splits the value in the wrong places.
	 */
	private String commaSeparatedItems;

	private String receivedBy_id;

	private Date receivedAtDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Timestamp getVersion() {
		return version;
	}

	public void setVersion(Timestamp version) {
		this.version = version;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Takes a boxed Boolean so that a null from the source becomes false instead of throwing on
	 * unboxing.
	 */
	public void setDeleted(Boolean value) {
		deleted = value == null ? false : value;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getFrom_id() {
		return from_id;
	}

	public void setFrom_id(String from_id) {
		this.from_id = from_id;
	}

	public String getTo_id() {
		return to_id;
	}

	public void setTo_id(String to_id) {
		this.to_id = to_id;
	}

	public String getSupervisor_id() {
		return supervisor_id;
	}

	public void setSupervisor_id(String supervisor_id) {
		this.supervisor_id = supervisor_id;
	}

	public String getShortCode() {
		return shortCode;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getWaybillNumber() {
		return waybillNumber;
	}

	public void setWaybillNumber(String waybillNumber) {
		this.waybillNumber = waybillNumber;
	}

	public CommodityWaybillState getState() {
		return state;
	}

	public void setState(CommodityWaybillState state) {
		this.state = state;
	}

	public boolean isCompleteShipmentImmediately() {
		return completeShipmentImmediately;
	}

	public void setCompleteShipmentImmediately(boolean completeShipmentImmediately) {
		this.completeShipmentImmediately = completeShipmentImmediately;
	}

	public String getReceivedBy_id() {
		return receivedBy_id;
	}

	public void setReceivedBy_id(String receivedBy_id) {
		this.receivedBy_id = receivedBy_id;
	}

	public Date getReceivedAtDate() {
		return receivedAtDate;
	}

	public void setReceivedAtDate(Date receivedAtDate) {
		this.receivedAtDate = receivedAtDate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<CommodityStockWaybillItem> getItems() {
		List<CommodityStockWaybillItem> items = new ArrayList<>();
		// A null or empty string yields an empty list, never null.
		if (StringUtils.isNotEmpty(commaSeparatedItems)) {
			String[] parts = commaSeparatedItems.split(",");
			items = new ArrayList<>();
			for (String part:parts) {
				// Each part must split into exactly two pieces. "A1" and "A1:2:3" both throw
				// IllegalArgumentException, and so does "A1:", because split drops the trailing
				// empty piece. No partial list is returned.
				String[]cparts = part.split(":");
				if (cparts.length != 2) {
					throw new IllegalArgumentException("Number of commaSeparatedItems must contain 2 parts (iput_id:amount)");
				}
				CommodityStockWaybillItem item = new CommodityStockWaybillItem();
				item.setIputId(cparts[0]);
				// new BigDecimal throws NumberFormatException on an amount that is not numeric,
				// such as the "x" in "A1:x".
				item.setAmount(new BigDecimal(cparts[1]));
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * A null list stores an empty string, which getItems reads back as an empty list. Each item
	 * needs a non-null amount.
	 */
	public void setItems(List<CommodityStockWaybillItem> items) {
		StringBuilder item = new StringBuilder();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CommodityStockWaybillItem cswi = (CommodityStockWaybillItem) items
						.get(i);
				// toPlainString avoids exponent notation, so an amount of 1E+3 is written as 1000.
				String s = cswi.getIputId() + ":"
						+ cswi.getAmount().toPlainString();
				// Commas go only between entries, so three items give "a:1,b:2,c:3" with no
				// leading or trailing comma.
				if (item.length() > 0) {
					item.append(",");
				}
				item.append(s);
			}
		}
		this.commaSeparatedItems = item.toString();
	}

	public void setCommaSeparatedItems(String commaSeparatedItems) {
		this.commaSeparatedItems = commaSeparatedItems;
	}

	public String getCommaSeparatedItems() {
		return commaSeparatedItems;
	}

}
