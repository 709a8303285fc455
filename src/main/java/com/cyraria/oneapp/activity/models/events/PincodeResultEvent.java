/*
 * Result of a PIN or biometric identification step. The state holds the outcome, and one of the
 * chainable setters records how the person was identified. Each setter returns this, so it can be
 * chained onto the constructor. The fingerprint, face and PIN setters overwrite the fields the
 * other modes use, so after any one call only that mode's details remain.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.entities.BiometricType;

public class PincodeResultEvent extends BaseFragmentEvent
{
    public static final int SUCCESS = 1;
    public static final int FAIL = 2;
    public static final int CANCEL = 3;
    /**
     * The PIN_TYPE values go in pinType, not in state. They sit far from the small outcome codes,
     * so they cannot be confused with them.
     */
    public static final int PIN_TYPE_NUMERIC = 100;
    public static final int PIN_TYPE_COLOR = 200;
    public static final int PIN_TYPE_ANIMAL = 300;

    /**
     * Another state code, alongside SUCCESS, FAIL and CANCEL.
     */
    public static final int MISSING_PARAMETERS_CONTAINER = 4;

    // set after a successful biometric identification: the ID of the matched
    // biometric record and the full name of the corresponding beneficiary
    public String biometricID = null;
    public String fullName = null;

    public String usedPincode = null;
    /**
     * 0 means no PIN type was recorded. setPinCodeSuccessDetail stores whatever value it is given,
     * unchecked, and the biometric setters leave it unchanged.
     */
    public int pinType = 0;

    public BiometricType biometricType = null;

    /**
     * No method in this class sets memberId; it stays null unless a caller assigns it directly.
     */
    public String memberId = null;

    public PincodeResultEvent(int state)
    {
        super(state);
    }

    public PincodeResultEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public PincodeResultEvent(int state, String message)
    {
        super(state, message);
    }

    public PincodeResultEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    /**
     * Clears usedPincode and sets the fingerprint biometric type, so a receiver sees only the
     * fingerprint identity. pinType is left unchanged.
     */
    public PincodeResultEvent setFingerPrintSuccessDetails(String biometricID, String fullName)
    {
        this.biometricID = biometricID;
        this.fullName = fullName;
        this.usedPincode = null;
        this.biometricType = BiometricType.SecugenFP_SG400;

        return this;
    }

    /**
     * Same pattern as the fingerprint setter, but it marks the result with the face biometric
     * type.
     */
    public PincodeResultEvent setFaceRecognitionSuccessDetails(String biometricID, String fullName)
    {
        this.biometricID = biometricID;
        this.fullName = fullName;
        this.biometricType = BiometricType.RRFace_V1;
        this.usedPincode = null;

        return this;
    }

    /**
     * Clears all three biometric fields, so after this call only the PIN details are set, whatever
     * an earlier setter stored.
     */
    public PincodeResultEvent setPinCodeSuccessDetail(String pincode, int pinType)
    {
        this.biometricID = null;
        this.fullName = null;
        this.biometricType = null;
        this.usedPincode = pincode;
        this.pinType = pinType;

        return this;
    }

    /**
     * Changes no field and only returns this, so the event keeps whatever an earlier call set.
     */
    public PincodeResultEvent setIrisSuccessDetail()
    {
        return this;
    }
}
