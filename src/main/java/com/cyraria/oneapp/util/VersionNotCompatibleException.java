/*
 * Checked UIException subtype whose four constructors forward message and cause unchanged, so a
 * catch of UIException also handles it.
 */
package com.cyraria.oneapp.util;

public class VersionNotCompatibleException extends UIException {

    public VersionNotCompatibleException() {
    }

    public VersionNotCompatibleException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VersionNotCompatibleException(String detailMessage) {
        super(detailMessage);
    }

    public VersionNotCompatibleException(Throwable throwable) {
        super(throwable);
    }
}
