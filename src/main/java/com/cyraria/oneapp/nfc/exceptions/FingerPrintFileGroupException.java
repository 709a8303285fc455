/*
 * Checked exception that carries three integer file IDs, two for signatures and one for
 * fingerprint data, along with the usual message and cause.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class FingerPrintFileGroupException extends Exception {

    /**
     * Package-private with no getters, so only classes in this package can read these IDs.
     * toString is not overridden, so they do not appear in the logged text.
     */
    int signature0ID;
    int signature1ID;
    int fingerprintDataID;

    /**
     * Leaves the message null; only the IDs are recorded.
     */
    public FingerPrintFileGroupException(int signature0ID, int signature1ID, int fingerprintDataID) {
        this.signature0ID=signature0ID;
        this.signature1ID=signature1ID;
        this.fingerprintDataID=fingerprintDataID;
    }

    public FingerPrintFileGroupException(String message, int signature0ID, int signature1ID, int fingerprintDataID) {
        super(message);
        this.signature0ID=signature0ID;
        this.signature1ID=signature1ID;
        this.fingerprintDataID=fingerprintDataID;
    }

    public FingerPrintFileGroupException(String message, Throwable cause, int signature0ID, int signature1ID, int fingerprintDataID) {
        super(message, cause);
        this.signature0ID=signature0ID;
        this.signature1ID=signature1ID;
        this.fingerprintDataID=fingerprintDataID;
    }

    public FingerPrintFileGroupException(Throwable cause, int signature0ID, int signature1ID, int fingerprintDataID) {
        super(cause);
        this.signature0ID=signature0ID;
        this.signature1ID=signature1ID;
        this.fingerprintDataID=fingerprintDataID;
    }
}
