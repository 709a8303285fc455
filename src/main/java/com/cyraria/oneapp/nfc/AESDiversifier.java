/*
 * Derives card keys from a master key using a CMAC built on the JCA Cipher. Encrypting a zero
 * block gives the seed for the CMAC subkeys, the diversification input is padded to two blocks,
 * and the second block of the CBC output is the derived key. The AES-128 entry runs the derivation
 * once. The 192-bit entry runs it twice with different one-byte prefixes and folds the two 16-byte
 * results into 24 bytes. The static byte helpers do the bit and buffer work.
 */
package com.cyraria.oneapp.nfc;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESDiversifier {
    public static final String DEFAULT_HEXA_DELIMITER = "";

    /**
     * Only AES and AES192 are used here. blocSize sets both the required IV length and the size of
     * the zero block that is encrypted to get the subkey seed.
     */
    private enum Algorithm {
        // Data encryption standard
        DES("DESede/CBC/NoPadding", "DESede", 8),

        // Triple data encryption standard
        TDES("DESede/CBC/NoPadding", "DESede", 8),

        // Triple data encryption standard (Two/Three key)
        TKTDES("DESede/CBC/NoPadding", "DESede", 8),

        // Advanced Encryption Standard
        AES("AES/CBC/NoPadding", "AES", 16),

        // Advanced Encryption Standard (192 bits)
        AES192("AES/CBC/NoPadding", "AES", 16),

        // RSA
        RSA("RSA", "RSA", 0);

        // Cipher transformation
        private String cipherAlgorithm;

        // Key algorithm
        private String keyAlgorithm;

        // Algorithm blocSize
        private int blocSize;

        /**
         * Constructor.
         * 
         * @param crypt
         *            Cipher transformation
         * @param keyFactory
         *            Key algorithm
         * @param blocSize
         *            Block size in bytes
         */
        Algorithm(String crypt, String keyFactory, int blocSize) {
            this.cipherAlgorithm = crypt;
            this.keyAlgorithm = keyFactory;
            this.blocSize = blocSize;
        }

        /**
         * @return The cipher transformation.
         */
        public String getCipherAlgorithm() {
            return this.cipherAlgorithm;
        }

        /**
         * @return The key algorithm.
         */
        public String getKeyAlgorithm() {
            return this.keyAlgorithm;
        }

        /**
         * @return The algorithm blocSize.
         */
        public int getBlocSize() {
            return this.blocSize;
        }
    }

    public byte[] diversifyAN10922AES128(byte[] masterKey, byte[] iv, byte[] SV) {
        return diversifyAN10922(Algorithm.AES, masterKey, iv, SV);
    }


    /**
     * For an SV of n bytes, SV1 is 0x11 followed by SV and SV2 is 0x12 followed by SV. Each is n+1
     * bytes long, so both get padded unless n is 31.
     */
    public byte[] diversifyAN10922AES192(byte[] masterKey, byte[] iv, byte[] SV) {
        byte[] SV1 = AESDiversifier.concat(AESDiversifier.hexToBytes("11"), SV);
        byte[] SV2 = AESDiversifier.concat(AESDiversifier.hexToBytes("12"), SV);

        byte[] key1 = diversifyAN10922(Algorithm.AES192, masterKey, iv, SV1);

        byte[] key2 = diversifyAN10922(Algorithm.AES192, masterKey, iv, SV2);

        //  Combines the two derived keys:
        //  AES key = key1[0:7] || (key1[8:15] ⊕ key2[0:7]) || key2[8:15]
        return AESDiversifier.concat(
                Arrays.copyOfRange(
                        key1, 0, 8),
                AESDiversifier.xor(
                        Arrays.copyOfRange(key1, 8, 16),
                        Arrays.copyOfRange(key2, 0, 8)),
                Arrays.copyOfRange(
                        key2, 8, 16)
        );
    }

    private byte[] diversifyAN10922(Algorithm algo, byte[] masterKey, byte[] iv, byte[] SV) {
        try {
            if (Algorithm.AES192.equals(algo)) {
                if (192 > Cipher.getMaxAllowedKeyLength(algo.getKeyAlgorithm())) {
                    throw new RuntimeException("AES 192 is not available");
                }
            }
            SecretKeySpec key = new SecretKeySpec(masterKey, algo.getKeyAlgorithm());
            Cipher cipher = Cipher.getInstance(algo.getCipherAlgorithm());

            // Create IV parameters
            IvParameterSpec zeroIv;
            // The IV must be exactly one block, 16 bytes for AES. A null IV or any other length is
            // rejected, and the catch below rewraps the exception.
            if (iv != null && iv.length == algo.getBlocSize()) {
                zeroIv = new IvParameterSpec(iv);
            } else {
                throw new IllegalArgumentException("Initialization vector length should be " + algo.getBlocSize() + " bytes");
            }
            // Initialize Cipher for ENCRYPT_MODE
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);

            // Any SV that is not exactly 32 bytes gets a 0x80 marker followed by zeros. For
            // example, a 17-byte SV becomes 18 bytes, and pad then adds 14 zeros to reach 32. The
            // padded flag later selects K2 instead of K1.
            boolean padded = false;
            if (SV.length != 32) {
                SV = pad(concat(SV, new byte[]{(byte) 0x80}), 32);
                padded = true;
            }
            // Generate K0
            byte[] EK = cipher.doFinal(new byte[algo.getBlocSize()]);
            byte[] K1 = generateSubKey(EK);
            byte[] K2 = generateSubKey(K1);

            byte[] clmac = cmac(cipher, SV, K1, K2, padded);
            // CBC over two blocks returns 32 bytes, and the second 16-byte block becomes the
            // diversified key.
            return Arrays.copyOfRange(clmac, 16, 32);
        } catch (Exception e) {
            throw new RuntimeException("Cannot diversify key (AN10922) Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Shifts the whole array left by one bit and, when the input's top bit was 1, XORs 0x87 into
     * the last byte. This gives K1 from the seed and K2 from K1.
     */
    protected byte[] generateSubKey(byte[] k) throws GeneralSecurityException {
        byte[] k0 = shiftLeft(k);

        int const_Rb = 0x87;
        if ((k[0] & 0xFF) >> 7 == 1) {
            k0[k0.length - 1] ^= const_Rb;
        }
        return k0;
    }

    protected byte[] cmac(Cipher cipher, byte[] SV, byte[] K1, byte[] K2, boolean padded) throws GeneralSecurityException {
        // Only the first 32 bytes of SV are read. The first block is used as is, and the last
        // block is masked with K1 for an unpadded input or K2 for a padded one.
        byte[] X = Arrays.copyOfRange(SV, 0, 16);
        byte[] Y = Arrays.copyOfRange(SV, 16, 32);
        if (padded) {
            Y = xor(Y, K2);
        } else {
            Y = xor(Y, K1);
        }
        byte[] data = concat(X, Y);
        return cipher.doFinal(data);
    }


    public static byte[] shiftLeft(byte[] k) {
        StringBuilder b = new StringBuilder();
        for (byte aK : k) {
            // Adding 256 makes every value non-negative, so the last 8 binary digits are the
            // byte's bits. For example, byte -1 gives 255, "11111111", and byte 1 gives 257,
            // "100000001", whose last 8 digits are "00000001".
            String s = Integer.toBinaryString(aK + 256);
            b.append(s.subSequence(s.length() - 8, s.length()));
        }

        // Dropping the first bit and appending a zero shifts the whole array left by one bit, and
        // the output has the same length as the input.
        b = new StringBuilder(b.substring(1));
        b.append("0");

        byte[] ret = new byte[b.length() / 8];

        int pos = 0;
        for (int i = 0; i < b.length(); i += 8) {
            ret[pos++] = (byte) Integer.parseInt(b.substring(i, i + 8), 2);
        }
        return ret;
    }

    public static byte[] pad(byte[] message, int blockSize) {
        if (blockSize <= 0) {
            return message;
        }
        // An array whose length is already a multiple of blockSize is returned untouched.
        // Otherwise zeros are appended up to the next multiple; for example, 18 bytes with a block
        // size of 32 get 14 zeros.
        if (message.length % blockSize == 0) {
            return message;
        } else {
            int l;
            if (message.length < blockSize) {
                l = blockSize - message.length;
            } else {
              l = ((message.length / blockSize + 1) * blockSize) - message.length;
            }
            byte[] b = new byte[l];
            return concat(message, b);
        }
    }

    public static byte[] concat(byte[]... data) {
        int size = 0;
        for (byte[] datum : data) {
            size += datum.length;
        }
        byte[] ret = new byte[size];
        int pos = 0;
        for (byte[] anData : data) {
            System.arraycopy(anData, 0, ret, pos, anData.length);
            pos += anData.length;
        }
        return ret;
    }

    public static String bytesToHex(byte b) {
        return bytesToHex(new byte[] { b });
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, DEFAULT_HEXA_DELIMITER, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, String delimiter) {
        return bytesToHex(bytes, delimiter, bytes.length);
    }

    /**
     * Writes each byte as two uppercase hex digits with the delimiter between bytes. When nsize is
     * positive, a newline replaces the delimiter after every nsize bytes. For example, {0x0A,
     * 0xFF, 0x01} with ":" and nsize 2 gives 0A:FF, a newline, then 01.
     */
    public static String bytesToHex(byte[] bytes, String delimiter, int nsize) {
        StringBuilder sb = new StringBuilder();
        int ci = 0;
        for (int i = 0; i < bytes.length; ++i) {
            if (nsize > 0 && ci == nsize) {
                sb.append('\n');
                ci = 0;
            } else {
                if (i > 0) {
                    sb.append(delimiter);
                }
            }
            sb.append(String.format("%02X", bytes[i]));
            ++ci;
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String s) {
        // Non-hex characters are dropped first and the remaining digits are read in pairs, so an
        // odd digit count fails on charAt for the last digit.
        s = s.replaceAll("[^a-fA-F0-9]", "");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] xor(byte[] array1, byte[] array2) {
        // The result is as long as the longer input, so both arrays need equal length. The callers
        // here pass two 16-byte or two 8-byte arrays.
        int iMax = array1.length < array2.length ? array2.length : array1.length;

        byte[] result = new byte[iMax];
        for (int i = 0; i < iMax; i++) {
            result[i] = (byte) (array1[i] ^ array2[i]);
        }
        return result;
    }
}
