package com.cyraria.oneapp.entities.pseudo;

import java.util.Date;

/**
 * One row of the clock-in/out history list: who was clocked when, how they were identified, and
 * whether the record and its photo have been uploaded.
 */
public class ClockIOHeader {

	/**
	 * Row number of the record in its table.
	 */
	private Long rownum;

	private String id;

	/**
	 * Moment of the clock-in or clock-out that the row shows.
	 */
	private Date actionDate;

	/**
	 * Stays set even when fullName is null, so the row can still show who was clocked.
	 */
	private String member_id;

	/**
	 * Null when the member is not a known beneficiary.
	 */
	private String fullName;

	/**
	 * Kept apart from photoSynced because the record and its photo are uploaded separately. One
	 * can be done while the other is still pending.
	 */
	private boolean headerSynced;

	private boolean photoSynced;

	/**
	 * Simple class name of the record type: "CFW2ClockInOutBadge" or "CFW2ClockInOutSmartCard".
	 */
	private String identificationType;

	/**
	 * Badge text or card chip id, depending on the identification type.
	 */
	private String beneficiaryIdentifier;

	public Long getRownum() {
		return rownum;
	}

	public void setRownum(Long rownum) {
		this.rownum = rownum;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}

	public String getMember_id() {
		return member_id;
	}

	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public boolean isHeaderSynced() {
		return headerSynced;
	}

	public void setHeaderSynced(boolean headerSynced) {
		this.headerSynced = headerSynced;
	}

	public boolean isPhotoSynced() {
		return photoSynced;
	}

	public void setPhotoSynced(boolean photoSynced) {
		this.photoSynced = photoSynced;
	}

	public String getIdentificationType() {
		return identificationType;
	}

	public void setIdentificationType(String identificationType) {
		this.identificationType = identificationType;
	}

	public String getBeneficiaryIdentifier() {
		return beneficiaryIdentifier;
	}

	public void setBeneficiaryIdentifier(String beneficiaryIdentifier) {
		this.beneficiaryIdentifier = beneficiaryIdentifier;
	}

}
