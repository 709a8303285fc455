/*
 * Compact form of a beneficiary card that keeps UUIDs as pairs of longs, dates as short day counts
 * from the epoch and the status as an enum-ordinal byte. Typed getters and setters convert between
 * these raw fields and String, Date, Timestamp and enum values, while raw accessors expose the
 * stored numbers directly. The wallets can also be moved as one colon-and-comma text string.
 * writeExternal and readExternal move every field in one fixed binary order, so any change to
 * either method must be mirrored in the other.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.BeneficiaryCardStatus;
import com.cyraria.oneapp.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Externalizable version of BeneficiaryCard entity.
 *
 * (1) UUIDs are stored as native raw types.
 * (2) null dates are handled (stored as day offsets from the epoch).
 */
public class BeneficiaryCardCompact3 implements Externalizable
{
    /**
     * The class descriptor still carries this value, so changing it makes streams written with the
     * old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One wallet entry: an id, initial and final values, and an activity UUID split into high and
     * low longs; it has no serialization code of its own, because the outer class writes and reads
     * its fields directly.
     */
    public static class WalletCompact2
    {
        private int walletId;
        private int initialDecVal;

        private long rawActivityIdM;
        private long rawActivityIdL;

        private int finalDecVal;

        @Override
        public String toString()
        {
            return ReflectionToStringBuilder.toString(this, Utils.CustomToStringStyle.MULTI_LINE_STYLE);
        }

        public String getActivityId()
        {
            // Rebuilds the canonical UUID string from the two stored halves.
            return new UUID(rawActivityIdM, rawActivityIdL).toString();
        }

        public void setActivityId(String activityId)
        {
            // activityId must be a UUID string; UUID.fromString throws IllegalArgumentException
            // for any other text.
            UUID id = UUID.fromString(activityId);
            rawActivityIdM = id.getMostSignificantBits();
            rawActivityIdL = id.getLeastSignificantBits();
        }

        public long getRawActivityIdM()
        {
            return rawActivityIdM;

        }
        public void setRawActivityIdM(long rawActivityIdM)
        {
            this.rawActivityIdM = rawActivityIdM;
        }

        public long getRawActivityIdL()
        {
            return rawActivityIdL;
        }
        public void setRawActivityIdL(long rawActivityIdL)
        {
            this.rawActivityIdL = rawActivityIdL;
        }

        public int getWalletId()
        {
            return walletId;
        }
        public void setWalletId(int walletId)
        {
            this.walletId = walletId;
        }

        public int getInitialDecVal()
        {
            return initialDecVal;
        }
        public void setInitialDecVal(int initialDecVal)
        {
            this.initialDecVal = initialDecVal;
        }

        public int getFinalDecVal()
        {
            return finalDecVal;
        }
        public void setFinalDecVal(int finalDecVal)
        {
            this.finalDecVal = finalDecVal;
        }
    }

    /**
     * Held as a string but serialized as a UUID, so it must parse as one before writeExternal, and
     * readExternal restores it in UUID.toString form.
     */
    private String id;
    /**
     * Milliseconds of the version timestamp; 0 when none was set.
     */
    private long rawVersion;

    /**
     * Whole days from the epoch to the start date, counted by Joda in the JVM default time zone; 0
     * when unset.
     */
    private short rawAvailableFrom;
    /**
     * Same day count for the end date; an unset end is stored as Short.MAX_VALUE.
     */
    private short rawAvailableTo;

    /**
     * Ordinal of BeneficiaryCardStatus, so reordering that enum changes the meaning of every
     * stored byte.
     */
    private byte rawCardStatus;

    private long rawOwnerIdM;
    private long rawOwnerIdL;

    private String chipId;
    private String chipIdExt;

    private WalletCompact2[] wallets;

    private Long ghId;

    /**
     * Instant 0 in the default time zone, created once at class load; every day-offset conversion
     * below counts from it.
     */
    private static final DateTime epoch = new DateTime(0);


    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.toString(this, Utils.CustomToStringStyle.MULTI_LINE_STYLE);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Timestamp getVersion()
    {
        // A version that was never set, or was set to null, comes back as Timestamp(0) rather than
        // null.
        return new Timestamp(rawVersion);
    }

    public void setVersion(Timestamp tsVersion)
    {
        if (tsVersion == null) {
            rawVersion = 0L;
        } else {
            this.rawVersion = tsVersion.getTime();
        }
    }

    @SuppressWarnings("deprecation")
    public Date getAvailableFrom()
    {
        // Adds the stored days to the epoch, so the time of day is lost: a date 36 hours after the
        // epoch is stored as 1 and reads back as exactly 24 hours after it; an unset start reads
        // back as the epoch itself.
        return epoch.plusDays(rawAvailableFrom).toDate();
    }

    @SuppressWarnings("deprecation")
    public void setAvailableFrom(Date availableFrom)
    {
        if (availableFrom == null) {
            this.rawAvailableFrom = 0;
        } else {
            DateTime jodaAvailableFrom = new DateTime(availableFrom.getTime());
            // daysBetween counts only complete days between the two instants.
            this.rawAvailableFrom = (short)Days.daysBetween(epoch, jodaAvailableFrom).getDays();
        }
    }

    @SuppressWarnings("deprecation")
    public Date getAvailableTo()
    {
        return epoch.plusDays(rawAvailableTo).toDate();
    }


    @SuppressWarnings("deprecation")
    public void setAvailableTo(Date availableTo)
    {
        if (availableTo == null) {
            // A null end becomes the largest short, so getAvailableTo then returns a date 32767
            // days past the epoch instead of null.
            this.rawAvailableTo = Short.MAX_VALUE;
        } else {
            DateTime jodaAvailableTo = new DateTime(availableTo.getTime());
            this.rawAvailableTo = (short)Days.daysBetween(epoch, jodaAvailableTo).getDays();
        }
    }

    public BeneficiaryCardStatus getCardStatus()
    {
        // Indexes values() by the stored ordinal.
        return BeneficiaryCardStatus.values()[rawCardStatus];
    }

    public void setCardStatus(BeneficiaryCardStatus cardStatus)
    {
        // cardStatus must be non-null; its ordinal is narrowed to a byte.
        this.rawCardStatus = (byte)cardStatus.ordinal();
    }

    public String getOwnerId()
    {
        UUID uuid = new UUID(rawOwnerIdM, rawOwnerIdL);
        return uuid.toString();
    }

    public void setOwnerId(String ownerId)
    {
        // ownerId must be a UUID string; UUID.fromString throws IllegalArgumentException
        // otherwise.
        UUID uuid = UUID.fromString(ownerId);
        rawOwnerIdL = uuid.getLeastSignificantBits();
        rawOwnerIdM = uuid.getMostSignificantBits();
    }

    public String getChipId()
    {
        return chipId;
    }

    public void setChipId(String chipId)
    {
        this.chipId = chipId;
    }

    public String getChipIdExt()
    {
        return chipIdExt;
    }

    public void setChipIdExt(String chipIdExt)
    {
        this.chipIdExt = chipIdExt;
    }

    public WalletCompact2[] getWallets()
    {
        return wallets;
    }
    public void setWallets(WalletCompact2[] wallets)
    {
        this.wallets = wallets;
    }

    /**
     * Writes each wallet as activityId:walletId:initial:final and joins the entries with commas;
     * for example, wallet 2 going from 500 to 300 gives "<uuid>:2:500:300". Null or empty wallets
     * give an empty string.
     */
    public String getCommaSeparatedWallets() {
        List<String> ret = new ArrayList<String>();
        if (wallets != null) {
            for (int i = 0; i < wallets.length; i++)
            {
                ret.add(wallets[i].getActivityId() + ":" + wallets[i].getWalletId() + ":" + wallets[i].initialDecVal + ":" + wallets[i].finalDecVal);
            }
        }
        return StringUtils.join(ret, ',');
    }

    /**
     * Inverse of getCommaSeparatedWallets; null or empty input sets an empty array, not null.
     */
    public void setCommaSeparatedWallets(String commaSeparatedWallets) {
        if (StringUtils.isEmpty(commaSeparatedWallets)) {
            this.wallets = new WalletCompact2[0];
        } else {
            String[] commaSeparatedWalletsItems = commaSeparatedWallets.split(",");
            List<WalletCompact2> myCommaSeparatedWallets = new ArrayList<WalletCompact2>();
            for (String s : commaSeparatedWalletsItems) {
                String[] commaSeparatedWalletsItem = s.split(":");
                // Every item must have exactly four colon-separated parts, and the numeric parts
                // throw NumberFormatException if they fail to parse; in both cases the old wallets
                // stay in place, because the field is assigned only at the end.
                if (commaSeparatedWalletsItem.length != 4) {
                    throw new IllegalArgumentException("Number of commaSeparatedWallets must contain 4 parts (activityId, wallet_ORDER, initialValue, finalValue)");
                }
                WalletCompact2 wallet = new WalletCompact2();
                wallet.setActivityId(commaSeparatedWalletsItem[0]);
                wallet.setWalletId(Integer.parseInt(commaSeparatedWalletsItem[1]));
                wallet.setInitialDecVal(Integer.parseInt(commaSeparatedWalletsItem[2]));
                wallet.setFinalDecVal(Integer.parseInt(commaSeparatedWalletsItem[3]));
                myCommaSeparatedWallets.add(wallet);
            }
            this.wallets = myCommaSeparatedWallets.toArray(new WalletCompact2[myCommaSeparatedWallets.size()]);
        }
    }

    public long getRawVersion()
    {
        return rawVersion;
    }

    public void setRawVersion(long rawVersion)
    {
        this.rawVersion = rawVersion;
    }

    public short getRawAvailableFrom()
    {
        return rawAvailableFrom;
    }

    public void setRawAvailableFrom(short rawAvailableFrom)
    {
        this.rawAvailableFrom = rawAvailableFrom;
    }

    public short getRawAvailableTo()
    {
        return rawAvailableTo;
    }

    public void setRawAvailableTo(short rawAvailableTo)
    {
        this.rawAvailableTo = rawAvailableTo;
    }

    public byte getRawCardStatus()
    {
        return rawCardStatus;
    }

    public void setRawCardStatus(byte rawCardStatus)
    {
        this.rawCardStatus = rawCardStatus;
    }

    public long getRawOwnerIdL()
    {
        return rawOwnerIdL;
    }

    public void setRawOwnerIdL(long rawOwnerIdL)
    {
        this.rawOwnerIdL = rawOwnerIdL;
    }

    public long getRawOwnerIdM()
    {
        return rawOwnerIdM;
    }

    public void setRawOwnerIdM(long rawOwnerIdM)
    {
        this.rawOwnerIdM = rawOwnerIdM;
    }

    public Long getGhId()
    {
        return ghId;
    }

    public void setGhId(Long ghId)
    {
        this.ghId = ghId;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The id is written as two longs, so it must hold a UUID string here.
        UUID id = UUID.fromString(this.id);

        // Fixed header of 53 bytes before the chip strings: a 16-byte id, an 8-byte version, two
        // 2-byte dates, a 1-byte status, a 16-byte owner and an 8-byte ghId.
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());

        out.writeLong(rawVersion);

        out.writeShort(rawAvailableFrom);
        out.writeShort(rawAvailableTo);

        out.writeByte(rawCardStatus);

        out.writeLong(rawOwnerIdM);
        out.writeLong(rawOwnerIdL);

        // a null ghId is written as 0
        if (ghId == null) {
            out.writeLong((long)0);
        } else {
            out.writeLong(ghId);
        }

        // writeUTF needs non-null strings, and readExternal reads them back with readUTF in the
        // same order.
        out.writeUTF(chipId);
        out.writeUTF(chipIdExt);

        // A count byte, then 28 bytes per wallet (two longs and three ints); null wallets are
        // written as count 0 and therefore come back as an empty array.
        if (wallets != null) {
            out.writeByte((byte)wallets.length);
            for (int i = 0; i < wallets.length; i++) {
                out.writeLong(wallets[i].rawActivityIdM);
                out.writeLong(wallets[i].rawActivityIdL);
                out.writeInt(wallets[i].walletId);
                out.writeInt(wallets[i].initialDecVal);
                out.writeInt(wallets[i].finalDecVal);
            }
        } else {
            out.writeByte((byte)0);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Reads must follow writeExternal's order exactly; Java evaluates the two readLong
        // arguments left to right, so the most significant half is read first.
        UUID uuid = new UUID(in.readLong(), in.readLong());
        id = uuid.toString();
        rawVersion = in.readLong();

        rawAvailableFrom = in.readShort();
        rawAvailableTo = in.readShort();

        rawCardStatus = in.readByte();

        rawOwnerIdM = in.readLong();
        rawOwnerIdL = in.readLong();

        // 0 maps back to null, so after a round trip a ghId of 0 and no ghId look the same.
        long tempGhId = in.readLong();
        if (tempGhId == 0) {
            ghId = null;
        } else {
            ghId = tempGhId;
        }

        chipId = in.readUTF();
        chipIdExt = in.readUTF();


        byte walletsLength;
        walletsLength = in.readByte();
        // The array is sized by the count byte, and each entry is filled from the 28-byte wallet
        // layout.
        wallets = new WalletCompact2[walletsLength];
        for (int i = 0; i < walletsLength; i++) {
            wallets[i] = new WalletCompact2();
            wallets[i].rawActivityIdM = in.readLong();
            wallets[i].rawActivityIdL = in.readLong();
            wallets[i].walletId = in.readInt();
            wallets[i].initialDecVal = in.readInt();
            wallets[i].finalDecVal = in.readInt();
        }
    }
}
