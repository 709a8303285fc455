package com.cyraria.oneapp.activity.sales;

/**
 * Checked exception that onCardRead declares in its throws clause; its four constructors pass the
 * message and cause straight to Exception.
 */
public class NotEnoughCreditsException extends Exception {
    public NotEnoughCreditsException() {
    }

    public NotEnoughCreditsException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotEnoughCreditsException(String message) {
        super(message);
    }

    public NotEnoughCreditsException(Throwable cause) {
        super(cause);
    }
}
