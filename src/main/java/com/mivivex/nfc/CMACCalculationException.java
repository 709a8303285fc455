package com.mivivex.nfc;

/**
 * Thrown by CMAC when the MAC of a frame cannot be computed.
 */
public class CMACCalculationException extends Exception {
    /**
     * For argument checks; the two-argument constructor keeps the cipher's exception as the cause.
     */
    public CMACCalculationException(String message) {
        super(message);
    }

    public CMACCalculationException(String message, Throwable cause) {
        super(message, cause);
    }
}
