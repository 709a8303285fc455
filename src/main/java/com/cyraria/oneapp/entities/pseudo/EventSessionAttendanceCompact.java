package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;
import java.util.Date;

/**
 * One attendance taken at an event session: who attended, who recorded it, where, and how the
 * attendee was identified. Stored locally until uploaded; the field names are the upload's JSON
 * keys.
 */
public class EventSessionAttendanceCompact implements Serializable {

	/**
	 * Kept fixed so that records stored earlier with Java serialization still read back after the
	 * class changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private Date creationDate;

	/**
	 * Member who recorded the attendance.
	 */
	private String createdById;

	/**
	 * A Long rather than a long, so a record without a session stays null instead of reading as 0.
	 */
	private Long sessionId;

	/**
	 * Member who attended.
	 */
	private String memberId;

	/**
	 * transactionSource, ipAddress and sourceUid are sent as set. Since field names are the JSON
	 * keys, renaming any field changes the upload.
	 */
	private String transactionSource;

	private String ipAddress;

	private String sourceUid;

	/**
	 * Null when no position was captured.
	 */
	private Double latitude;

	private Double longitude;

	private Double altitude;

	private Float locationAccuracy;

	/**
	 * Card used to identify the attendee; may be null when another means was used.
	 */
	private String beneficiaryCardId;

	/**
	 * How the attendee was confirmed: the matched biometric id, "face", or a registration tag;
	 * null when no biometric check was made.
	 */
	private String fingerId;

	private String pinCode;

	/**
	 * Optional photo, encoded; travels as Base64 in JSON.
	 */
	private byte[] image;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public Long getSessionId() {
		return sessionId;
	}

	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getTransactionSource() {
		return transactionSource;
	}

	public void setTransactionSource(String transactionSource) {
		this.transactionSource = transactionSource;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSourceUid() {
		return sourceUid;
	}

	public void setSourceUid(String sourceUid) {
		this.sourceUid = sourceUid;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Float getLocationAccuracy() {
		return locationAccuracy;
	}

	public void setLocationAccuracy(Float locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public String getBeneficiaryCardId() {
		return beneficiaryCardId;
	}

	public void setBeneficiaryCardId(String beneficiaryCardId) {
		this.beneficiaryCardId = beneficiaryCardId;
	}

	public String getFingerId() {
		return fingerId;
	}

	public void setFingerId(String fingerId) {
		this.fingerId = fingerId;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	/**
	 * Returns the array itself, not a copy, so changes made by the caller alter the stored photo.
	 */
	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

}
