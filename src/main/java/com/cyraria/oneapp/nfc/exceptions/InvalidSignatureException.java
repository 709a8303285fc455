/*
 * Checked exception with the four standard constructors, adding no fields and forwarding message
 * and cause unchanged to Exception.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class InvalidSignatureException extends Exception {

    public InvalidSignatureException() {
    }

    public InvalidSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidSignatureException(String message) {
        super(message);
    }

    public InvalidSignatureException(Throwable cause) {
        super(cause);
    }
}
