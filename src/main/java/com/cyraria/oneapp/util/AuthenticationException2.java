/*
 * Checked exception that passes each of the four standard Exception constructor forms straight to
 * its superclass, adding nothing of its own.
 */
package com.cyraria.oneapp.util;

public class AuthenticationException2  extends Exception {

    public AuthenticationException2() {
        super();
    }

    public AuthenticationException2(String message, Throwable cause) {
        super(message, cause);

    }

    public AuthenticationException2(String message) {
        super(message);

    }

    public AuthenticationException2(Throwable cause) {
        super(cause);
    }
}
