package com.mivivex.nfc;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The 28-byte GetVersion answer: hardware info [0..6], software info [7..13], UID [14..20],
 * batch number [21..25], production week [26] and year [27].
 */
public class DesfireManufacturingData implements Serializable {
    /**
     * Fixed, so serialized instances can be read back as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public final int hwVendorID, hwType, hwSubType, hwMajorVersion, hwMinorVersion, hwStorageSize, hwProtocol;
    public final int swVendorID, swType, swSubType, swMajorVersion, swMinorVersion, swStorageSize, swProtocol;
    public final byte[] uid, batchNo;
    public final int weekProd, yearProd;

    public DesfireManufacturingData(byte[] data) {
        // Longer data is accepted; bytes from index 28 on are ignored.
        if (data == null || data.length < 28)
            throw new IllegalArgumentException("GetVersion data must be 28 bytes");
        // & 0xFF gives 0..255 rather than a negative byte value.
        hwVendorID = data[0] & 0xFF;
        hwType = data[1] & 0xFF;
        hwSubType = data[2] & 0xFF;
        hwMajorVersion = data[3] & 0xFF;
        hwMinorVersion = data[4] & 0xFF;
        hwStorageSize = data[5] & 0xFF;
        hwProtocol = data[6] & 0xFF;
        swVendorID = data[7] & 0xFF;
        swType = data[8] & 0xFF;
        swSubType = data[9] & 0xFF;
        swMajorVersion = data[10] & 0xFF;
        swMinorVersion = data[11] & 0xFF;
        swStorageSize = data[12] & 0xFF;
        swProtocol = data[13] & 0xFF;
        // The end index is exclusive: the UID is 7 bytes and the batch number 5.
        uid = Arrays.copyOfRange(data, 14, 21);
        batchNo = Arrays.copyOfRange(data, 21, 26);
        weekProd = data[26] & 0xFF;
        yearProd = data[27] & 0xFF;
    }

    /**
     * Storage size in bytes: 2^(n) with n the upper 7 bits of the hardware storage byte, so 0x16
     * is 2048, 0x18 is 4096 and 0x1A is 8192.
     */
    public int getStorageSize() {
        return 1 << (hwStorageSize >> 1);
    }
}
