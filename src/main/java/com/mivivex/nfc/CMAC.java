package com.mivivex.nfc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CMAC of NIST SP 800-38B, with one DESFire EV1 difference: the CBC chain starts from the
 * given IV (the session IV) instead of zero. The full 16-byte last block is returned; the caller
 * keeps it as the next IV and sends or compares its first 8 bytes.
 */
public final class CMAC {
    private static final int BLOCK_SIZE = 16;
    /**
     * Rb for 128-bit blocks in SP 800-38B; it is applied when doubling overflows.
     */
    private static final int RB = 0x87;

    private CMAC() {
    }

    public static byte[] get(byte[] key, byte[] data, byte[] iv) throws CMACCalculationException {
        if (key == null || key.length != BLOCK_SIZE)
            throw new CMACCalculationException("CMAC needs a 16 byte AES key");
        if (data == null)
            data = new byte[0];
        try {
            // ECB without padding gives the raw block function. The CBC chain is built by hand
            // below so it can start from the given IV.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            // Subkeys: K1 = dbl(E(0)), K2 = dbl(K1).
            byte[] k1 = shiftLeft(cipher.doFinal(new byte[BLOCK_SIZE]));
            byte[] k2 = shiftLeft(k1);

            // Empty data still makes one block, which is all padding. With 20 bytes: 2 blocks,
            // last offset 16, last length 4. With 32 bytes the last length is 16, so no padding is
            // added and K1 is used.
            int blocks = data.length == 0 ? 1 : (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
            int lastOffset = (blocks - 1) * BLOCK_SIZE;
            int lastLength = data.length - lastOffset;

            // A full last block is masked with K1; a partial or empty one is padded 80 00.. and
            // masked with K2.
            byte[] last = new byte[BLOCK_SIZE];
            System.arraycopy(data, lastOffset, last, 0, lastLength);
            byte[] mask = k1;
            if (lastLength < BLOCK_SIZE) {
                last[lastLength] = (byte) 0x80;
                mask = k2;
            }

            byte[] x = new byte[BLOCK_SIZE];
            // A null IV starts from zeros, which is plain SP 800-38B CMAC. A shorter IV is
            // zero-filled to 16 bytes and a longer one is cut.
            if (iv != null)
                System.arraycopy(iv, 0, x, 0, Math.min(iv.length, BLOCK_SIZE));
            for (int b = 0; b < blocks - 1; b++) {
                for (int i = 0; i < BLOCK_SIZE; i++)
                    x[i] ^= data[b * BLOCK_SIZE + i];
                x = cipher.doFinal(x);
            }
            for (int i = 0; i < BLOCK_SIZE; i++)
                x[i] ^= (byte) (last[i] ^ mask[i]);
            return cipher.doFinal(x);
        } catch (GeneralSecurityException ex) {
            throw new CMACCalculationException("CMAC calculation failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Doubling in GF(2^128): shift left by one bit, and XOR Rb into the last byte when the top bit
     * falls out.
     */
    private static byte[] shiftLeft(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            // Carries the top bit of the following byte into this one. The last byte takes in 0.
            int next = i + 1 < in.length ? (in[i + 1] & 0xFF) >>> 7 : 0;
            out[i] = (byte) ((in[i] << 1) | next);
        }
        // Tested on the input, because the shift has already dropped that bit from out.
        if ((in[0] & 0x80) != 0)
            out[in.length - 1] ^= (byte) RB;
        return out;
    }
}
