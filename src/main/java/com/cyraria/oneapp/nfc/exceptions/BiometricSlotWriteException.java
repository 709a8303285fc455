/*
 * Checked exception describing a failed write to a numbered biometric slot. It keeps the slot
 * number, an EXCEPTION type code and the underlying exception, and toString renders these as one
 * diagnostic line.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class BiometricSlotWriteException extends Exception {

    public final static int EXCEPTION_RUNTIME = 1;
    public final static int EXCEPTION_NEGATIVE_VALUE = 2;
    public final static int EXCEPTION_NFC_CARD_OPERATION = 3;
    public final static int EXCEPTION_SIGNATURE_WRITE_FAILED = 4;

    /**
     * Kept apart from the Throwable cause: only the constructors that take a cause set getCause,
     * while toString reports this field instead.
     */
    private Exception originalException;
    private int slot;
    private int exceptionType;

    @Override
    public String toString() {
        // For slot 2, type 3 and an IOException source this yields ...Slot[2]
        // Type[EXCEPTION_NFC_CARD_OPERATION] SourceE[IOException].
        String s = "--EXCEPTION : BiometricSlotWriteException-> Slot[" + slot + "] Type[" + getType() + "]";
        // The source part is dropped when no underlying exception was given, so a null field is
        // never dereferenced here.
        if (originalException != null) {
            s += " SourceE[" + originalException.getClass().getSimpleName() + "]";
        }
        return s;
    }

    /**
     * Maps the type code to its constant name; any other code gives an empty string, which shows
     * as Type[] in the output.
     */
    private String getType() {
        switch (exceptionType) {
            case EXCEPTION_RUNTIME:
                return "EXCEPTION_RUNTIME";
            case EXCEPTION_NEGATIVE_VALUE:
                return "EXCEPTION_NEGATIVE_VALUE";
            case EXCEPTION_NFC_CARD_OPERATION:
                return "EXCEPTION_NFC_CARD_OPERATION";
            case EXCEPTION_SIGNATURE_WRITE_FAILED:
                return "EXCEPTION_SIGNATURE_WRITE_FAILED";
            default:
                return "";
        }
    }


    /**
     * Leaves the message null, but toString is overridden, so logs still show slot and type.
     */
    public BiometricSlotWriteException(Exception originalException, int exceptionType, int slot) {
        this.originalException = originalException;
        this.exceptionType = exceptionType;
        this.slot = slot;
    }

    public BiometricSlotWriteException(String message, Exception originalException, int exceptionType, int slot) {
        super(message);
        this.originalException = originalException;
        this.exceptionType = exceptionType;
        this.slot = slot;
    }

    public BiometricSlotWriteException(String message, Throwable cause, Exception originalException, int exceptionType, int slot) {
        super(message, cause);
        this.originalException = originalException;
        this.exceptionType = exceptionType;
        this.slot = slot;
    }

    public BiometricSlotWriteException(Throwable cause, Exception originalException, int exceptionType, int slot) {
        super(cause);
        this.originalException = originalException;
        this.exceptionType = exceptionType;
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public Exception getOriginalException() {
        return originalException;
    }

    public void setOriginalException(Exception originalException) {
        this.originalException = originalException;
    }

    public int getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(int exceptionType) {
        this.exceptionType = exceptionType;
    }


}
