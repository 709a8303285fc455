/*
 * Checked exception that forwards each standard Exception constructor form unchanged to its
 * superclass, adding no fields or behavior of its own.
 */
package com.cyraria.oneapp.util;

public class DatabaseNotInitializedYetException extends Exception {

    public DatabaseNotInitializedYetException() {
        super();
    }

    public DatabaseNotInitializedYetException(String message, Throwable cause) {
        super(message, cause);

    }

    public DatabaseNotInitializedYetException(String message) {
        super(message);

    }

    public DatabaseNotInitializedYetException(Throwable cause) {
        super(cause);
    }
}
