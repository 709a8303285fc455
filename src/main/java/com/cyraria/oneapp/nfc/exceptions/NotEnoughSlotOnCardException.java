/*
 * Checked exception with the standard constructors and a fixed toString label.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class NotEnoughSlotOnCardException extends Exception {

    @Override
    public String toString() {

        // Tags itself CONCLUSION rather than EXCEPTION and omits any message or cause from the
        // printed text.
        return "--(CONCLUSION) :" + "NotEnoughSlotOnCardException";

    }

    public NotEnoughSlotOnCardException() {
    }

    public NotEnoughSlotOnCardException(String message) {
        super(message);
    }

    public NotEnoughSlotOnCardException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotEnoughSlotOnCardException(Throwable cause) {
        super(cause);
    }
}
