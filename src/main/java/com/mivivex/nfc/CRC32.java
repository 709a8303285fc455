package com.mivivex.nfc;

/**
 * DESFire EV1 CRC32: the IEEE 802.3 polynomial in reflected form (0xEDB88320), preset 0xFFFFFFFF
 * and no final XOR (CRC-32/JAMCRC). The 4 bytes are returned least significant first, so
 * "123456789" gives D9 C6 0B 34.
 */
public final class CRC32 {
    private CRC32() {
    }

    public static byte[] get(byte[] data, int off, int len) {
        // 0xFFFFFFFF is -1 as a Java int. The unsigned shift >>> keeps the register from
        // sign-extending.
        int crc = 0xFFFFFFFF;
        // off + len must lie within data. With len 0 the preset comes back as FF FF FF FF.
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)};
    }
}
