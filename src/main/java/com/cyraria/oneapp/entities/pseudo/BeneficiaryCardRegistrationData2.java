/*
 * Serializable bean for one card registration: card and owner ids, creation date and version, chip
 * ids, PIN code, print and delivery details, technical text and serial number. It has no logic of
 * its own; default Java serialization writes every field except uploaded.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class BeneficiaryCardRegistrationData2 implements Serializable {

    /**
     * Part of the stream's class descriptor; changing it stops previously serialized instances
     * from being read.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String cardOwnerId;
    /**
     * Date and Timestamp fields hold the references passed to their setters, and the getters
     * return those same objects.
     */
    private Date creationDate;
    private Timestamp version;

    private String chipId;
    private String chipIdExtension;

    private String pinCode;

    private Date printedDate;
    private String printedText;
    /**
     * Id string of whoever printed the card, kept alongside printedDate and printedText.
     */
    private String printedBy_id;

    private Date deliverDate;
    /**
     * Id string of whoever delivered the card, kept alongside deliverDate.
     */
    private String deliveredBy_id;
    
    private String cardTechnical;
    private String serialNo;

    /**
     * Transient, so it is skipped by serialization and is null after deserialization; getUploaded
     * can therefore return null.
     */
    private transient Boolean uploaded;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardOwnerId() {
        return cardOwnerId;
    }

    public void setCardOwnerId(String cardOwnerId) {
        this.cardOwnerId = cardOwnerId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Timestamp getVersion() {
        return version;
    }

    public void setVersion(Timestamp version) {
        this.version = version;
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

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Date getPrintedDate() {
        return printedDate;
    }

    public void setPrintedDate(Date printedDate) {
        this.printedDate = printedDate;
    }

    public String getPrintedBy_id() {
        return printedBy_id;
    }

    public void setPrintedBy_id(String printedBy_id) {
        this.printedBy_id = printedBy_id;
    }

    public Date getDeliverDate() {
        return deliverDate;
    }

    public void setDeliverDate(Date deliverDate) {
        this.deliverDate = deliverDate;
    }

    public String getDeliveredBy_id() {
        return deliveredBy_id;
    }

    public void setDeliveredBy_id(String deliveredBy_id) {
        this.deliveredBy_id = deliveredBy_id;
    }

    public String getPrintedText() {
        return printedText;
    }

    public void setPrintedText(String printedText) {
        this.printedText = printedText;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

	public String getCardTechnical() {
		return cardTechnical;
	}

	public void setCardTechnical(String cardTechnical) {
		this.cardTechnical = cardTechnical;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	
}
