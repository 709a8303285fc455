/*
 * Serializable record of one biometric verification. It ties a beneficiary and a card, both by
 * string id, to the chip read, the device used, the position, the time of the check and who
 * performed it. Every field is a plain getter and setter pair with no validation, so any of them
 * may be null.
 */
package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a biometric verification done against a certain
 * beneficiary.
 */
public class BiometricVerification implements Serializable {

	/**
	 * Pinned so that Java serialization does not derive a version from the class shape; an
	 * incompatible change to the fields needs a new value.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String beneficiary_id;

	private String beneficiaryCard_id;

	private String validatedBioId;

    private String chipId;

    private String chipIdExtension;

	/**
	 * Boxed Double so that a missing position can stay null instead of 0.0, which is a real
	 * coordinate.
	 */
	private Double latitude;

	private Double longitude;
	
	private String deviceUID;
	
	/**
	 * The setter stores the mutable Date reference as given, so a caller that later changes that
	 * Date also changes this record.
	 */
	private Date verificationDate;

	private String verifiedBy_Id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBeneficiary_id() {
		return beneficiary_id;
	}

	public void setBeneficiary_id(String beneficiary_id) {
		this.beneficiary_id = beneficiary_id;
	}

	public String getBeneficiaryCard_id() {
		return beneficiaryCard_id;
	}

	public void setBeneficiaryCard_id(String beneficiaryCard_id) {
		this.beneficiaryCard_id = beneficiaryCard_id;
	}

	public String getValidatedBioId() {
		return validatedBioId;
	}

	public void setValidatedBioId(String validatedBioId) {
		this.validatedBioId = validatedBioId;
	}
	
    public String getChipId() {
        return chipId;
    }


    public void setChipId(String chipId) {
        this.chipId = chipId;
    }


    public String getChipIdExtension() {
        return chipIdExtension;
    }


    public void setChipIdExtension(String chipIdExtension) {
        this.chipIdExtension = chipIdExtension;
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

	public String getDeviceUID() {
		return deviceUID;
	}

	public void setDeviceUID(String deviceUID) {
		this.deviceUID = deviceUID;
	}

	public Date getVerificationDate() {
		return verificationDate;
	}

	public void setVerificationDate(Date verificationDate) {
		this.verificationDate = verificationDate;
	}

	public String getVerifiedBy_Id() {
		return verifiedBy_Id;
	}

	public void setVerifiedBy_Id(String verifiedBy_id) {
		this.verifiedBy_Id = verifiedBy_id;
	}

}
