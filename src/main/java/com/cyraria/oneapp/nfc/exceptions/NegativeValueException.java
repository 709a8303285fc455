/*
 * Checked exception that must be created with a message.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class NegativeValueException extends Exception {
    public NegativeValueException(String message) {
        super(message);
    }
}
