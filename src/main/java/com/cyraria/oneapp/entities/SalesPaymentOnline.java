/*
 * Extends the common payment data with what identifies and authenticates the beneficiary in an
 * online payment: the identifierBio and authBio ids, whether a card PIN was used, the card and
 * chip ids, and a short code.
 */
package com.cyraria.oneapp.entities;

/**
 * An online sales payment.
 *
 */
public class SalesPaymentOnline extends SalesPayment {

    /**
     * Boxed types let each of these three stay null, so authCardPinUsed can be true, false or
     * null.
     */
    private Long identifierBio_id;
    private Long authBio_id;
    private Boolean authCardPinUsed;

    private String beneficiaryCard_id;
    private String chipId;
    private String beneficiaryIdentifierShortCode;

    public Long getIdentifierBio_id() {
        return identifierBio_id;
    }

    public void setIdentifierBio_id(Long identifierBio_id) {
        this.identifierBio_id = identifierBio_id;
    }

    public String getBeneficiaryCard_id() {
        return beneficiaryCard_id;
    }

    public void setBeneficiaryCard_id(String beneficiaryCard_id) {
        this.beneficiaryCard_id = beneficiaryCard_id;
    }

    public String getChipId() {
        return chipId;
    }

    public void setChipId(String chipId) {
        this.chipId = chipId;
    }

    public String getBeneficiaryIdentifierShortCode() {
        return beneficiaryIdentifierShortCode;
    }

    public void setBeneficiaryIdentifierShortCode(String beneficiaryIdentifierShortCode) {
        this.beneficiaryIdentifierShortCode = beneficiaryIdentifierShortCode;
    }

    public Long getAuthBio_id() {
        return authBio_id;
    }

    public void setAuthBio_id(Long authBio_id) {
        this.authBio_id = authBio_id;
    }

    public Boolean getAuthCardPinUsed() {
        return authCardPinUsed;
    }

    public void setAuthCardPinUsed(Boolean authCardPinUsed) {
        this.authCardPinUsed = authCardPinUsed;
    }
}
