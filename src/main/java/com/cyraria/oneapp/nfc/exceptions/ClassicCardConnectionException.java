/*
 * Checked exception that can only be created with a message.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class ClassicCardConnectionException extends Exception {
    public ClassicCardConnectionException(String message) {
        super(message);
    }

}
