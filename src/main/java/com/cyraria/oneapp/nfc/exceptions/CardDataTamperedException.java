/*
 * Checked exception with the four standard constructor forms, each forwarding its message and
 * cause unchanged to Exception.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class CardDataTamperedException extends Exception {

    public CardDataTamperedException() {
    }

    public CardDataTamperedException(String message) {
        super(message);
    }

    public CardDataTamperedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardDataTamperedException(Throwable cause) {
        super(cause);
    }

}
