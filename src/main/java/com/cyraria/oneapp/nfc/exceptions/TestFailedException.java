/*
 * Checked exception with no-argument, message and message-with-cause constructors, but none taking
 * a cause alone.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class TestFailedException extends Exception {
    public TestFailedException() {
    }

    public TestFailedException(String message) {
        super(message);
    }

    public TestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
