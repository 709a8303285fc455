/*
 * Checked exception that carries an integer reason code with the usual message and cause, so
 * handlers can branch on one of the REASON constants.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class BiometricDataException extends Exception {
    public final static int REASON_NOT_ENOUGH_SPACE=10;
    public final static int REASON_ZERO_FILE_COUNT=20;
    public final static int REASON_WRONG_DATA_FILE_ID=30;

    /**
     * Stays 0 when a constructor without a reasonCode argument is used, and 0 matches none of the
     * REASON constants.
     */
    private int reasonCode;

    public BiometricDataException() {
    }

    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * Lets the code be set after construction, for example on an instance created with only a
     * message.
     */
    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public BiometricDataException(int reasonCode) {
        this.reasonCode=reasonCode;
    }

    public BiometricDataException(String message, int reasonCode) {
        super(message);
        this.reasonCode=reasonCode;
    }

    public BiometricDataException(String message, Throwable cause, int reasonCode) {
        super(message, cause);
        this.reasonCode=reasonCode;
    }

    public BiometricDataException(Throwable cause, int reasonCode) {
        super(cause);
        this.reasonCode=reasonCode;
    }

    public BiometricDataException(String message) {
        super(message);
    }

    public BiometricDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public BiometricDataException(Throwable cause) {
        super(cause);
    }
}
