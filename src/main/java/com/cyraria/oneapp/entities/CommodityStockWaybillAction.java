package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * One user action on a commodity waybill: creating it (the waybill then takes the action's id),
 * or accepting or rejecting a waybill sent to the user. Stored locally until uploaded; the field
 * names are the upload's JSON keys.
 */
public class CommodityStockWaybillAction implements Serializable {

	/**
	 * Stored and sent by constant name.
	 */
	public enum Action {
		/**
		 * Renaming a constant orphans rows and messages already stored under the old name.
		 */
		CreateNew,
		Accept,
		Reject
	}

	/**
	 * This class does not extend BaseObject, so it declares its own id and version.
	 */
	private String id;

	private Timestamp version;

	private Date creationDate;

	private String createdBy_id;

	private String fromMember_id;

	private String toMember_id;

	/**
	 * Supervisor who confirmed a supervised receipt; null otherwise.
	 */
	private String supervisor_id;

	private String waybill_id;

	private Action action;

	private String comment;

	private TransactionTraceData traceData;

	/**
	 * Local state only: transient, so it is neither uploaded nor kept through serialization.
	 */
	private transient boolean uploaded;

	/**
	 * Items of the waybill at the time of the action.
	 */
	private List<CommodityStockWaybillItem> items;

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

	public String getWaybill_id() {
		return waybill_id;
	}

	public void setWaybill_id(String waybill_id) {
		this.waybill_id = waybill_id;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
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

	/**
	 * Reads false on any deserialized copy, because the transient field is not restored.
	 */
	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	/**
	 * Returns the stored list itself; edits made through it change this action.
	 */
	public List<CommodityStockWaybillItem> getItems() {
		return items;
	}

	/**
	 * Stores the caller's list without copying it.
	 */
	public void setItems(List<CommodityStockWaybillItem> items) {
		this.items = items;
	}

}
