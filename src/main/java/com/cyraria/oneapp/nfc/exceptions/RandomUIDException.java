/*
 * Checked exception created with or without a message.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class RandomUIDException extends Exception {

    public RandomUIDException(String message) {
        super(message);
    }

    public RandomUIDException() {
    }
}
