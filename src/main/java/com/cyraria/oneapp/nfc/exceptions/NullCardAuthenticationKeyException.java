/*
 * Checked exception that records a key number and an app number and prints both through toString.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class NullCardAuthenticationKeyException extends Exception {

    private int keyNo;
    /**
     * Unlike keyNo, this has no getter or setter, so outside code sees it only in toString output.
     */
    private int appNo;


    @Override
    public String toString() {
        // With keyNo 1 and appNo 3 this yields ...AppNo[3] Key[1]; the app comes first here,
        // although every constructor takes the key first.
        return "--EXCEPTION : NullCardAuthenticationKeyException-> AppNo[" + appNo + "] Key[" + keyNo + "]";
    }


    public NullCardAuthenticationKeyException(int keyNo, int appNo) {
        this.keyNo = keyNo;
        this.appNo = appNo;
    }

    public NullCardAuthenticationKeyException(String message, int keyNo, int appNo) {
        super(message);
        this.keyNo = keyNo;
        this.appNo = appNo;
    }

    public NullCardAuthenticationKeyException(String message, Throwable cause, int keyNo, int appNo) {
        super(message, cause);
        this.keyNo = keyNo;
        this.appNo = appNo;
    }

    public NullCardAuthenticationKeyException(Throwable cause, int keyNo, int appNo) {
        super(cause);
        this.keyNo = keyNo;
        this.appNo = appNo;
    }

    public int getKeyNo() {
        return keyNo;
    }

    public void setKeyNo(int keyNo) {
        this.keyNo = keyNo;
    }
}
