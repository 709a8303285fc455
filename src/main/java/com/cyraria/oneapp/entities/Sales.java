package com.cyraria.oneapp.entities;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * One sale or distribution to a beneficiary: who bought, in which shop, who served, the lines
 * bought and how they were paid. Stored locally until uploaded; the field names are the upload's
 * JSON keys.
 */
public class Sales extends BaseObject {

	private static final long serialVersionUID = 1L;

	private Date salesDate;

	/**
	 * Counted in unitType. Totals of sales in different unit types cannot be summed without a
	 * conversion such as an ExchangeRate.
	 */
	private BigDecimal totalAmount;

	/**
	 * Unit the total amount is counted in.
	 */
	private UnitType unitType;

	private SalesStatus salesStatus;

	/**
	 * Beneficiary who bought.
	 */
	private String buyer_id;

	/**
	 * Vendor (shop) member the sale belongs to; required for saving.
	 */
	private String shop_id;

	/**
	 * Null until the sale has been stored.
	 */
	private Boolean uploaded;

	private TransactionTraceData traceData;

	/**
	 * Staff who made the sale, and up to three co-distributors and a supervisor; null when absent.
	 */
	private String createdBy_id;

	private String coCreatedBy_id;

	private String secondCoCreatedBy_id;

	private String thirdCoCreatedBy_id;

	private String supervisedBy_id;

	/**
	 * Which PIN, and which biometric, confirmed the buyer; null when none was asked.
	 */
	private String whichPin;

	private String whichBiometric;

	/**
	 * Each line keeps its own total. Nothing in this class recomputes totalAmount from the lines
	 * or checks the payments against it.
	 */
	private List<SalesLine> salesLines;

	private List<SalesPayment> salesPayments;

	public Date getSalesDate() {
		return salesDate;
	}

	public void setSalesDate(Date salesDate) {
		this.salesDate = salesDate;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public SalesStatus getSalesStatus() {
		return salesStatus;
	}

	public void setSalesStatus(SalesStatus salesStatus) {
		this.salesStatus = salesStatus;
	}

	public String getBuyer_id() {
		return buyer_id;
	}

	public void setBuyer_id(String buyer_id) {
		this.buyer_id = buyer_id;
	}

	public String getShop_id() {
		return shop_id;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	/**
	 * Boxed and null before the sale is stored; unboxing that result into a boolean throws
	 * NullPointerException.
	 */
	public Boolean getUploaded() {
		return uploaded;
	}

	/**
	 * Takes a primitive, so the flag cannot be set back to null through this setter.
	 */
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public TransactionTraceData getTraceData() {
		return traceData;
	}

	public void setTraceData(TransactionTraceData traceData) {
		this.traceData = traceData;
	}

	public String getCreatedBy_id() {
		return createdBy_id;
	}

	public void setCreatedBy_id(String createdBy_id) {
		this.createdBy_id = createdBy_id;
	}

	public String getCoCreatedBy_id() {
		return coCreatedBy_id;
	}

	public void setCoCreatedBy_id(String coCreatedBy_id) {
		this.coCreatedBy_id = coCreatedBy_id;
	}

	public String getSecondCoCreatedBy_id() {
		return secondCoCreatedBy_id;
	}

	public void setSecondCoCreatedBy_id(String secondCoCreatedBy_id) {
		this.secondCoCreatedBy_id = secondCoCreatedBy_id;
	}

	public String getThirdCoCreatedBy_id() {
		return thirdCoCreatedBy_id;
	}

	public void setThirdCoCreatedBy_id(String thirdCoCreatedBy_id) {
		this.thirdCoCreatedBy_id = thirdCoCreatedBy_id;
	}

	public String getSupervisedBy_id() {
		return supervisedBy_id;
	}

	public void setSupervisedBy_id(String supervisedBy_id) {
		this.supervisedBy_id = supervisedBy_id;
	}

	public String getWhichPin() {
		return whichPin;
	}

	public void setWhichPin(String whichPin) {
		this.whichPin = whichPin;
	}

	public String getWhichBiometric() {
		return whichBiometric;
	}

	public void setWhichBiometric(String whichBiometric) {
		this.whichBiometric = whichBiometric;
	}

	/**
	 * The list as set; callers add and remove lines in place, so it must be mutable.
	 */
	public List<SalesLine> getSalesLines() {
		return salesLines;
	}

	public void setSalesLines(List<SalesLine> salesLines) {
		this.salesLines = salesLines;
	}

	/**
	 * The list as set; callers add payments in place, so it must be mutable.
	 */
	public List<SalesPayment> getSalesPayments() {
		return salesPayments;
	}

	public void setSalesPayments(List<SalesPayment> salesPayments) {
		this.salesPayments = salesPayments;
	}

}
