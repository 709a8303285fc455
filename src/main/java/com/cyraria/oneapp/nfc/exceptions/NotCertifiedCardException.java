/*
 * Checked exception whose only constructor takes a message string.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class NotCertifiedCardException extends Exception {
    public NotCertifiedCardException(String message) {
        super(message);
    }
}
