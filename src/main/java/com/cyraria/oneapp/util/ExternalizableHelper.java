/*
 * Static helpers that write and read compact binary forms of UUID strings, nullable dates, UTF-8
 * strings, BigDecimals and byte arrays on ObjectOutput and ObjectInput. Each write method has a
 * matching read method, and no type tags are written, so a reader must call the reads in exactly
 * the order the writes were made. Null is written as a negative length or count, -1. The
 * BigDecimal pair builds on the byte-array pair and adds the scale after the bytes.
 */
package com.cyraria.oneapp.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;

public class ExternalizableHelper {
    public static final DateTime customEpoch = new DateTime(2015, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC); // January 1st 2015, UTC

    /**
     * Writes the UUID as two 8-byte longs, 16 bytes in all, most significant half first;
     * UUID.fromString throws IllegalArgumentException on malformed text.
     */
    public static void writeUUID(ObjectOutput out, String uuidStr) throws IOException {
        UUID uuid = UUID.fromString(uuidStr);
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    /**
     * Reads the two longs in the order writeUUID wrote them and returns the standard lowercase
     * hyphenated form.
     */
    public static String readUUID(ObjectInput in) throws IOException {
        long msb = in.readLong();
        long lsb = in.readLong();
        UUID uuid = new UUID(msb, lsb);
        return uuid.toString();
    }

    /**
     * Stores whole seconds since customEpoch as a 4-byte int, so milliseconds are dropped; for
     * example, one minute after the epoch is written as 60.
     */
    public static void writeNullableDateWithSecondsResolution(ObjectOutput out, Date date) throws IOException {
        if (date == null) {
            out.writeInt(-1);
        }
        else {
            out.writeInt(Seconds.secondsBetween(customEpoch, new DateTime(date.getTime())).getSeconds());
        }
    }

    public static Date readNullableDateWithSecondsResolution(ObjectInput in) throws IOException {
        int secondsSinceCustomEpoch = in.readInt();
        // Any negative value is read as null, not only the -1 the writer uses.
        if(secondsSinceCustomEpoch < 0) {
            return null;
        }
        else {
            return customEpoch.plusSeconds(secondsSinceCustomEpoch).toDate();
        }
    }

    /**
     * Writes a signed short giving the UTF-8 byte count, then the bytes; the count is in bytes,
     * not characters, so "é" counts as 2.
     */
    public static void writeNullableStringUTF8(ObjectOutput out, String value) throws IOException {
        if(value == null) {
            out.writeShort(-1);
        } else {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            // The limit is 32767 bytes because the prefix is a signed short and negative prefixes
            // mean null.
            if (data.length > Short.MAX_VALUE) {
                throw new IOException("ExternalizableHelper.writeNullableString cannot handle strings longer than "+Short.MAX_VALUE+" bytes!");
            }
            else {
                out.writeShort(data.length);
                out.write(data, 0, data.length);
            }
        }
    }

    public static String readNullableStringUTF8(ObjectInput in) throws IOException {
        short len = in.readShort();
        if (len < 0) {
            return null;
        }
        else {
            byte[] data = new byte[len];
            int n = in.read(data, 0, len);
            // A single read may fill fewer bytes than requested, so this keeps reading until len
            // bytes are filled.
            while (n < len) {
                n += in.read(data, n, len - n);
            }
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the unscaled value's two's-complement bytes, then the scale; for example, 12.34
     * becomes unscaled 1234, bytes 0x04 0xD2, and scale 2.
     */
    public static void writeNullableBigDecimal(ObjectOutput out, BigDecimal value) throws IOException {
        if(value == null) {
            writeNullableBytes(out, null);
        } else {
            byte[] bytes = value.unscaledValue().toByteArray();
            int scale = value.scale();
            writeNullableBytes(out, bytes);
            out.writeInt(scale);
        }
    }

    public static BigDecimal readNullableBigDecimal(ObjectInput in) throws IOException {
        byte[] bytes = readNullableBytes(in);
        if (bytes == null) {
            return null;
        }
        else {
            // The scale is read only for a non-null value, mirroring the writer, which writes no
            // scale for null.
            int scale = in.readInt();
            return new BigDecimal(new BigInteger(bytes), scale);
        }
    }

    public static void writeNullableBytes(ObjectOutput out, byte[] bytes) throws IOException {
        if(bytes == null) {
            out.writeInt(-1);
        } else {
            if (bytes.length > Integer.MAX_VALUE) {
                throw new IOException("ExternalizableHelper.writeNullableBytes cannot handle data longer than "+Integer.MAX_VALUE+" bytes!");
            }
            else {
                out.writeInt(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
    }

    public static byte[] readNullableBytes(ObjectInput in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        else {
            byte[] data = new byte[len];
            int n = in.read(data, 0, len);
            // This is the same fill loop as the string reader, because a single read may return
            // fewer than len bytes.
            while (n < len) {
                n += in.read(data, n, len - n);
            }
            return data;
        }
    }
}
