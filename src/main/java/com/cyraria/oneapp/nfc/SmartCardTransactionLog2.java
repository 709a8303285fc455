package com.cyraria.oneapp.nfc;

import com.cyraria.oneapp.util.Utils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One 40-byte record of the transaction log (cyclic record file 3). Version 2 layout, big-endian:
 * version (1), id (2), shopkeeper id (16, MSB then LSB), date as seconds since
 * ExternalizableHelper.customEpoch (4), amount (4), activity numeric id (4), number of hex digits
 * of the device UID (1) and the device UID as a 64-bit number (8).
 */
public class SmartCardTransactionLog2 implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 1 + 2 + 16 + 4 + 4 + 4 + 1 + 8 = 40, so the fields fill the record exactly.
     */
    public static final int RECORD_SIZE = 40;
    private static final byte VERSION = 2;
    /**
     * 16 hex digits are 64 bits, the size of rawDeviceUID.
     */
    private static final int MAX_UID_DIGITS = 16;

    private short id;
    /**
     * Two zeros stand for "no shopkeeper", as setShopKeeperId(null) writes.
     */
    private long[] rawShopKeeperId = new long[]{0, 0};
    private int rawDate;
    private int amount;
    private int activityNumericId;
    private byte deviceUIDDigits;
    private long rawDeviceUID;

    public byte[] toByteArray() {
        ByteBuffer buf = ByteBuffer.allocate(RECORD_SIZE);
        buf.put(VERSION);
        buf.putShort(id);
        buf.putLong(rawShopKeeperId[0]);
        buf.putLong(rawShopKeeperId[1]);
        buf.putInt(rawDate);
        buf.putInt(amount);
        buf.putInt(activityNumericId);
        buf.put(deviceUIDDigits);
        buf.putLong(rawDeviceUID);
        return buf.array();
    }

    /**
     * @param data a version 2 record of at most 40 bytes; shorter data is zero-padded
     */
    public static SmartCardTransactionLog2 fromByteArray(byte[] data) {
        if (data.length > RECORD_SIZE)
            throw new IllegalArgumentException("Record size must be " + RECORD_SIZE + " bytes! I've read " + data.length + " bytes");
        // The padded copy makes missing trailing fields read as zero, and the reads below never
        // run past the end.
        ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOf(data, RECORD_SIZE));
        byte version = buf.get();
        // An all-zero record, version 0, is rejected here.
        if (version != VERSION)
            throw new IllegalArgumentException("Unsupported transaction log version: " + version);
        SmartCardTransactionLog2 log = new SmartCardTransactionLog2();
        log.id = buf.getShort();
        log.rawShopKeeperId = new long[]{buf.getLong(), buf.getLong()};
        log.rawDate = buf.getInt();
        log.amount = buf.getInt();
        log.activityNumericId = buf.getInt();
        log.deviceUIDDigits = buf.get();
        log.rawDeviceUID = buf.getLong();
        return log;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public long[] getRawShopKeeperId() {
        // Returns a copy, so callers cannot change the stored id.
        return rawShopKeeperId.clone();
    }

    public void setShopKeeperId(UUID shopKeeperId) {
        rawShopKeeperId = shopKeeperId == null ? new long[]{0, 0}
                : new long[]{shopKeeperId.getMostSignificantBits(), shopKeeperId.getLeastSignificantBits()};
    }

    public int getRawDate() {
        return rawDate;
    }

    public void setDate(Date date) {
        rawDate = Utils.toCustomEpochDate(date);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getActivityNumericId() {
        return activityNumericId;
    }

    public void setActivityNumericId(int activityNumericId) {
        this.activityNumericId = activityNumericId;
    }

    /**
     * The device UID as it was given (lower-case hex, leading zeros kept); "" when none was stored.
     */
    public String getDeviceUID() {
        // The digit count is a signed byte; 0 or a negative count means no UID was stored.
        if (deviceUIDDigits <= 0)
            return "";
        // Always 16 digits, with a negative long shown as its unsigned two's-complement hex. For
        // example, 3 digits with raw 0xabc give "0000000000000abc", and substring(13) gives "abc".
        String hex = String.format(Locale.US, "%016x", rawDeviceUID);
        // The min keeps a count above 16 from a damaged record from giving a negative index.
        return hex.substring(MAX_UID_DIGITS - Math.min(deviceUIDDigits, MAX_UID_DIGITS));
    }

    /**
     * Settings.Secure.ANDROID_ID: up to 16 hex digits, kept in 8 bytes. Anything else cannot be
     * stored and is left out (read back as "").
     */
    public void setDeviceUID(String deviceUID) {
        // Cleared first, so input that does not match the pattern also removes an earlier UID.
        deviceUIDDigits = 0;
        rawDeviceUID = 0;
        // The pattern allows at most 16 digits, so the shifts below never lose a digit.
        if (deviceUID != null && deviceUID.matches("[0-9a-fA-F]{1,16}")) {
            for (int i = 0; i < deviceUID.length(); i++)
                rawDeviceUID = (rawDeviceUID << 4) | Character.digit(deviceUID.charAt(i), 16);
            deviceUIDDigits = (byte) deviceUID.length();
        }
    }
}
