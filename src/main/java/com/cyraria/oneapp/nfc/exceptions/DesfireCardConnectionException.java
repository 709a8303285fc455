/*
 * Checked exception built only from a message, with no cause.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class DesfireCardConnectionException extends Exception {
    public DesfireCardConnectionException(String message) {
        super(message);
    }
}
