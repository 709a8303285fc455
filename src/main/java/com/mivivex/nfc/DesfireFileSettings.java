/*
 * Turns a GetFileSettings answer into one of three subclasses, chosen by the first byte. Create
 * reads the common header from a little-endian buffer: type, communication setting and two
 * access-right bytes. It then hands the same buffer to the subclass's read, which parses the
 * type-specific rest from the current position.
 */
package com.mivivex.nfc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GetFileSettings answer. All multi-byte fields are least significant byte first: file type,
 * communication settings, access rights (2 bytes: RW<<4|Change, Read<<4|Write), then the part
 * that depends on the file type.
 */
public abstract class DesfireFileSettings {
    public byte fileType;
    public byte commSetting;
    public byte[] accessRights = new byte[2];

    public static DesfireFileSettings Create(byte[] data) {
        // Little-endian order makes getInt read the value-file limits least significant byte
        // first. readInt3 puts the bytes together itself, so it does not depend on this order.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte type = buf.get();
        DesfireFileSettings settings;
        switch (type) {
            case 0: // standard data
            case 1: // backup data
                settings = new StandardDesfireFileSettings();
                break;
            case 2:
                settings = new ValueDesfireFileSettings();
                break;
            case 3: // linear record
            case 4: // cyclic record
                settings = new RecordDesfireFileSettings();
                break;
            default:
                // Any type outside 0 to 4 throws here, before any object is built.
                throw new IllegalArgumentException("Unknown file type: " + type);
        }
        settings.fileType = type;
        settings.commSetting = buf.get();
        buf.get(settings.accessRights);
        // read must run after the four header reads, because it continues from the buffer's shared
        // position. Too few bytes makes the buffer throw BufferUnderflowException.
        settings.read(buf);
        return settings;
    }

    protected abstract void read(ByteBuffer buf);

    private static int readInt3(ByteBuffer buf) {
        // The three bytes are unsigned, least significant first, so 20 01 00 gives 0x0120 = 288.
        return (buf.get() & 0xFF) | (buf.get() & 0xFF) << 8 | (buf.get() & 0xFF) << 16;
    }

    public static class StandardDesfireFileSettings extends DesfireFileSettings {
        public int fileSize;

        @Override
        protected void read(ByteBuffer buf) {
            fileSize = readInt3(buf);
        }
    }

    public static class ValueDesfireFileSettings extends DesfireFileSettings {
        public int lowerLimit, upperLimit, limitedCreditValue;
        public boolean limitedCreditEnabled;

        @Override
        protected void read(ByteBuffer buf) {
            // These are signed 4-byte values, so FF FF FF FF reads as -1.
            lowerLimit = buf.getInt();
            upperLimit = buf.getInt();
            limitedCreditValue = buf.getInt();
            // The flags byte is absent in answers of older card versions.
            limitedCreditEnabled = buf.hasRemaining() && (buf.get() & 0x01) != 0;
        }
    }

    public static class RecordDesfireFileSettings extends DesfireFileSettings {
        public int recordSize, maxRecords, curRecords;

        @Override
        protected void read(ByteBuffer buf) {
            recordSize = readInt3(buf);
            maxRecords = readInt3(buf);
            curRecords = readInt3(buf);
        }
    }
}
