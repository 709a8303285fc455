package com.mivivex.nfc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode without padding, as DESFire EV1 uses it. Callers pad the data themselves;
 * the arrays passed in are never modified and a new array is returned.
 */
public final class AES {
    /**
     * 16 bytes is both the AES block size and the AES-128 key length, so one constant checks the
     * data, the key and the IV.
     */
    private static final int BLOCK_SIZE = 16;

    private AES() {
    }

    /**
     * Note the argument order: key first, then the plain data, then the IV.
     */
    public static byte[] cipherData(byte[] key, byte[] plain, byte[] iv) throws EncryptionException {
        return run(Cipher.ENCRYPT_MODE, key, plain, iv);
    }

    /**
     * Note the argument order: the cipher data first, then the key, then the IV.
     */
    public static byte[] decipherData(byte[] cipher, byte[] key, byte[] iv) throws EncryptionException {
        return run(Cipher.DECRYPT_MODE, key, cipher, iv);
    }

    private static byte[] run(int mode, byte[] key, byte[] data, byte[] iv) throws EncryptionException {
        // Checked before the cipher is built, so the message gives the bad length. An empty array
        // passes this check.
        if (data == null || data.length % BLOCK_SIZE != 0)
            throw new EncryptionException("AES data length must be a multiple of " + BLOCK_SIZE + " bytes (" + (data == null ? "null" : data.length) + ")");
        if (key == null || key.length != BLOCK_SIZE || iv == null || iv.length != BLOCK_SIZE)
            throw new EncryptionException("AES-128 needs a 16 byte key and a 16 byte IV");
        try {
            // A fresh Cipher on every call, so no chaining state is carried from one call to the
            // next.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new EncryptionException("AES " + (mode == Cipher.ENCRYPT_MODE ? "ciphering" : "deciphering") + " failed: " + ex.getMessage(), ex);
        }
    }
}
