/*
 * Checked exception created either bare or with a message, with no cause.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class UnknownCardKeyException extends Exception {
    public UnknownCardKeyException() {

    }

    public UnknownCardKeyException(String message) {
        super(message);
    }


}
