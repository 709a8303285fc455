/*
 * Packs one smart-card sale into a fixed 73-byte binary record, encodes it as single-line Base64
 * for a barcode, and parses such a string back. Each UUID is kept as its two 64-bit halves, so the
 * setters parse the string form once and the encoder writes raw longs. The date is stored as whole
 * seconds since ExternalizableHelper.customEpoch. toBase64String and fromBase64String must write
 * and read the fields in the same order, and PACKAGE_SIZE must equal the sum of the field widths.
 */
package com.cyraria.oneapp.activity.models;

import android.util.Base64;

import com.cyraria.oneapp.util.ExternalizableHelper;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class SmartCardTransactionBarcodeData {
    /**
     * 1 version byte plus four UUIDs of 16 bytes each plus two 4-byte ints: 1 + 64 + 8 = 73.
     * Changing any field's width means changing this too.
     */
    public static final int PACKAGE_SIZE = 73; // bytes
    private static final long serialVersionUID = 1L;
    /**
     * Written as the first byte; fromBase64String reads it back but does not compare it with
     * anything.
     */
    private byte version = 1;
    private long[] rawSalesId = new long[]{0,0}; // (MostSignificantBits, LeastSignificantBits)
    private long[] rawVendorId = new long[]{0,0}; // (MostSignificantBits, LeastSignificantBits)
    /**
     * Signed whole seconds relative to the custom epoch, so a date before the epoch is stored as a
     * negative number.
     */
    private int rawDate;
    private int amount;
    private long[] rawActivityId = new long[]{0,0}; // (MostSignificantBits, LeastSignificantBits)
    private long[] rawBeneficiaryId = new long[]{0,0}; // (MostSignificantBits, LeastSignificantBits)


    public String toBase64String() {
        // ByteBuffer is big-endian by default, so every long and int goes out most significant
        // byte first. The puts below fill the buffer exactly, so array() holds no trailing
        // padding.
        ByteBuffer bc = ByteBuffer.allocate(PACKAGE_SIZE);
        bc.put(version);
        for (int i = 0; i < rawSalesId.length; i++){
            bc.putLong(rawSalesId[i]);
        }
        for (int i = 0; i < rawVendorId.length; i++){
            bc.putLong(rawVendorId[i]);
        }
        bc.putInt(rawDate);

        bc.putInt(amount);
        for (int i = 0; i < rawActivityId.length; i++){
            bc.putLong(rawActivityId[i]);
        }
        for (int i = 0; i < rawBeneficiaryId.length; i++){
            bc.putLong(rawBeneficiaryId[i]);
        }
        // NO_WRAP keeps the result free of line breaks. 73 bytes make 25 three-byte groups, which
        // encode to 100 characters ending in padding.
        return Base64.encodeToString(bc.array(), Base64.NO_WRAP);
    }

    public static SmartCardTransactionBarcodeData fromBase64String(String base64String) throws java.lang.IllegalArgumentException
    {
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception
        // reaches the caller as the throws clause declares.
        final byte[] data = Base64.decode(base64String, Base64.NO_WRAP);
        // Together, both branches reject any length other than 73, so the fixed sequence of reads
        // below can never run past the end of the buffer.
        if (data.length > PACKAGE_SIZE) {
            throw new IllegalArgumentException("Data size must be exactly "+PACKAGE_SIZE+" bytes! I've read " + data.length + " bytes");
        } else if (data.length < PACKAGE_SIZE) {
            throw new IllegalArgumentException("Data size must be exactly "+PACKAGE_SIZE+" bytes! I've read " + data.length + " bytes");
        }

        SmartCardTransactionBarcodeData smartCardTransactionBarcodeData = new SmartCardTransactionBarcodeData();
        ByteBuffer buf = ByteBuffer.wrap(data);
        // Reads fields in exactly the order toBase64String wrote them: version, sales, vendor,
        // date, amount, activity, beneficiary.
        smartCardTransactionBarcodeData.version = buf.get();
        for (int i = 0; i < smartCardTransactionBarcodeData.rawSalesId.length; i++){
            smartCardTransactionBarcodeData.rawSalesId[i] = buf.getLong();
        }
        for (int i = 0; i < smartCardTransactionBarcodeData.rawVendorId.length; i++){
            smartCardTransactionBarcodeData.rawVendorId[i] = buf.getLong();
        }
        smartCardTransactionBarcodeData.rawDate = buf.getInt();

        smartCardTransactionBarcodeData.amount = buf.getInt();
        for (int i = 0; i < smartCardTransactionBarcodeData.rawActivityId.length; i++){
            smartCardTransactionBarcodeData.rawActivityId[i] = buf.getLong();
        }

        for (int i = 0; i < smartCardTransactionBarcodeData.rawBeneficiaryId.length; i++){
            smartCardTransactionBarcodeData.rawBeneficiaryId[i] = buf.getLong();
        }

        return smartCardTransactionBarcodeData;
    }

    public SmartCardTransactionBarcodeData() {
    }

    /**
     * Rebuilds the standard hyphenated string form from the two stored halves.
     */
    public String getBeneficiaryId() {
        return new UUID(rawBeneficiaryId[0], rawBeneficiaryId[1]).toString();
    }

    public void setBeneficiaryId(String beneficiaryId) {
        // UUID.fromString throws on a malformed or null string before either half is assigned, so
        // a failed call leaves the stored id unchanged.
        UUID id = UUID.fromString(beneficiaryId);
        rawBeneficiaryId[0] = id.getMostSignificantBits();
        rawBeneficiaryId[1] = id.getLeastSignificantBits();
    }

    public String getSalesId() {
        return new UUID(rawSalesId[0], rawSalesId[1]).toString();
    }

    public void setSalesId(String salesId) {
        UUID id = UUID.fromString(salesId);
        rawSalesId[0] = id.getMostSignificantBits();
        rawSalesId[1] = id.getLeastSignificantBits();
    }

    /**
     * Unlike the other id getters, this one returns the UUID object itself rather than its string
     * form.
     */
    public UUID getVendorId() {
        return new UUID(rawVendorId[0], rawVendorId[1]);
    }

    public void setVendorId(String vendorId) {
        UUID id = UUID.fromString(vendorId);
        rawVendorId[0] = id.getMostSignificantBits();
        rawVendorId[1] = id.getLeastSignificantBits();
    }

    public Date getDate() {
        // Adds the stored seconds to the custom epoch; for example, rawDate 3600 gives the epoch
        // plus one hour.
        return ExternalizableHelper.customEpoch.plusSeconds(rawDate).toDate();
    }

    public void setDate(Date date) {
        DateTime dt = new DateTime(date.getTime());
        // Only whole seconds are kept, so getDate returns the time without its milliseconds; for
        // example, epoch + 90.7 s is stored as 90.
        rawDate =  Seconds.secondsBetween(ExternalizableHelper.customEpoch,dt).getSeconds();
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Stored as given, with no sign or range check; any int fits the 4-byte field unchanged.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getActivityId() {
        return new UUID(rawActivityId[0], rawActivityId[1]).toString();
    }

    public void setActivityId(String activityId) {
        UUID id = UUID.fromString(activityId);
        rawActivityId[0] = id.getMostSignificantBits();
        rawActivityId[1] = id.getLeastSignificantBits();
    }
}
