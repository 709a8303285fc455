/*
 * Checked exception that carries the ID of one fingerprint slot, readable through
 * getFingerprintSlotID, together with an optional message and cause.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class FingerprintSignatureNotEmptyException extends Exception {

    /**
     * Package-private field, so code outside this package uses the getter and setter. Every
     * constructor requires the slot ID.
     */
    int fingerprintSlotID;

    public int getFingerprintSlotID() {
        return fingerprintSlotID;
    }

    public void setFingerprintSlotID(int fingerprintSlotID) {
        this.fingerprintSlotID = fingerprintSlotID;
    }

    /**
     * Records only the slot; the message stays null.
     */
    public FingerprintSignatureNotEmptyException(int fingerprintSlotID) {
        this.fingerprintSlotID=fingerprintSlotID;
    }

    public FingerprintSignatureNotEmptyException(String message, int fingerprintSlotID) {
        super(message);
        this.fingerprintSlotID=fingerprintSlotID;
    }

    public FingerprintSignatureNotEmptyException(String message, Throwable cause, int fingerprintSlotID) {
        super(message, cause);
        this.fingerprintSlotID=fingerprintSlotID;
    }

    public FingerprintSignatureNotEmptyException(Throwable cause, int fingerprintSlotID) {
        super(cause);
        this.fingerprintSlotID=fingerprintSlotID;
    }
}
