package com.mivivex.nfc;

/**
 * Thrown by AES when a block operation cannot be done, for example for a data length that is not
 * a multiple of the block size or a key the cipher refuses.
 */
public class EncryptionException extends Exception {
    /**
     * For argument checks; the two-argument constructor keeps the cipher's
     * GeneralSecurityException as the cause.
     */
    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
