package com.cyraria.oneapp.entities;

import java.util.Date;

/**
 * 
 * This class represents a check in or out process on site
 *
 */
public abstract class CFW2ClockInOutRaw extends BaseObject {

	private String createdBy_id; // CFWWorker.id
	
	private String identificationType; // simple class name identifying badge or smartcard
	
	private String member_id; // Beneficiary.id or CFWWorker.id (depending on source entity)
	
	private Long associatedCFWSite_id; // id of CFWSite derived from IPUT or badge
	
	private Image photo;
	
	private String whichBiometric; // secugen_1 or evbefen_1 - value which indicates type of biometric AND scanner/device
	
	private Integer verificationPincode; // pincode used for biometric sanity checking
	
	/**
	 * Only 1 and -1 carry meaning; the boxed Integer may also be null.
	 */
	private Integer direction; // 1 is arrival/checkin, -1 is departure/checkout
	
	private Date actionDate; // timestamp as perceived by the device
	
	private TransactionTraceData traceData; // location of transaction

	private String deviceUID; // uid of the tablet used for the transaction
	
	/**
	 * Transient, so upload state is lost on serialization and comes back as null.
	 */
	private transient Boolean uploaded;
	
	private transient Boolean photoUploaded;
	
	/**
	 * Package-private, so only subclasses in this package create records; the simple class name
	 * ("CFW2ClockInOutBadge" or "CFW2ClockInOutSmartCard") becomes identificationType.
	 */
	CFW2ClockInOutRaw() {
		setIdentificationType(getClass().getSimpleName());
	}
	
	public String getCreatedBy_id() {
		return createdBy_id;
	}

	public void setCreatedBy_id(String createdBy_id) {
		this.createdBy_id = createdBy_id;
	}

	public String getIdentificationType() {
		return identificationType;
	}

	public void setIdentificationType(String identificationType) {
		this.identificationType = identificationType;
	}

	public String getMember_id() {
		return member_id;
	}

	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}

	public Long getAssociatedCFWSite_id() {
		return associatedCFWSite_id;
	}

	public void setAssociatedCFWSite_id(Long associatedCFWSite_id) {
		this.associatedCFWSite_id = associatedCFWSite_id;
	}

	public Image getPhoto() {
		return photo;
	}

	public void setPhoto(Image photo) {
		this.photo = photo;
	}

	public String getWhichBiometric() {
		return whichBiometric;
	}

	public void setWhichBiometric(String whichBiometric) {
		this.whichBiometric = whichBiometric;
	}

	public Integer getVerificationPincode() {
		return verificationPincode;
	}

	public void setVerificationPincode(Integer verificationPincode) {
		this.verificationPincode = verificationPincode;
	}

	public Integer getDirection() {
		return direction;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}

	public TransactionTraceData getTraceData() {
		return traceData;
	}

	public void setTraceData(TransactionTraceData traceData) {
		this.traceData = traceData;
	}

	public String getDeviceUID() {
		return deviceUID;
	}

	public void setDeviceUID(String deviceUID) {
		this.deviceUID = deviceUID;
	}
	
	/**
	 * May return null, not only true or false, because the field is a Boolean.
	 */
	public Boolean getUploaded() {
		return uploaded;
	}

	public void setUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}

	public Boolean getPhotoUploaded() {
		return photoUploaded;
	}

	public void setPhotoUploaded(Boolean photoUploaded) {
		this.photoUploaded = photoUploaded;
	}

	
}
