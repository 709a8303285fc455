/*
 * Compact biometric record that keeps the member UUID as two longs, the version as milliseconds
 * and the biometric type as an enum-ordinal byte, with typed and raw accessors over the same
 * fields. writeExternal emits a fixed sequence of longs, the type byte, bioId, a length-prefixed
 * template and the deleted flag. readExternal reads them back in that order, so the two methods
 * must change together.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.UUID;

// Externalizable implementation of BiometricInfo.
public class BiometricInfoCompact2 implements Externalizable {

    private static final long serialVersionUID = 1L;
    private long id;

    private long rawVersion;

    private boolean deleted;

    private String bioId;

    private long rawMemberIdM;
    private long rawMemberIdL;

    private byte[] template;

    /**
     * Defaults to the ordinal of the same enum constant that setBiometricType falls back to for
     * null.
     */
    private byte rawBiometricType = (byte)BiometricType.SecugenFP_SG400.ordinal();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Timestamp getVersion() {
        // A version that was never set, or was set to null, comes back as Timestamp(0).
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

    public String getMemberId() {
        UUID id = new UUID(rawMemberIdM, rawMemberIdL);
        return id.toString();
    }

    public void setMemberId(String memberId) {
        // memberId must be a UUID string; UUID.fromString throws IllegalArgumentException
        // otherwise.
        UUID id = UUID.fromString(memberId);
        rawMemberIdL = id.getLeastSignificantBits();
        rawMemberIdM = id.getMostSignificantBits();
    }

    public String getBioId() {
        return bioId;
    }

    public void setBioId(String bioId) {
        this.bioId = bioId;
    }

    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public BiometricType getBiometricType() {
        // Indexes values() by the stored byte, so the enum's constant order must stay fixed.
        return BiometricType.values()[rawBiometricType];
    }

    public void setBiometricType(BiometricType biometricType) {
        if (biometricType == null) {
            this.rawBiometricType = (byte)BiometricType.SecugenFP_SG400.ordinal();
        } else {
            this.rawBiometricType = (byte)biometricType.ordinal();
        }
    }

    public long getRawVersion() {
        return rawVersion;
    }

    public void setRawVersion(long rawVersion) {
        this.rawVersion = rawVersion;
    }

    public long getRawMemberIdM() {
        return rawMemberIdM;
    }

    public void setRawMemberIdM(long rawMemberIdM) {
        this.rawMemberIdM = rawMemberIdM;
    }

    public long getRawMemberIdL() {
        return rawMemberIdL;
    }

    public void setRawMemberIdL(long rawMemberIdL) {
        this.rawMemberIdL = rawMemberIdL;
    }

    public void setRawBiometricType(byte rawBiometricType) {
        this.rawBiometricType = rawBiometricType;
    }
    public byte getRawBiometricType() { return this.rawBiometricType; }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean value) {
        deleted = value;

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(id);
        out.writeLong(rawVersion);
        out.writeLong(rawMemberIdM);
        out.writeLong(rawMemberIdL);
        out.writeByte(rawBiometricType);
        // bioId goes through the helper's nullable-string writer, and readExternal uses the
        // matching reader.
        ExternalizableHelper.writeNullableStringUTF8(out, bioId);
        // a null template is written with length 0
        if (template == null) {
            out.writeInt(0);
        } else {
            // Int length prefix, then the raw bytes; a null template writes 0 and reads back as an
            // empty array rather than null.
            out.writeInt(template.length);
            out.write(template);
        }
        out.writeBoolean(deleted);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readLong();
        rawVersion = in.readLong();
        rawMemberIdM = in.readLong();
        rawMemberIdL = in.readLong();
        rawBiometricType = in.readByte();
        bioId = ExternalizableHelper.readNullableStringUTF8(in);

        // read the template until the whole announced size has arrived
        int size = in.readInt();
        // A negative length is rejected before any buffer is allocated.
        if (size < 0) {
            throw new IOException("Invalid template size: " + size);
        }
        // The buffer is capped at 8192 bytes, so memory grows with the data actually received
        // rather than with the announced size; for example, a size of 20000 is read as 8192, 8192,
        // then 3616 bytes, or in smaller pieces if read returns fewer.
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int bytesLeft = size;
        int bytesRead = 0;
        while (bytesLeft > 0) {
            // read may return fewer bytes than asked, hence the loop; -1 means the stream ended
            // before the announced size arrived.
            bytesRead = in.read(buffer, 0, Math.min(bytesLeft, buffer.length));
            if (bytesRead < 0) {
                throw new EOFException("Unexpected end of stream while reading template");
            }
            collected.write(buffer, 0, bytesRead);
            bytesLeft -= bytesRead;
        }
        // For size 0 the loop is skipped and an empty array results.
        template = collected.toByteArray();

        deleted = in.readBoolean();
    }
}
