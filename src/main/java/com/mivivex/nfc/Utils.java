package com.mivivex.nfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte helpers for the DESFire frames. DESFire sends multi-byte numbers least significant byte
 * first; byteArrayToInt is the one big-endian helper (for AIDs kept MSB first and for values
 * already reversed by DesfireProtocol).
 */
public final class Utils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utils() {
    }

    /**
     * Lower-case hex without separators, so it can be parsed back with radix 16.
     */
    public static String getHexString(byte[] data) {
        if (data == null)
            return "";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // >> sign-extends a negative byte, and & 0x0F keeps only the nibble, so 0xA5 gives
            // "a5".
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Upper-case hex, for log and error messages.
     */
    public static String bytesToHex(byte[] data) {
        // Null gives "null" here but "" in getHexString.
        return data == null ? "null" : getHexString(data).toUpperCase();
    }

    /**
     * Application ids come as 3 bytes each, least significant byte first.
     */
    public static int[] getIDListFrom(byte[] data) {
        return convertToIntArray(data, 3);
    }

    /**
     * Splits data into unsigned numbers of width bytes, least significant byte first. A trailing
     * part shorter than width is ignored.
     */
    public static int[] convertToIntArray(byte[] data, int width) {
        if (data == null || width <= 0)
            return new int[0];
        // A short tail is dropped: 7 bytes at width 3 give 2 numbers. A width of 4 can give
        // negative ints.
        int[] out = new int[data.length / width];
        for (int i = 0; i < out.length; i++) {
            int v = 0;
            // Bytes are read from the highest index down, so 01 02 03 gives 0x030201.
            for (int b = width - 1; b >= 0; b--)
                v = (v << 8) | (data[i * width + b] & 0xFF);
            out[i] = v;
        }
        return out;
    }

    /**
     * Zero-pads up to a multiple of blockSize. Aligned data gets no extra block, as EV1 does for
     * CRC-protected data.
     */
    public static byte[] addPadding(byte[] data, int blockSize) {
        // blockSize must be above 0. The result is always a new array: 20 bytes at block 16 give
        // 32, and 32 bytes stay 32.
        int rest = data.length % blockSize;
        return rest == 0 ? Arrays.copyOf(data, data.length) : Arrays.copyOf(data, data.length + blockSize - rest);
    }

    /**
     * Strips the trailing 0x00 padding. With zeroPadding false the ISO 9797-1 method 2 marker (a
     * single 0x80 before the zeros) is removed as well.
     */
    public static byte[] trimPaddings(byte[] data, boolean zeroPadding) {
        int end = data.length;
        // Real 0x00 data bytes at the end are stripped too, since they cannot be told from
        // padding. All-zero data gives an empty array.
        while (end > 0 && data[end - 1] == 0)
            end--;
        // At most one 0x80 is removed.
        if (!zeroPadding && end > 0 && data[end - 1] == (byte) 0x80)
            end--;
        return Arrays.copyOf(data, end);
    }

    public static byte[] xorArrays(byte[] a, byte[] b) throws UtilsException {
        if (a == null || b == null || a.length != b.length)
            throw new UtilsException("Arrays to XOR must have the same length");
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    /**
     * The 4 bytes of value, least significant first (the DESFire value format).
     */
    public static byte[] rotateBytes(int value) {
        // For example 1000 (0x3E8) gives E8 03 00 00. Negative values come out in two's
        // complement.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static boolean isAllBytesEqualTo(byte[] data, byte value) {
        // An empty array gives true.
        for (byte b : data)
            if (b != value)
                return false;
        return true;
    }

    /**
     * Chunks of size bytes, the last one possibly shorter. The list is mutable: the frame writer
     * removes the chunks as it sends them.
     */
    public static List<byte[]> divideBytes(byte[] data, int size) {
        List<byte[]> parts = new ArrayList<>();
        // size must be above 0. 70 bytes at size 59 give 59 and 11, and empty data gives an empty
        // list.
        for (int off = 0; off < data.length; off += size)
            parts.add(Arrays.copyOfRange(data, off, Math.min(data.length, off + size)));
        return parts;
    }

    /**
     * Big-endian, any length up to 4 bytes.
     */
    public static int byteArrayToInt(byte[] data) {
        int v = 0;
        for (byte b : data)
            v = (v << 8) | (b & 0xFF);
        return v;
    }
}
