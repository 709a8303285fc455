package com.mivivex.nfc;

/**
 * Thrown by the byte helpers in Utils when their arguments do not fit together.
 */
public class UtilsException extends Exception {
    /**
     * Checked, so callers must handle arrays that do not match.
     */
    public UtilsException(String message) {
        super(message);
    }
}
