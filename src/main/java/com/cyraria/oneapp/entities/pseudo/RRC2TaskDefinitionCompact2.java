/*
 * Holds one task definition record and converts it to and from a compact binary form through
 * Externalizable. writeExternal first packs the deleted flag and three presence flags into one
 * byte with the nested BitPack. It then writes the fixed fields, and writes each optional field
 * only when its flag is set. readExternal reads that byte first and uses it to decide which
 * optional fields follow, so both methods must keep exactly the same field order. The other
 * members are plain accessors, and pendingSync is never written to the stream.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.RRC2TaskStatus2;
import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RRC2TaskDefinitionCompact2 implements Externalizable {

    public static final DateTime customEpoch = new DateTime(2015, 1, 1, 0, 0, 0,
            0, DateTimeZone.UTC);

    /**
     * Kept only in memory because neither stream method touches it, so a freshly read object holds
     * null here until setPendingSync is called.
     */
    private transient Boolean pendingSync = null;

    /**
     * Each constant's ordinal is its bit position in the flag byte, so reordering or inserting
     * constants changes the meaning of bytes already written; one byte has room for at most eight
     * constants.
     */
    private enum BitPart {
        DELETED,
        HAS_FORM_DEFINITION,
        HAS_DESCRIPTION,
        HAS_EXTDATA
    }

    /**
     * One boolean per BitPart constant, squeezed into a single byte for the stream and unpacked
     * again on reading.
     */
    private static class BitPack {

        private boolean bits[];

        public BitPack() {
            bits = new boolean[BitPart.values().length];
        }

        public boolean getBit(BitPart bitPart) {
            return bits[bitPart.ordinal()];
        }

        public void setBit(BitPart bitPart, boolean value) {
            bits[bitPart.ordinal()] = value;
        }

        /**
         * Sets bit i when flag i is true, using 2 to the power i as the mask; for example deleted
         * false, a form id, no description and extData present give 2 + 8 = 10.
         */
        public byte compressBits() {
            byte retval = (byte) 0;
            for (int i = 0; i < bits.length; i++) {
                int val = BigInteger.valueOf(2).pow(i).intValue();
                if (bits[i]) {
                    retval = (byte) (retval | val);
                }
            }
            return retval;
        }

        /**
         * Reverses compressBits by testing each mask against the byte; bits above the number of
         * BitPart constants are ignored.
         */
        public static BitPack uncompressBits(byte aByte) {
            BitPack retval = new BitPack();
            for (int i = 0; i < retval.bits.length; i++) {
                int val = BigInteger.valueOf(2).pow(i).intValue();
                boolean bit = (aByte & val) == val;
                retval.bits[i] = bit;
            }
            return retval;
        }
    }

    private long id;
    private Date creationDate;

    private Timestamp version;

    private boolean deleted;
    private String member_id;
    private String formDefinition_formId;
    private String description;
    private RRC2TaskStatus2 status;
    private Date lastUpdateDate;
    private String extData;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        BitPack bp = new BitPack();
        bp.setBit(BitPart.DELETED, deleted);
        // An empty form id counts as absent here, so it is not written and stays unassigned when
        // the stream is read back.
        bp.setBit(BitPart.HAS_FORM_DEFINITION,
                StringUtils.isNotEmpty(formDefinition_formId));
        bp.setBit(BitPart.HAS_DESCRIPTION, StringUtils.isNotEmpty(description));
        // Unlike the two strings above, only null counts as absent for extData, so an empty string
        // survives the round trip.
        bp.setBit(BitPart.HAS_EXTDATA, extData != null);

        out.writeByte(bp.compressBits());
        out.writeLong(id);

        ExternalizableHelper.writeNullableDateWithSecondsResolution(out,
                creationDate);

        // A null version is written as 0, and readExternal always builds a Timestamp from the
        // stored long, so it reads back as a Timestamp at time 0 rather than null.
        if (this.version == null) {
            out.writeLong(0);
        } else {
            out.writeLong(version.getTime());
        }

        ExternalizableHelper.writeUUID(out, member_id);

        if (bp.getBit(BitPart.HAS_FORM_DEFINITION)) {
            ExternalizableHelper.writeNullableStringUTF8(out,
                    formDefinition_formId);
        }

        if (bp.getBit(BitPart.HAS_DESCRIPTION)) {
            ExternalizableHelper.writeNullableStringUTF8(out, description);
        }

        // extData goes out as raw UTF-8 bytes rather than through the string helper, and the
        // reader decodes it with the same charset.
        if (bp.getBit(BitPart.HAS_EXTDATA)) {
            ExternalizableHelper.writeNullableBytes(out,
                    extData.getBytes(StandardCharsets.UTF_8));
        }

        // The status is reduced to the single byte from getIndex, and readExternal maps it back
        // with RRC2TaskStatus2.byIndex, so the two must agree on every index.
        out.writeByte(status.getIndex());

        ExternalizableHelper.writeNullableDateWithSecondsResolution(out,
                lastUpdateDate);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // The flag byte must be read first because it decides which of the optional fields below
        // are present in the stream.
        BitPack bp = BitPack.uncompressBits(in.readByte());

        this.id = in.readLong();

        this.creationDate = ExternalizableHelper
                .readNullableDateWithSecondsResolution(in);

        this.version = new Timestamp(in.readLong());

        // deleted has no slot of its own in the stream and is restored only from the flag byte.
        this.deleted = bp.getBit(BitPart.DELETED);

        this.member_id = ExternalizableHelper.readUUID(in);

        // When a flag is clear the field is not assigned and keeps whatever value the object
        // already held.
        if (bp.getBit(BitPart.HAS_FORM_DEFINITION)) {
            this.formDefinition_formId = ExternalizableHelper
                    .readNullableStringUTF8(in);
        }

        if (bp.getBit(BitPart.HAS_DESCRIPTION)) {
            this.description = ExternalizableHelper
                    .readNullableStringUTF8(in);
        }

        if (bp.getBit(BitPart.HAS_EXTDATA)) {
            this.extData = new String(
                    ExternalizableHelper.readNullableBytes(in),
                    StandardCharsets.UTF_8);
        }

        this.status = RRC2TaskStatus2.byIndex(in.readByte());

        this.lastUpdateDate = ExternalizableHelper
                .readNullableDateWithSecondsResolution(in);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Timestamp getVersion() {
        return version;
    }

    public void setVersion(Timestamp version) {
        this.version = version;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getFormDefinition_formId() {
        return formDefinition_formId;
    }

    public void setFormDefinition_formId(String formDefinition_formId) {
        this.formDefinition_formId = formDefinition_formId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RRC2TaskStatus2 getStatus() {
        return status;
    }

    public void setStatus(RRC2TaskStatus2 status) {
        this.status = status;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public Boolean getPendingSync() {
        return pendingSync;
    }

    public void setPendingSync(Boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

}
