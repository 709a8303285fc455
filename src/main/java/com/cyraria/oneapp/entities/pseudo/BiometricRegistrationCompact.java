package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.BiometricType;

import java.io.Serializable;
import java.util.Date;

/**
 * A biometric template enrolled on this device for a member, kept until uploaded. The upload
 * sends an array of these with Java serialization, so the class name, serialVersionUID and the
 * field set are part of the wire form.
 */
public class BiometricRegistrationCompact implements Serializable {

	/**
	 * This value, the class name and the field set are checked by the receiver. Changing any of
	 * them makes it reject the upload.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private Date creationDate;

	/**
	 * Member who captured the enrolment.
	 */
	private String createdById;

	/**
	 * Member the template belongs to.
	 */
	private String memberId;

	/**
	 * Which finger (or other trait) the template is of.
	 */
	private String bioId;

	/**
	 * Serialized as a plain byte array, so the stream grows with the template size.
	 */
	private byte[] template;

	/**
	 * Java serialization writes enum constants by name, so renaming a BiometricType constant
	 * breaks the upload, while reordering constants does not.
	 */
	private BiometricType biometricType;

	/**
	 * Null when no position was captured.
	 */
	private Double latitude;

	private Double longitude;

	private Double altitude;

	private Float locationAccuracy;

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

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getBioId() {
		return bioId;
	}

	public void setBioId(String bioId) {
		this.bioId = bioId;
	}

	public byte[] getTemplate() {
		return template;
	}

	public void setTemplate(byte[] template) {
		this.template = template;
	}

	public BiometricType getBiometricType() {
		return biometricType;
	}

	public void setBiometricType(BiometricType biometricType) {
		this.biometricType = biometricType;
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

}
