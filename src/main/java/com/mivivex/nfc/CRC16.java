package com.mivivex.nfc;

/**
 * CRC_A of ISO/IEC 14443-3, used by the legacy (native DES) commands: reflected polynomial 0x8408,
 * preset 0x6363, no final XOR. The 2 bytes are returned least significant first, so 00 00 gives
 * A0 1E.
 */
public final class CRC16 {
    private CRC16() {
    }

    public static byte[] get(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            // Reflected form: each byte goes into the low bits and the register shifts right, so
            // neither input nor output is bit-reversed.
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }
}
