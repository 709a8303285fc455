package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * This class represents an action that will transfer amount
 * of a commodity between members, excesses, losses, despawns or
 * spawnings.
 */
public class CommodityStockTransferAction implements Serializable {

	private String id;

	private Timestamp version;

	private Date creationDate;

	private String createdBy_id;

	/**
	 * Null marks a spawning, since stock then comes from no member.
	 */
	private String fromMember_id; // if null then: must be a spawning
	
	/**
	 * Null means stock leaves every member, as a despawning, excess or loss.
	 */
	private String toMember_id; // if null then: must be a despawning, excess or loss
	
	private String supervisor_id; // if toMember_id is supervisor and 'toMember_id' is SiteWorker. then supervisor_id is the supervisor

	private String iput_id;

	/**
	 * BigDecimal keeps amounts exact in text and arithmetic.
	 */
	private BigDecimal amount;
	
	private CommodityStockTransactionDesc transactionDesc; // if null then: transfer
	
	private String comment;
	
	private TransactionTraceData traceData;
	
	/**
	 * Transient, so after serialization it always comes back as false.
	 */
	private transient boolean uploaded;
	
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

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreatedBy_id() {
		return createdBy_id;
	}

	public void setCreatedBy_id(String createdBy_id) {
		this.createdBy_id = createdBy_id;
	}

	public String getFromMember_id() {
		return fromMember_id;
	}

	public void setFromMember_id(String fromMember_id) {
		this.fromMember_id = fromMember_id;
	}

	public String getToMember_id() {
		return toMember_id;
	}

	public void setToMember_id(String toMember_id) {
		this.toMember_id = toMember_id;
	}

	public String getSupervisor_id() {
		return supervisor_id;
	}

	public void setSupervisor_id(String supervisor_id) {
		this.supervisor_id = supervisor_id;
	}

	public String getIput_id() {
		return iput_id;
	}

	public void setIput_id(String iput_id) {
		this.iput_id = iput_id;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public CommodityStockTransactionDesc getTransactionDesc() {
		return transactionDesc;
	}

	public void setTransactionDesc(CommodityStockTransactionDesc transactionDesc) {
		this.transactionDesc = transactionDesc;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public TransactionTraceData getTraceData() {
		return traceData;
	}

	public void setTraceData(TransactionTraceData traceData) {
		this.traceData = traceData;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
	
	
}
