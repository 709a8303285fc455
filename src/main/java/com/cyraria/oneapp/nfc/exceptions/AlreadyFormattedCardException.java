/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class AlreadyFormattedCardException extends Exception {
    public AlreadyFormattedCardException(String message) {
        super(message);
    }

    public AlreadyFormattedCardException() {
    }
}
