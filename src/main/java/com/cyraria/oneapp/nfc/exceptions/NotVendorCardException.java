/*
 * Checked exception that can be created only with a message.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class NotVendorCardException extends Exception {
    public NotVendorCardException(String message) {
        super(message);
    }
}
