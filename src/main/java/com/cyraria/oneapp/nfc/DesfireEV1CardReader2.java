/*
 * Drives a contactless EV1 card through DesfireEV1Card. It formats blank cards, builds
 * applications RR0 and RR1 with their keys and files, tests their structure, personalises and
 * resets cards, reads and debits wallet value files, keeps a transaction log, and stores biometric
 * entries guarded by signature value files. Most card access goes through optimizedSelectApp and
 * optimizedAuth, whose two tracking fields skip repeated select and authenticate commands. Parsed
 * meta files and raw log records are kept in fileCache by file id, and writers drop the ids they
 * touch. Biometric writes need a BiometricsMetaData snapshot from readBiometricsMetaData, which is
 * re-read and compared before writing.
 */
package com.cyraria.oneapp.nfc;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.mivivex.nfc.DesfireFileSettings;
import com.mivivex.nfc.DesfireManufacturingData;
import com.mivivex.nfc.DesfireProtocol;
import com.mivivex.nfc.DesfireProtocol.NFCCardException;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.card.models.CardBiometricData;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.pseudo.CardResetResponse;
import com.cyraria.oneapp.network.HttpWebServiceUtils;
import com.cyraria.oneapp.nfc.events.NFCOperationStateEvent;
import com.cyraria.oneapp.nfc.exceptions.AlreadyFormattedCardException;
import com.cyraria.oneapp.nfc.exceptions.AppDoesNotExistOnCardException;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.CardDataTamperedException;
import com.cyraria.oneapp.nfc.exceptions.DataLengthException;
import com.cyraria.oneapp.nfc.exceptions.InsufficientMemoryOnCardException;
import com.cyraria.oneapp.nfc.exceptions.InvalidSignatureException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.nfc.exceptions.NullCardAuthenticationKeyException;
import com.cyraria.oneapp.nfc.exceptions.RandomUIDException;
import com.cyraria.oneapp.nfc.exceptions.TestFailedException;
import com.cyraria.oneapp.nfc.exceptions.UnknownCardKeyException;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.oneapp.util.AsyncTaskResult;
import com.cyraria.oneapp.util.MathUtils;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthenticationException;
import org.greenrobot.eventbus.EventBus;

/**
 * Fixed layout used throughout. In RR0, files 0 to 2 are 64-byte meta records, file 3 is a cyclic
 * log of 40-byte records, files 4 to 25 are the 22 wallets and files 26 to 31 are the 6 credit
 * wallets. In RR1, value files come in pairs, one pair per biometric slot, and the data file takes
 * the next id. Wallet indexes become file ids by adding 4; credit wallet indexes also add the
 * wallet count.
 */
public class DesfireEV1CardReader2 extends NFCCardReader2 {

    /**
     * Open connection to the card. Every command in this class is sent through it, and the
     * select/auth tracking fields below describe the state of this one object.
     */
    private DesfireEV1Card card;

    /**
     * Snapshot of the RR1 slot layout taken by readBiometricsMetaData. The caller hands it back to
     * setEmbeddedBiometricData, which re-reads the card and refuses to write unless the fresh
     * snapshot equals this one.
     */
    public static class BiometricsMetaData implements Serializable {
        /**
         * Id of the biometric data file, set to the count of value files in RR1. With 8 signature
         * files (ids 0 to 7) the data file is id 8.
         */
        public int biometricDataSlotFileId;
        /**
         * Byte position in the data file just after the last parsed entry; the next entry is
         * written here.
         */
        public int biometricDataSlotOffset;
        /**
         * Number of slots, which is half the number of value files in RR1. Slot k owns files 2k
         * and 2k+1.
         */
        public int maxNumberOfBiometrics;
        /**
         * First slot whose two signature files both still hold Integer.MAX_VALUE; stays -1 when no
         * such slot is found.
         */
        public int currentAvailableSlot = -1;
        /**
         * Slots counted as used before the first empty one. This is also the number of entries
         * parsed from the data file.
         */
        public int numberOfActiveSlots;
        /**
         * Chip id strings taken when the snapshot is made. They take part in equals, so a snapshot
         * read from a card with different ids does not match.
         */
        public String chipID, chipIDExt;
        public SimpleAppInfo appInfo;

        /**
         * Entries parsed from the data file, in card order; not part of equals or hashCode.
         */
        public List<CardBiometricData> existingBiometricsData = new ArrayList<>();

        /**
         * Equality covers only the slot numbers and the chip ids. appInfo and
         * existingBiometricsData are ignored, and StringUtils.equals treats two null ids as equal.
         * Two snapshots therefore match when positions and counts agree, even if the entry bytes
         * differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BiometricsMetaData that = (BiometricsMetaData) o;
            return  biometricDataSlotFileId == that.biometricDataSlotFileId &&
                    biometricDataSlotOffset == that.biometricDataSlotOffset &&
                    maxNumberOfBiometrics == that.maxNumberOfBiometrics &&
                    currentAvailableSlot == that.currentAvailableSlot &&
                    numberOfActiveSlots == that.numberOfActiveSlots &&
                    StringUtils.equals(chipID, that.chipID) &&
                    StringUtils.equals(chipIDExt, that.chipIDExt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(biometricDataSlotFileId, biometricDataSlotOffset
             , maxNumberOfBiometrics
             , currentAvailableSlot
             , numberOfActiveSlots
             , chipID
             , chipIDExt);
        }

        /**
         * Linear scan over the parsed entries; returns 0 for an empty list.
         */
        public int countOf(BiometricType type) {
            int count = 0;
            for(CardBiometricData item: existingBiometricsData) {
                if(item.getBiometricType() == type)
                    count++;
            }

            return count;
        }

        /**
         * Free bytes after the last entry: data file size minus the write offset. For example, a
         * 3000-byte file with offset 1200 leaves 1800. Throws if appInfo is null or lacks the data
         * file; hasSpaceFor(int) turns that into false.
         */
        public int getAvailableCapacity() {
            return ((int)appInfo.getFileInfo(biometricDataSlotFileId).fileSize) - biometricDataSlotOffset;
        }

        public boolean hasSpaceFor(BiometricType type) {
            int reqSize = CardBiometricData.getRequiredSizeFor(type);
            // A required size of 0 means the type has no known size, so it is reported as not
            // fitting.
            if(reqSize == 0)
                return false;
            return hasSpaceFor(reqSize);
        }

        /**
         * Any exception from the capacity lookup counts as no space, so a snapshot without appInfo
         * never reports room for a write.
         */
        public boolean hasSpaceFor(int size) {
            try {
                return getAvailableCapacity() >= size;
            }catch(Exception e){
                return false;
            }
        }
    }

    public DesfireManufacturingData getCardDetails() {
        return cardDetails;
    }

    /**
     * Manufacturing data read once in the constructor. Its uid feeds every ev1 authentication and
     * the UID comparisons.
     */
    private DesfireManufacturingData cardDetails;
    /**
     * Fixed at 22 and 6 in the constructor, matching the numbers of value files
     * createRR0Application creates. Wallet and credit wallet file ids are derived from them.
     */
    private int numWallets;
    private int numCreditWallets;
    /**
     * Per-file cache keyed by file id: 0 and 1 hold parsed EV1Meta0 and EV1Meta1, 2 holds
     * EV1Meta2Vendor, and 3 holds the list of raw 40-byte log records. Readers fill it lazily, and
     * writers remove the ids they change so the next read goes back to the card.
     */
    private SparseArray<Object> fileCache = new SparseArray<>();
    /**
     * Key of the session currently open on the card, or null when none is tracked. optimizedAuth
     * compares it by reference, so a new EV1Key object always triggers a fresh authentication.
     */
    private EV1Helper.EV1Key currentlyAuthenticatedWith = null;
    /**
     * Application selected through optimizedSelectApp; -1 forces the first select. Direct
     * card.selectApplication and card.authenticate calls in the format and test methods do not
     * update this field or the key field above.
     */
    private int currentlySelectedApp = -1;


    /**
     * 64 zero bytes: ByteBuffer.allocate zero-fills and nothing writes into this buffer. Its
     * backing array is written to files 0 and 2 when a card is created, personalised or reset.
     */
    private static final ByteBuffer file0And2InitialData = ByteBuffer.allocate(64);
    /**
     * Initial content for file 1, filled once in the static block below. array() returns the whole
     * 64-byte backing array regardless of the buffer position.
     */
    private static final ByteBuffer file1InitialData = ByteBuffer.allocate(64);

    /**
     * Takes the card's details once and sets the chip id to the hex form of the UID. That chip id
     * is later stored in biometric snapshots and sent to the server on reset.
     */
    public DesfireEV1CardReader2(Activity context, DesfireEV1Card card, EV1Helper helper) throws IOException, NFCCardException {
        super(context);
        this.card = card;
        ev1 = helper;
        this.cardDetails = card.getCardDetails();

        this.numWallets = 22;
        this.numCreditWallets = 6;

        setChipId(Utils.bytesToHex(this.cardDetails.uid, false));
    }

    static {
        // Lays out 1 + 38 + 1 + 24 = 64 bytes (a leading 1, zeros, a 0 byte and more zeros), so
        // the buffer is filled exactly to capacity.
        file1InitialData.put((byte) 1);
        file1InitialData.put(new byte[38]);
        file1InitialData.put((byte) 0);
        file1InitialData.put(new byte[24]);

    }

    /**
     * Helper that performs key authentication for optimizedAuth using the card UID; assigned in
     * the constructor.
     */
    private EV1Helper ev1;

    /**
     * The label appends K to the storage size reported by the card.
     */
    @Override
    public String readCardInfo() throws NFCCardException {
        card.getCardDetails();

        return "DesfireEV1 " + card.getStorageSize() + "K";
    }

    /**
     * Selects the application first, because optimizedSelectApp clears the tracked key whenever it
     * switches. It then authenticates only if the requested key object differs from the tracked
     * one.
     */
    private void optimizedAuth(int appId, EV1Helper.EV1Key key) throws NFCCardException {
        if (key == null)
            throw new IllegalArgumentException("Key can not be null");

        optimizedSelectApp(appId);

        if (key != currentlyAuthenticatedWith) {
            ev1.authenticateWithKey(card, cardDetails.uid, key);
            currentlyAuthenticatedWith = key;
        }
    }

    /**
     * Reselects only when the target differs. A switch clears the tracked key, because the code
     * treats a new selection as ending the previous authentication.
     */
    private void optimizedSelectApp(int appId) throws NFCCardException {
       if (currentlySelectedApp != appId) {
           card.selectApplication(appId);
           currentlySelectedApp = appId;
           currentlyAuthenticatedWith = null;
       }
    }

    /**
     * Returns the cached parse when present. Otherwise it reads all 64 bytes of file 0 in plain
     * mode under RR0 KEY1 and caches the result, so repeated name lookups cost one card read until
     * a writer clears id 0.
     */
    private EV1Meta0 readFile0() throws NFCCardException {
        // throws exception if not a valid card
        EV1Meta0 m = (EV1Meta0) fileCache.get(0);
        if (null != m) {
            return m;
        }

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);

        m = EV1Meta0.fromByteArray(card.readData(0, 0, 64, DesfireProtocol.CommunicationSettings.PLAIN));
        fileCache.put(0, m);
        return m;
    }

    /**
     * Same caching pattern as readFile0, but file 1 is read fully enciphered. Card type, version,
     * PIN, beneficiary id and chip id extension all come from this one cached parse.
     */
    private EV1Meta1 readFile1() throws NFCCardException {

        // throws exception if not a valid card
        EV1Meta1 m = (EV1Meta1) fileCache.get(1);
        if (null != m) {
            return m;
        }

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
        m = EV1Meta1.fromByteArray(card.readData(1, 0, 64, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED));
        fileCache.put(1, m);
        return m;
    }

    /**
     * Caches only after the card type check passes. The type itself comes from the cached file 1,
     * so a non-vendor card throws without reading file 2.
     */
    private EV1Meta2Vendor readFile2AsVendor() throws NotVendorCardException, NFCCardException {
        EV1Meta2Vendor m = (EV1Meta2Vendor) fileCache.get(2);
        if (null != m) {
            return m;
        } else if (readCardType() != CardType.VendorCard) {
            throw new NotVendorCardException(getContext().getString(R.string.not_a_vendor_card));
        } else {
            optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
            m = EV1Meta2Vendor.fromByteArray(card.readData(2, 0, 64, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED));
            fileCache.put(2, m);
            return m;
        }
    }

    /**
     * Raw read of file 2 that bypasses fileCache in both directions: it always talks to the card
     * and never fills the cache.
     */
    @Override
    public byte[] readFile2AsByteArray() throws NFCCardException {
        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
        return card.readData(2, 0, 64, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
    }

    /**
     * Rejects null or any length other than 64 before touching the card. The write needs KEY2,
     * which holds write access on file 2 per createRR0Application. No commit is issued here.
     */
    @Override
    public void writeToFile2FromByteArray(byte[] bytes) throws DataLengthException, NFCCardException {
        if (null == bytes || bytes.length != 64) {
            throw new DataLengthException("Parameter length must be 64 bytes");
        } else {
            optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY2);
            card.writeData((byte) 2, 0, 64, bytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
        }
    }

    /**
     * Steps run strictly in order: format, build RR0, optionally build RR1, then the chosen test.
     * The PICC-level select at the start happens before the cached details check, and formatCard
     * selects again itself.
     */
    @Override
    public void prePersonalizeCard(final EV1Helper.KeyPackage keyPackage, OperationParams params)
            throws NFCCardException,
            RandomUIDException,
            UnknownCardKeyException,
            AlreadyFormattedCardException,
            IOException,
            TestFailedException, UIException, InsufficientMemoryOnCardException {
        // 1.- select picc master app
        card.selectApplication(0);
        DesfireManufacturingData cachedCardDetails = params.cachedCardDetails;
        if (cachedCardDetails == null) {
            throw new UIException("Missing Card Details Info As Parameter");
        }

        // try to format
        formatCard(keyPackage, params);

        // 3.- create RR0 Application
        createRR0Application(keyPackage);

        // 7.- create RR1 Application only if selected
        if (params.withBiometrics) {

            // Slot count by storage size: 4096 gives 4 slots and 8192 gives 10. Any other size,
            // for example 2048, leaves 0 and is rejected below.
            int numOfBiometrics = 0;
            int cardStorageAsBytes = cachedCardDetails.getStorageSize();
            if (cardStorageAsBytes == 1024 * 4)
                numOfBiometrics = 4; // 4 sets, 8 files

            else if (cardStorageAsBytes == 1024 * 8)
                numOfBiometrics = 10; // 10 sets, 20 files

            if (numOfBiometrics <= 0)
                throw new InsufficientMemoryOnCardException("Insufficient Memory For Biometrics!");

            // createRR1Application reselects PICC level and re-authenticates itself, since
            // createRR0Application leaves RR0 selected.
            createRR1Application(keyPackage, numOfBiometrics);
        }

        // 8.- test card
        if (params.testType != OperationParams.TestType.NONE) {
            // Any exception from the test, including runtime ones, becomes a TestFailedException
            // with a fixed message after a failure event is posted.
            try {
                switch (params.testType) {
                    case TEST_KEYS:
                        testKeysAuthenticationsOnly(keyPackage, params);
                        break;
                    case TEST_STRUCTURE_FAST:
                        testKeysAndFileCount(keyPackage, params);
                        break;
                    case TEST_STRUCTURE_DETAILED:
                        detailedTest(keyPackage, params);
                        break;
                }
            }catch(Exception ex){
                EventBus.getDefault().post(new NFCOperationStateEvent("Test FAILED"));
                throw new TestFailedException("Test FAILED !");
            }

            // Posted only when the test ran without throwing.
            EventBus.getDefault().post(new NFCOperationStateEvent("Test SUCCESSFUL"));

        }
    }

    /**
     * Finds a key that opens the PICC master: the default key with TDES first; if that fails,
     * optionally the default key with AES, then the package PICC key. Success with the package key
     * means the card was set up before, and that is accepted only with allowReformatRedrose. It
     * then checks the UID, formats, installs the package PICC key as an AES key and applies new
     * key settings.
     */
    private byte[] formatCard(EV1Helper.KeyPackage keyPackage, OperationParams params) throws NFCCardException, AlreadyFormattedCardException, RandomUIDException, UnknownCardKeyException, UIException {
        card.selectApplication(0);
        byte[] user_uid = params.cachedCardDetails.uid;
        // Stays true only when the default TDES login works. It selects the UID read mode, the
        // format crypto and the old key type passed to changePICCMasterKey.
        boolean is3DES = true;
        byte[] lastUsedKey;
        try {
            card.authenticateTDES(0, EV1Helper.DESFIRE_EV1_DEFAULT_MASTER_KEY);

            lastUsedKey = EV1Helper.DESFIRE_EV1_DEFAULT_MASTER_KEY;

        } catch (NFCCardException ex) {
            // Any TDES failure lands here. Without allowFormatDefaultAesCard, only the package
            // PICC key is tried.
            is3DES = false;
            if (params.allowFormatDefaultAesCard) {
                try {
                    card.authenticate(0, EV1Helper.DESFIRE_EV1_DEFAULT_MASTER_KEY);
                    lastUsedKey = EV1Helper.DESFIRE_EV1_DEFAULT_MASTER_KEY;

                } catch (NFCCardException ex2) {
                    try {
                        // Reached only when both default logins have failed.
                        card.authenticate(0, keyPackage.getPicc());
                        lastUsedKey = keyPackage.getPicc();

                        // second format
                        if (!params.allowReformatRedrose)
                            throw new AlreadyFormattedCardException("Card has been formatted before");

                    } catch (NFCCardException ex3) {
                        throw new UnknownCardKeyException("Card has been formatted with unknown key before");
                    }
                }
            } else {
                try {
                    card.authenticate(0, keyPackage.getPicc());
                    lastUsedKey = keyPackage.getPicc();

                    // second format
                    if (!params.allowReformatRedrose)
                        throw new AlreadyFormattedCardException("Card has been formatted before");

                } catch (NFCCardException ex3) {
                    throw new UnknownCardKeyException("Card has been formatted with unknown key before");
                }
            }
        }

        // check UID != contactless uid
        byte[] desfire_uid = card.getCardUID(is3DES);

        // The UID read from the card after authentication must equal the cached UID, and both must
        // be 7 bytes. A 4-byte UID fails even when its bytes match.
        if (!Arrays.equals(desfire_uid, user_uid) || desfire_uid.length != 7 || user_uid.length != 7)
            throw new RandomUIDException("Defective card detected. Cannot format this card!");

        // visual feedback accumulate
        EventBus.getDefault().post(new NFCOperationStateEvent("Begin formatting..."));

        // 5.- format picc master app
        if (is3DES) {
            // Formatting and the master key change use the TDES session just opened. The new PICC
            // key is stored as AES in both branches.
            card.format(DesfireProtocol.KeyCryptoType.CRYPTO_NATIVE_TDES);

            // 6.- change picc master key  Version=0
            card.changePICCMasterKey(keyPackage.getPicc(),
                    (byte) 0,
                    lastUsedKey,
                    true,
                    DesfireProtocol.KeyCryptoType.CRYPTO_NATIVE_TDES,
                    DesfireProtocol.KeyCryptoType.CRYPTO_AES);
        } else {
            card.format(DesfireProtocol.KeyCryptoType.CRYPTO_AES);

            // 6.- change picc master key  Version=0
            card.changePICCMasterKey(keyPackage.getPicc(),
                    (byte) 0,
                    lastUsedKey,
                    true,
                    DesfireProtocol.KeyCryptoType.CRYPTO_AES,
                    DesfireProtocol.KeyCryptoType.CRYPTO_AES);
        }


        // 6.1.- generate key setting for picc master
        card.authenticate(0, keyPackage.getPicc()); // auth with new key
        // Runs under the session opened on the line above with the new PICC key, so the key
        // settings are changed by the new master.
        byte keyMap = card.generateKeySettings(true,
                DesfireProtocol.ChangeKeyAccessRights.ChangeKeyAccessRigthsType.TARGET_KEY_AUTH_REQUIRED_TO_CHANGE_TARGET_KEY,
                (byte) 0,
                true,
                false,
                true,
                true);
        // 6.2.- change key setting for picc master
        card.changeKeySettings(keyMap);

        EventBus.getDefault().post(new NFCOperationStateEvent("Basic Format completed."));

        // Returns the UID passed in through params; after the check above it equals the one read
        // from the card.
        return user_uid;
    }

    /**
     * Runs only the test, with the same dispatch as prePersonalizeCard. UIException and
     * NFCCardException are wrapped with their message and cause, a TestFailedException from the
     * test passes through unchanged, and runtime exceptions are not caught. TestType.NONE does
     * nothing.
     */
    @Override
    public void test(EV1Helper.KeyPackage keyPackage, OperationParams params) throws TestFailedException {

        DesfireManufacturingData cachedCardDetails = params.cachedCardDetails;
        if (cachedCardDetails == null) {
            throw new TestFailedException("Missing Card Details Info As Parameter For Test");
        }
        if (params.testType != OperationParams.TestType.NONE) {
            try {
                switch (params.testType) {
                    case TEST_KEYS:
                        testKeysAuthenticationsOnly(keyPackage, params);
                        break;
                    case TEST_STRUCTURE_FAST:
                        testKeysAndFileCount(keyPackage, params);
                        break;
                    case TEST_STRUCTURE_DETAILED:
                        detailedTest(keyPackage, params);
                        break;
                }
            } catch (UIException | NFCCardException ex) {
                throw new TestFailedException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Checks only that each key authenticates: the PICC master, RR0 keys 0 to 4 and, with
     * biometrics, RR1 keys 0 to 3. The outer catch turns every failure, including the missing
     * details check, into one TestFailedException.
     */
    protected void testKeysAuthenticationsOnly(
            EV1Helper.KeyPackage keyPackage,
            OperationParams params)
            throws TestFailedException {
        EventBus.getDefault().post(new NFCOperationStateEvent("Testing..."));

        try {
            card.selectApplication(0);
            card.authenticate(0, keyPackage.getPicc());

            DesfireManufacturingData cachedCardDetails = params.cachedCardDetails;

            if (cachedCardDetails == null) {
                throw new UIException("Missing Card Details Info As Parameter");
            }

            try {
                card.selectApplication(EV1Helper.APP_RR0);
                card.authenticate(0, keyPackage.getRr0());
                card.authenticate(1, keyPackage.getKey1());
                card.authenticate(2, keyPackage.getKey2());
                card.authenticate(3, keyPackage.getKey3());
                card.authenticate(4, keyPackage.getKey4());
            } catch (Exception ex) {
                throw new UIException("[RR0] "+ex.getMessage(), ex);
            }

            if (params.withBiometrics) {
                try {
                    card.selectApplication(EV1Helper.APP_RR1);
                    card.authenticate(0, keyPackage.getRr1());
                    card.authenticate(1, keyPackage.getKey1());
                    card.authenticate(2, keyPackage.getKey2());
                    card.authenticate(3, keyPackage.getRr1_key3());
                } catch (Exception ex) {
                    throw new UIException("[Biometric] "+ex.getMessage(), ex);
                }
            }
        } catch (Exception ex2) {
            throw new TestFailedException("Test FAILED!");
        }
    }

    /**
     * Collects problems as strings instead of throwing; an empty list means the card passed. The
     * check stops early when RR0 is missing or KEY1 authentication fails, and any other exception
     * adds its message and ends the check.
     */
    public List<String> testCardStructure(byte[] key3) throws UIException, NFCCardException {
        // Select PICC
        List<String> errors = new ArrayList<>();
        try {
            card.selectApplication(0);

            // The vendor id must be 4; a mismatch is recorded but the check continues.
            if (card.getCardDetails().hwVendorID != 4) {
                errors.add("Not a DesfireEV1 Card !");
            }

            int[] appIds = card.getApplicationIDs();

            // Sorting is needed because binarySearch assumes ascending order.
            Arrays.sort(appIds);
            // RR0 Application must be exists !
            if (Arrays.binarySearch(appIds, EV1Helper.APP_RR0) < 0) {
                errors.add("RR0 App Missing !");
                return errors;
            } else {
                try {
                    // Test authorization
                    optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
                } catch (Exception ex) {
                    errors.add("App Authantication Failed !");
                    return errors;
                }
            }

            // Read under the RR0 KEY1 session opened above; exactly 32 ids are expected.
            int[] rr0_fileIds = card.getFileList();

            if (rr0_fileIds != null) {
                for (int id : rr0_fileIds) {
                }

                if (rr0_fileIds.length != 32) {
                    errors.add("Missing Files. [" + rr0_fileIds.length + "...31] !" );
                }

            } else {
                errors.add("All Files Are Missing !" );
            }
        } catch (Exception ex) {
            errors.add(ex.getMessage());
        }
        return errors;
    }

    /**
     * Throws at the first problem, checked in this order: PICC master key, RR0 keys, RR0 file
     * count and endpoint ids, then, with biometrics, the RR1 keys and the RR1 file count from the
     * storage-size rule.
     */
    public void testKeysAndFileCount(EV1Helper.KeyPackage keyPackage, OperationParams params)
            throws NFCCardException, TestFailedException, UIException {
        // Select PICC
        try {
            card.selectApplication(0);
            card.authenticate(0, keyPackage.getPicc());
        } catch (Exception ex) {
            throw new TestFailedException("Test Failed : Authentication PICC Master", ex);
        }

        DesfireManufacturingData cachedCardDetails = params.cachedCardDetails;

        if (cachedCardDetails == null) {
            throw new UIException("Missing Card Details Info As Parameter");
        }

        try {
            card.selectApplication(EV1Helper.APP_RR0);
            card.authenticate(1, keyPackage.getKey1());
            card.authenticate(2, keyPackage.getKey2());
            card.authenticate(3, keyPackage.getKey3());
            card.authenticate(4, keyPackage.getKey4());

            // The master key goes last, so getFileList below runs under the RR0 master session.
            card.authenticate(0, keyPackage.getRr0());
        } catch (Exception ex) {
            throw new UIException("[RR0] "+ex.getMessage(), ex);
        }

        // check for files 32 for rr0
        int[] fileIds = card.getFileList();

        if (fileIds != null) {

            // Besides the count, only the first and last ids are checked, so the list is taken to
            // be in ascending order.
            if (fileIds.length != 32) {
                throw new TestFailedException("Test Failed : RR0 File Count Wrong");
            } else if (fileIds[0] != 0 || fileIds[31] != 31) {
                throw new TestFailedException("Test Failed : RR0 File IDs are not correct");
            }
        } else {

            throw new TestFailedException("Test Failed : No Files under RR0");

        }
        //************************************************
        if (params.withBiometrics) {
            // Slot count by storage size, as in prePersonalizeCard; 0 means the size is not
            // supported.
            int x = 0;
            try {
                card.selectApplication(EV1Helper.APP_RR1);
                card.authenticate(1, keyPackage.getKey1());
                card.authenticate(2, keyPackage.getKey2());
                card.authenticate(3, keyPackage.getRr1_key3());
                card.authenticate(0, keyPackage.getRr1());
            } catch (Exception ex) {
                throw new UIException("[Biometric] "+ex.getMessage(), ex);
            }

            fileIds = card.getFileList();

            if (fileIds != null) {
                int cardStorageAsBytes = cachedCardDetails.getStorageSize();
                if (cardStorageAsBytes == 1024 * 4)
                    x = 4; // 4 sets, 8 files

                else if (cardStorageAsBytes == 1024 * 8)
                    x = 10; // 10 sets, 20 files

                if (x == 0)
                    throw new TestFailedException("Test Failed : Card memory ["+cardStorageAsBytes + "Bytes] Insufficient For Biometrics");

                // Two value files per slot plus the data file: 4 slots give 9 files, 10 slots give
                // 21.
                int len = x*2 + 1;
                if (fileIds.length != len) { // (4*2 + 1) 4 sets
                    throw new TestFailedException("Test Failed : RR1 files count["+fileIds.length+"] must be " + len);
                }
            } else {
                throw new TestFailedException("Test Failed : No [Biometric] Files under RR1");
            }
        }
    }

    /**
     * The most thorough test. It checks the vendor id, the applications and each key with its own
     * error message, then the RR0 file types and wallet initial values, then the RR1 keys and file
     * types. The vendor id comes from the cached details, not from a card read.
     */
    public void detailedTest(EV1Helper.KeyPackage keyPackage, OperationParams params) throws NFCCardException, UIException, TestFailedException {
        EventBus.getDefault().post(new NFCOperationStateEvent("Testing..."));
        DesfireEV1Card card = this.card;

        // Select PICC
        card.selectApplication(0);

        DesfireManufacturingData cachedCardDetails = params.cachedCardDetails;

        if (cachedCardDetails == null) {
            throw new UIException("Missing Card Details Info As Parameter");
        }

        if (cachedCardDetails.hwVendorID != 4) {
            throw new TestFailedException("Test Failed : Wrong vendor ID : " + cachedCardDetails.hwVendorID);
        }

        try {
            card.selectApplication(0);
            card.authenticate(0, keyPackage.getPicc());
        } catch (Exception ex) {
            throw new TestFailedException("Test Failed : Authentication PICC Master", ex);
        }

        // Listed while the PICC master is authenticated.
        int[] appIds = card.getApplicationIDs();

        boolean rr0_found = false, rr1_found = false;

        if (appIds.length == 0) {
            throw new TestFailedException("Test Failed : No Application on PICC");
        } else {
            for (int id : appIds) {

                if (id == EV1Helper.APP_RR0)
                    rr0_found = true;
                if (id == EV1Helper.APP_RR1)
                    rr1_found = true;
            }
        }

        // RR1 is only required later, when params.withBiometrics is set.
        if (!rr0_found) {
            throw new TestFailedException("Test Failed : No RR0 on PICC");
        }

        // authentication..............................
        card.selectApplication(EV1Helper.APP_RR0);

        try {
            card.authenticate(0, keyPackage.getRr0());
        } catch (Exception ex) {
            throw new TestFailedException("Test Failed : Authentication RR0 Master", ex);
        }
        try {
            card.authenticate(1, keyPackage.getKey1());
        } catch (Exception ex) {
            throw new TestFailedException("Test Failed : Authentication RR0 KEY1", ex);
        }
        try {
            card.authenticate(2, keyPackage.getKey2());
        } catch (Exception ex) {
            throw new TestFailedException("Test Failed : Authentication RR0 KEY2", ex);
        }
        try {
            card.authenticate(3, keyPackage.getKey3());
        } catch (Exception ex) {
            throw new TestFailedException("Test Failed : Authentication RR0 KEY3", ex);
        }
        try {
            card.authenticate(4, keyPackage.getKey4());
        } catch (Exception ex) {
            throw new TestFailedException("Test Failed : Authentication RR0 KEY4", ex);
        }

        // check for files 32 for rr0
        int[] fileIds = card.getFileList();

        if (fileIds != null) {

            if (fileIds.length != 32) {
                throw new TestFailedException("Test Failed : RR0 File Count Wrong");
            }
        } else {
            throw new TestFailedException("Test Failed : RR0 File Count Wrong");
        }

        DesfireFileSettings fileSettingsClass;
        // Positions 0 to 2 must be type 0 or 1, position 3 type 4, and positions 4 to 31 type 2.
        // These match the kinds of files createRR0Application creates at those ids.
        for (int i = 0; i <= 2; ++i) {

            fileSettingsClass = card.getFileSettings(fileIds[i]);
            if (fileSettingsClass.fileType != 1 && fileSettingsClass.fileType != 0) {
                throw new TestFailedException("Test Failed : RR0 File[0-2] Wrong File Type");
            }
        }

        fileSettingsClass = card.getFileSettings(fileIds[3]);
        if (fileSettingsClass.fileType != 4) {
            throw new TestFailedException("Test Failed : RR0 File[3] Wrong File Type");
        }

        for (int i = 4; i < 32; ++i) {
            fileSettingsClass = card.getFileSettings(fileIds[i]);

            if (fileSettingsClass.fileType != 2) {
                throw new TestFailedException("Test Failed : RR0 File["+i+"] Wrong File Type");
            }

            // Wallet files 4 to 25 are readable with KEY1 and credit files 26 to 31 with KEY4, per
            // the access rights in createRR0Application, so the key switches at 26.
            if (i < 26) {
                card.authenticate(1, keyPackage.getKey1());
            } else {
                card.authenticate(4, keyPackage.getKey4());
            }

            // Reads by file id i, so positions and ids are taken to coincide.
            byte[] data = card.readValueFile(i, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
            if ((data != null) && (data.length > 0)) {
                // 1000000000 is the value every wallet gets at creation, so any spent or credited
                // wallet fails here. An empty read result is skipped.
                if (com.mivivex.nfc.Utils.byteArrayToInt(data) != 1000000000) {
                    throw new TestFailedException("Test Failed : RR0 File["+i+"] Wrong Initial Value");
                }
            }
        }

        if (params.withBiometrics) {
            if (!rr1_found) {
                throw new TestFailedException("Test Failed : No RR1 [Biometric] on PICC");
            }

            card.selectApplication(EV1Helper.APP_RR1);

            try {
                card.authenticate(1, keyPackage.getKey1());
            } catch (Exception ex) {
                throw new TestFailedException("Test Failed : Authentication RR1 KEY1", ex);
            }
            try {
                card.authenticate(2, keyPackage.getKey2());
            } catch (Exception ex) {
                throw new TestFailedException("Test Failed : Authentication RR1 KEY2", ex);
            }
            try {
                card.authenticate(3, keyPackage.getRr1_key3());
            } catch (Exception ex) {
                throw new TestFailedException("Test Failed : Authentication RR1 KEY3", ex);
            }

            try {
                card.authenticate(0, keyPackage.getRr1());
            } catch (Exception ex) {
                throw new TestFailedException("Test Failed : Authentication RR1 Master", ex);
            }

            fileIds = card.getFileList();

            if (fileIds != null) {
                int cardStorageAsBytes = cachedCardDetails.getStorageSize();
                int x = 0;
                if (cardStorageAsBytes == 1024 * 4)
                    x = 4; // 4 sets, 8 files

                else if (cardStorageAsBytes == 1024 * 8)
                    x = 10; // 10 sets, 20 files

                if (x == 0)
                    throw new TestFailedException("Test Failed : Card memory [" + cardStorageAsBytes + "Bytes] Insufficient For Biometrics");
                int len = x*2 + 1;
                if (fileIds.length != len) { // (4*2 + 1) 4 sets
                    throw new TestFailedException("Test Failed : RR1 files count["+fileIds.length+"] must be "+ len);
                }

                for (int i=0; i< fileIds.length; i++) {
                    DesfireFileSettings fileSettings = card.getFileSettings(fileIds[i]);
                    // The last file in the list must be the data file (type 0), and every file
                    // before it a value file (type 2). This is the layout createRR1Application
                    // builds.
                    if (i == fileIds.length-1) { // last one data file, others signatures
                        if (fileSettings.fileType != 0) {
                            throw new TestFailedException("Test Failed : RR1 Biometric Data File["+i+"] type is wrong");
                        }
                    } else {
                        if (fileSettings.fileType != 2) {
                            throw new TestFailedException("Test Failed : RR1 Biometric Signature File["+i+"] type is wrong");
                        }
                    }
                }
            } else {
                throw new TestFailedException("Test Failed : No [Biometric] Files under RR1");
            }
        }
    }

    /**
     * With the hardware check, the UID is requested from the card. Without it, the UID comes from
     * card.getCardDetails() after selecting PICC level, and that select clears the tracked key
     * when the selection changes.
     */
    @Override
    public byte[] readNFCCardUID(boolean doHardwareCheck) throws NFCCardException {
        if (doHardwareCheck) {
            return card.getCardUID();
        } else {
            optimizedSelectApp(0);
            return card.getCardDetails().uid;
        }
    }

    /**
     * Both vendor credentials come from one cached parse of file 2; a non-vendor card throws
     * NotVendorCardException.
     */
    @Override
    public String readVendorUsername() throws NotVendorCardException, NFCCardException {
        return readFile2AsVendor().getUsername();
    }

    @Override
    public String readVendorPassword() throws NotVendorCardException, NFCCardException {
        return readFile2AsVendor().getPassword();
    }

    /**
     * Card type, version, chip id extension, beneficiary id and PIN each read one field of the
     * cached file 1.
     */
    @Override
    public CardType readCardType() throws NFCCardException {
        return readFile1().getCardType();
    }

    @Override
    public int readCardVersion() throws NFCCardException {
        return readFile1().getVersion();
    }

    @Override
    public String internalReadChipIdExtension() throws NFCCardException {
        return readFile1().getCardIdExt();
    }

    @Override
    public String readFullName(String userPin) throws NFCCardException {
        return readFile0().getFullName();
    }

    @Override
    public UUID readBeneficiaryCardId() throws NFCCardException {
        return readFile1().getBeneficiaryCardId();
    }

    @Override
    public String readPinCode() throws NFCCardException {
        return readFile1().getDefaultPinCode();
    }

    /**
     * Builds a snapshot of RR1. It lists the files, derives the slot count and data file id from
     * the number of value files, and scans slot pairs for the first empty one. It then reads the
     * whole data file and parses one entry per used slot. Throws AppDoesNotExistOnCardException
     * without RR1, and BiometricDataException with code 20 for no files or 30 when the expected
     * data file is missing or not type 0.
     */
    @Override
    public BiometricsMetaData readBiometricsMetaData() throws NFCCardException, AppDoesNotExistOnCardException, BiometricDataException {
        BiometricsMetaData md = new BiometricsMetaData();
        // The application list is read at PICC level, so that level is selected first;
        // getSimpleAppInfo then leaves RR1 selected.
        optimizedSelectApp(0);

        md.appInfo = getSimpleAppInfo(EV1Helper.APP_RR1);
        md.chipID = getChipId();
        md.chipIDExt = readChipIdExtension();

        if (md.appInfo == null) {
            throw new AppDoesNotExistOnCardException();
        } else {
            if (md.appInfo.getFileCount() == 0)
                throw new BiometricDataException("Biometric files are missing. 0 File", 20);

            // signature value files come in pairs, the data file follows them
            md.maxNumberOfBiometrics = md.appInfo.getFileCount((byte) 2) / 2;
            // The data file takes the id right after the last value file: with 8 value files (ids
            // 0 to 7) it is file 8, and there are 4 slots.
            md.biometricDataSlotFileId = md.appInfo.getFileCount((byte) 2);

            SimpleAppInfo.SimpleFileInfo fileInfo = md.appInfo.getFileInfo(md.biometricDataSlotFileId);
            if (fileInfo == null || fileInfo.fileType != 0) {
                throw new BiometricDataException("File with id[" + md.biometricDataSlotFileId + "] is not Data File type", 30);
            }

            // search for slots one by one signatures to collect used biometrics
            boolean findAvailableSlot = true;
            int i =0;
            // Every slot is read, but only those before the first empty slot are counted. Example:
            // used, used, empty, used gives currentAvailableSlot 2 and numberOfActiveSlots 2, so
            // the fourth entry is neither counted nor parsed.
            for (i = 0; i < md.maxNumberOfBiometrics; i++) {

                // Slot i owns files 2i and 2i+1.
                final int idx = i * 2;

                SimpleAppInfo.SimpleFileInfo leftFileInfo = md.appInfo.getFileInfo(idx);
                SimpleAppInfo.SimpleFileInfo rightFileInfo = md.appInfo.getFileInfo(idx + 1);
                // Also stores each file's current value in its SimpleFileInfo.
                boolean areEmpty = areSignaturesEmpty(leftFileInfo, rightFileInfo);

                // currentAvailableSlot stays -1 when every slot is used, and the writer then
                // refuses the new entry.
                if (findAvailableSlot) {
                    if (areEmpty) {
                        findAvailableSlot = false;
                        md.currentAvailableSlot = i;
                    } else {
                        md.numberOfActiveSlots++;
                    }
                }
            }

            // read biometrics data file
            optimizedAuth(EV1Helper.APP_RR1, EV1Helper.EV1Key.KEY1);
            // Reads the whole data file at once, under KEY1, which holds read access on it.
            ByteBuffer dataBuffer = ByteBuffer.wrap(card.readData(md.biometricDataSlotFileId, 0, (
                    int)fileInfo.fileSize, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED));
            // Entries are packed back to back from offset 0, and each parse advances the buffer.
            // Running out of bytes before the expected count means the slot count and the data
            // disagree.
            for(i=0;i<md.numberOfActiveSlots;i++) {
                try {
                    CardBiometricData item = CardBiometricData.fromByteArray(dataBuffer);

                    md.existingBiometricsData.add(item);
                }catch(EOFException e) {
                    throw new IllegalStateException("Expected slot count : "+md.numberOfActiveSlots+", Failed at["+i+"], "+e.getMessage(), e);
                }
            }

            // The buffer position after the last parse is where the next entry starts; with no
            // active slots it is 0.
            md.biometricDataSlotOffset = dataBuffer.position();
        }

        return md;
    }

    /**
     * Persists the given biometrics info on card.
     */
    @Override
    public void setEmbeddedBiometricData(BiometricsMetaData metaData, CardBiometricData newData)
            throws CardDataTamperedException, AppDoesNotExistOnCardException, BiometricDataException, NFCCardException, NullCardAuthenticationKeyException, NegativeValueException {

        if (newData == null) {
            throw new IllegalArgumentException("Biometric data cannot be null");
        }

        // first make sure freshly read meta data match exactly existing one
        BiometricsMetaData freshlyRead = readBiometricsMetaData();
        // Re-reading the card catches changes made since the snapshot, such as another entry
        // written into the same slot. Any difference in slot numbers or chip ids aborts with
        // CardDataTamperedException.
        if(!freshlyRead.equals(metaData)) {
            throw new CardDataTamperedException("Card data is tempered during operation. Please restart operation");
        }

        // make sure I can write
        if(metaData.currentAvailableSlot < 0 || !metaData.hasSpaceFor(newData.getTotalSize())) {
            // Fails when every slot is used (slot -1) or the entry's total size exceeds the bytes
            // left after the offset.
            throw new BiometricDataException("There is no space left for the new biometric entry", 10);
        }

        // Checked before any write, so a missing KEY2 stops the operation with nothing changed on
        // the card.
        if(null == EV1Helper.EV1Key.KEY2.getKey()) {
            throw new NullCardAuthenticationKeyException("Missing Key#2", 2, 1);
        }
        // Slot k signs into files 2k and 2k+1; for example, slot 2 uses files 4 and 5.
        final int signatureIdBase = metaData.currentAvailableSlot*2;

        byte[] rawNewData = newData.toByteArray();
        // This int hash is what sign encodes into the two value files and what checkSignature
        // compares against.
        int hash = newData.calculateSHA256();
        optimizedAuth(EV1Helper.APP_RR1, EV1Helper.EV1Key.KEY2);
        card.writeData(
                (byte) metaData.biometricDataSlotFileId,
                metaData.biometricDataSlotOffset,
                rawNewData.length,
                rawNewData,
                DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED
        );

        // sign switches the session to KEY1 through optimizedAuth for its debits.
        sign(signatureIdBase, signatureIdBase+1, hash);

        card.commitTransaction();
    }

    /**
     * A slot is empty only when both files are at Integer.MAX_VALUE. That is the initial value set
     * by generateSignatureFileSpec and the value restored by resetBiometricSignature. The values
     * read are also stored into the passed SimpleFileInfo objects.
     */
    private boolean areSignaturesEmpty(SimpleAppInfo.SimpleFileInfo leftFileInfo,
                                       SimpleAppInfo.SimpleFileInfo rightFileInfo)
                                throws NFCCardException {
        // Selects RR1 and opens KEY1 once; calls for later slots reuse the tracked session.
        optimizedAuth(EV1Helper.APP_RR1, EV1Helper.EV1Key.KEY1);
        leftFileInfo.currentValue = card.getValue(leftFileInfo.id, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
        rightFileInfo.currentValue = card.getValue(rightFileInfo.id, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        return leftFileInfo.currentValue == Integer.MAX_VALUE && rightFileInfo.currentValue == Integer.MAX_VALUE;
    }

    /**
     * Returns null when appId is not among the card's applications. Otherwise it selects the app,
     * reads every file's settings, and records id, type and a size whose meaning depends on the
     * type. Callers select PICC level beforehand, and the app stays selected afterwards.
     */
    public SimpleAppInfo getSimpleAppInfo(int appId) throws NFCCardException {
        int[] allApps = card.getApplicationIDs();

        for (int currentAppId : allApps) {
            if (appId == currentAppId) {
                SimpleAppInfo returnValue = new SimpleAppInfo(currentAppId);
                optimizedSelectApp(currentAppId);
                for (int id : card.getFileList()) {
                    DesfireFileSettings settings = card.getFileSettings(id);

                    SimpleAppInfo.SimpleFileInfo file = new SimpleAppInfo.SimpleFileInfo();
                    file.id = id;
                    file.fileType = settings.fileType;

                    // Read file settings and see if it is of any known type
                    switch (settings.fileType) {
                        // Types 0 and 1 report their byte size.
                        case 0:
                        case 1:
                            DesfireFileSettings.StandardDesfireFileSettings tmpsettings = (DesfireFileSettings.StandardDesfireFileSettings) settings;
                            file.fileSize = tmpsettings.fileSize;
                            break;

                        case 2:
                            DesfireFileSettings.ValueDesfireFileSettings vsettings = (DesfireFileSettings.ValueDesfireFileSettings) settings;
                            // Value files report upper minus lower limit, computed as long. A
                            // signature file spanning Integer.MIN_VALUE to Integer.MAX_VALUE gives
                            // 4294967295; a wallet gives 1000000000.
                            file.fileSize = (long) vsettings.upperLimit - vsettings.lowerLimit;
                            break;

                        case 3:
                        case 4:
                            DesfireFileSettings.RecordDesfireFileSettings rsettings = (DesfireFileSettings.RecordDesfireFileSettings) settings;
                            // Record files report the size of one record, for example 40 for the
                            // log, not the total.
                            file.fileSize = rsettings.recordSize;
                            break;
                    }

                    // Files of any other type keep fileSize 0 and are still added.
                    returnValue.addSimpleFileInfo(file);
                }

                return returnValue;
            }
        }

        return null;
    }

    /**
     * Writes a beneficiary's file 0 (name), file 1 (ids, type, PIN, version) and zeros to file 2.
     * The version is read from the card's file 1 before the KEY2 session opens; reading it
     * afterwards would switch the session to KEY1 before the writes. All three cache ids are
     * dropped at the end, and no commit is issued here.
     */
    @Override
    public void personalizeCard(String fullName, String cardIdExt, UUID beneficiaryCardId, String pinCode) throws NFCCardException {
        EV1Meta0 f0 = new EV1Meta0();
        f0.setFullName(fullName);

        EV1Meta1 f1 = new EV1Meta1();
        f1.setBeneficiaryCardId(beneficiaryCardId);
        f1.setCardIdExt(cardIdExt);
        f1.setCardType(CardType.BeneficiaryCard);
        f1.setPinCode(pinCode, 0);
        f1.setVersion((byte) readCardVersion());

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY2);
        byte[] rawBytes = f0.toByteArray();
        // File 0 goes in plain mode and files 1 and 2 fully enciphered, matching the communication
        // setting each file was created with.
        card.writeData((byte) 0, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.PLAIN);

        rawBytes = f1.toByteArray();
        card.writeData((byte) 1, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        // Writes 64 zero bytes over file 2, clearing any earlier vendor credentials.
        rawBytes = file0And2InitialData.array();
        card.writeData((byte) (byte) 2, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        // invalidate
        fileCache.remove(0);
        fileCache.remove(1);
        fileCache.remove(2);
    }

    /**
     * Same write sequence as personalizeCard, except that file 1 only sets type and version and
     * file 2 carries the vendor username and password.
     */
    @Override
    public void personalizeVendorCard(String fullName, String username, String password) throws NFCCardException {
        EV1Meta0 f0 = new EV1Meta0();
        f0.setFullName(fullName);

        EV1Meta1 f1 = new EV1Meta1();
        f1.setCardType(CardType.VendorCard);
        f1.setVersion((byte) readCardVersion());

        EV1Meta2Vendor f2Vendor = new EV1Meta2Vendor();
        f2Vendor.setUsername(username);
        f2Vendor.setPassword(password);

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY2);
        byte[] rawBytes = f0.toByteArray();
        card.writeData((byte) 0, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.PLAIN);

        rawBytes = f1.toByteArray();
        card.writeData((byte) 1, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        rawBytes = f2Vendor.toByteArray();
        card.writeData((byte) 2, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        // invalidate
        fileCache.remove(0);
        fileCache.remove(1);
        fileCache.remove(2);
    }

    /**
     * Resets a card to its blank personalised state. The server must first return two 16-byte
     * keys. Only then are the biometrics destroyed, the log cleared, files 0 to 2 reset and every
     * wallet returned to 1000000000, before a final commit. Any server or validation failure
     * throws before card data is changed.
     */
    @Override
    public void destroyCardPersonalizationData() throws UIException, NFCCardException {

        // Opens the KEY2 session first; readBeneficiaryCardId may then switch to KEY1 when file 1
        // is not cached.
        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY2);
        final UUID bcid = readBeneficiaryCardId();

        // talk to the server
        AsyncTaskResult<CardResetResponse> result = null;
        try {
            // The server call runs on the task's worker thread while this thread blocks on get
            // with a 20-second limit. Exceptions inside the call are returned in the result rather
            // than thrown, and are sorted out below.
            AsyncTask<Void, Void, AsyncTaskResult<CardResetResponse>> task = new AsyncTask<Void, Void, AsyncTaskResult<CardResetResponse>>() {
                protected AsyncTaskResult<CardResetResponse> doInBackground(Void... arg0) {
                    try {
                        // Sends the beneficiary id as a string (null when absent), the chip id and
                        // its extension. The reply carries the keys used for the biometric and
                        // wallet steps.
                        CardResetResponse response = ((HttpWebServiceUtils) ((RedRoseApp) getContext().getApplication()).getWebServiceUtils(false))
                                .resetCardAndGetDiversifiedKeys4(bcid == null ? null : bcid.toString(), getChipId(), readChipIdExtension());
                        return new AsyncTaskResult<CardResetResponse>(response);
                    } catch (Exception e) {
                        return new AsyncTaskResult<CardResetResponse>(e);
                    }
                }
            };

            // launch task, wait until result, timeout
            result = task.execute().get(20, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            throw new RuntimeException("InterruptedException: "+ex.getMessage(), ex);
        } catch (ExecutionException ex) {
            throw new RuntimeException("ExecutionException: "+ex.getMessage(), ex);
        } catch(TimeoutException ex) {
            //timeout, offline?
            throw new UIException(getContext().getString(R.string.device_must_be_online_to_reset_card), ex);
        }

        // check errors and throw corresponding exceptions
        if (result.getError() != null) {
            // Maps the worker's failure: card errors and UIException pass through, IOException is
            // reported as offline, AuthenticationException asks for a new login, and anything else
            // becomes a RuntimeException.
            if (result.getError() instanceof NFCCardException) {
                throw (NFCCardException) result.getError();
            } else if (result.getError() instanceof IOException) {
                throw new UIException(getContext().getString(R.string.device_must_be_online_to_reset_card), result.getError());
            } else if (result.getError() instanceof AuthenticationException) {
                throw new UIException(getContext().getString(R.string.authentication_error_please_logout_and_relogin));
            } else if (result.getError() instanceof UIException) {
                throw (UIException) result.getError();
            } else {
                throw new RuntimeException(result.getError().getMessage(), result.getError());
            }
        }

        // no errors, result ok
        // check if result is null some how -->> just in case
        CardResetResponse serverResponse = result.getResult();

        // Both keys must be present and exactly 16 bytes long; otherwise the reset stops with
        // nothing written.
        if (serverResponse == null) {
            throw new RuntimeException("Server response is null");
        } else if (serverResponse.diversifiedKey3 == null || serverResponse.diversifiedRR1Key3 == null) {
            throw new RuntimeException("Missing server response data");
        } else if (serverResponse.diversifiedKey3.length != 16 ||
                serverResponse.diversifiedRR1Key3.length != 16) {
            throw new RuntimeException("Wrong server response data");
        } else {
            // this is it, we have the keys, lets reinit card

            // 1.- destroy biometric
            destroyBiometricData(serverResponse);

            // 2.- clear logs
            //     requires key1
            optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
            // The cached log list is dropped right after, so the next read sees the cleared log.
            card.clearRecordFile((byte) 3);
            fileCache.remove(3);

            // 3.- reset meta files
            //     requires key2

            // authenticate for optimized code
            optimizedAuth(
                    EV1Helper.APP_RR0,
                    EV1Helper.EV1Key.KEY2
            );

            // Files 0 and 2 get 64 zero bytes and file 1 gets its template; cache ids 0 to 2 are
            // dropped afterwards.
            byte[] rawBytes = file0And2InitialData.array(); //0
            card.writeData((byte) 0, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.PLAIN);

            rawBytes = file1InitialData.array(); //1
            card.writeData((byte) 1, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

            rawBytes = file0And2InitialData.array(); // 2
            card.writeData((byte) (byte) 2, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

            // invalidate
            fileCache.remove(0);
            fileCache.remove(1);
            fileCache.remove(2);

            // 4.- revert wallets to initial value
            //     requires key3
            EV1Helper.EV1Key diversifiedKey3 = new EV1Helper.EV1Key(EV1Helper.EV1Key.KEY3);
            diversifiedKey3.setDiversifiedKey(serverResponse.diversifiedKey3);
            optimizedAuth(EV1Helper.APP_RR0, diversifiedKey3);

            // revert all 22 wallets
            for (int i = 0; i < getNumWallets(); i++) {
                // Wallet index i maps to file i+4, so files 4 to 25 are reset.
                resetWallet(i + 4, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
            }

            // revert all credit wallets
            for (int i = 0; i < getNumCreditWallets(); i++) {
                // Credit index i maps to file i+22+4, so files 26 to 31 are reset.
                resetWallet(i + getNumWallets() + 4, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
            }

            // One commit covers the log clear, the meta writes and the wallet changes made after
            // destroyBiometricData.
            commit();
        }
    }

    /**
     * Puts every RR1 signature file back to Integer.MAX_VALUE (empty) and overwrites the data file
     * with zeros. Does nothing when the card has no RR1. The server's RR1 key3 is used for the
     * value files and KEY2 for the data file, and commit runs only when a signature value changed.
     */
    private void destroyBiometricData(CardResetResponse response) throws NFCCardException {
        SimpleAppInfo rr1 = null;
        boolean changed = false;

        optimizedSelectApp(0);

        // get biometric previous data in order to destroy
        rr1 = getSimpleAppInfo(EV1Helper.APP_RR1);

        if (rr1 != null) {
            EV1Helper.EV1Key rr1Key3 = new EV1Helper.EV1Key(EV1Helper.EV1Key.KEY3_RR1);
            rr1Key3.setDiversifiedKey(response.diversifiedRR1Key3);
            optimizedAuth(EV1Helper.APP_RR1, rr1Key3);

            SimpleAppInfo.SimpleFileInfo dataFile = null;
            // getFiles returns files by ascending id, so signatures are processed in order; the
            // last type-0 file seen is kept as the data file.
            for (SimpleAppInfo.SimpleFileInfo fileInfo : rr1.getFiles()) {
                if (fileInfo.fileType == 2) {
                    // only reset on signature slots
                    changed |= resetBiometricSignature(fileInfo.id, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
                } else if(fileInfo.fileType == 0) {
                    dataFile = fileInfo;
                }
            }

            // data slot in one file, but in multiple slots
            if(dataFile != null) {
                optimizedAuth(EV1Helper.APP_RR1, EV1Helper.EV1Key.KEY2);
                // Zero buffer sized to the whole data file, written from offset 0.
                byte[] data = new byte[(int) dataFile.fileSize];
                Arrays.fill(data, (byte) 0);
                card.writeData((byte) dataFile.id, 0, (int)dataFile.fileSize, data,
                        DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED
                );
            }

            if (changed) {
                commit();
            }
        }
    }

    /**
     * Credits the file up to Integer.MAX_VALUE in chunks, since one credit takes an int. From -5
     * the gap is 2147483652: one credit of 2147483647, then one of 5. From Integer.MIN_VALUE the
     * gap 4294967295 takes two full credits and a credit of 1. Returns whether any credit was
     * sent.
     */
    private boolean resetBiometricSignature(int fileId, DesfireProtocol.CommunicationSettings comSettings) throws NFCCardException {
        int curValue = card.getValue(fileId, comSettings);

        if (curValue < Integer.MAX_VALUE) {
            long amountToIncrementBy = 0;

            // The gap is computed in long so that MAX minus a negative value cannot overflow.
            if (curValue >= 0) {
                amountToIncrementBy = ((long) Integer.MAX_VALUE) - curValue;
            } else {
                amountToIncrementBy = Math.abs((long) curValue) + ((long) Integer.MAX_VALUE); // value + 2147483647
            }

            boolean xchanged = false;
            while (amountToIncrementBy > 0) {
                xchanged = true;
                if (amountToIncrementBy > ((long) Integer.MAX_VALUE)) {
                    card.credit(fileId, Integer.MAX_VALUE, comSettings);
                    amountToIncrementBy = amountToIncrementBy - Integer.MAX_VALUE;
                } else {
                    int value = (int) amountToIncrementBy;
                    card.credit(fileId, value, comSettings);
                    amountToIncrementBy = 0;
                }
            }
            return xchanged;
        }
        return false;
    }

    /**
     * Moves the value to 1000000000 with a single credit or debit. For example, 999999000 is
     * credited by 1000 and 1000000250 is debited by 250. Returns false when the value is already
     * there.
     */
    private boolean resetWallet(int fileId, DesfireProtocol.CommunicationSettings comSettings) throws NFCCardException {
        int initialValue = 1000000000;
        // if current value is less, increment
        int curValue = card.getValue(fileId, comSettings);
        boolean changed = true;

        if (curValue < initialValue) {
            int amountToIncrementBy = initialValue - curValue;
            card.credit(fileId, amountToIncrementBy, comSettings);
        } else if (curValue > initialValue) {
            int amountToDecrementBy = curValue - initialValue;
            card.debit(fileId, amountToDecrementBy, comSettings);
        } else {
            // no need to reset
            changed = false;
        }

        // invalidate
        fileCache.remove(fileId);


        return changed;
    }

    @Override
    public int getNumWallets() {
        return this.numWallets;
    }

    @Override
    public int getNumCreditWallets() {
        return this.numCreditWallets;
    }

    @Override
    public int readWalletValue(int walletId) throws NFCCardException {
        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
        return card.getValue(walletId + 4, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
    }

    /**
     * Only checks whether the KEY4 constant has key material available; no card access.
     */
    @Override
    public boolean canAccessCreditWallets() {
        return EV1Helper.EV1Key.KEY4.isKeyAvailable();
    }

    @Override
    public int readCreditWalletValue(int creditWalletId) throws NFCCardException {
        // Credit index 0 maps to file 26 and index 5 to file 31.
        int fileId = creditWalletId + getNumWallets() + 4;
        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY4);
        return card.getValue(fileId, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
    }

    /**
     * Debits wallet file walletId+4 under KEY1, and an amount of zero passes the check. Nothing is
     * committed here, so it is up to the caller to call commit or rollback.
     */
    @Override
    public void decrement(int walletId, int amount) throws NegativeValueException, NFCCardException {
        if (amount < 0)
            throw new NegativeValueException("Cannot decrement a negative value");

        int fileId = walletId + 4;

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
        card.debit(fileId, amount, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        // invalidate cache
        fileCache.remove(fileId);

    }

    /**
     * Debits one RR1 signature file under RR1 KEY1; sign reaches it through
     * decrementForFingerPrint.
     */
    private void decrementForFingerprintSignature(int fileId, int amount) throws NegativeValueException, NFCCardException {
        if (amount < 0)
            throw new NegativeValueException("Cannot decrement a negative value");

        optimizedAuth(EV1Helper.APP_RR1, EV1Helper.EV1Key.KEY1);
        card.debit(fileId, amount, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        // invalidate cache
        fileCache.remove(fileId);
    }

    /**
     * Debits credit wallet file creditWalletId+22+4 under KEY4; nothing is committed here.
     */
    @Override
    public void decrementCredit(int creditWalletId, int amount) throws NFCCardException {
        int fileId = creditWalletId + getNumWallets() + 4;

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY4);
        card.debit(fileId, amount, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        // invalidate cache
        fileCache.remove(fileId);
    }

    /**
     * Only cards whose file 1 type is BeneficiaryCard keep a log.
     */
    @Override
    public boolean supportsTransactionLogging() throws NFCCardException {
        return readCardType() == CardType.BeneficiaryCard;
    }


    /**
     * Builds a log entry whose id is one above the highest stored id, appends it to the cyclic
     * record file 3 under KEY1, and drops the cached log. The id is cast to short, so after 32767
     * the next id is -32768. A null date becomes the current time. No commit is issued here.
     */
    @Override
    public SmartCardTransactionLog2 logTransaction(
            String deviceUID,
            UUID shopKeeperId,
            Date deviceDate,
            int amount,
            int activityNumericId)
            throws NFCCardException, IOException {
        SmartCardTransactionLog2 log = new SmartCardTransactionLog2();

        short nextId = (short) (1+readLastTransactionID());

        log.setId(nextId);
        log.setShopKeeperId(shopKeeperId);

        if(deviceDate == null)
            deviceDate = new Date(System.currentTimeMillis());
        log.setDate(deviceDate);
        log.setAmount(amount);
        log.setActivityNumericId(activityNumericId);
        log.setDeviceUID(deviceUID);

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
        card.writeRecord(3, 0,
                log.toByteArray(),
                DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED
        );

        // invalidate
        fileCache.remove(3);

        return log;
    }

    /**
     * Parses only version-2 records (first byte 2) from the raw log, keeping card order. A record
     * that repeats the id of the entry just before it gets a new id from 30000 upward: ids 5, 5,
     * 5, 6 become 5, 30000, 30001, 6. Only back-to-back repeats are renumbered, and numbering
     * restarts at 30000 on each call.
     */
    @Override
    public List<SmartCardTransactionLog2> readTransactionHistory() throws NFCCardException, IOException {
        List<SmartCardTransactionLog2> history = new ArrayList<>();

        final List<byte[]> bh = readRawTransactionHistory();

        for (byte[] r : bh) {
            if (r[0] == 2) {
                history.add(SmartCardTransactionLog2.fromByteArray(r));
            } else {
                NFCReceiverActivity.logger.debug("Unknown version ( " + r[0] + ") encountered, ignoring.");
            }
        }

        // assign ids to entris with similar ids
        short lastId = -1;
        short counter = 30000;
        for (int i = 0; i < history.size(); i++) {
            short currentId = history.get(i).getId();
            if (currentId == lastId) {
                history.get(i).setId((short) counter++);
            } else {
                lastId = currentId;
            }
        }

        return history;
    }

    /**
     * Returns the cached list when present. Otherwise it reads record file 3 under KEY1, cuts the
     * data into 40-byte records and caches the result, including an empty list when the file has
     * no records. A trailing piece shorter than 40 bytes ends the parse with a warning. The cached
     * list itself is what callers receive.
     */
    @Override
    public List<byte[]> readRawTransactionHistory() throws NFCCardException, IOException {
        List<byte[]> history = (List<byte[]>) fileCache.get(3);

        if (null != history) {
            return history;
        }

        history = new ArrayList<>();

        optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);
        // The settings give the current record count, so readAllRecords is skipped on an empty
        // log.
        DesfireFileSettings.RecordDesfireFileSettings fileSettings = (DesfireFileSettings.RecordDesfireFileSettings) card.getFileSettings(3);

        if (fileSettings.curRecords > 0) {
            byte[] records = card.readAllRecords(3);

            ByteArrayInputStream recordsStream = new ByteArrayInputStream(records);
            byte[] tmpRec;
            tmpRec = new byte[40];

            int n;

            // read returns -1 at the end of the stream and a short count for a trailing partial
            // record.
            while ((n = recordsStream.read(tmpRec)) > 0) {
                if (n != 40) {
                    // broken transaction log.
                    NFCReceiverActivity.logger.warn("Broken transaction log. Ignoring...");
                    break;
                } else {
                    history.add(tmpRec);
                    // A fresh buffer per record, because the list keeps the array just added;
                    // reusing one buffer would make every entry hold the same bytes.
                    tmpRec = new byte[40];
                }
            }
        }

        fileCache.put(3, history);

        return history;
    }

    /**
     * Highest id over version 1 and 2 records, or 0 when there are none, so the first logged entry
     * gets id 1. The id is the big-endian short right after the version byte.
     */
    public short readLastTransactionID() throws IOException, NFCCardException {
        short lastId = 0;

        final List<byte[]> bh = readRawTransactionHistory();

        for (byte[] r : bh) {
            ByteBuffer rawLogs = ByteBuffer.wrap(r);
            byte version = rawLogs.get();
            if (version == 1 || version == 2) {
                short id = rawLogs.getShort();

                if (id > lastId)
                    lastId = id;
            } else {
                NFCReceiverActivity.logger.debug("Unknown version ( " + version + ") encountered, ignoring.");
            }
        }

        return lastId;
    }

    /**
     * Returns the last entry in card order, or null when the log is empty or holds no version-2
     * records.
     */
    @Override
    public SmartCardTransactionLog2 readLastTransaction() throws IOException, NFCCardException {
        List<SmartCardTransactionLog2> transactions = readTransactionHistory();

        if (transactions.size() > 0)
            return transactions.get(transactions.size() - 1);

        return null;
    }

    /**
     * Delegates to commitTransaction. decrement, decrementCredit, logTransaction and the
     * personalise methods leave this call to their callers.
     */
    @Override
    public void commit() throws NFCCardException {
        card.commitTransaction();
    }

    /**
     * Discards pending changes through abortTransaction.
     */
    @Override
    public void rollback() throws NFCCardException {
        card.abortTransaction();
    }

    /**
     * Throws IOException unless RR0 exists and the UID read from the card, after RR0 KEY1
     * authentication, equals the UID from the manufacturing data.
     */
    @Override
    public void checkRedRoseCardForm() throws NFCCardException, IOException {
        boolean rr0_present = Arrays.binarySearch(card.getApplicationIDs(), EV1Helper.APP_RR0) >= 0;
        if (!rr0_present) {
            throw new IOException(getContext().getString(R.string.not_a_valid_card));
        } else {

            optimizedAuth(EV1Helper.APP_RR0, EV1Helper.EV1Key.KEY1);

            if (!Arrays.equals(card.getCardUID(), cardDetails.uid))
                throw new IOException(getContext().getString(R.string.not_a_valid_card));
        }
    }

    /**
     * Creates RR0 while the PICC master session from formatCard is open: first the application
     * with AES keys 0 to 4, then all 32 files, then their initial content under KEY2, followed by
     * one commit. Each key is changed from the default key. The master is changed first and
     * re-authenticated, so the other four changes run under the new master.
     */
    private void createRR0Application(EV1Helper.KeyPackage keyPackage) throws NFCCardException, IOException {

        NFCReceiverActivity.logger.debug("Creating RR0 File Structure...");
        EventBus.getDefault().post(new NFCOperationStateEvent("Creating RR0 File Structure..."));
        // 3.1.- generate application 0 settings
        DesfireProtocol.AppCreateInitSettings appSettings00 = new DesfireProtocol.AppCreateInitSettings(
                EV1Helper.APP_RR0,
                true,
                true,
                false,
                true,
                (byte) 5,
                false,
                DesfireProtocol.AppCreateInitSettings.CryptoMethod.CRYPTO_AES,
                (short) 0,
                null);
        // 3.2.- create application 0 settings
        card.createApplication(appSettings00);

        // 3.3.- select rr-0 app
        card.selectApplication(EV1Helper.APP_RR0);

        // 3.4.- authenticate to application 0
        card.authenticate(0, EV1Helper.EV1Key.DEFAULT.getKey());

        // 3.5.- change key default a rr0 key version= 0
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 0, (byte) 0, keyPackage.getRr0(), true);

        // authenticate master with new key
        card.authenticate(0, keyPackage.getRr0());

        // 3.6
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 1, (byte) 0, keyPackage.getKey1(), false);

        // 3.7
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 2, (byte) 0, keyPackage.getKey2(), false);

        // 3.8
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 3, (byte) 0, keyPackage.getKey3(), false);

        // 3.9
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 4, (byte) 0, keyPackage.getKey4(), false);

        //------------------------------------------------------------------------------------------------
        // 3.10.- create file 0s
        // pre personalized data : readable by everyone, writable by only settable ...
        DesfireProtocol.AccessRights fileAccessRights = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.FREE_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS);
        // This plain communication setting is why file 0 is read and written with PLAIN elsewhere,
        // while files 1 and 2 use FULLY_ENCIPHERED.
        DesfireProtocol.StdDataFileSpec standardFile0Spec = new DesfireProtocol.StdDataFileSpec(0,
                null,
                DesfireProtocol.CommunicationSettings.PLAIN,
                fileAccessRights,
                64);
        card.createBackupDataFile(standardFile0Spec);

        //------------------------------------------------------------------------------------------------
        // 3.11.- create file 1s
        // Personalized data: readable by Key1, writable by Key2, changable settings by Key2...
        DesfireProtocol.AccessRights fileAccessRightsFile1 = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS);
        DesfireProtocol.StdDataFileSpec standardFile1Spec = new DesfireProtocol.StdDataFileSpec(1,
                null,
                DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED,
                fileAccessRightsFile1,
                64);
        card.createBackupDataFile(standardFile1Spec);

        // File 2 gets the same rights as file 1: KEY1 reads and KEY2 writes.
        DesfireProtocol.AccessRights fileAccessRightsFile2 = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS);
        DesfireProtocol.StdDataFileSpec standardFile2Spec = new DesfireProtocol.StdDataFileSpec(2,
                null,
                DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED,
                fileAccessRightsFile2,
                64);
        card.createBackupDataFile(standardFile2Spec);

        //------------------------------------------------------------------------------------------------
        // 3.12.- create file 3's
        // transaction file : readable , writable , changable settings : are possible by only Key1
        DesfireProtocol.AccessRights fileAccessRightsFile3 = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS);
        // Seven 40-byte records in a cyclic file; readRawTransactionHistory splits reads on the
        // same 40-byte size.
        DesfireProtocol.RecordFileSpec recordFileSpec = new DesfireProtocol.RecordFileSpec(3,
                null,
                DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED,
                fileAccessRightsFile3,
                40,
                7);
        card.createCyclicRecordFile(recordFileSpec);

        //------------------------------------------------------------------------------------------------
        // 3.13.- create file 4 .. up tp 25
        //    wallets : readable by Key1; writable by Key3; changable settings by Key3
        DesfireProtocol.AccessRights fileWalletAccessRignts = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.KEY_3_ACCESS,
                DesfireProtocol.AccessKey.KEY_3_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS);

        DesfireProtocol.ValueFileSpec fileWalletSpec;
        // 22 wallets with ids 4 to 25 and limits 0 to 1000000000, each starting at the upper limit
        // of 1000000000.
        for (int i = 0; i < 22; i++) {
            fileWalletSpec = new DesfireProtocol.ValueFileSpec(
                    (i + 4),
                    DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED,
                    fileWalletAccessRignts,
                    0,
                    1000000000,
                    1000000000,
                    DesfireProtocol.ValueFileSpec.LimitedCreditAndGetValueState.DISABLE_LIMITED_CREDIT_AND_DISABLE_FREE_GET_VALUE);
            card.createValueFile(fileWalletSpec);
        }
        //------------------------------------------------------------------------------------------------
        // 3.14.- create file 26 .. up tp 31
        // 6 credit files

        DesfireProtocol.AccessRights fileCreditWalletAccessRignts = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.KEY_4_ACCESS,
                DesfireProtocol.AccessKey.KEY_3_ACCESS,
                DesfireProtocol.AccessKey.KEY_3_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS);

        DesfireProtocol.ValueFileSpec fileCreditWalletSpec;
        // 6 credit wallets with ids 26 to 31, readable with KEY4, with the same limits and start
        // value but limited credit enabled.
        for (int i = 0; i < 6; i++) {
            fileCreditWalletSpec = new DesfireProtocol.ValueFileSpec(
                    (i + (4 + 22)),
                    DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED,
                    fileCreditWalletAccessRignts,
                    0,
                    1000000000,
                    1000000000,
                    DesfireProtocol.ValueFileSpec.LimitedCreditAndGetValueState.ENABLE_LIMITED_CREDIT_AND_DISABLE_FREE_GET_VALUE);
            card.createValueFile(fileCreditWalletSpec);
        }

        //------------------------------------------------------------------------------------------------
        // 4.- Need Key2 authentication
        card.authenticate(
                2,
                keyPackage.getKey2()
        );
        //---------------------------------------------------
        // 4.1..............................
        byte[] rawBytes = file0And2InitialData.array(); ////FILEID0
        // Written under KEY2, which the access rights above give write access to files 0 to 2.
        card.writeData((byte) 0, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.PLAIN);

        //---------------------------------------------------
        // 4.2..............................
        rawBytes = file1InitialData.array();
        card.writeData((byte) 1, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        //---------------------------------------------------
        // 4.3..............................
        rawBytes = file0And2InitialData.array(); //// fileid2
        card.writeData((byte) (byte) 2, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);

        // Commits the initial writes to the three meta files together.
        card.commitTransaction();
    }

    /**
     * Creates RR1 with four AES keys (0 to 3), two signature value files per slot, and one data
     * file sized to the remaining memory minus 32 bytes, which is then zero-filled under KEY2. For
     * 4 slots the files are ids 0 to 7 plus data file 8. No commit is issued here.
     */
    private void createRR1Application(EV1Helper.KeyPackage keyPackage, int numOfBiomtericMes)
            throws NFCCardException, IOException {

        // 0 serves both as the PICC application id and as the master key number.
        int ORDINARY_PICC = 0, tempSignatureId = 0;
        // createRR0Application leaves RR0 selected, so PICC level is reselected and its master
        // authenticated before another application is created.
        card.selectApplication(ORDINARY_PICC);
        card.authenticate(ORDINARY_PICC, keyPackage.getPicc());

        EventBus.getDefault().post(new NFCOperationStateEvent("Creating RR1 File Structure..."));
        DesfireProtocol.AppCreateInitSettings appSettings01 = new DesfireProtocol.AppCreateInitSettings(
                EV1Helper.APP_RR1,
                true,
                true,
                false,
                true,
                (byte) 4,
                false,
                DesfireProtocol.AppCreateInitSettings.CryptoMethod.CRYPTO_AES,
                (short) 0,
                null
        );

        // 3.2.- create application 1
        card.createApplication(appSettings01);

        // 3.3.- select rr-1 app
        card.selectApplication(EV1Helper.APP_RR1);

        // 3.4.- authenticate to application 1
        card.authenticate(0, EV1Helper.EV1Key.DEFAULT.getKey());

        // 3.5.- change key default a rr1 key version= 0
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 0, (byte) 0, keyPackage.getRr1(), true);

        // authenticate master with new key
        card.authenticate(0, keyPackage.getRr1());

        // 3.6
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 1, (byte) 0, keyPackage.getKey1(), false);

        // 3.7
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 2, (byte) 0, keyPackage.getKey2(), false);

        // 3.8
        card.changeKey(EV1Helper.EV1Key.DEFAULT.getKey(), (byte) 3, (byte) 0, keyPackage.getRr1_key3(), false);


        // Data file rights: KEY1 reads and KEY2 writes. This is why setEmbeddedBiometricData
        // writes under KEY2 and readBiometricsMetaData reads under KEY1.
        DesfireProtocol.AccessRights signatured_access_rignts = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.KEY_2_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS);

        // 3.11 create signature slots
        for (int i = 0; i < numOfBiomtericMes; i++) {

            // The counter advances once per file, so slot k gets files 2k and 2k+1. It ends at
            // twice the slot count, which becomes the data file's id.
            card.createValueFile(generateSignatureFileSpec(tempSignatureId++));
            card.createValueFile(generateSignatureFileSpec(tempSignatureId++));
        }

        // biometric data store takes the remaining free memory
        final int free_mem = card.getFreeMemory();

        // The size is taken after the signature files exist, so it uses the memory they left free,
        // minus 32 bytes.
        DesfireProtocol.StdDataFileSpec standardMsgStoreSpec = new DesfireProtocol.StdDataFileSpec(
                -1,
                null,
                DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED,
                signatured_access_rignts,
                (free_mem - 32)
        );
        // The placeholder id -1 is replaced with the next free id.
        standardMsgStoreSpec.setFileNumber(tempSignatureId);

        card.createStdDataFile(standardMsgStoreSpec);

        card.authenticate(2, keyPackage.getKey2());
        // readBiometricsMetaData parses only as many entries as there are used slots, so on a
        // fresh card these zero bytes are never parsed.
        byte[] rawBytes = new byte[(free_mem - 32)];
        Arrays.fill(rawBytes, (byte) 00);
        card.writeData((byte) tempSignatureId, 0, rawBytes.length, rawBytes, DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED);
    }

    /**
     * Signature value file spanning the full int range and starting at Integer.MAX_VALUE, the
     * value areSignaturesEmpty reads as an empty slot. KEY1 reads; KEY3 writes and changes
     * settings.
     */
    public DesfireProtocol.ValueFileSpec generateSignatureFileSpec(int fileId) {
        DesfireProtocol.AccessRights fileAccessRightsFile0 = new DesfireProtocol.AccessRights(
                DesfireProtocol.AccessKey.KEY_1_ACCESS,
                DesfireProtocol.AccessKey.KEY_3_ACCESS,
                DesfireProtocol.AccessKey.KEY_3_ACCESS,
                DesfireProtocol.AccessKey.DENY_ACCESS
        );

        DesfireProtocol.ValueFileSpec fSpec = new DesfireProtocol.ValueFileSpec(
                fileId,
                DesfireProtocol.CommunicationSettings.FULLY_ENCIPHERED,
                fileAccessRightsFile0,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                DesfireProtocol.ValueFileSpec.LimitedCreditAndGetValueState.DISABLE_LIMITED_CREDIT_AND_DISABLE_FREE_GET_VALUE);

        return fSpec;
    }

    /**
     * Splits a debit of up to 4294967295 into int-sized pieces. 4294967295 becomes two debits of
     * Integer.MAX_VALUE and one of 1, lowering a file from Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    private void decrementForFingerPrint(int fileId, long amountToDecrementBy) throws NFCCardException, NegativeValueException {
        while (amountToDecrementBy > ((long) Integer.MAX_VALUE)) {
            amountToDecrementBy = amountToDecrementBy - Integer.MAX_VALUE;
            decrementForFingerprintSignature(fileId, Integer.MAX_VALUE);
        }

        if (amountToDecrementBy > 0) {
            // The remainder is at most Integer.MAX_VALUE here, so the exact conversion succeeds.
            int rintValue = MathUtils.toIntExact(amountToDecrementBy);
            decrementForFingerprintSignature(fileId, rintValue);
        }
    }

    /**
     * Encodes a 32-bit hash into two signature files that both start at Integer.MAX_VALUE. The
     * first file is debited by 0xFFFFFFFF minus the shifted hash, the second by the shifted hash.
     * For hash 0 the shift gives 2147483648, so the files end at 0 and -1. The two debits always
     * add up to 0xFFFFFFFF, so the final values sum to -1.
     */
    public void sign(int baseIdPos, int baseIdNag, int hexText32) throws NFCCardException, NegativeValueException {
        //
        // sadece positive ve 4 byte signed long ile dekremental yapan fonks
        //
        final long ble_l = -2147483648;

        // Subtracting Integer.MIN_VALUE as a long maps the signed hash onto 0 to 4294967295:
        // -2147483648 becomes 0, and 2147483647 becomes 4294967295.
        final long hexText32_magic = hexText32 - ble_l; // translate to byte zero, byte=fff.....fff,
        // The complement within 32 bits, so the two amounts always add up to 0xFFFFFFFF.
        final long hexText_inverse_magic = 0xffffffffL - hexText32_magic; // translate to byte zero

        // For any int input, both amounts lie in 0 to 0xFFFFFFFF and add up to it, so these checks
        // pass for every hash.
        if (hexText_inverse_magic < 0 || hexText32_magic < 0) {
            throw new IllegalStateException("Algorithm error detected!");
        } else if (hexText_inverse_magic + hexText32_magic != 0xffffffffL) {
            throw new IllegalStateException("Algorithm error detected!");
        }

        // convert to nagative zero
        if (hexText_inverse_magic > 0)
            decrementForFingerPrint(baseIdPos, hexText_inverse_magic);

        // A zero amount skips the debit and leaves that file at Integer.MAX_VALUE. For example,
        // hash Integer.MAX_VALUE leaves the first file untouched and takes the second down to
        // Integer.MIN_VALUE.
        if (hexText32_magic > 0)
            decrementForFingerPrint(baseIdNag, hexText32_magic);
    }

    /**
     * Checks the values read from the two signature files against a hash. The first value must
     * equal 0x7FFFFFFF minus the complement amount, and the second 0x7FFFFFFF minus the shifted
     * hash; sign leaves exactly these values when both files start at Integer.MAX_VALUE. For hash
     * 0 the expected values are 0 and -1. Every exception inside is rethrown as
     * InvalidSignatureException.
     */
    public static void checkSignature(int baseIdPos, int baseIdNag, int hexText32) throws InvalidSignatureException {
        final long ble_l = -2147483648;

        final long hexText32_magic = hexText32 - ble_l; // translate to byte zero, byte=fff.....fff,
        final long hexText_inverse_magic = 0xffffffffL - hexText32_magic; // translate to byte zero

        int ll_hexText_inverse_magic; // to Id-Pos
        int ll_hexText32_magic; // to Id-Nag
        try {
            if (hexText_inverse_magic < 0 || hexText32_magic < 0) {
                // this must never occur. signaling algorithm error
                throw new IllegalStateException("Algorithm error detected!");
            } else if (hexText_inverse_magic + hexText32_magic != 0xffffffffL) {
                throw new IllegalStateException("Algorithm error detected!");
            }

            // Both results lie between Integer.MIN_VALUE and Integer.MAX_VALUE for any hash, so
            // toIntExact does not throw here.
            ll_hexText_inverse_magic = MathUtils.toIntExact(0x7fffffff - hexText_inverse_magic);
            ll_hexText32_magic = MathUtils.toIntExact(0x7fffffff - hexText32_magic);

            if (ll_hexText_inverse_magic != baseIdPos || ll_hexText32_magic != baseIdNag) {
                throw new InvalidSignatureException("Signatures do not match! Card is tampered!");
            } else if ((baseIdPos + baseIdNag != -1)) {
                throw new InvalidSignatureException("Sum of card values should always equal to 0xFFFFFFFF. Card is tampered!");
            }
        } catch (Exception ex) {
            throw new InvalidSignatureException(ex.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        // A reader without a card reports not connected.
        return (null != card ? card.isConnected() : false);
    }

    /**
     * DesfireV1-Specific helper to get Application and File Info
     */
    public static class SimpleAppInfo implements Serializable {
        public int id;
        /**
         * File infos keyed by file id, so a second file with the same id replaces the first.
         * HashMap order is not id order, which is why getFiles sorts.
         */
        public HashMap<Integer, SimpleFileInfo> files = new HashMap<>();

        public SimpleAppInfo(int id) {
            this.id = id;
        }

        public void addSimpleFileInfo(SimpleFileInfo sf) {
            files.put(sf.id, sf);
        }

        public int getFileCount() {
            return files.size();
        }

        /**
         * Counts files matching both type and size; the size is compared against the long
         * fileSize.
         */
        public int getFileCount(byte fileType, int fileSize) {
            int counter = 0;
            for (SimpleFileInfo i : files.values()) {
                if (i.fileType == fileType && i.fileSize == fileSize)
                    counter++;
            }
            return counter;
        }

        public int getFileCount(byte fileType) {
            int counter = 0;
            for (SimpleFileInfo i : files.values()) {
                if (i.fileType == fileType)
                    counter++;
            }
            return counter;
        }

        /**
         * Ids not in the map are ignored.
         */
        public void setFileValue(int id, int value) {
            SimpleFileInfo file = files.get(id);
            if (file != null) {
                file.currentValue = value;
            }
        }

        /**
         * Returns null for an unknown id; a known file whose value was never read returns 0.
         */
        public Integer getFileValue(int id) {
            SimpleFileInfo file = files.get(id);
            if (file != null) {
                return file.currentValue;
            }
            return null;
        }

        /**
         * Copies the values and sorts them by ascending id, leaving the map untouched.
         */
        public List<SimpleFileInfo> getFiles() { // sorted
            List<SimpleFileInfo> list = new ArrayList<>(files.values());
            Collections.sort(list, new Comparator<SimpleFileInfo>() {
                @Override
                public int compare(SimpleFileInfo fa, SimpleFileInfo fb) {
                    return (fa.id > fb.id ? 1 : (fa.id < fb.id ? -1 : 0));
                }
            });

            return list;
        }

        public SimpleFileInfo getFileInfo(int id) {
            return files.get(id);
        }

        /**
         * First in the map's iteration order, not necessarily the lowest id; returns -1 when no
         * file has the type.
         */
        public int getIdOfFirstFileByType(byte type) {
            ArrayList<SimpleFileInfo> list = new ArrayList<>(files.values());
            for (SimpleFileInfo simpleFileInfo : list) {
                if (simpleFileInfo.fileType == type) {
                    return simpleFileInfo.id;
                }
            }

            return -1;
        }

        public static class SimpleFileInfo implements Serializable {
            public int id;
            /**
             * Meaning depends on fileType, as set in getSimpleAppInfo: bytes for types 0 and 1,
             * upper minus lower limit for value files, one record's size for record files, and 0
             * otherwise.
             */
            public long fileSize;
            public byte fileType;
            /**
             * Filled for signature files by areSignaturesEmpty.
             */
            public int currentValue;
        }
    }

    /**
     * Accumulates the outcome of a multi-step command: successful file ids, exceptions and
     * free-form return values.
     */
    public static class CommandResult {
        public HashMap<String, Object> returnValues = new HashMap<>();
        public List<Object> successList = new ArrayList<>();
        public List<Exception> exceptions = new ArrayList<>();
        public Object result;

        /**
         * Returns this so calls can be chained.
         */
        public CommandResult addException(Exception e) {
            exceptions.add(e);
            return this;
        }

        public int getErrorCount() {
            return exceptions.size();
        }

        public void addSuccessfulFileId(int sn) {
            successList.add(new Integer(sn));
        }

        public int getSuccessfulCount() {
            return successList.size();
        }

        /**
         * Prints the success count and each item, a blank line, then the exception count and each
         * exception's toString.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Success Count : ").append(getSuccessfulCount()).append("\n");
            for (Object item : successList) {
                builder.append("---Success Item:").append(item).append(" \n");
            }
            builder.append("\n");

            builder.append("Exeption Count: ").append(getErrorCount()).append("\n");
            for (Exception e : exceptions) {

                builder.append("---EXCEPTION : ").append(e.toString()).append(" \n");
            }

            return builder.toString();
        }
    }
}
