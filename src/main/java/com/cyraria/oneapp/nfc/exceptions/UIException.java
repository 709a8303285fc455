/*
 * Checked exception with the four standard constructors, each passing message and cause straight
 * to Exception.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class UIException extends Exception {

    public UIException() {
    }

    public UIException(String message, Throwable cause) {
        super(message, cause);
    }

    public UIException(String message) {
        super(message);
    }

    public UIException(Throwable cause) {
        super(cause);
    }
}
