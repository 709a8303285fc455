package com.cyraria.oneapp.entities;

import java.math.BigDecimal;
import java.util.List;

/**
 * One line of a sale: a quantity of an inventory part in a chosen unit, at a unit price, and the
 * item vouchers (serials) the line was redeemed with, if any.
 */
public class SalesLine extends BaseObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Activity (programme wallet) the line is charged to.
	 */
	private String activity_id;

	/**
	 * Item vouchers scanned for this line; may be null or empty.
	 */
	private List<SalesPaymentVoucher.PseudoBarcodeEntry> barcodeEntries;

	private BigDecimal quantity;

	private BigDecimal unitPrice;

	/**
	 * Stored as given, not computed here. For example, quantity 3 at unitPrice 10 gives 3 × 10 =
	 * 30 only if the caller sets it so.
	 */
	private BigDecimal totalPrice;

	/**
	 * Id of the chosen InventoryPartUnitType; quantity and unitPrice count in that unit.
	 */
	private String selectedInventoryPartUnitType_id;

	public String getActivity_id() {
		return activity_id;
	}

	public void setActivity_id(String activity_id) {
		this.activity_id = activity_id;
	}

	public List<SalesPaymentVoucher.PseudoBarcodeEntry> getBarcodeEntries() {
		return barcodeEntries;
	}

	public void setBarcodeEntries(List<SalesPaymentVoucher.PseudoBarcodeEntry> barcodeEntries) {
		this.barcodeEntries = barcodeEntries;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getSelectedInventoryPartUnitType_id() {
		return selectedInventoryPartUnitType_id;
	}

	public void setSelectedInventoryPartUnitType_id(String selectedInventoryPartUnitType_id) {
		this.selectedInventoryPartUnitType_id = selectedInventoryPartUnitType_id;
	}

}
