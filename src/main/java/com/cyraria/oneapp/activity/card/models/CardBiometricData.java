/*
 * Models one biometric record as stored in a card slot and converts it to and from a fixed byte
 * layout. fromByteArray reads one record from a ByteBuffer and passes the raw fields to
 * generateFromCard, which splits the packed first byte into the deleted flag and the version.
 * generate builds a new record in memory, and toByteArray writes the same layout back.
 * getRequiredSizeFor gives the slot size for each type, and calculateSHA256 reduces the serialized
 * bytes to a 4-byte fingerprint of the record.
 */
package com.cyraria.oneapp.activity.card.models;

import com.cyraria.oneapp.activity.biometrics.enums.Fingers;
import com.cyraria.oneapp.activity.biometrics.enums.Relation;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class CardBiometricData implements Serializable {

    public static final int FIELD_SIZE_VERSION_AND_IS_DELETED_BIT = 1;
    public static final int FIELD_SIZE_COMPRESSED_TIME_STAMP = 4;
    public static final int FIELD_SIZE_BIOMETRIC_TYPE = 1;
    public static final int FIELD_SIZE_HH_RELATIONSHIP = 1;
    public static final int FIELD_SIZE_SECUGEN_SG_400_FINGER_CODE = 1;
    public static final int FIELD_SIZE_RRFACE_V1_DATA = 512;
    public static final int FIELD_SIZE_SECUGEN_SG_400_DATA = 400;


    /*
     * Field layout:
     * Byte 0: deleted flag + version
     * Byte 1-4: timestamp in custom epoch format
     * Byte 5: biometric type
     * Byte 6: HH relationship
     * Byte 7: finger code (SecugenFP_SG400 only)
     * Byte 8-407: SecugenFP_SG400 data (400 B)
     * Byte 7-518: RRFace_V1 data (512 B)
     */

    byte storageVersion; //byte 0
    /**
     * Minutes, seconds or other units depend on Utils' custom epoch helpers; this class only
     * stores the raw int that getDate and setDate convert.
     */
    int compressedTimestamp; //byte 1-4
    boolean deleted; //byte 0
    BiometricType biometricType; //byte 5
    Relation hhRelationship; //byte 6
    Fingers fingerCode; //byte 7
    /**
     * Holds 400 bytes for SecugenFP_SG400 or 512 bytes for RRFace_V1 when read from a card; for
     * other types fromByteArray leaves it null.
     */
    byte[] biometricData; //byte 8-407 or 7-518

    /**
     * Depends only on biometricType, not on the actual length of biometricData, so it gives the
     * size the layout expects.
     */
    public int getTotalSize() {
        return getRequiredSizeFor(this.biometricType);
    }

    /**
     * Sums the field sizes that toByteArray writes for the type: 1+4+1+1+1+400 = 408 for a
     * fingerprint and 1+4+1+1+512 = 519 for a face, because only fingerprints carry the
     * finger-code byte. Any other type, including null, gives 0.
     */
    public static int getRequiredSizeFor(BiometricType type) {
        int size = 0;
        if (type == BiometricType.SecugenFP_SG400) {
            size = FIELD_SIZE_VERSION_AND_IS_DELETED_BIT +
                    FIELD_SIZE_COMPRESSED_TIME_STAMP +
                    FIELD_SIZE_BIOMETRIC_TYPE +
                    FIELD_SIZE_HH_RELATIONSHIP +
                    FIELD_SIZE_SECUGEN_SG_400_FINGER_CODE +
                    (FIELD_SIZE_SECUGEN_SG_400_DATA); //408
        } else if (type == BiometricType.RRFace_V1) {
            size = FIELD_SIZE_VERSION_AND_IS_DELETED_BIT +
                    FIELD_SIZE_COMPRESSED_TIME_STAMP +
                    FIELD_SIZE_BIOMETRIC_TYPE +
                    FIELD_SIZE_HH_RELATIONSHIP +
                    (FIELD_SIZE_RRFACE_V1_DATA);//519
        }

        return size;
    }

    /**
     * Decodes the packed first byte: bit 0 is the deleted flag and the higher bits are the
     * version. For example, 7 (binary 111) gives deleted = true and version 7 >>> 1 = 3.
     */
    private static CardBiometricData generateFromCard(byte flagAndVersion, int timestamp, BiometricType type, Relation relation, Fingers fingerCode, byte[] biometricData) {
        CardBiometricData biometric = new CardBiometricData();
        byte deleteFlag = (byte) (flagAndVersion & 0x1);
        biometric.deleted = deleteFlag == 1;
        byte version = (byte) (flagAndVersion >>> 1);
        biometric.storageVersion = version;
        biometric.compressedTimestamp = timestamp;
        biometric.biometricType = type;
        biometric.hhRelationship = relation;
        biometric.fingerCode = fingerCode;
        biometric.biometricData = biometricData;
        return biometric;
    }

    /**
     * Unlike generateFromCard, this takes the version already unpacked and always starts the
     * record as not deleted; toByteArray does the bit packing later.
     */
    public static CardBiometricData generate(byte storageVersion, int timestamp, BiometricType type, Relation relation, Fingers fingerCode, byte[] biometricData) {
        CardBiometricData biometric = new CardBiometricData();
        biometric.deleted = false; //first time save
        biometric.storageVersion = storageVersion;
        biometric.compressedTimestamp = timestamp;
        biometric.biometricType = type;
        biometric.hhRelationship = relation;
        biometric.fingerCode = fingerCode;
        biometric.biometricData = biometricData;
        return biometric;
    }

    public byte getStorageVersion() {
        return storageVersion;
    }

    public void setStorageVersion(byte storageVersion) {
        this.storageVersion = storageVersion;
    }

    public int getCompressedTimestamp() {
        return compressedTimestamp;
    }

    public void setCompressedTimestamp(int compressedTimestamp) {
        this.compressedTimestamp = compressedTimestamp;
    }


    public Fingers getFingerCode() {
        return fingerCode;
    }

    public void setFingerCode(Fingers fingerCode) {
        this.fingerCode = fingerCode;
    }

    public Relation getHhRelationship() {
        return hhRelationship;
    }

    public void setHhRelationship(Relation hhRelationship) {
        this.hhRelationship = hhRelationship;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public BiometricType getBiometricType() {
        return biometricType;
    }

    public void setBiometricType(BiometricType biometricType) {
        this.biometricType = biometricType;
    }

    public byte[] getBiometricData() {
        return biometricData;
    }

    public void setBiometricData(byte[] biometricData) {
        this.biometricData = biometricData;
    }

    /**
     * Converts the stored compressed timestamp through Utils.fromCustomEpochDate, so each call
     * builds a new Date from the int.
     */
    public Date getDate() {
        return Utils.fromCustomEpochDate(compressedTimestamp);
    }

    public void setDate(Date value) {
        this.compressedTimestamp = Utils.toCustomEpochDate(value);
    }


    /**
     * Reads one record starting at the buffer's current position and advances past it, so repeated
     * calls walk consecutive records in a slot. Only an empty buffer at the first byte becomes an
     * EOFException; a buffer that runs out inside a record still throws BufferUnderflowException.
     */
    public static CardBiometricData fromByteArray(ByteBuffer byteBuffer) throws EOFException {
        byte flagAndVersion;
        try {
            flagAndVersion = byteBuffer.get();
        } catch (BufferUnderflowException ex) {
            throw new EOFException(ex.getMessage());
        }

        // A zero first byte marks the end of used slot space. A record is only found if its packed
        // byte is non-zero, meaning a non-zero version or a set deleted flag.
        if (flagAndVersion == 0) throw new EOFException("End of slot data is reached");

        // ByteBuffer reads big-endian by default, which matches the putInt in toByteArray.
        int timestamp = byteBuffer.getInt();
        BiometricType type = BiometricType.fromByteValue(byteBuffer.get());
        Relation relation = Relation.fromByteValue(byteBuffer.get());

        byte[] biometricData = null;
        Fingers fingerCode = null;
        // The type decides how many more bytes follow: 512 for a face, or 1 finger-code byte plus
        // 400 for a fingerprint. For any other type nothing more is read.
        if (type == BiometricType.RRFace_V1) {
            biometricData = new byte[FIELD_SIZE_RRFACE_V1_DATA];
            byteBuffer.get(biometricData);
        } else if (type == BiometricType.SecugenFP_SG400) {
            fingerCode = Fingers.fromByteValue(byteBuffer.get());
            biometricData = new byte[FIELD_SIZE_SECUGEN_SG_400_DATA];
            byteBuffer.get(biometricData);
        }

        return generateFromCard(flagAndVersion, timestamp, type, relation, fingerCode, biometricData);
    }

    /**
     * Writes fields in the order fromByteArray reads them. biometricData is written as is, so its
     * length decides how long the output is.
     */
    public byte[] toByteArray() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Packs the flag into bit 0 and the version into the higher bits. For example, deleted
            // = true with version 3 gives 1 | (3 << 1) = 7.
            byte flagAndVersion = (byte) (
                    (deleted ? (byte) 1 : (byte) 0) |
                            (byte) (storageVersion << 1)
            );

            bos.write(flagAndVersion); //byte 0

            ByteBuffer compressedTimestampBuffer = ByteBuffer.allocate(FIELD_SIZE_COMPRESSED_TIME_STAMP);
            compressedTimestampBuffer.putInt(this.compressedTimestamp);
            bos.write(compressedTimestampBuffer.array()); //byte 1-4

            bos.write(this.biometricType.getByteValue()); //byte 5

            bos.write(this.hhRelationship.getByteValue()); //byte 6

            // Only fingerprints carry the finger-code byte; writing it for a face would shift the
            // data and break the 519-byte size.
            if (this.biometricType == BiometricType.SecugenFP_SG400) {
                bos.write(this.fingerCode.getByteValue());  //byte 7
            }

            bos.write(this.biometricData);

            return bos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream writes to memory, so the checked IOException is only wrapped
            // to keep the signature free of it.
            throw new RuntimeException(e);
        }

    }

    /**
     * Hashes the full serialized record, including the deleted flag and version, so changing any
     * field changes the result. It keeps only the first 4 digest bytes, read big-endian as an int,
     * so two records can share a value.
     */
    public int calculateSHA256() throws RuntimeException {
        byte[] bytes = this.toByteArray();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes, 0, bytes.length);
            byte[] sha256bytes = md.digest();
            ByteBuffer wrapped = ByteBuffer.wrap(sha256bytes);
            return wrapped.getInt(); // 1st 4 bytes
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


}
