/*
 * Checked exception offering the usual no-argument, message, message-and-cause and cause-only
 * constructors, each passing straight to Exception; it adds no fields.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class AppDoesNotHaveBiometricSlotException extends Exception {
    public AppDoesNotHaveBiometricSlotException() {
    }

    public AppDoesNotHaveBiometricSlotException(String message) {
        super(message);
    }

    public AppDoesNotHaveBiometricSlotException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppDoesNotHaveBiometricSlotException(Throwable cause) {
        super(cause);
    }
}
