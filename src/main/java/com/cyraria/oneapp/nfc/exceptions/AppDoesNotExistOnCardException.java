/*
 * Checked exception with the four standard Exception constructors: none, message, message plus
 * cause, and cause alone. Callers must catch or declare it.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class AppDoesNotExistOnCardException extends Exception {
    public AppDoesNotExistOnCardException() {
    }

    public AppDoesNotExistOnCardException(String message) {
        super(message);
    }

    public AppDoesNotExistOnCardException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppDoesNotExistOnCardException(Throwable cause) {
        super(cause);
    }
}
