/*
 * Checked exception base type with the four usual Exception constructors, each passing message and
 * cause on unchanged. The nested SocketTimeoutUIException repeats them, so callers can catch it
 * alone or through UIException.
 */
package com.cyraria.oneapp.util;

public class UIException extends Exception {
    public UIException() {
    }

    public UIException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UIException(String detailMessage) {
        super(detailMessage);
    }

    public UIException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Static nested, so it is created without an enclosing UIException instance.
     */
    public static class SocketTimeoutUIException extends UIException{
        public SocketTimeoutUIException() {
        }

        public SocketTimeoutUIException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public SocketTimeoutUIException(String detailMessage) {
            super(detailMessage);
        }

        public SocketTimeoutUIException(Throwable throwable) {
            super(throwable);
        }
    }

}
