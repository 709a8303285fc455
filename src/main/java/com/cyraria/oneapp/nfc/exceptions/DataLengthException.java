/*
 * Checked exception whose single constructor requires a message string.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class DataLengthException extends Exception {
    public DataLengthException(String message) {
        super(message);
    }
}
