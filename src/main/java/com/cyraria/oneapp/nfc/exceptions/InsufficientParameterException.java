/*
 * Checked exception with the standard constructors whose toString prints a fixed label.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class InsufficientParameterException extends Exception {

    @Override
    public String toString() {

        // The message and cause are left out of this string, so logging the exception shows only
        // its name.
        return "--EXCEPTION : " + "InsufficientParameterException";

    }

    public InsufficientParameterException() {
    }

    public InsufficientParameterException(String message) {
        super(message);
    }

    public InsufficientParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public InsufficientParameterException(Throwable cause) {
        super(cause);
    }
}
