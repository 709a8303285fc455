/*
 * Checked exception with the four standard constructors and no extra state, each forwarding
 * message and cause directly to Exception.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class InsufficientMemoryOnCardException extends Exception {
    public InsufficientMemoryOnCardException() {
    }

    public InsufficientMemoryOnCardException(String message, Throwable cause) {
        super(message, cause);
    }

    public InsufficientMemoryOnCardException(String message) {
        super(message);
    }

    public InsufficientMemoryOnCardException(Throwable cause) {
        super(cause);
    }
}
