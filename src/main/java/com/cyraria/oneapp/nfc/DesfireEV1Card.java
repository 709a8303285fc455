/*
 * Builds one DesfireProtocol over either an IsoDep or another ITagTech transport and forwards each
 * card command to it. Most methods pass straight through, but the authentication, UID and
 * master-key calls turn a false result or a RuntimeException into an NFCCardException tagged with
 * the DESFire command code. The only state besides the transport is the cached GetVersion result.
 * getStorageSize depends on that cache and reports 0 until getCardDetails has run.
 */
package com.cyraria.oneapp.nfc;

import android.nfc.tech.IsoDep;

import com.mivivex.nfc.DesfireFileSettings;
import com.mivivex.nfc.DesfireManufacturingData;
import com.mivivex.nfc.DesfireProtocol;
import com.mivivex.nfc.DesfireProtocol.CommunicationSettings;
import com.mivivex.nfc.DesfireProtocol.NFCCardException;
import com.mivivex.nfc.Utils;

import java.io.IOException;
import java.util.Arrays;

/**
 * One DESFire EV1 card in the field: a thin wrapper over DesfireProtocol with the calls the
 * RedRose reader needs. Failures are always thrown as NFCCardException, including a failed
 * authentication, which DesfireProtocol reports as false.
 */
public class DesfireEV1Card {
    /**
     * Created once per card object and used by every command, so calls on one instance share the
     * card's selected application and authentication session.
     */
    private final DesfireProtocol protocol;
    /**
     * Null only for the ITagTech constructor; isConnected treats null as connected.
     */
    private final IsoDep isoDep;
    /**
     * Lazily filled by getCardDetails and read by getStorageSize; it stays null until a GetVersion
     * succeeds.
     */
    private DesfireManufacturingData cardDetails;

    /**
     * Connects the IsoDep if it is not connected yet.
     */
    public DesfireEV1Card(IsoDep isoDep) throws IOException {
        this.isoDep = isoDep;
        // Connect is skipped when the tag is already connected, so an IsoDep connected earlier can
        // be wrapped again.
        if (!isoDep.isConnected())
            isoDep.connect();
        this.protocol = new DesfireProtocol(isoDep);
    }

    /**
     * Any other transport (e.g. a USB reader or a simulated card); it counts as always connected.
     */
    public DesfireEV1Card(DesfireProtocol.ITagTech tagTech) {
        // No IsoDep here, so the connection state of this transport is not tracked.
        this.isoDep = null;
        this.protocol = new DesfireProtocol(tagTech);
    }

    public boolean isConnected() {
        // For example, a card built from a USB reader's ITagTech reports true even after the
        // reader is unplugged.
        return isoDep == null || isoDep.isConnected();
    }

    /**
     * GetVersion, read once per card.
     */
    public DesfireManufacturingData getCardDetails() throws NFCCardException {
        // If getManufacturingData throws, the cache stays null and the next call asks the card
        // again.
        if (cardDetails == null)
            cardDetails = protocol.getManufacturingData();
        return cardDetails;
    }

    /**
     * Storage size in kilobytes (2, 4 or 8), 0 before getCardDetails has been read.
     */
    public int getStorageSize() {
        // Integer division of the byte size, so a card reporting 4096 bytes gives 4.
        return cardDetails == null ? 0 : cardDetails.getStorageSize() / 1024;
    }

    public void selectApplication(int aid) throws NFCCardException {
        protocol.selectApp(aid);
    }

    public void authenticate(int keyNo, byte[] key) throws NFCCardException {
        // The protocol reports a wrong key as false rather than throwing, so the false is
        // converted here with the AES authenticate command code.
        if (!protocol.authenticateAES128(keyNo, key))
            throw new NFCCardException("Authentication with key " + keyNo + " failed", DesfireProtocol.SecurityCommands.AUTHENTICATE_AES.value, false);
    }

    public void authenticateTDES(int keyNo, byte[] key) throws NFCCardException {
        try {
            protocol.authenticateNativeTDES(keyNo, key);
        } catch (RuntimeException ex) {
            // Only RuntimeException is wrapped; the original is attached so its cause and stack
            // trace survive.
            throw new NFCCardException("Authentication with key " + keyNo + " failed: " + ex.getMessage(), DesfireProtocol.SecurityCommands.AUTHENTICATE.value, false).setOriginalException(ex);
        }
    }

    /**
     * The real UID, read enciphered after an AES authentication.
     */
    public byte[] getCardUID() throws NFCCardException {
        return getCardUID(false);
    }

    public byte[] getCardUID(boolean is3DES) throws NFCCardException {
        try {
            // The flag must match the authentication done before, since the UID comes back
            // enciphered under that session's cipher.
            return is3DES ? protocol.getCardUIDTDES() : protocol.getCardUIDAES();
        } catch (RuntimeException ex) {
            throw new NFCCardException("GetCardUID failed: " + ex.getMessage(), DesfireProtocol.PICCCommands.GET_CARD_UID.value, false).setOriginalException(ex);
        }
    }

    /**
     * currentKeyType tells the protocol which cipher the PICC master key uses for the session this
     * command runs in.
     */
    public void format(DesfireProtocol.KeyCryptoType currentKeyType) throws NFCCardException {
        protocol.formatPICC(currentKeyType);
    }

    public void changePICCMasterKey(byte[] newKey, byte newKeyVersionIfAES, byte[] oldKey, boolean isAuthenticatedWithPiccKey,
                                    DesfireProtocol.KeyCryptoType currentKeyType, DesfireProtocol.KeyCryptoType targetKeyType) throws NFCCardException {
        try {
            protocol.changePICCMasterKey(newKey, newKeyVersionIfAES, oldKey, isAuthenticatedWithPiccKey, currentKeyType, targetKeyType);
        } catch (RuntimeException ex) {
            // Wrapped the same way as the TDES authentication, with the ChangeKey command code.
            throw new NFCCardException("ChangeKey failed: " + ex.getMessage(), DesfireProtocol.SecurityCommands.CHANGE_KEY.value, false).setOriginalException(ex);
        }
    }

    public byte generateKeySettings(boolean isPICCLevel, DesfireProtocol.ChangeKeyAccessRights.ChangeKeyAccessRigthsType type, byte keyNo,
                                    boolean isConfigurationChangable, boolean isMasterKeyNotRequiredCreateDeleteFile,
                                    boolean isFreeDirectoryListAccessWithoutMasterKey, boolean isAllowChangingTheMasterKey) throws NFCCardException {
        // Static and does not touch the card; the returned byte is meant for changeKeySettings.
        return DesfireProtocol.generateKeySettings(isPICCLevel, new DesfireProtocol.ChangeKeyAccessRights(type, keyNo), isConfigurationChangable,
                isMasterKeyNotRequiredCreateDeleteFile, isFreeDirectoryListAccessWithoutMasterKey, isAllowChangingTheMasterKey);
    }

    public void changeKeySettings(byte keySettings) throws NFCCardException {
        protocol.changeKeySettings(keySettings);
    }

    /**
     * AES to AES key change in the selected application. sameKey: the key being changed is the one
     * authenticated (the session ends afterwards).
     */
    public void changeKey(byte[] oldKey, byte keyNo, byte keyVersion, byte[] newKey, boolean sameKey) throws NFCCardException {
        // The wrapper takes oldKey first, but the protocol call takes newKey first, so the
        // arguments are reordered here.
        protocol.changeKeyAEStoAES(newKey, keyNo, keyVersion, oldKey, sameKey);
    }

    /**
     * Sorted ascending, so callers may binary-search it; the card lists them in creation order.
     */
    public int[] getApplicationIDs() throws NFCCardException {
        int[] ids = protocol.getAppList();
        // The array from the card is sorted in place, so a list of 0x30, 0x10, 0x20 comes back as
        // 0x10, 0x20, 0x30.
        Arrays.sort(ids);
        return ids;
    }

    public int[] getFileList() throws NFCCardException {
        // Unlike getApplicationIDs, this list is returned in the card's order without sorting.
        return protocol.getFileIDs();
    }

    public DesfireFileSettings getFileSettings(int fileNo) throws NFCCardException {
        return protocol.getFileSettings(fileNo);
    }

    public byte[] readData(int fileNo, int offset, int length, CommunicationSettings commSettings) throws NFCCardException {
        return protocol.readDataFile(fileNo, offset, length, commSettings);
    }

    public void writeData(byte fileNo, int offset, int length, byte[] data, CommunicationSettings commSettings) throws NFCCardException {
        protocol.writeData(fileNo, offset, length, data, commSettings);
    }

    /**
     * The 4 value bytes, most significant first.
     */
    public byte[] readValueFile(int fileNo, CommunicationSettings commSettings) throws NFCCardException {
        return protocol.readValueFile(fileNo, commSettings);
    }

    public int getValue(int fileNo, CommunicationSettings commSettings) throws NFCCardException {
        // The four bytes 00 00 01 2C give 300.
        return Utils.byteArrayToInt(readValueFile(fileNo, commSettings));
    }

    public void credit(int fileNo, int value, CommunicationSettings commSettings) throws NFCCardException {
        // fileNo is cast to a byte, which keeps its low 8 bits. Like debit, the change is pending
        // on the card until commitTransaction.
        protocol.credit((byte) fileNo, value, commSettings);
    }

    public void debit(int fileNo, int value, CommunicationSettings commSettings) throws NFCCardException {
        protocol.debit((byte) fileNo, value, commSettings);
    }

    public void writeRecord(int fileNo, int offset, byte[] data, CommunicationSettings commSettings) throws NFCCardException {
        // The length sent is the whole data array, so the entire array is written starting at
        // offset.
        protocol.writeRecord((byte) fileNo, offset, data.length, data, commSettings);
    }

    /**
     * All records of a record file, oldest first, read enciphered.
     */
    public byte[] readAllRecords(int fileNo) throws NFCCardException {
        // The extra GetFileSettings round trip supplies the record size, so callers need not know
        // the file layout.
        DesfireFileSettings settings = getFileSettings(fileNo);
        // Standard, backup and value files are rejected here before any read command is sent.
        if (!(settings instanceof DesfireFileSettings.RecordDesfireFileSettings))
            throw new NFCCardException("File " + fileNo + " is not a record file", DesfireProtocol.DataCommands.READ_RECORDS.value, false);
        return protocol.readRecord((byte) fileNo, ((DesfireFileSettings.RecordDesfireFileSettings) settings).recordSize);
    }

    public void clearRecordFile(byte fileNo) throws NFCCardException {
        protocol.clearRecordFile(fileNo);
    }

    public void commitTransaction() throws NFCCardException {
        // Applies the pending writes to backup, value and record files of the selected application
        // in one step.
        protocol.commitTransaction();
    }

    public void abortTransaction() throws NFCCardException {
        // Discards the same pending changes that commitTransaction would apply.
        protocol.abortTransaction();
    }

    public void createApplication(DesfireProtocol.AppCreateInitSettings settings) throws NFCCardException {
        protocol.createApplication(settings);
    }

    public void createBackupDataFile(DesfireProtocol.StdDataFileSpec spec) throws NFCCardException {
        protocol.createBackupDataFile(spec);
    }

    public void createStdDataFile(DesfireProtocol.StdDataFileSpec spec) throws NFCCardException {
        protocol.createStdDataFile(spec);
    }

    public void createValueFile(DesfireProtocol.ValueFileSpec spec) throws NFCCardException {
        protocol.createValueFile(spec);
    }

    public void createCyclicRecordFile(DesfireProtocol.RecordFileSpec spec) throws NFCCardException {
        protocol.createCyclicRecordFile(spec);
    }

    public int getFreeMemory() throws NFCCardException {
        // Bytes still free on the card, as reported by the card itself.
        return protocol.getFreeMemory();
    }
}
