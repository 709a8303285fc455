/*
 * Checked exception subtype of UIException whose four constructors pass message and cause
 * unchanged to UIException, so catching UIException also catches it.
 */
package com.cyraria.oneapp.util;

public class TimeShiftException extends UIException {

    public TimeShiftException() {
    }

    public TimeShiftException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TimeShiftException(String detailMessage) {
        super(detailMessage);
    }

    public TimeShiftException(Throwable throwable) {
        super(throwable);
    }
}
