/*
 * Unchecked exception for a failed SQLite decryption that can carry the LoginInfo known at the
 * point of failure, set after construction through setPartialLoginInfo and null if never set.
 */
package com.cyraria.oneapp.security;

public class SQLiteDecryptionFailedException extends RuntimeException{
    private LoginInfo partialLoginInfo = null;

    public SQLiteDecryptionFailedException() {
        super();
    }

    public SQLiteDecryptionFailedException(String message) {
        super(message);
    }

    public SQLiteDecryptionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SQLiteDecryptionFailedException(Throwable cause) {
        super(cause);
    }

    public LoginInfo getPartialLoginInfo() {
        return partialLoginInfo;
    }

    public void setPartialLoginInfo(LoginInfo partialLoginInfo) {
        this.partialLoginInfo = partialLoginInfo;
    }
}
