package com.mivivex.nfc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESFire legacy ("native") DES/3DES chaining, where the reader only ever uses the decipher
 * primitive of 3DES-EDE with K1||K2||K1 (single DES when both halves are equal). No padding: the
 * data must be a multiple of 8 bytes.
 * <ul>
 * <li>RECEIVE_MODE, for frames from the PICC: P_i = D(C_i) XOR C_(i-1), with C_0 = iv.</li>
 * <li>SEND_MODE, for frames to the PICC: Y_i = D(X_i XOR Y_(i-1)), with Y_0 = iv.</li>
 * </ul>
 */
public final class TripleDES {
    private static final int BLOCK_SIZE = 8;

    public enum DESMode {SEND_MODE, RECEIVE_MODE}

    private TripleDES() {
    }

    /**
     * @param key 24 bytes (K1||K2||K3); 16 bytes are taken as K1||K2||K1 and 8 bytes as single DES
     */
    public static byte[] decrypt(byte[] iv, byte[] key, byte[] data, DESMode mode) {
        // An empty array passes and gives an empty result.
        if (data == null || data.length % BLOCK_SIZE != 0)
            throw new IllegalArgumentException("DES data length must be a multiple of " + BLOCK_SIZE + " bytes");
        // DESede takes exactly 24 bytes. K||K||K makes encrypt-decrypt-encrypt equal single DES,
        // and K1||K2||K1 is two-key 3DES.
        byte[] key24 = new byte[24];
        if (key.length == 8) {
            for (int i = 0; i < 3; i++) System.arraycopy(key, 0, key24, i * 8, 8);
        } else if (key.length == 16) {
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, 0, key24, 16, 8);
        } else if (key.length == 24) {
            System.arraycopy(key, 0, key24, 0, 24);
        } else {
            throw new IllegalArgumentException("DES key must be 8, 16 or 24 bytes");
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            // Decipher mode in both directions; only the XOR placement differs between SEND_MODE
            // and RECEIVE_MODE.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            byte[] out = new byte[data.length];
            // A null IV means zeros. A shorter IV is zero-filled and a longer one is cut to 8
            // bytes.
            byte[] previous = new byte[BLOCK_SIZE];
            if (iv != null)
                System.arraycopy(iv, 0, previous, 0, Math.min(iv.length, BLOCK_SIZE));
            byte[] block = new byte[BLOCK_SIZE];
            for (int off = 0; off < data.length; off += BLOCK_SIZE) {
                if (mode == DESMode.SEND_MODE) {
                    for (int i = 0; i < BLOCK_SIZE; i++) block[i] = (byte) (data[off + i] ^ previous[i]);
                    // The deciphered output is the chaining value for the next block.
                    previous = cipher.doFinal(block);
                    System.arraycopy(previous, 0, out, off, BLOCK_SIZE);
                } else {
                    System.arraycopy(data, off, block, 0, BLOCK_SIZE);
                    byte[] plain = cipher.doFinal(block);
                    for (int i = 0; i < BLOCK_SIZE; i++) out[off + i] = (byte) (plain[i] ^ previous[i]);
                    // Cloned because block is overwritten on the next pass. Keeping the reference
                    // would XOR each block with itself.
                    previous = block.clone();
                }
            }
            return out;
        } catch (GeneralSecurityException ex) {
            // Unchecked here, unlike the EncryptionException that AES throws.
            throw new IllegalStateException("DES deciphering failed: " + ex.getMessage(), ex);
        }
    }
}
