/*
 * Holds one sale transaction read from a card chip, with the card and shop ids each kept as two
 * longs, and writes itself in a fixed binary layout through Externalizable. writeExternal and
 * readExternal must list the fields in the same order and with the same types, because the stream
 * carries no field names. The local id and the uploaded flag are not written, so an object that is
 * read back has id 0 and uploaded false.
 */
package com.cyraria.oneapp.entities;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Externalizable needs a public no-argument constructor; the implicit default one serves, and it
 * also creates the two-element arrays that readExternal fills.
 */
public class RawTransactionOnChip implements Externalizable {

    private static final long serialVersionUID = 1L;

    private transient int id;
    private short transactionId;
    /**
     * Only the first two elements of each array are written and read, so an array passed to a
     * setter must have at least two elements or writeExternal throws
     * ArrayIndexOutOfBoundsException.
     */
    private long[] rawCardId = new long[]{0, 0};
    private long[] rawShopId = new long[]{0, 0};
    private String chipId;
    private String chipIdExt;
    private int rawSalesDate;
    private int salesAmount;
    private int activityNumericId;
    private String sellingDeviceUID;
    private String uploadingDeviceUID;
    private transient boolean uploaded;

    /**
     * The fixed-width fields take 46 bytes of payload: 2 for the short, 32 for the four longs and
     * 12 for the three ints. Each writeUTF adds a 2-byte length and the modified UTF-8 bytes, and
     * it cannot take null, so all four strings must be set before writing.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeShort(transactionId);
        out.writeLong(rawCardId[0]);
        out.writeLong(rawCardId[1]);
        out.writeLong(rawShopId[0]);
        out.writeLong(rawShopId[1]);
        out.writeUTF(chipId);
        out.writeUTF(chipIdExt);
        out.writeInt(rawSalesDate);
        out.writeInt(salesAmount);
        out.writeInt(activityNumericId);
        out.writeUTF(sellingDeviceUID);
        out.writeUTF(uploadingDeviceUID);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        transactionId = in.readShort();
        rawCardId[0] = in.readLong();
        rawCardId[1] = in.readLong();
        rawShopId[0] = in.readLong();
        rawShopId[1] = in.readLong();
        chipId = in.readUTF();
        chipIdExt = in.readUTF();
        rawSalesDate = in.readInt();
        salesAmount = in.readInt();
        activityNumericId = in.readInt();
        sellingDeviceUID = in.readUTF();
        uploadingDeviceUID = in.readUTF();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(short transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Returns the stored array itself, so writing to it changes this object.
     */
    public long[] getRawCardId() {
        return rawCardId;
    }

    public void setRawCardId(long[] rawCardId) {
        this.rawCardId = rawCardId;
    }

    public long[] getRawShopId() {
        return rawShopId;
    }

    public void setRawShopId(long[] rawShopId) {
        this.rawShopId = rawShopId;
    }

    public String getChipId() {
        return chipId;
    }

    public void setChipId(String chipId) {
        this.chipId = chipId;
    }

    public String getChipIdExt() {
        return chipIdExt;
    }

    public void setChipIdExt(String chipIdExt) {
        this.chipIdExt = chipIdExt;
    }

    public int getRawSalesDate() {
        return rawSalesDate;
    }

    public void setRawSalesDate(int rawSalesDate) {
        this.rawSalesDate = rawSalesDate;
    }

    public int getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(int salesAmount) {
        this.salesAmount = salesAmount;
    }

    public int getActivityNumericId() {
        return activityNumericId;
    }

    public void setActivityNumericId(int activityNumericId) {
        this.activityNumericId = activityNumericId;
    }

    public String getSellingDeviceUID() {
        return sellingDeviceUID;
    }

    public void setSellingDeviceUID(String sellingDeviceUID) {
        this.sellingDeviceUID = sellingDeviceUID;
    }

    public String getUploadingDeviceUID() {
        return uploadingDeviceUID;
    }

    public void setUploadingDeviceUID(String uploadingDeviceUID) {
        this.uploadingDeviceUID = uploadingDeviceUID;
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
