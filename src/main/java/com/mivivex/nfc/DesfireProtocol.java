package com.mivivex.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DesfireProtocol {
    public static final int version = 0x04;
    private static final String TAG = "DESFIRE_PROTOCOL";
    /**
     * When true, printLogCommon writes to the Android log under TAG; the authentication methods
     * pass the random numbers, the IV and, on a failed TDES handshake, the session key through it.
     */
    public boolean enableInternalLog = false;
    /**
     * Transport that every wrapped frame goes through; each constructor sets it once and no method
     * replaces it.
     */
    private ITagTech mTagTech;
    /**
     * Chaining value shared by every secure-messaging step. It starts as 16 zero bytes, is zeroed
     * again by authentication, selectApp and resetAll, and is then replaced by each CMAC.get
     * result or by the last 16 bytes of each AES ciphertext, so its value always depends on every
     * command since the last reset.
     */
    private byte[] iv = new byte[16];
    /**
     * 16 bytes; all zero means no session for isSessionOpen. setSessionKey writes into this array
     * in place, while setTDESSessionKey replaces it with a new 16-byte array.
     */
    private byte[] sessionKey = new byte[16];
    /**
     * Selector values for isAllowCommand: with WRITE_DATA_OR_RECORD_REQUESTS only WRITE_DATA and
     * WRITE_RECORD pass, with NORMAL_REQUESTS those two are refused and every other command
     * passes. Only the fact that the two numbers differ matters.
     */
    private final static int WRITE_DATA_OR_RECORD_REQUESTS = 1000;
    private final static int NORMAL_REQUESTS = 2000;


    /**
     * Wraps an Android IsoDep connection in a TagTech; the IsoDep must already be connected, since
     * sendRequest reports the IllegalStateException Android tag technologies throw otherwise as a
     * connection error.
     */
    public DesfireProtocol(IsoDep PICC) {
        mTagTech = new TagTech(PICC);
    }

    /**
     * Uses the supplied transport directly, without wrapping it in a TagTech.
     */
    public DesfireProtocol(ITagTech PICC) {
        mTagTech = PICC;
    }

    /**
     * Routes frames through a TagProxy, which TagTech marks as its USB_ACR122 interface.
     */
    public DesfireProtocol(TagProxy PICC) {

        mTagTech = new TagTech(PICC);
    }

    /**
     * Zeroes iv and sessionKey in place, so isSessionOpen is false and later commands skip all MAC
     * and cipher handling until the next successful authentication.
     */
    public void resetAll() {
        resetIV();
        resetSessionKey();
    }

    /**
     * Runs the AES handshake. The card's first reply is deciphered with key and a zero IV to get
     * RandB; a fresh 16-byte RandA is joined with RandB rotated left by one byte, enciphered with
     * the card's ciphertext as IV and sent as an additional frame. The card's answer is deciphered
     * with the last sent block as IV and must equal RandA rotated by one byte. On a match
     * sessionKey is built from both randoms and iv is left zero; on a mismatch the key is zeroed
     * and false is returned, while card errors throw.
     */
    public synchronized boolean authenticateAES128(int keyNo, byte[] key) throws NFCCardException {
        try {
            resetIV();
            byte[] response;
            byte[] token1, token2;
            byte[] righttoleft, lefttoright;
            byte[] header = {(byte) keyNo};
            // sendRequest returns at status 0xAF for authentication commands instead of fetching
            // more frames, so packet holds the card's encrypted challenge and the exchange stays
            // open for the reply below.
            byte[] packet = sendRequest(SecurityCommands.AUTHENTICATE_AES.value, header);
            token1 = generateRandomBytes(16);
            righttoleft = AES.decipherData(packet, key, iv);
            // RandB rotated left by one byte: with RandB = B0 B1 .. B15 this gives B1 .. B15 B0,
            // and token2 is the 32-byte RandA followed by it.
            lefttoright = rotateArray(righttoleft);
            token2 = concatArrays(token1, lefttoright);
            // The card's ciphertext becomes the IV for enciphering the reply, chaining the second
            // pass to the first.
            iv = packet;
            packet = AES.cipherData(key, token2, iv);
            response = sendRequest(DataCommands.ADDITIONAL_FRAME.value, packet);
            // The IV for deciphering the card's answer is the last 16-byte block just sent.
            iv = Arrays.copyOfRange(packet, packet.length - 16, packet.length);
            packet = AES.decipherData(response, key, iv);
            // Zeroing iv here means the first secured command after authentication starts from a
            // zero chaining value.
            resetIV();

            // PICC must answer with RandA rotated by one byte
            if (Arrays.equals(packet, rotateArray(token1))) {
                // setSessionKey copies from offsets 0 and 12 of both randoms, so RandA and the
                // deciphered RandB must be 16 bytes long here.
                setSessionKey(token1, righttoleft);
                printLogCommon("IV : " + Utils.getHexString(iv));
                return true;
            } else {
                resetSessionKey();
                return false;
            }
        } catch (EncryptionException ex) {
            throw new NFCCardException(ex.getMessage() + "", SecurityCommands.AUTHENTICATE_AES.value, false).setOriginalException(ex);
        } catch (Exception ex) {
            // Card errors already thrown as NFCCardException pass through unchanged; any other
            // exception is rewrapped with the AUTHENTICATE_AES code and kept as the original
            // exception.
            if (ex instanceof NFCCardException) {
                throw ((NFCCardException) ex);
            } else
                throw new NFCCardException(ex.getMessage() + "", SecurityCommands.AUTHENTICATE_AES.value, false).setOriginalException(ex);
        }
    }


    /**
     * Try to authenticate with specified key no using a 16 byte native TDES key.
     *
     * @param keyNo  PICC key no
     * @param key    encryption key.
     * @throws NFCCardException Thrown when the PICC returns an error status or sends a wrong RandA.
     * @see NFCCardException
     */
    public synchronized void authenticateNativeTDES(int keyNo, byte[] key) throws NFCCardException {

        // Only 16-byte keys are accepted; they are expanded below to a 24-byte key with the first
        // half repeated.
        if (key == null || key.length != 16)
            throw new NFCCardException("Key size must be 16 byte", SecurityCommands.AUTHENTICATE.value, false);

        resetIV();
        byte[] encriptedRandB;
        byte[] rndA;
        byte[] rotatedRandB;
        byte[] randARotatedRandB;
        byte[] encriptedRandARotatedRandB;

        byte[] randB;
        byte[] responseFrame;
        byte[] randAFromPICCRotated;
        byte[] keyPart1;
        byte[] keyPart2;
        byte[] keyPart3;
        byte[] initialIV;
        byte[] key3K;

        // The native handshake uses an 8-byte IV, taken from the freshly zeroed iv, so it is
        // always eight zero bytes.
        initialIV = Arrays.copyOfRange(iv, 0, 8);

        keyPart1 = Arrays.copyOfRange(key, 0, 8);
        keyPart2 = Arrays.copyOfRange(key, 8, 16);
        keyPart3 = Arrays.copyOfRange(key, 0, 8);

        // Example: a key of bytes k0..k15 becomes k0..k7, k8..k15, k0..k7, 24 bytes in all, which
        // is the form TripleDES.decrypt is given in this class.
        key3K = concatArrays(concatArrays(keyPart1, keyPart2), keyPart3);
        byte[] header = {(byte) keyNo};

        encriptedRandB = sendRequest(SecurityCommands.AUTHENTICATE.value, header);
        printLogCommon("EncriptedRandB (from PICC): " + Utils.getHexString(encriptedRandB).toUpperCase());
        printLogCommon("Deciphering...");
        // Data received from the card goes through TripleDES.decrypt in RECEIVE_MODE; data to be
        // sent goes through the same call in SEND_MODE below.
        randB = TripleDES.decrypt(initialIV, key3K, encriptedRandB, TripleDES.DESMode.RECEIVE_MODE);
        printLogCommon("RandB : " + Utils.getHexString(randB).toUpperCase());
        rotatedRandB = rotateArray(randB);
        printLogCommon("RotatedRandB : " + Utils.getHexString(rotatedRandB).toUpperCase());
        // RandA is 8 random bytes, so the next frame is RandA followed by RandB rotated left by
        // one byte, 16 bytes in all.
        rndA = generateRandomBytes(8);
        printLogCommon("RandA : " + Utils.getHexString(rndA).toUpperCase());
        randARotatedRandB = concatArrays(rndA, rotatedRandB);
        printLogCommon("RandARotatedRandB) : " + Utils.getHexString(randARotatedRandB).toUpperCase());
        // The outgoing frame also goes through TripleDES.decrypt, differing from the receive steps
        // only by SEND_MODE.
        encriptedRandARotatedRandB = TripleDES.decrypt(initialIV, key3K, randARotatedRandB, TripleDES.DESMode.SEND_MODE);
        printLogCommon("Encripted_RandARotatedRandB : " + Utils.getHexString(encriptedRandARotatedRandB).toUpperCase());
        printLogCommon("Sending Encripted_RandARandBRotated --> PICC");

        responseFrame = sendRequest(DataCommands.ADDITIONAL_FRAME.value, encriptedRandARotatedRandB);

        printLogCommon("EncriptedRotatedRandA (from PICC) : " + Utils.getHexString(responseFrame).toUpperCase());
        printLogCommon("Deciphering...");

        randAFromPICCRotated = TripleDES.decrypt(initialIV, key3K, responseFrame, TripleDES.DESMode.RECEIVE_MODE);
        printLogCommon("RotatedRandA : " + Utils.getHexString(randAFromPICCRotated).toUpperCase());

        byte[] rotatedRndA = rotateArray(rndA);
        // The card must return RandA rotated left by one byte; for RandA 01 02 03 04 05 06 07 08
        // the expected value is 02 03 04 05 06 07 08 01.
        if (Arrays.equals(randAFromPICCRotated, rotatedRndA)) {
            // Passing both key halves lets setTDESSessionKey choose its layout by whether the
            // halves are equal.
            setTDESSessionKey(rndA, randB, keyPart1, keyPart2);
            printLogCommon("PICC sends CORRECT RandA");
            printLogCommon("IV : " + Utils.getHexString(initialIV).toUpperCase());
            resetIV();
        } else {
            // The key is zeroed before the exception so that isSessionOpen reports no session
            // after a failed handshake.
            resetSessionKey();
            printLogCommon("PICC sends WRONG RandA");
            printLogCommon("Session Key : " + Utils.getHexString(sessionKey).toUpperCase());
            printLogCommon("IV : " + Utils.getHexString(initialIV).toUpperCase());
            throw new NFCCardException("Authentication failed. PICC sends WRONG RandA !!", DataCommands.ADDITIONAL_FRAME.value, false);
        }
    }

    /**
     * Builds the 16-byte TDES session key: RandA[0..4] and RandB[0..4] first, then RandA[4..8] and
     * RandB[4..8] when the two key halves differ, or the first four bytes of each again when they
     * are equal, so the second half repeats the first. Example: RandA = A0..A7, RandB = B0..B7
     * with equal halves gives A0-A3 B0-B3 A0-A3 B0-B3. The field is replaced with a copy of the
     * local array.
     */
    private synchronized void setTDESSessionKey(byte[] rndA, byte[] rndB, byte[] keyPart1, byte[] keyPart2) {
        byte[] sessionKey = new byte[16];
        System.arraycopy(rndA, 0, sessionKey, 0, 4);
        System.arraycopy(rndB, 0, sessionKey, 4, 4);
        if (!Arrays.equals(keyPart1, keyPart2)) {
            System.arraycopy(rndA, 4, sessionKey, 8, 4);
            System.arraycopy(rndB, 4, sessionKey, 12, 4);
        } else {
            System.arraycopy(rndA, 0, sessionKey, 8, 4);
            System.arraycopy(rndB, 0, sessionKey, 12, 4);
        }
        this.sessionKey = Arrays.copyOf(sessionKey, sessionKey.length);
    }

    /**
     * Forwards to printLogCommon, so output still depends on enableInternalLog.
     */
    private synchronized void debugLog(String text) {
        printLogCommon("" + text);
    }


    /**
     * Zeroes the current iv array in place rather than allocating a new one.
     */
    private synchronized void resetIV() {
        Arrays.fill(iv, (byte) 0);
    }

    /**
     * Zeroing in place is what closes the session, because isSessionOpen checks for an all-zero
     * key.
     */
    private synchronized void resetSessionKey() {
        Arrays.fill(sessionKey, (byte) 0);
    }

    /**
     * Assign first 4 bytes from RandA and RandB to session key.
     * Assign last 4 bytes from RandA and RandB to session key.
     */
    private synchronized void setSessionKey(byte[] randA, byte[] randB) {
        System.arraycopy(randA, 0, sessionKey, 0, 4);
        System.arraycopy(randB, 0, sessionKey, 4, 4);
        // Offset 12 needs both randoms to be at least 16 bytes; with RandA = A0..A15 and RandB =
        // B0..B15 the key is A0-A3 B0-B3 A12-A15 B12-B15.
        System.arraycopy(randA, 12, sessionKey, 8, 4);
        System.arraycopy(randB, 12, sessionKey, 12, 4);
    }


    /**
     * Returns a new array holding all of a followed by all of b; both inputs must be non-null.
     */
    private synchronized byte[] concatArrays(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        int j = 0;

        byte[] c = new byte[aLen + bLen];

        for (int i = 0; i < a.length; i++) {
            c[i] = a[i];
        }

        // j walks b from index 0 while i continues in c after the bytes of a.
        for (int i = a.length; i < c.length; i++) {
            c[i] = b[j];
            j++;
        }

        return c;
    }

    /**
     * Rotates left by one byte into a new array: 01 02 03 becomes 02 03 01. An empty input throws
     * at the last assignment, because index -1 is out of range.
     */
    private synchronized byte[] rotateArray(byte[] bytes) {
        byte[] rotatedbytes = new byte[bytes.length];
        for (int i = 1; i < bytes.length; i++) {
            rotatedbytes[i - 1] = bytes[i];
        }
        rotatedbytes[bytes.length - 1] = bytes[0];

        return rotatedbytes;

    }

    /**
     * Fills size bytes from a new SecureRandom on each call; both authentication methods take
     * their RandA from here.
     */
    private synchronized byte[] generateRandomBytes(int size) {
        SecureRandom secureRandomGenerator = new SecureRandom();
        byte[] bytesToBeGenerated = new byte[size];
        secureRandomGenerator.nextBytes(bytesToBeGenerated);

        return bytesToBeGenerated;
    }

    /**
     * Returns the manufacturing data of the PICC. With an open session the response CMAC is verified.
     *
     * @return manufacturing data
     * @throws NFCCardException Thrown when the PICC returns an error status or the response check fails.
     */
    public synchronized DesfireManufacturingData getManufacturingData() throws NFCCardException {


        byte[] packet = sendRequest(PICCCommands.GET_MANUFACTURING_DATA.value);
        // 28 bytes is the reply without a session; 36 is the same data followed by an 8-byte MAC,
        // which is checked before parsing. Any other length throws.
        if (packet.length == 28) {
            return new DesfireManufacturingData(packet);
        } else if (packet.length == 36) {
            byte[] mac;
            try {
                byte[] command = {PICCCommands.GET_MANUFACTURING_DATA.value};
                // The command byte is folded into iv before the response data; calling these two
                // CMAC steps in the other order would give a different MAC.
                iv = CMAC.get(sessionKey, command, iv);
                byte[] receivedCardMAC = Arrays.copyOfRange(packet, packet.length - 8, packet.length);

                // The buffer is one byte longer than the data, so a zero byte, equal to the
                // OPERATION_OK status value, follows the data into the MAC; 28 data bytes become a
                // 29-byte message.
                byte[] message = new byte[packet.length - 8 + 1];
                System.arraycopy(packet, 0, message, 0, packet.length - 8);
                iv = CMAC.get(sessionKey, message, iv);
                // The first 8 bytes of the new chaining value are the expected MAC.
                mac = Arrays.copyOfRange(iv, 0, 8);
                byte[] responseData = Arrays.copyOfRange(packet, 0, packet.length - 8);

                if (!Arrays.equals(mac, receivedCardMAC)) {
                    throw new NFCCardException("CMAC comparision failed!", PICCCommands.GET_MANUFACTURING_DATA.value, false);
                }

                return new DesfireManufacturingData(responseData);

            } catch (CMACCalculationException ex) {
                throw new NFCCardException(ex.getMessage() + "", PICCCommands.GET_MANUFACTURING_DATA.value, false).setOriginalException(ex);
            }
        } else {
            throw new NFCCardException("Invalid response length", PICCCommands.GET_MANUFACTURING_DATA.value, false);
        }

    }

    /**
     * Get Application List on the PICC as array of Integer. Without an open session the application
     * ids are returned as sent by the PICC. With an open session the CMAC of the response is
     * verified first.
     *
     * @return Application IDs as array of Integer.
     * @throws NFCCardException Thrown when the PICC returns an error status or the response check fails.
     * @see CMAC
     */
    public synchronized int[] getAppList() throws NFCCardException {
        byte mac[];
        byte[] rawResponse = sendRequest(PICCCommands.GET_APPLICATION_IDS.value);
        try {
            if (isSessionOpen()) {
                // With a session the reply is the ID bytes followed by an 8-byte MAC; an empty
                // reply is rejected with an exception.
                if (rawResponse.length > 0) {
                    //Application ID list as plain bytes
                    byte[] responseData = Arrays.copyOfRange(rawResponse, 0, rawResponse.length - 8);
                    //received mac of application ID list
                    byte[] responseMAC = Arrays.copyOfRange(rawResponse, rawResponse.length - 8, rawResponse.length);

                    //command byte is added to iv to calculate mac of application ID list
                    byte[] commandID = {PICCCommands.GET_APPLICATION_IDS.value};
                    iv = CMAC.get(sessionKey, commandID, iv);

                    // mac first holds the ID bytes plus one trailing zero byte as the CMAC input
                    // and is then reused for the computed MAC; with no IDs only the zero byte is
                    // fed in.
                    mac = new byte[responseData.length + 1];
                    if (mac.length > 1)
                        java.lang.System.arraycopy(responseData, 0, mac, 0, responseData.length);

                    iv = CMAC.get(sessionKey, mac, iv);
                    mac = Arrays.copyOfRange(iv, 0, 8);

                    //  compare two macs
                    if (!Arrays.equals(responseMAC, mac)) {
                        throw new NFCCardException("CMAC comparision failed!", PICCCommands.GET_APPLICATION_IDS.value, false);
                    }
                    // Application list stored in responseData as 3 byte array
                    return Utils.getIDListFrom(responseData);
                } else {
                    throw new NFCCardException("Invalid response length", PICCCommands.GET_APPLICATION_IDS.value, false);
                }
            } else {
                // Application list stored in rawResponse as 3 byte array
                return Utils.getIDListFrom(rawResponse);
            }
        } catch (CMACCalculationException ex) {
            throw new NFCCardException(ex.getMessage() + "", PICCCommands.GET_APPLICATION_IDS.value, false).setOriginalException(ex);
        }

    }


    /**
     * Sends the ID as three bytes, least significant first: 0x123456 goes out as 56 34 12.
     * Afterwards iv and sessionKey are zeroed, so any session ends and later calls run without MAC
     * checks until an authenticate method succeeds again.
     */
    public synchronized void selectApp(int appID) throws NFCCardException {
        byte header[] = new byte[3];
        header[2] = (byte) ((appID >> 16) & 0xFF);
        header[1] = (byte) ((appID >> 8) & 0xFF);
        header[0] = (byte) ((appID) & 0xFF);
        sendRequest(PICCCommands.SELECT_APPLICATION.value, header);
        resetIV();
        resetSessionKey();
    }

    /**
     * Returns the key settings for the key
     *
     * @return KeySettings object
     * @throws NFCCardException Thrown when the PICC returns an error status or the response check fails.
     * @see CMAC
     * @see KeySettings
     */
    public synchronized KeySettings getKeySettings(boolean isPICCLevel) throws NFCCardException {
        try {
            KeySettings keySettings = null;
            byte[] rawResponse = sendRequest(PICCCommands.GET_KEY_SETTINGS.value);
            // 2 bytes is the reply without a session; 10 bytes is the same two bytes followed by
            // an 8-byte MAC. Any other length throws.
            if (rawResponse.length == 2) {
                keySettings = new KeySettings(isPICCLevel, rawResponse);
            } else if (rawResponse.length == 10) {
                byte[] command = {PICCCommands.GET_KEY_SETTINGS.value};
                iv = CMAC.get(sessionKey, command, iv);
                byte[] receivedCardMAC = Arrays.copyOfRange(rawResponse, rawResponse.length - 8, rawResponse.length);
                // The MAC input is the two settings bytes plus one zero byte, following the
                // command byte already folded into iv.
                byte[] data = new byte[1 + 2];
                Arrays.fill(data, (byte) 0x00);
                System.arraycopy(rawResponse, 0, data, 0, 2);
                iv = CMAC.get(sessionKey, data, iv);
                byte[] mac = Arrays.copyOfRange(iv, 0, 8);
                rawResponse = Arrays.copyOfRange(rawResponse, 0, 2);
                // The settings object is built before the comparison, but it is only returned if
                // the MAC matches, since the throw comes first.
                keySettings = new KeySettings(isPICCLevel, rawResponse);
                printLogCommon("KeySettings: " + Utils.getHexString(rawResponse).toUpperCase());
                if (!Arrays.equals(mac, receivedCardMAC)) {
                    throw new NFCCardException("CMAC comparision failed!", PICCCommands.GET_KEY_SETTINGS.value, false);
                }
            } else {
                throw new NFCCardException("Invalid response length", PICCCommands.GET_KEY_SETTINGS.value, false);
            }
            return keySettings;
        } catch (CMACCalculationException ex) {
            throw new NFCCardException(ex.getMessage() + "", PICCCommands.GET_KEY_SETTINGS.value, false).setOriginalException(ex);
        }

    }

    /**
     * Requires a session. A checksum is computed over the command code and the new settings byte;
     * settings byte and checksum are padded, enciphered with sessionKey and the current iv and
     * sent, and the last cipher block becomes iv. The reply must then equal the leading bytes of
     * the CMAC of one zero byte. Returns true on success; every failure throws instead of
     * returning false.
     */
    public synchronized boolean changeKeySettings(byte newKeySettigs) throws NFCCardException {
        try {

            if (isSessionOpen()) {
                byte[] command = {SecurityCommands.CHANGE_KEY_SETTINGS.value};

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(SecurityCommands.CHANGE_KEY_SETTINGS.value);
                outputStream.write(newKeySettigs);

                byte[] data = outputStream.toByteArray();
                // The checksum covers the command code and the settings byte, even though the
                // command code itself is not enciphered.
                byte[] crc = CRC32.get(data, 0, data.length);
                outputStream.write(crc);
                data = outputStream.toByteArray();

                // Dropping byte 0 removes the command code, leaving the settings byte and the
                // checksum to pad and encipher.
                command = Arrays.copyOfRange(data, 1, data.length);
                command = Utils.addPadding(command, 16);
                command = AES.cipherData(sessionKey, command, iv);
                // The last 16 cipher bytes become iv before the reply MAC is computed from them.
                iv = Arrays.copyOfRange(command, command.length - 16, command.length);
                byte[] response = sendRequest(SecurityCommands.CHANGE_KEY_SETTINGS.value, command);
                data = new byte[1];
                java.util.Arrays.fill(data, (byte) 0x00);
                // The expected reply is the CMAC of a single zero byte chained from the last
                // cipher block; all but its last 8 bytes are compared with the whole reply.
                command = CMAC.get(sessionKey, data, iv);
                iv = command;
                command = Arrays.copyOfRange(command, 0, command.length - 8);

                if (!Arrays.equals(command, response)) {
                    throw new NFCCardException("CMAC comparision failed!", SecurityCommands.CHANGE_KEY_SETTINGS.value, false);
                }

                return true;

            } else {
                throw new NFCCardException("Authentication required for changeKeySettings APDU command!");

            }

        } catch (EncryptionException | CMACCalculationException ex) {
            throw new NFCCardException(ex.getMessage() + "", SecurityCommands.CHANGE_KEY_SETTINGS.value, false).setOriginalException(ex);
        } catch (IOException ex) {
            throw new NFCCardException("IO Exception : " + ex.getMessage(), SecurityCommands.CHANGE_KEY_SETTINGS.value, false).setOriginalException(ex);
        }

    }

    /**
     * Supports changing the PICC master key only with a native-TDES or AES current key and an AES
     * or native-TDES target. Other combinations throw before anything is sent. The change routine
     * follows the session's (current) crypto, and the key type value of targetKeyType goes in as
     * the key number byte, so the new key's crypto type rides in the upper bits.
     */
    public synchronized void changePICCMasterKey(byte[] newKey, byte newKeyVersionIfAES, byte[] oldKey,
                                                 boolean isAuthenticatedWithPiccKey,
                                                 KeyCryptoType currentKeyType,
                                                 KeyCryptoType targetKeyType) throws NFCCardException {

        if (!isAuthenticatedWithPiccKey) {
            throw new NFCCardException("Authentication with PICC key to App#0 required!");
        }
        // Dispatch is on the target type first, then on the current type. The target's getValue
        // byte is passed as the key number and true as the authentication flag, so the new key
        // always goes in without being xored with oldKey.
        switch (targetKeyType) {
            case CRYPTO_AES:
                switch (currentKeyType) {
                    case CRYPTO_AES:
                        changeKeyAEStoAES(newKey, targetKeyType.getValue(), newKeyVersionIfAES, oldKey, true);
                        break;
                    case CRYPTO_NATIVE_TDES:
                        // A native TDES session changes the key through a TDES-processed block
                        // whatever the target type, so the same call serves both targets.
                        changeKeyNativeTDEStoAny(newKey, targetKeyType.getValue(), oldKey, true);
                        break;
                    case CRYPTO_STANDARD_TDES:
                        throw new NFCCardException("Target : 16-Byte Standard TDES (2K3DES) Crypto typed PICC Key is not supported yet!!!", SecurityCommands.CHANGE_KEY.value, false);
                    case CRYPTO_3K3DES:
                        throw new NFCCardException("Target : 24-Byte TDES (3K3DES) Crypto typed PICC Key is not supported yet!!!", SecurityCommands.CHANGE_KEY.value, false);
                }
                break;
            case CRYPTO_NATIVE_TDES:
                switch (currentKeyType) {
                    case CRYPTO_AES:
                        changeKeyAEStoTDES(newKey, targetKeyType.getValue(), oldKey, true);
                        break;
                    case CRYPTO_NATIVE_TDES:
                        changeKeyNativeTDEStoAny(newKey, targetKeyType.getValue(), oldKey, true);
                        break;
                    case CRYPTO_STANDARD_TDES:
                        throw new NFCCardException("Target : 16-Byte Standard TDES (2K3DES) Crypto typed PICC Key is not supported yet!!!", SecurityCommands.CHANGE_KEY.value, false);

                    case CRYPTO_3K3DES:
                        throw new NFCCardException("Target : 24-Byte TDES (3K3DES) Crypto typed PICC Key is not supported yet!!!", SecurityCommands.CHANGE_KEY.value, false);
                }
                break;
            case CRYPTO_STANDARD_TDES:
                throw new NFCCardException("Current: 16-Byte Standard TDES (2K3DES) Crypto typed PICC Key is not supported yet!!!", SecurityCommands.CHANGE_KEY.value, false);
            case CRYPTO_3K3DES:
                throw new NFCCardException("Current: 24-Byte TDES (3K3DES) Crypto typed PICC Key is not supported yet!!!", SecurityCommands.CHANGE_KEY.value, false);
        }

    }

    /**
     * AES-session path to a native TDES key: no version byte goes into the cryptogram, since
     * changeKeyAES appends it only for an AES target.
     */
    public synchronized void changeKeyAEStoTDES(byte[] newKeyData, byte newKeyNo, byte[] oldKeyData, boolean isAuthenticatedWithPiccKey) throws NFCCardException {
        changeKeyAES(newKeyData, newKeyNo, (byte) 0x00, oldKeyData, isAuthenticatedWithPiccKey, KeyCryptoType.CRYPTO_NATIVE_TDES);

    }

    /**
     * AES-session path to an AES key; newKeyVersion is written after the key data and before the
     * checksums.
     */
    public synchronized void changeKeyAEStoAES(byte[] newKeyData, byte newKeyNo, byte newKeyVersion, byte[] oldKeyData, boolean isAuthenticatedWithPiccKey) throws NFCCardException {
        changeKeyAES(newKeyData, newKeyNo, newKeyVersion, oldKeyData, isAuthenticatedWithPiccKey, KeyCryptoType.CRYPTO_AES);
    }

    /**
     * Builds the key-change cryptogram under the AES session: the new key, or the new key xored
     * with the old one when the flag is false, an optional version byte, a checksum over command
     * code, key number and that data, and on the xored path a checksum over the plain new key.
     * Everything after the first two bytes is padded, enciphered with sessionKey and iv, and sent
     * after the key number. The last cipher block becomes iv, and a reply of 8 or more bytes must
     * equal the CMAC of one zero byte.
     */
    private synchronized void changeKeyAES(byte[] newKeyData, byte newKeyNo, byte newKeyVersionIfAES, byte[] oldKeyData, boolean isAuthenticatedWithPiccKey, KeyCryptoType targetKeyType) throws NFCCardException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] command;

            // Checksum over the plain new key, appended only on the xored path below.
            byte[] crcCalculatedforKeyData = CRC32.get(newKeyData, 0, newKeyData.length);
            command = new byte[]{SecurityCommands.CHANGE_KEY.value};

            byte[] xoredKeyData = isAuthenticatedWithPiccKey ? Arrays.copyOf(newKeyData, newKeyData.length) : Utils.xorArrays(newKeyData, oldKeyData);

            outputStream.write(command[0]);
            outputStream.write(newKeyNo);
            outputStream.write(xoredKeyData);
            switch (targetKeyType) {
                case CRYPTO_AES:
                    outputStream.write(newKeyVersionIfAES);
                    break;
            }

            // The first checksum covers everything written so far: command code, key number, key
            // data and any version byte. For an AES target with the flag true and a 16-byte key, 1
            // + 1 + 16 + 1 = 19 bytes are checksummed.
            command = outputStream.toByteArray();
            outputStream.write(CRC32.get(command, 0, command.length));

            if (!isAuthenticatedWithPiccKey) {
                outputStream.write(crcCalculatedforKeyData);

            }
            command = outputStream.toByteArray();

            // command code and key no are not part of the enciphered data
            command = Arrays.copyOfRange(command, 2, command.length);

            command = Utils.addPadding(command, 16);
            command = AES.cipherData(sessionKey, command, iv);
            // The last 16 cipher bytes become iv, and the reply MAC below is chained from them.
            iv = Arrays.copyOfRange(command, command.length - 16, command.length);

            // The key number goes in front unenciphered; sendRequest adds the command code through
            // wrapMessage.
            byte[] sendingCommand = new byte[command.length + 1];
            sendingCommand[0] = newKeyNo;
            java.lang.System.arraycopy(command, 0, sendingCommand, 1, command.length);

            byte[] response = sendRequest(SecurityCommands.CHANGE_KEY.value, sendingCommand);
            byte[] calculatedCMAC = new byte[1];
            java.util.Arrays.fill(calculatedCMAC, (byte) 0x00);
            iv = CMAC.get(sessionKey, calculatedCMAC, iv);
            calculatedCMAC = Arrays.copyOfRange(iv, 0, 8);

            // A reply of 8 or more bytes must equal the computed 8-byte MAC exactly.
            if (response != null && response.length >= 8) {
                if (!Arrays.equals(calculatedCMAC, response)) {
                    throw new NFCCardException("CMAC comparision failed!", SecurityCommands.CHANGE_KEY.value, false);
                }
            } else if (!isAuthenticatedWithPiccKey) {
                // only a change of the authenticated key itself ends the session without a CMAC
                throw new NFCCardException("CMAC response is not in proper size!", SecurityCommands.CHANGE_KEY.value, false);
            }

        } catch (NFCCardException nx) {
            // Exceptions already built here pass through unchanged, so the catches below only wrap
            // cipher, MAC, stream and Utils failures with the CHANGE_KEY code.
            throw nx;
        } catch (CMACCalculationException | EncryptionException ex) {
            throw new NFCCardException(ex.getMessage() + "", SecurityCommands.CHANGE_KEY.value, false).setOriginalException(ex);
        } catch (IOException ex) {
            throw new NFCCardException("IO Exception : " + ex.getMessage(), SecurityCommands.CHANGE_KEY.value, false).setOriginalException(ex);
        } catch (UtilsException ex) {
            throw new NFCCardException("Change Key Failed! (" + ex.getMessage() + ")", SecurityCommands.CHANGE_KEY.value, false).setOriginalException(ex);
        }

    }

    /**
     * Native TDES key change: requires a session, writes the new key, or the new key xored with
     * the old one plus the checksum of that xor, then the checksum of the new key, zero-fills it
     * to a 24-byte block, runs it through TripleDES.decrypt in SEND_MODE with the session key
     * expanded to three 8-byte parts and the first 8 iv bytes, and sends key number plus block.
     * The reply is not examined and iv is left as it was.
     */
    private synchronized void changeKeyNativeTDEStoAny(byte[] newKeyData, byte newKeyNo, byte[] oldKeyData, boolean isAuthenticatedWithPiccKey) throws NFCCardException {
        if (!isSessionOpen()) {
            throw new NFCCardException("Native TDES Authentication required!", SecurityCommands.AUTHENTICATE.value, false);
        }
        byte[] crc, header;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Checksum of the plain new key, written last in both branches.
        crc = CRC16.get(newKeyData);

        try {
            if (isAuthenticatedWithPiccKey) {
                outputStream.write(Arrays.copyOf(newKeyData, newKeyData.length));
            } else {
                byte[] xored = Utils.xorArrays(newKeyData, oldKeyData);
                outputStream.write(xored);
                outputStream.write(CRC16.get(xored));
            }

            outputStream.write(crc);


        } catch (Exception ex) {
            throw new NFCCardException((ex instanceof IOException ? "IO Exception : " : "") + ex.getMessage(), SecurityCommands.AUTHENTICATE.value, false).setOriginalException(ex);
        }

        header = outputStream.toByteArray();
        // With 2-byte checksums a 16-byte key fills 18 or 20 of the 24 bytes and the rest stays
        // zero; content longer than 24 bytes makes the copy below throw.
        byte[] command = new byte[24];
        java.util.Arrays.fill(command, (byte) 0x00);
        java.lang.System.arraycopy(header, 0, command, 0, header.length);
        // A missing or short iv is replaced with 16 zero bytes, so the 8-byte IV slice below
        // always exists.
        if (iv == null || (iv != null && iv.length < 8)) {
            iv = new byte[16];
        }
        byte[] initialIV = Arrays.copyOfRange(iv, 0, 8);

        // The session key is expanded the same way as in authenticateNativeTDES: first half,
        // second half, first half again.
        byte[] keyPart1 = Arrays.copyOfRange(sessionKey, 0, 8);
        byte[] keyPart2 = Arrays.copyOfRange(sessionKey, 8, 16);
        byte[] keyPart3 = Arrays.copyOfRange(sessionKey, 0, 8);
        byte[] key3K = concatArrays(concatArrays(keyPart1, keyPart2), keyPart3);
        command = TripleDES.decrypt(initialIV, key3K, command, TripleDES.DESMode.SEND_MODE);

        byte[] sendingCommand = new byte[command.length + 1];
        sendingCommand[0] = newKeyNo;
        java.lang.System.arraycopy(command, 0, sendingCommand, 1, command.length);

        sendRequest(SecurityCommands.CHANGE_KEY.value, sendingCommand);
    }

    /**
     * Gets file ids of the active app on the card
     *
     * @return file ids as array of Integer
     * @throws NFCCardException Thrown when the PICC returns an error status or the response check fails.
     * @see CMAC
     */
    public synchronized int[] getFileIDs() throws NFCCardException {
        byte[] packet = sendRequest(ApplicationCommands.GET_FILE_IDS.value);
        try {
            // With a session the reply ends in an 8-byte MAC over the command code, then the file
            // numbers plus one zero byte.
            if (isSessionOpen()) {
                byte[] command = {ApplicationCommands.GET_FILE_IDS.value};
                iv = CMAC.get(sessionKey, command, iv);
                byte[] receivedCMAC = Arrays.copyOfRange(packet, packet.length - 8, packet.length);
                // One extra byte leaves a trailing zero after the file numbers in the MAC input.
                byte[] data = new byte[packet.length - 8 + 1];
                java.lang.System.arraycopy(packet, 0, data, 0, packet.length - 8);
                iv = CMAC.get(sessionKey, data, iv);
                data = Arrays.copyOfRange(iv, 0, 8);
                if (!Arrays.equals(data, receivedCMAC)) {
                    throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.GET_FILE_IDS.value, false);
                }
                return Utils.convertToIntArray(Arrays.copyOfRange(packet, 0, packet.length - 8), 1);

            } else
                return Utils.convertToIntArray(packet, 1);
        } catch (Exception ex) {
            // Card errors pass through; other failures, including those from CMAC.get, are wrapped
            // with the GET_FILE_IDS code.
            if (ex instanceof NFCCardException)
                throw ((NFCCardException) ex);
            throw new NFCCardException(ex.getMessage(), ApplicationCommands.GET_FILE_IDS.value, false).setOriginalException(ex);
        }
    }

    /**
     * @return DesfireFileSettings object
     * @see DesfireFileSettings
     */
    public synchronized DesfireFileSettings getFileSettings(int fileNo) throws NFCCardException {
        try {
            byte[] command = new byte[]{ApplicationCommands.GET_FILE_SETTINGS.value};
            byte[] header = new byte[1];
            header[0] = (byte) fileNo;
            byte[] packet = sendRequest(command[0], header);
            // With a session the MAC input starts with the command code and file number, as sent,
            // then the reply data plus a trailing zero byte.
            if (isSessionOpen()) {
                byte[] data = new byte[2];
                data[0] = command[0];
                data[1] = (byte) fileNo;
                try {
                    iv = CMAC.get(sessionKey, data, iv);
                } catch (Exception ex) {
                    throw new NFCCardException("CMAC calculation failed!", ApplicationCommands.GET_FILE_SETTINGS.value, false).setOriginalException(ex);
                }
                byte[] mac = Arrays.copyOfRange(packet, packet.length - 8, packet.length);
                byte data2[] = new byte[packet.length - 8 + 1];
                java.lang.System.arraycopy(packet, 0, data2, 0, packet.length - 8);
                iv = CMAC.get(sessionKey, data2, iv);
                data = Arrays.copyOfRange(iv, 0, 8);
                if (!Arrays.equals(data, mac)) {
                    throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.GET_FILE_SETTINGS.value, false);
                }
                // The 8 MAC bytes are cut off before the settings are parsed.
                return DesfireFileSettings.Create(Arrays.copyOfRange(packet, 0, packet.length - 8));
            } else
                return DesfireFileSettings.Create(packet);

        } catch (Exception ex) {
            if (ex instanceof NFCCardException) {
                throw (NFCCardException) ex;
            }
            throw new NFCCardException(ex.getMessage() + "", ApplicationCommands.GET_FILE_SETTINGS.value, false).setOriginalException(ex);
        }
    }

    /**
     * A session counts as open when sessionKey is non-null, non-empty and not all zero; the zero
     * fill in resetSessionKey is what closes it.
     */
    private synchronized boolean isSessionOpen() {

        if (sessionKey == null || sessionKey.length == 0 || Utils.isAllBytesEqualTo(sessionKey, (byte) 0x00)) {
            return false;
        } else
            return true;

    }

    /**
     * Read Data from a Standard or Backup File on PICC.
     *
     * @param fileID          File ID
     * @param fromPosition    Starting byte position in the file
     * @param len             Number of bytes to be returned as output
     * @param commSet         File Communication settings.
     * @return read data
     * @throws NFCCardException Thrown when the PICC returns an error status or the response check fails.
     * @see CommunicationSettings
     * @see DataCommands
     * @see AES
     * @see CRC32
     * @see CMAC
     */
    public synchronized byte[] readDataFile(int fileID, int fromPosition, int len, CommunicationSettings commSet) throws NFCCardException {
        byte[] mac, iv_to_calculate_ecnrypDecrypt;

        // Header: file number, 3-byte offset and 3-byte length, each least significant byte first.
        // File 1, offset 0x000102 and length 0x20 give 01 02 01 00 20 00 00.
        byte[] header = new byte[7];
        header[0] = (byte) fileID;
        //FromPosition
        header[3] = (byte) ((fromPosition >> 16) & 0xFF);
        header[2] = (byte) ((fromPosition >> 8) & 0xFF);
        header[1] = (byte) ((fromPosition) & 0xFF);
        //Len
        header[6] = (byte) ((len >> 16) & 0xFF);
        header[5] = (byte) ((len >> 8) & 0xFF);
        header[4] = (byte) ((len) & 0xFF);
        byte[] packet = sendRequest(DataCommands.READ_DATA.value, header);
        // Without a session the raw reply is returned unchanged, whatever commSet says.
        if (isSessionOpen()) {
            if (commSet == CommunicationSettings.FULLY_ENCIPHERED) {
                // The MAC input is the command code plus the 7 header bytes, 8 bytes in all, the
                // same bytes that were sent.
                byte[] command2 = new byte[8];

                command2[0] = DataCommands.READ_DATA.value;
                System.arraycopy(header, 0, command2, 1, 7);

                byte[] decrypted;
                try {
                    iv = CMAC.get(sessionKey, command2, iv);
                    // The CMAC of the command serves as the IV for deciphering the reply.
                    iv_to_calculate_ecnrypDecrypt = iv;

                    decrypted = AES.decipherData(packet, sessionKey, iv_to_calculate_ecnrypDecrypt);
                } catch (EncryptionException | CMACCalculationException ex) {
                    throw new NFCCardException(ex.getMessage() + "", DataCommands.READ_DATA.value, false).setOriginalException(ex);
                }
                // The next iv is the last 16 bytes of the received ciphertext.
                iv = Arrays.copyOfRange(packet, packet.length - 16, packet.length);

                // The plaintext is len data bytes, a 4-byte checksum, then padding; the checksum
                // must equal CRC32 of the data plus one zero byte. len must therefore be the exact
                // number of data bytes, or the checksum is read from the wrong place.
                byte[] data = Arrays.copyOfRange(decrypted, 0, len);
                byte[] crc = Arrays.copyOfRange(decrypted, len, len + 4);
                byte[] checkCRC = new byte[data.length + 1];
                System.arraycopy(data, 0, checkCRC, 0, data.length);
                if (!Arrays.equals(crc, CRC32.get(checkCRC, 0, checkCRC.length)))
                    throw new NFCCardException("CRC check failed![" + Utils.bytesToHex(decrypted) + "]", DataCommands.READ_DATA.value, false);

                packet = data;

            } else if (commSet == CommunicationSettings.PLAIN) {
                // With a session a plain reply ends in an 8-byte MAC, computed over the command
                // code and header, then the data plus a zero byte.
                byte[] receivedMAC = Arrays.copyOfRange(packet, packet.length - 8, packet.length);
                packet = Arrays.copyOfRange(packet, 0, packet.length - 8);

                byte[] command2 = new byte[8];

                command2[0] = DataCommands.READ_DATA.value;

                byte[] mac2 = new byte[packet.length + 1];
                System.arraycopy(packet, 0, mac2, 0, packet.length);
                mac2[packet.length] = 0x00;

                System.arraycopy(header, 0, command2, 1, 7);
                try {
                    iv = CMAC.get(sessionKey, command2, iv);

                    // The MAC result also becomes iv; only its first 8 bytes are compared with the
                    // received MAC.
                    mac = CMAC.get(sessionKey, mac2, iv);
                    iv = mac;

                } catch (CMACCalculationException ex) {
                    throw new NFCCardException(ex.getMessage() + "", DataCommands.READ_DATA.value, false).setOriginalException(ex);
                }

                if (!Arrays.equals(Arrays.copyOfRange(mac, 0, 8), receivedMAC)) {
                    throw new NFCCardException("CMAC comparision failed!", DataCommands.READ_DATA.value, false);
                }

            } else {
                throw new NFCCardException("Communication Settings :" + commSet.name() + " not supported!", DataCommands.READ_DATA.value, false);
            }

        }
        return packet;
    }

    /**
     * Reads a value file, choosing the path by reply length. Without a session, or with a 12-byte
     * reply (4 value bytes plus an 8-byte MAC, checked first), the 4 value bytes are returned
     * reversed; with a session, any reply of 16 bytes or more is deciphered with the command CMAC
     * as IV, checked by checksum and returned reversed, and other replies under 16 bytes throw.
     * Example: card bytes 10 27 00 00 are returned as 00 00 27 10, which is 10000.
     */
    public synchronized byte[] readValueFile(int fileID, CommunicationSettings commSet) throws NFCCardException {
        byte[] packet = sendRequest(DataCommands.GET_VALUE.value, new byte[]{(byte) fileID});
        if (isSessionOpen()) {

            if (packet.length < 16) {
                if (packet.length == 12) {
                    byte[] command = new byte[2];
                    command[0] = DataCommands.GET_VALUE.value;
                    command[1] = (byte) fileID;
                    try {
                        iv = CMAC.get(sessionKey, command, iv);
                        command = new byte[5];
                        System.arraycopy(packet, 0, command, 0, 4);
                        // The MAC input is the 4 value bytes plus one zero byte.
                        iv = CMAC.get(sessionKey, command, iv);
                    } catch (CMACCalculationException ex) {
                        throw new NFCCardException("CMAC calculation failed!", DataCommands.GET_VALUE.value, false).setOriginalException(ex);
                    }
                    byte[] mac = Arrays.copyOfRange(packet, packet.length - 8, packet.length);
                    // All but the last 8 bytes of the new chaining value are compared with the
                    // received MAC.
                    if (!Arrays.equals(Arrays.copyOfRange(iv, 0, iv.length - 8), mac)) {
                        throw new NFCCardException("CMAC comparision failed!", DataCommands.GET_VALUE.value, false);
                    }
                    packet = Arrays.copyOfRange(packet, 0, 4);
                } else {
                    throw new NFCCardException("Response length not matched!", DataCommands.GET_VALUE.value, false);
                }
            } else {
                byte[] command = new byte[2];
                command[0] = DataCommands.GET_VALUE.value;
                command[1] = (byte) fileID;
                try {
                    iv = CMAC.get(sessionKey, command, iv);
                    byte[] iv_to_calculate_ea = iv;
                    byte[] decrypted = AES.decipherData(packet, sessionKey, iv_to_calculate_ea);
                    iv = Arrays.copyOfRange(packet, packet.length - 16, packet.length);

                    // The plaintext starts with 4 value bytes followed by a 4-byte checksum over
                    // the value plus one zero byte.
                    byte[] data = Arrays.copyOfRange(decrypted, 0, 4);
                    byte[] crc = Arrays.copyOfRange(decrypted, 4, 8);
                    byte[] checkCRC = new byte[data.length + 1];
                    System.arraycopy(data, 0, checkCRC, 0, data.length);
                    if (!Arrays.equals(crc, CRC32.get(checkCRC, 0, checkCRC.length)))
                        throw new NFCCardException("CRC check failed![" + Utils.bytesToHex(decrypted) + "]", DataCommands.GET_VALUE.value, false);

                    // Reversing turns the card's least-significant-first order into most
                    // significant first.
                    ArrayUtils.reverse(data);

                    return data;

                } catch (EncryptionException | CMACCalculationException ex) {
                    throw new NFCCardException(ex.getMessage() + "", DataCommands.GET_VALUE.value, false).setOriginalException(ex);
                }

            }
        }
        ArrayUtils.reverse(packet);
        return packet;

    }

    /**
     * Reads records; the header is file number, 3-byte start and 3-byte count, least significant
     * byte first. Without a session the raw reply is returned. With one, the reply must be a
     * non-zero multiple of 16 bytes; it is deciphered with the command CMAC as IV, and the data
     * length is found from the plaintext length with padding trimmed, rounded down to whole
     * records.
     */
    public synchronized byte[] readRecord(byte fileID, int from, int len, int recordSize) throws NFCCardException {
        byte[] command;
        byte[] header = new byte[7];
        header[0] = fileID;
        header[1] = ((byte) (from & 0xFF));
        header[2] = ((byte) ((from >> 8) & 0xFF));
        header[3] = ((byte) ((from >> 16) & 0xFF));
        header[4] = ((byte) ((len) & 0xFF));
        header[5] = ((byte) ((len >> 8) & 0xFF));
        header[6] = ((byte) ((len >> 16) & 0xFF));
        byte[] packet = sendRequest(DataCommands.READ_RECORDS.value, header);
        if (isSessionOpen())
            if (packet.length == 0 || packet.length % 16 != 0) {
                throw new NFCCardException("Response length not matched!", DataCommands.READ_RECORDS.value, false);
            } else {
                command = ArrayUtils.addAll(new byte[]{DataCommands.READ_RECORDS.value}, header);
                byte[] iv_to_calculate_ea;

                try {
                    iv = CMAC.get(sessionKey, command, iv);
                } catch (Exception e) {
                    throw new NFCCardException("CMAC calculation failed!", DataCommands.READ_RECORDS.value, false).setOriginalException(e);
                }

                iv_to_calculate_ea = iv;
                byte[] decrypted;
                try {
                    decrypted = AES.decipherData(packet, sessionKey, iv_to_calculate_ea);
                } catch (Exception e) {
                    throw new NFCCardException("AES ciphering failed!", DataCommands.READ_RECORDS.value, false).setOriginalException(e);
                }
                // Next IV is the last enciphered block
                iv = Arrays.copyOfRange(packet, packet.length - 16, packet.length);
                byte[] trimmed = Utils.trimPaddings(decrypted, true);
                // Example: recordSize 10 and two records read give a trimmed plaintext of 20 data
                // + 4 checksum = 24 bytes; 24 % 10 = 4, so the checksum starts at 20. recordSize
                // must be positive and larger than the checksum for this to locate it.
                int crcStartPosition = trimmed.length;
                int readDataLength = crcStartPosition % recordSize;
                crcStartPosition = crcStartPosition - readDataLength;

                byte[] data = Arrays.copyOfRange(decrypted, 0, crcStartPosition);
                byte[] crc = Arrays.copyOfRange(decrypted, crcStartPosition, crcStartPosition + 4);
                byte[] checkCRC = new byte[data.length + 1];
                System.arraycopy(data, 0, checkCRC, 0, data.length);
                if (!Arrays.equals(crc, CRC32.get(checkCRC, 0, checkCRC.length)))
                    throw new NFCCardException("CRC check failed![" + Utils.bytesToHex(decrypted) + "]", DataCommands.READ_RECORDS.value, false);

                return data;
            }
        else
            return packet;

    }

    /**
     * Passes start 0 and count 0 to readRecord.
     */
    public synchronized byte[] readRecord(byte fileID, int recordSize) throws NFCCardException {
        return readRecord(fileID, 0, 0, recordSize);
    }

    /**
     * Checks incoming command is allowed for this PICC Desfire communication class. Only write command blocking is needed.
     * Other commands are allowed to access PICC Tech class and send command with this.
     *
     * @return true or false for allowed or not.
     */
    private synchronized boolean isAllowCommand(byte command, int requestLimit) {
        boolean returnValue = false;
        // Any other requestLimit value matches neither case and returns false.
        switch (requestLimit) {
            case WRITE_DATA_OR_RECORD_REQUESTS:
                if (command == DataCommands.WRITE_DATA.value || command == DataCommands.WRITE_RECORD.value) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
                break;
            case NORMAL_REQUESTS:
                if (command == DataCommands.WRITE_DATA.value || command == DataCommands.WRITE_RECORD.value) {
                    returnValue = false;
                } else {
                    returnValue = true;
                }
        }


        return returnValue;


    }

    /**
     * Copies data into a zero-filled array of totalPadBytes, dropping bonusByte bytes from the
     * end, and returns null for null or empty data. Five bytes with total 21 and bonus 0 give
     * those 5 bytes followed by 16 zeros; data longer than totalPadBytes makes the copy throw.
     */
    private synchronized byte[] generatePaddedByteArray(byte[] data, int totalPadBytes, int bonusByte) {

        if (data == null || data.length == 0)
            return null;
        byte[] bytes = new byte[totalPadBytes];
        System.arraycopy(data, 0, bytes, 0, data.length - bonusByte);
        return bytes;
    }

    /**
     * Sends writeData command or writeRecord with command packet to PICC and returns response from PICC.
     *
     * @param data
     * @return Response from PICC without the trailing "91xx" status bytes.
     * @see StatusCodes
     */
    private synchronized byte[] sendWriteDataRequest(byte command, byte[] data) throws NFCCardException {


        if (!isAllowCommand(command, WRITE_DATA_OR_RECORD_REQUESTS))
            throw new NFCCardException("This command cannot use this method!", command, false);
        if (data == null || data.length == 0)
            throw new NFCCardException("Data parameter must be bigger than zero!", command, false);

        List<byte[]> dataFrameSubParts;
        // Data is split by Utils.divideBytes with 40 as the size argument, the same 40-byte limit
        // sendRequest sets for parameters; the first piece goes with the command and each later
        // one answers a 0xAF status.
        dataFrameSubParts = Utils.divideBytes(data, 40);
        if (dataFrameSubParts == null || dataFrameSubParts.size() == 0)
            throw new NFCCardException("Data frame sub part count is zero!", command, false);

        byte[] response = null;

        ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();
        byte status = 0x00;


        // The first piece is removed from the list, so the list afterwards holds only the pieces
        // still to be sent.
        byte[] packet = wrapMessage(command, dataFrameSubParts.remove(0));

        printFrameLog(packet, "Sending Data Frame 0");
        try {
            response = mTagTech.transceive(packet);
        } catch (IOException e) {
            throw new NFCCardException("IOException : " + e.getMessage(), command, false).setOriginalException(e);
        }
        if (response == null || response.length < 2) {
            throw new NFCCardException("PICC response is not in proper length!", command);
        }
        printFrameLog(response, "Receiving Data Frame 0");
        int sequence = 0;
        // Each reply must end with 0x91 and a status byte. OPERATION_OK returns all collected
        // payload, ADDITIONAL_FRAME sends the next piece, and any other status goes to
        // checkErrorStatus, which always throws. A reply without 0x91 in that position leaves the
        // loop and throws.
        while (response[response.length - 2] == (byte) 0x91) {
            status = response[response.length - 1];
            // Payload from every reply frame is collected, so the returned bytes span all replies
            // in order.
            payloadOutputStream.write(response, 0, response.length - 2);
            if (status == StatusCodes.OPERATION_OK.value) {
                printFrameLog(payloadOutputStream.toByteArray(), "Receiving Total Data");
                return payloadOutputStream.toByteArray();
            } else if (status == StatusCodes.ADDITIONAL_FRAME.value) {
                //Responding with Additional Frame.
                if (dataFrameSubParts == null || dataFrameSubParts.size() == 0) {
                    // A 0xAF status with nothing left to send throws, because no frame remains to
                    // answer it.
                    throw new NFCCardException("PICC is requesting additional frame but there is no data left to send!", command, false);
                }
                byte[] totalFrame = dataFrameSubParts.remove(0);
                try {
                    response = mTagTech.transceive(wrapMessage(DataCommands.ADDITIONAL_FRAME.value, totalFrame));
                } catch (IOException e) {
                    throw new NFCCardException("IOException : " + e.getMessage(), command, false).setOriginalException(e);
                }
                sequence++;
                printFrameLog(totalFrame, "Sending Data Frame " + sequence);
                printFrameLog(response, "Receiving Response Frame " + sequence);
            } else {
                checkErrorStatus(status, command);
            }
        }

        throw new NFCCardException("Invalid response from PICC", command);

    }

    /**
     * Sends command with command packet to PICC and returns response from PICC.
     *
     * @param command
     * @return Response from PICC without the trailing "91xx" status bytes.
     * @see StatusCodes
     */
    private synchronized byte[] sendRequest(byte command) throws NFCCardException {
        return sendRequest(command, null);
    }

    /**
     * Sends command with command packet with additional parameters to PICC and returns response from PICC.
     *
     * @param RequestCommand
     * @param data    commandparameters that may needed for command order. command packet + data packet = Total packet.
     * @return Response from PICC without the trailing "91xx" status bytes.
     * @see StatusCodes
     */
    private synchronized byte[] sendRequest(byte RequestCommand, byte[] data) throws NFCCardException {
        try {
            // WRITE_DATA and WRITE_RECORD are refused here; they go through sendWriteDataRequest
            // instead.
            if (!isAllowCommand(RequestCommand, NORMAL_REQUESTS))
                throw new NFCCardException("This command cannot use this method!", RequestCommand, false);
            // This method sends only a single outgoing frame, so parameters are limited to 40
            // bytes.
            if (data != null && data.length > 40)
                throw new NFCCardException("parameter length is bigger than 40 byte!", RequestCommand, false);
            ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();
            byte[] packet;
            byte[] response;

            packet = wrapMessage(RequestCommand, data);
            response = mTagTech.transceive(packet);
            // A reply shorter than two bytes has no status pair to check, so it is rejected before
            // the loop reads response.length - 2.
            if (response == null || response.length < 2) {
                throw new NFCCardException("PICC response is not in proper length!", RequestCommand);
            }
            int sequence = 0;
            printFrameLog(packet, "Sending Data");
            printFrameLog(response, "Receiving Data Frame 0");
            // For authentication commands a 0xAF status returns at once, handing the challenge to
            // the caller, which then sends its own ADDITIONAL_FRAME; for all other commands 0xAF
            // makes this loop request the next frame with an empty ADDITIONAL_FRAME and append it.
            // Three frames ending 91 AF, 91 AF, 91 00 return their three payloads joined.
            while (response[response.length - 2] == (byte) 0x91) {
                byte status = response[response.length - 1];
                // each DF name entry is padded to 21 bytes
                if (RequestCommand == PICCCommands.GET_DF_NAMES.value && response.length > 2 && response.length - 2 < 21) {
                    // Only frames with fewer than 21 payload bytes are padded; longer frames are
                    // appended unchanged.
                    byte[] bytes = generatePaddedByteArray(Arrays.copyOfRange(response, 0, response.length - 2), 21, 0);
                    if (bytes != null || bytes.length > 0)
                        payloadOutputStream.write(bytes, 0, bytes.length);
                } else
                    payloadOutputStream.write(response, 0, response.length - 2);
                if (status == StatusCodes.OPERATION_OK.value || ((RequestCommand == SecurityCommands.AUTHENTICATE_AES.value || RequestCommand == SecurityCommands.AUTHENTICATE.value) && status == StatusCodes.ADDITIONAL_FRAME.value)) {
                    printFrameLog(payloadOutputStream.toByteArray(), "Receiving Total Data");
                    return payloadOutputStream.toByteArray();
                } else if ((RequestCommand != SecurityCommands.AUTHENTICATE_AES.value && RequestCommand != SecurityCommands.AUTHENTICATE.value) && status == StatusCodes.ADDITIONAL_FRAME.value) {
                    response = mTagTech.transceive(wrapMessage(DataCommands.ADDITIONAL_FRAME.value, null));
                    sequence++;
                    printFrameLog(response, "Receiving Data Frame " + sequence);
                } else {
                    // checkErrorStatus throws for every status, so this branch always leaves the
                    // loop through an exception.
                    checkErrorStatus(status, RequestCommand);
                }
            }
            throw new NFCCardException("Invalid response", RequestCommand);

        } catch (IOException ex) {
            // TagLostException gets a message asking to hold the card still; other IOExceptions
            // are wrapped with their message, both keeping the original exception.
            if (ex instanceof TagLostException)
                throw new NFCCardException("Tag Lost : Please hold the card still", RequestCommand).setOriginalException(ex);
            else
                throw new NFCCardException("IO Exception : " + ex.getMessage(), RequestCommand).setOriginalException(ex);
        } catch (IllegalStateException e) {
            // IllegalStateException, which Android tag technologies throw when not connected, is
            // reported as a connection error.
            throw new NFCCardException("Connection Exception : " + e.getMessage(), RequestCommand).setOriginalException(e);
        }
    }

    /**
     * Maps the status byte to its StatusCodes entry and always throws. Unknown codes are shown in
     * hex; the & 0xFF keeps a negative byte such as 0x9F from printing as ffffff9f, so it reads
     * 9f.
     */
    private synchronized void checkErrorStatus(byte status, byte requestCommand) throws NFCCardException {
        if (status == StatusCodes.PERMISSION_DENIED.value) {
            throw new NFCCardException(StatusCodes.PERMISSION_DENIED, requestCommand);
        } else if (status == StatusCodes.APPLICATION_NOT_FOUND.value) {
            throw new NFCCardException(StatusCodes.APPLICATION_NOT_FOUND, requestCommand);
        } else if (status == StatusCodes.APPL_INTEGRITY_ERROR.value) {
            throw new NFCCardException(StatusCodes.APPL_INTEGRITY_ERROR, requestCommand);
        } else if (status == StatusCodes.AUTHENTICATION_ERROR.value) {
            throw new NFCCardException(StatusCodes.AUTHENTICATION_ERROR, requestCommand);
        } else if (status == StatusCodes.BOUNDARY_ERROR.value) {
            throw new NFCCardException(StatusCodes.BOUNDARY_ERROR, requestCommand);
        } else if (status == StatusCodes.COMMAND_ABORTED.value) {
            throw new NFCCardException(StatusCodes.COMMAND_ABORTED, requestCommand);
        } else if (status == StatusCodes.COUNT_ERROR.value) {
            throw new NFCCardException(StatusCodes.COUNT_ERROR, requestCommand);
        } else if (status == StatusCodes.DUPLICATE_ERROR.value) {
            throw new NFCCardException(StatusCodes.DUPLICATE_ERROR, requestCommand);
        } else if (status == StatusCodes.EEPROM_ERROR.value) {
            throw new NFCCardException(StatusCodes.EEPROM_ERROR, requestCommand);
        } else if (status == StatusCodes.FILE_INTEGRITY_ERROR.value) {
            throw new NFCCardException(StatusCodes.FILE_INTEGRITY_ERROR, requestCommand);
        } else if (status == StatusCodes.FILE_NOT_FOUND.value) {
            throw new NFCCardException(StatusCodes.FILE_NOT_FOUND, requestCommand);
        } else if (status == StatusCodes.ILLEGAL_COMMAND_CODE.value) {
            throw new NFCCardException(StatusCodes.ILLEGAL_COMMAND_CODE, requestCommand);
        } else if (status == StatusCodes.INTEGRITY_ERROR.value) {
            throw new NFCCardException(StatusCodes.INTEGRITY_ERROR, requestCommand);
        } else if (status == StatusCodes.LENGTH_ERROR.value) {
            throw new NFCCardException(StatusCodes.LENGTH_ERROR, requestCommand);
        } else if (status == StatusCodes.NO_CHANGES.value) {
            throw new NFCCardException(StatusCodes.NO_CHANGES, requestCommand);
        } else if (status == StatusCodes.NO_SUCH_KEY.value) {
            throw new NFCCardException(StatusCodes.NO_SUCH_KEY, requestCommand);
        } else if (status == StatusCodes.OUT_OF_EEPROM_ERROR.value) {
            throw new NFCCardException(StatusCodes.OUT_OF_EEPROM_ERROR, requestCommand);
        } else if (status == StatusCodes.PARAMETER_ERROR.value) {
            throw new NFCCardException(StatusCodes.PARAMETER_ERROR, requestCommand);
        } else if (status == StatusCodes.PERMISSION_DENIED.value) {
            throw new NFCCardException(StatusCodes.PERMISSION_DENIED, requestCommand);
        } else if (status == StatusCodes.PICC_DISABLED_ERROR.value) {
            throw new NFCCardException(StatusCodes.PICC_DISABLED_ERROR, requestCommand);
        } else if (status == StatusCodes.PICC_INTEGRITY_ERROR.value) {
            throw new NFCCardException(StatusCodes.PICC_INTEGRITY_ERROR, requestCommand);
        } else {
            throw new NFCCardException("Unknown status code: " + Integer.toHexString(status & 0xFF), requestCommand);
        }
    }

    private synchronized void printLog(byte[] bytes, String header) {
    }

    /**
     * Logs at info level only when enableInternalLog is set.
     */
    private synchronized void printLogCommon(String header) {
        if (enableInternalLog) {
            Log.i(TAG, header);
        }
    }

    /**
     * Logs the bytes twice, as signed decimal values in brackets and as uppercase hex, with a NULL
     * line for a null array.
     */
    private synchronized void printFrameLog(byte[] bytes, String header) {
        if (bytes == null) {
            printLogCommon("\n" + header + " (byte) :" + "NULL");
            return;
        }
        String byteStr = "";
        for (int i = 0; i < bytes.length; i++)
            byteStr += "[" + bytes[i] + "] ";
        printLogCommon("\n" + header + " (byte) :" + byteStr + "\n" + header + " (hex) :" + Utils.getHexString(bytes).toUpperCase());
    }

    /**
     * Builds the wrapped command: 0x90, the command code, two zero bytes, then a length byte and
     * the parameters when present, and a trailing zero. Command 0x6A with no parameters gives 90
     * 6A 00 00 00; with parameters 01 02 it gives 90 6A 00 00 02 01 02 00. The length is a single
     * byte, so only the low 8 bits of the parameter count are written.
     */
    private synchronized byte[] wrapMessage(byte command, byte[] parameters)
            throws NFCCardException {

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            stream.write((byte) 0x90);
            stream.write(command);
            stream.write((byte) 0x00);
            stream.write((byte) 0x00);
            if (parameters != null) {
                stream.write((byte) parameters.length);
                stream.write(parameters);
            }
            stream.write((byte) 0x00);

            return stream.toByteArray();
        } catch (IOException e) {
            throw new NFCCardException("IOException : " + e.getMessage(), command, false).setOriginalException(e);
        }
    }

    /**
     * Reads the version byte of key keyNo. A 1-byte reply is returned as is. A reply of 9 bytes or
     * more is taken as the version followed by an 8-byte MAC, checked by folding in the command
     * code and key number, then the version plus one zero byte. All other lengths throw.
     */
    public synchronized byte getKeyVersion(byte keyNo) throws NFCCardException {

        byte[] response;
        byte[] request = new byte[]{keyNo};

        response = sendRequest(SecurityCommands.GET_KEY_VERSION.value, request);

        try {
            if (response.length >= 9) {
                byte[] cmdInput = new byte[2];
                cmdInput[0] = SecurityCommands.GET_KEY_VERSION.value;
                cmdInput[1] = keyNo;
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] input = new byte[2];
                input[0] = response[0];
                iv = CMAC.get(sessionKey, input, iv);
                byte[] cmacResponse = Arrays.copyOfRange(iv, 0, 8);
                byte[] receivedCMAC = Arrays.copyOfRange(response, response.length - 8, response.length);
                if (!Arrays.equals(receivedCMAC, cmacResponse)) {
                    throw new NFCCardException("CMAC comparision failed!", SecurityCommands.GET_KEY_VERSION.value, false);
                }
                return response[0];

            } else if (response.length == 1) {
                return response[0];
            }
        } catch (CMACCalculationException e) {
            throw new NFCCardException(e.getMessage() + "", SecurityCommands.GET_KEY_VERSION.value, false).setOriginalException(e);
        }


        throw new NFCCardException("Invalid response length", SecurityCommands.GET_KEY_VERSION.value, false);
    }


    /**
     * Refused while sessionKey is not all zero, that is after a successful authentication until
     * selectApp or resetAll. sendRequest pads each short frame to 21 bytes, and this method slices
     * the joined reply into 21-byte entries, so 42 bytes give two DFNameData objects; the reply
     * length must be a multiple of 21, or the last copy throws.
     */
    public List<DFNameData> getDFNames() throws NFCCardException {
        if (!Utils.isAllBytesEqualTo(sessionKey, (byte) 0))
            throw new NFCCardException("While the card is authenticated in standard TDES or AES mode, “GetDFNames”\n" +
                    "command is not allowed. Doing so may destroy the card irreversibly", PICCCommands.GET_DF_NAMES.value, false);

        byte[] response = sendRequest(PICCCommands.GET_DF_NAMES.value);
        if (response == null || response.length == 0)
            return new ArrayList<>();
        List<DFNameData> dfNameDataList = new ArrayList<>();
        // One buffer is reused for every entry; this works because DFNameData copies the ranges it
        // keeps.
        byte[] singleNameData = new byte[21];
        for (int i = 0; i < response.length; i += 21) {
            System.arraycopy(response, i, singleNameData, 0, 21);
            dfNameDataList.add(new DFNameData(singleNameData));
        }
        return dfNameDataList;
    }

    /**
     * Deletes file fileNo from the selected application; with a session the reply's last 8 bytes
     * must equal the CMAC chained over command code and file number, then one zero byte.
     */
    public synchronized void deleteFile(byte fileNo) throws NFCCardException {
        byte[] payload = new byte[1];
        payload[0] = fileNo;
        byte[] response = sendRequest(ApplicationCommands.DELETE_FILE.value, payload);
        if (isSessionOpen()) {
            try {
                byte[] cmdInput = new byte[2];
                cmdInput[0] = ApplicationCommands.DELETE_FILE.value;
                cmdInput[1] = fileNo;
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte singleZero[] = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                byte[] cmacResponse = Arrays.copyOfRange(iv, 0, 8);
                byte[] receivedCMAC = Arrays.copyOfRange(response, response.length - 8, response.length);
                if (!Arrays.equals(receivedCMAC, cmacResponse))
                    throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.DELETE_FILE.value, false);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.DELETE_FILE.value, false).setOriginalException(e);
            }
        }
    }

    /**
     * Commits pending changes; with a session the reply's last 8 bytes must equal the CMAC over
     * the command code, then one zero byte.
     */
    public synchronized void commitTransaction() throws NFCCardException {
        byte[] response = sendRequest(DataCommands.COMMIT_TRANSACTION.value);
        if (isSessionOpen()) {
            try {
                byte[] cmdInput = new byte[1];
                cmdInput[0] = DataCommands.COMMIT_TRANSACTION.value;
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte singleZero[] = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                byte[] cmacResponse = Arrays.copyOfRange(iv, 0, 8);
                byte[] receivedCMAC = Arrays.copyOfRange(response, response.length - 8, response.length);
                if (!Arrays.equals(receivedCMAC, cmacResponse))
                    throw new NFCCardException("CMAC comparision failed!", DataCommands.COMMIT_TRANSACTION.value, false);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.COMMIT_TRANSACTION.value, false).setOriginalException(e);
            }
        }
    }

    /**
     * Aborts pending changes; the reply check matches commitTransaction, with the abort command
     * code as the first MAC input.
     */
    public synchronized void abortTransaction() throws NFCCardException {
        byte[] response = sendRequest(DataCommands.ABORT_TRANSACTION.value);
        if (isSessionOpen()) {
            try {
                byte[] cmdInput = new byte[1];
                cmdInput[0] = DataCommands.ABORT_TRANSACTION.value;
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte singleZero[] = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                byte[] cmacResponse = Arrays.copyOfRange(iv, 0, 8);
                byte[] receivedCMAC = Arrays.copyOfRange(response, response.length - 8, response.length);
                if (!Arrays.equals(receivedCMAC, cmacResponse)) {
                    throw new NFCCardException("CMAC comparision failed!", DataCommands.ABORT_TRANSACTION.value, false);
                }
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.ABORT_TRANSACTION.value, false).setOriginalException(e);
            }
        }
    }

    /**
     * The reply is checked only when currentKeyType is CRYPTO_AES, the reply is non-empty and a
     * session is open; then its first 8 bytes must equal the CMAC over the command code followed
     * by one zero byte. For other key types the reply is not examined.
     */
    public synchronized void formatPICC(KeyCryptoType currentKeyType) throws NFCCardException {
        byte[] response = sendRequest(PICCCommands.FORMAT_PICC.value);
        try {
            if (currentKeyType == KeyCryptoType.CRYPTO_AES) {
                if (response != null && response.length > 0) {


                    if (isSessionOpen()) {
                        byte[] cmdInput = new byte[1];
                        cmdInput[0] = PICCCommands.FORMAT_PICC.value;
                        iv = CMAC.get(sessionKey, cmdInput, iv);
                        byte[] singleZero = new byte[1];
                        iv = CMAC.get(sessionKey, singleZero, iv);
                        byte[] cmacResponse = Arrays.copyOfRange(iv, 0, 8);
                        byte[] receivedCMAC = Arrays.copyOfRange(response, 0, 8);
                        if (!Arrays.equals(receivedCMAC, cmacResponse)) {
                            throw new NFCCardException("CMAC comparision failed!", PICCCommands.FORMAT_PICC.value, false);
                        }
                    }
                }
            }
        } catch (CMACCalculationException e) {
            throw new NFCCardException(e.getMessage() + "", PICCCommands.FORMAT_PICC.value, false).setOriginalException(e);
        }
    }

    /**
     * Reads free memory as a 3-byte count sent least significant byte first. Reply 80 1C 00 is
     * reversed to 00 1C 80, turned into hex text and parsed as 7296. An 11-byte reply is the same
     * 3 bytes plus an 8-byte MAC, which must match before the count is parsed; other lengths
     * throw.
     */
    public synchronized int getFreeMemory() throws NFCCardException {
        byte[] response = sendRequest(PICCCommands.FREE_MEMORY.value);
        byte[] cmacResponse;

        if (response.length == 3) {
            ArrayUtils.reverse(response);
            return Integer.parseInt(Utils.getHexString(response), 16);
        } else if (response.length == 11) {

            try {
                byte[] cmdInput = new byte[1];
                cmdInput[0] = PICCCommands.FREE_MEMORY.value;
                iv = CMAC.get(sessionKey, cmdInput, iv);
                // The MAC input is the 3 count bytes followed by one zero byte.
                byte[] singleZero = new byte[4];
                System.arraycopy(response, 0, singleZero, 0, 3);
                iv = CMAC.get(sessionKey, singleZero, iv);

                cmacResponse = Arrays.copyOf(iv, iv.length);
                cmacResponse = Arrays.copyOfRange(cmacResponse, 0, 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", PICCCommands.FREE_MEMORY.value, false).setOriginalException(e);
            }

            byte[] receivedCMAC = Arrays.copyOfRange(response, 3, response.length);

            if (!Arrays.equals(receivedCMAC, cmacResponse)) {
                throw new NFCCardException("CMAC comparision failed!", PICCCommands.FREE_MEMORY.value, false);
            }
            response = Arrays.copyOfRange(response, 0, 3);
            ArrayUtils.reverse(response);
            return Integer.parseInt(Utils.getHexString(response), 16);
        }

        throw new NFCCardException("Invalid response length", PICCCommands.FREE_MEMORY.value, false);
    }

    /**
     * Requires a session; the reply is enciphered. It is deciphered with the CMAC of the command
     * code as IV; the plaintext starts with a 7-byte UID and a 4-byte checksum over the UID plus
     * one zero byte. The last cipher block becomes iv.
     */
    public synchronized byte[] getCardUIDAES() throws NFCCardException {
        if (isSessionOpen()) {
            byte[] response = sendRequest(PICCCommands.GET_CARD_UID.value);
            try {
                byte[] cmdInput = new byte[1];
                cmdInput[0] = PICCCommands.GET_CARD_UID.value;
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] iv_to_calculate_ea = iv;

                byte[] decrypted = AES.decipherData(response, sessionKey, iv_to_calculate_ea);
                iv = Arrays.copyOfRange(response, response.length - 16, response.length);

                byte[] responseUID = Arrays.copyOfRange(decrypted, 0, 7);
                byte[] CRC = Arrays.copyOfRange(decrypted, 7, 11);

                byte[] checkCRC = new byte[responseUID.length + 1];
                System.arraycopy(responseUID, 0, checkCRC, 0, responseUID.length);
                if (!Arrays.equals(CRC, CRC32.get(checkCRC, 0, checkCRC.length)))
                    throw new NFCCardException("CRC check failed![" + Utils.bytesToHex(decrypted) + "]", PICCCommands.GET_CARD_UID.value, false);
                return responseUID;

            } catch (EncryptionException | CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", PICCCommands.GET_CARD_UID.value, false).setOriginalException(e);
            }
        } else {
            throw new NFCCardException("Previous command must be new authentication!", PICCCommands.GET_CARD_UID.value, false);
        }
    }

    /**
     * Variant for a native TDES session: the session key is expanded to 24 bytes, the reply goes
     * through TripleDES.decrypt in RECEIVE_MODE with the first 8 iv bytes, and bytes 7 and 8 must
     * equal CRC16 of the 7 UID bytes. iv is not updated.
     */
    public synchronized byte[] getCardUIDTDES() throws NFCCardException {
        if (isSessionOpen()) {
            byte[] response;
            byte[] initialIV = new byte[8];
            if (iv != null && iv.length != 0 && iv.length >= 8) {
                System.arraycopy(iv, 0, initialIV, 0, 8);
            } else {
                initialIV = new byte[8];
            }
            byte[] key = new byte[24];
            // sessionKey is 16 bytes here, so the 24-byte key is both halves followed by the first
            // half again.
            System.arraycopy(sessionKey, 0, key, 0, sessionKey.length);
            System.arraycopy(sessionKey, 0, key, 16, 8);

            response = sendRequest(PICCCommands.GET_CARD_UID.value);
            response = TripleDES.decrypt(initialIV, key, response, TripleDES.DESMode.RECEIVE_MODE);
            // UID plus 2-byte checksum needs at least 9 plaintext bytes; anything shorter throws.
            if (response == null || response.length < 9) {
                throw new NFCCardException("PICC response as UID+CRC is in wrong length", PICCCommands.GET_CARD_UID.value, false);
            }
            byte[] UID = Arrays.copyOfRange(response, 0, 7);
            byte[] CRC = Arrays.copyOfRange(response, 7, 9);
            if (Arrays.equals(CRC16.get(UID), CRC)) {
                return UID;
            } else
                throw new NFCCardException("CRC16 check failed![" + Utils.bytesToHex(response) + "]", PICCCommands.GET_CARD_UID.value, false);
        } else {
            throw new NFCCardException("Previous command must be new authentication!", PICCCommands.GET_CARD_UID.value, false);
        }

    }

    /**
     * Creates a standard data file from spc's parameter bytes. With a session the whole reply must
     * equal all but the last 8 bytes of the CMAC chained over command code plus parameters, then
     * one zero byte.
     */
    public synchronized void createStdDataFile(StdDataFileSpec spc) throws NFCCardException {
        byte[] headerAPDU = spc.getData();
        byte[] response = sendRequest(ApplicationCommands.CREATE_STD_DATA_FILE.value, headerAPDU);
        if (isSessionOpen()) {
            byte[] cmdInput = new byte[headerAPDU.length + 1];
            cmdInput[0] = ApplicationCommands.CREATE_STD_DATA_FILE.value;
            System.arraycopy(headerAPDU, 0, cmdInput, 1, headerAPDU.length);
            byte[] cmacResponse;
            try {
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                cmacResponse = Arrays.copyOf(iv, iv.length);

                cmacResponse = Arrays.copyOfRange(cmacResponse, 0, cmacResponse.length - 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CREATE_STD_DATA_FILE.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(response, cmacResponse)) {
                throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.CREATE_STD_DATA_FILE.value, false);
            }
        }
    }

    /**
     * Requires a session. The checksum covers command code, option byte and data; data plus
     * checksum are padded and enciphered, and the option byte goes in front unenciphered. For
     * ENABLE_FORMAT_DISABLE_RANDOM_ID the checksum covers 5C 00 00. The reply is then checked
     * against the CMAC of one zero byte.
     */
    public synchronized void setConfiguration(SetConfigurationParam param) throws NFCCardException {
        if (!isSessionOpen()) {
            throw new NFCCardException("Authentication required for setConfiguration command");
        }
        byte[] data = param.getData();
        byte[] command = new byte[data.length + 2];
        command[0] = SecurityCommands.SET_CONFIGURATION.value;
        command[1] = param.getOptionByte();
        System.arraycopy(data, 0, command, 2, data.length);

        byte crc[] = CRC32.get(command, 0, command.length);
        data = new byte[data.length + crc.length];
        System.arraycopy(param.getData(), 0, data, 0, param.getData().length);
        System.arraycopy(crc, 0, data, param.getData().length, crc.length);
        data = Utils.addPadding(data, 16);
        try {
            data = AES.cipherData(sessionKey, data, iv);
        } catch (EncryptionException e) {
            throw new NFCCardException(e.getMessage() + "", SecurityCommands.SET_CONFIGURATION.value, false).setOriginalException(e);
        }
        // The last 16 cipher bytes become iv, and the reply MAC below is chained from them.
        iv = Arrays.copyOfRange(data, data.length - 16, data.length);

        byte[] toSent = new byte[data.length + 1];
        toSent[0] = param.getOptionByte();
        java.lang.System.arraycopy(data, 0, toSent, 1, data.length);
        byte[] response = sendRequest(SecurityCommands.SET_CONFIGURATION.value, toSent);

        byte[] cmacCalc = new byte[1];
        java.util.Arrays.fill(cmacCalc, (byte) 0x00);
        byte[] mac;
        try {
            mac = CMAC.get(sessionKey, cmacCalc, iv);
            iv = mac;

            // All but the last 8 bytes of the CMAC result are compared with the whole reply.
            mac = Arrays.copyOfRange(mac, 0, mac.length - 8);
        } catch (CMACCalculationException e) {
            throw new NFCCardException(e.getMessage() + "", SecurityCommands.SET_CONFIGURATION.value, false).setOriginalException(e);
        }
        if (!Arrays.equals(mac, response)) {
            throw new NFCCardException("CMAC comparision failed!", SecurityCommands.SET_CONFIGURATION.value, false);
        }
    }

    // Create Application

    public synchronized void createApplication(AppCreateInitSettings appCreateInitSettings) throws NFCCardException {
        // Sends the bytes from getAPDUParameterForm; with a session the reply's first 8 bytes must
        // equal the CMAC over command code plus those bytes, then one zero byte.
        byte[] response = sendRequest(PICCCommands.CREATE_APPLICATION.value, appCreateInitSettings.getAPDUParameterForm());
        if (isSessionOpen()) {
            try {
                byte[] headerAPDU = appCreateInitSettings.getAPDUParameterForm();
                byte[] cmdInput = ArrayUtils.addAll(new byte[]{PICCCommands.CREATE_APPLICATION.value}, headerAPDU);
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                byte[] cmacResponse = Arrays.copyOfRange(iv, 0, 8);
                // copyOfRange pads a reply shorter than 8 bytes with zeros, so a short reply fails
                // the comparison instead of throwing.
                byte[] receivedCMAC = Arrays.copyOfRange(response, 0, 8);


                if (!Arrays.equals(receivedCMAC, cmacResponse)) {
                    throw new NFCCardException("CMAC comparision failed!", PICCCommands.CREATE_APPLICATION.value, false);
                }
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", PICCCommands.CREATE_APPLICATION.value, false).setOriginalException(e);
            }
        }
    }

    /**
     * Sends the ID least significant byte first, as selectApp does; the reply is not examined.
     */
    public synchronized void deleteApplication(int aid) throws NFCCardException {
        byte[] aidAPDU = new byte[3];
        aidAPDU[2] = (byte) ((aid >> 16) & 0xFF);
        aidAPDU[1] = (byte) ((aid >> 8) & 0xFF);
        aidAPDU[0] = (byte) ((aid) & 0xFF);
        sendRequest(PICCCommands.DELETE_APPLICATION.value, aidAPDU);
    }

    /**
     * Returns the reply as received, without a MAC check.
     */
    public synchronized byte[] getISOFileIDs() throws NFCCardException {
        return sendRequest(ApplicationCommands.GET_ISO_FILE_ID.value);
    }

    /**
     * Chooses the routine by the file's current settings; PLAIN_SECURED_WITH_MAC throws before
     * anything is sent.
     */
    public synchronized void changeFileSettings(byte fileNo, CommunicationSettings currentCommSettings, CommunicationSettings newCommSettings, AccessRights rights) throws NFCCardException {
        switch (currentCommSettings) {
            case PLAIN:
                changeFileSettingsPlain(fileNo, newCommSettings, rights);
                break;
            case FULLY_ENCIPHERED:
                changeFileSettingsFullyEnciphered(fileNo, newCommSettings, rights);
                break;
            default:
                throw new NFCCardException("PLAIN_SECURED_WITH_MAC not supported yet!", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false);
        }
    }

    /**
     * Sends file number, new communication byte and the 2 access-rights bytes unenciphered. With a
     * session the reply must equal the first 8 bytes of the CMAC of one zero byte, chained from
     * the current iv without the command bytes.
     */
    private synchronized void changeFileSettingsPlain(byte fileNo, CommunicationSettings commSettingsEnum, AccessRights rights) throws NFCCardException {
        // File numbers above 0x1F are rejected before anything is sent.
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false);
        }

        byte[] data = rights.getData();
        byte[] header = new byte[data.length + 1 + 1];
        header[0] = fileNo;
        header[1] = commSettingsEnum.getValue();
        System.arraycopy(data, 0, header, 2, data.length);

        byte[] response = sendRequest(ApplicationCommands.CHANGE_FILE_SETTINGS.value, header);
        if (isSessionOpen()) {

            byte[] cmacCalc = new byte[1];
            java.util.Arrays.fill(cmacCalc, (byte) 0x00);
            byte[] mac;
            try {
                iv = CMAC.get(sessionKey, cmacCalc, iv);
                mac = iv;

                mac = Arrays.copyOfRange(mac, 0, 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false).setOriginalException(e);
            }
            Arrays.copyOfRange(response, response.length - 8, response.length);

            if (!Arrays.equals(mac, response)) {
                throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false);
            }
        }
    }

    /**
     * Requires a session. The checksum covers command code, file number, new communication byte
     * and access rights; communication byte, access rights and checksum are padded and enciphered,
     * and the file number goes in front unenciphered. The reply's last 8 bytes must equal the CMAC
     * of one zero byte chained from the last cipher block.
     */
    private synchronized void changeFileSettingsFullyEnciphered(byte fileNo, CommunicationSettings commSettingsEnum, AccessRights rights) throws NFCCardException {
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false);
        }

        if (isSessionOpen()) {
            byte commSettings = commSettingsEnum.getValue();
            byte[] data = rights.getData();
            byte[] header = new byte[data.length + 1];
            header[0] = commSettings;
            System.arraycopy(data, 0, header, 1, data.length);

            data = new byte[2 + header.length];
            data[0] = ApplicationCommands.CHANGE_FILE_SETTINGS.value;
            data[1] = fileNo;
            System.arraycopy(header, 0, data, 2, header.length);

            // data is replaced by the checksum of the command code, file number and settings
            // bytes.
            data = CRC32.get(data, 0, data.length);
            byte[] data2 = new byte[header.length + data.length];
            System.arraycopy(header, 0, data2, 0, header.length);
            System.arraycopy(data, 0, data2, header.length, data.length);

            data = Utils.addPadding(data2, 16);

            try {
                data = AES.cipherData(sessionKey, data, iv);
            } catch (EncryptionException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false).setOriginalException(e);
            }
            iv = Arrays.copyOfRange(data, data.length - 16, data.length);

            byte[] toSent = new byte[data.length + 1];
            toSent[0] = fileNo;
            java.lang.System.arraycopy(data, 0, toSent, 1, data.length);
            byte[] response = sendRequest(ApplicationCommands.CHANGE_FILE_SETTINGS.value, toSent);


            byte[] mac;
            try {
                iv = CMAC.get(sessionKey, new byte[1], iv);
                mac = Arrays.copyOfRange(iv, 0, 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false).setOriginalException(e);

            }

            data2 = Arrays.copyOfRange(response, response.length - 8, response.length);

            if (!Arrays.equals(mac, data2)) {
                throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false);
            }


        } else {
            throw new NFCCardException("Authentication required for Fully Enciphered File Settings Change!", ApplicationCommands.CHANGE_FILE_SETTINGS.value, false);
        }
    }

    /**
     * Same exchange as createStdDataFile with the backup-file command code; spc supplies the same
     * parameter layout.
     */
    public synchronized void createBackupDataFile(StdDataFileSpec spc) throws NFCCardException {
        byte[] headerAPDU = spc.getData();
        byte[] response = sendRequest(ApplicationCommands.CREATE_BACKUP_DATA_FILE.value, headerAPDU);
        if (isSessionOpen()) {
            byte[] cmdInput = new byte[headerAPDU.length + 1];
            cmdInput[0] = ApplicationCommands.CREATE_BACKUP_DATA_FILE.value;
            System.arraycopy(headerAPDU, 0, cmdInput, 1, headerAPDU.length);
            byte[] cmacResponse;
            try {
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                cmacResponse = Arrays.copyOf(iv, iv.length);

                cmacResponse = Arrays.copyOfRange(cmacResponse, 0, cmacResponse.length - 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CREATE_BACKUP_DATA_FILE.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(response, cmacResponse)) {
                throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.CREATE_BACKUP_DATA_FILE.value, false);
            }
        }
    }

    /**
     * Creates a value file from spc's 17 parameter bytes; with a session the whole reply must
     * equal all but the last 8 bytes of the CMAC over command code plus parameters, then one zero
     * byte.
     */
    public synchronized void createValueFile(ValueFileSpec spc) throws NFCCardException {
        byte[] headerAPDU = spc.getData();
        byte[] response = sendRequest(ApplicationCommands.CREATE_VALUE_FILE.value, headerAPDU);
        if (isSessionOpen()) {
            byte[] cmdInput = new byte[headerAPDU.length + 1];
            cmdInput[0] = ApplicationCommands.CREATE_VALUE_FILE.value;
            System.arraycopy(headerAPDU, 0, cmdInput, 1, headerAPDU.length);
            byte[] cmacResponse;
            try {
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                cmacResponse = Arrays.copyOf(iv, iv.length);

                cmacResponse = Arrays.copyOfRange(cmacResponse, 0, cmacResponse.length - 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CREATE_VALUE_FILE.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(response, cmacResponse)) {
                throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.CREATE_VALUE_FILE.value, false);
            }
        }
    }

    /**
     * Creates a linear record file; the reply check matches the other file-creation methods, with
     * this command code first in the MAC input.
     */
    public synchronized void createLinearRecordFile(RecordFileSpec spc) throws NFCCardException {
        byte[] headerAPDU = spc.getData();
        byte[] response = sendRequest(ApplicationCommands.CREATE_LINEAR_RECORD_FILE.value, headerAPDU);
        if (isSessionOpen()) {
            byte[] cmdInput = new byte[headerAPDU.length + 1];
            cmdInput[0] = ApplicationCommands.CREATE_LINEAR_RECORD_FILE.value;
            System.arraycopy(headerAPDU, 0, cmdInput, 1, headerAPDU.length);
            byte[] cmacResponse;
            try {
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                cmacResponse = Arrays.copyOf(iv, iv.length);

                cmacResponse = Arrays.copyOfRange(cmacResponse, 0, cmacResponse.length - 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CREATE_LINEAR_RECORD_FILE.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(response, cmacResponse)) {
                throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.CREATE_LINEAR_RECORD_FILE.value, false);
            }
        }
    }

    /**
     * Creates a cyclic record file; the reply check matches the other file-creation methods, with
     * this command code first in the MAC input.
     */
    public void createCyclicRecordFile(RecordFileSpec spc) throws NFCCardException {
        byte[] headerAPDU = spc.getData();
        byte[] response = sendRequest(ApplicationCommands.CREATE_CYCLIC_RECORD_FILE.value, headerAPDU);
        if (isSessionOpen()) {
            byte[] cmdInput = new byte[headerAPDU.length + 1];
            cmdInput[0] = ApplicationCommands.CREATE_CYCLIC_RECORD_FILE.value;
            System.arraycopy(headerAPDU, 0, cmdInput, 1, headerAPDU.length);
            byte[] cmacResponse;
            try {
                iv = CMAC.get(sessionKey, cmdInput, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);
                cmacResponse = Arrays.copyOf(iv, iv.length);

                cmacResponse = Arrays.copyOfRange(cmacResponse, 0, cmacResponse.length - 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", ApplicationCommands.CREATE_CYCLIC_RECORD_FILE.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(response, cmacResponse)) {
                throw new NFCCardException("CMAC comparision failed!", ApplicationCommands.CREATE_CYCLIC_RECORD_FILE.value, false);
            }
        }
    }

    /**
     * Chooses the debit routine by the file's communication settings; PLAIN_SECURED_WITH_MAC
     * throws before anything is sent.
     */
    public synchronized void debit(byte fileNo, int value, CommunicationSettings commSettings) throws NFCCardException {
        switch (commSettings) {
            case PLAIN:
                debitPlain(fileNo, value);
                break;
            case FULLY_ENCIPHERED:
                debitFullyEnciphered(fileNo, value);
                break;
            default:
                //PLAIN_SECURED_WITH_MAC
                throw new NFCCardException("PLAIN_SECURED_WITH_MAC not supported yet!", DataCommands.CREDIT.value, false);
        }
    }

    /**
     * Sends file number and the value bytes from Utils.rotateBytes unenciphered. With a session
     * the whole reply must equal all but the last 8 bytes of the CMAC over command code plus
     * header, then one zero byte.
     */
    private synchronized void debitPlain(byte fileNo, int value) throws NFCCardException {
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", DataCommands.DEBIT.value, false);
        }


        byte[] valueToByte = Utils.rotateBytes(value);
        byte[] header = new byte[valueToByte.length + 1];
        header[0] = fileNo;
        System.arraycopy(valueToByte, 0, header, 1, valueToByte.length);

        byte[] response = sendRequest(DataCommands.DEBIT.value, header);

        if (isSessionOpen()) {

            byte[] command = new byte[header.length + 1];
            command[0] = DataCommands.DEBIT.value;
            System.arraycopy(header, 0, command, 1, header.length);

            byte[] mac2;
            try {
                iv = CMAC.get(sessionKey, command, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);

                mac2 = Arrays.copyOfRange(iv, 0, iv.length - 8);
            } catch (CMACCalculationException e) {

                throw new NFCCardException(e.getMessage() + "", DataCommands.DEBIT.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(mac2, response)) {
                throw new NFCCardException("CMAC comparision failed!", DataCommands.DEBIT.value, false);
            }
        }
    }

    /**
     * Without a session the header is sent unenciphered. With one, the checksum covers command
     * code, file number and 4 value bytes; the value bytes and checksum are padded and enciphered,
     * the file number goes in front unenciphered, and the reply's last 8 bytes must equal the CMAC
     * of one zero byte chained from the last cipher block.
     */
    private synchronized void debitFullyEnciphered(byte fileNo, int value) throws NFCCardException {
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", DataCommands.DEBIT.value, false);
        }


        byte[] valueToByte = Utils.rotateBytes(value);
        byte[] header = new byte[valueToByte.length + 1];
        header[0] = fileNo;
        System.arraycopy(valueToByte, 0, header, 1, valueToByte.length);


        if (isSessionOpen()) {
            byte[] data = new byte[1 + 1 + 4];

            data[0] = DataCommands.DEBIT.value;
            data[1] = fileNo;
            // Exactly 4 value bytes are copied, so Utils.rotateBytes must return at least 4.
            System.arraycopy(valueToByte, 0, data, 2, 4);

            byte[] crc32 = CRC32.get(data, 0, data.length);
            byte data2[] = new byte[valueToByte.length + crc32.length];
            System.arraycopy(valueToByte, 0, data2, 0, valueToByte.length);
            System.arraycopy(crc32, 0, data2, valueToByte.length, crc32.length);
            data = Utils.addPadding(data2, 16);

            try {
                data = AES.cipherData(sessionKey, data, iv);
            } catch (EncryptionException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.DEBIT.value, false).setOriginalException(e);
            }
            iv = Arrays.copyOfRange(data, data.length - 16, data.length);

            byte[] toSent = new byte[data.length + 1];
            toSent[0] = fileNo;
            java.lang.System.arraycopy(data, 0, toSent, 1, data.length);

            byte[] response = sendRequest(DataCommands.DEBIT.value, toSent);

            try {
                iv = CMAC.get(sessionKey, new byte[1], iv);

                data2 = Arrays.copyOfRange(iv, 0, 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.DEBIT.value, false).setOriginalException(e);
            }

            byte[] receivedMAC = Arrays.copyOfRange(response, response.length - 8, response.length);


            if (!Arrays.equals(data2, receivedMAC)) {
                throw new NFCCardException("CMAC comparision failed!", DataCommands.DEBIT.value, false);
            }
        } else {
            sendRequest(DataCommands.DEBIT.value, header);
        }

    }

    /**
     * Chooses the credit routine by communication settings; both other cases throw before anything
     * is sent.
     */
    public synchronized void credit(byte fileNo, int value, CommunicationSettings commSettings) throws NFCCardException {
        switch (commSettings) {
            case PLAIN:
                creditPlain(fileNo, value);
                break;
            case FULLY_ENCIPHERED:
                creditFullyEnciphered(fileNo, value);
                break;
            case PLAIN_SECURED_WITH_MAC:
                throw new NFCCardException("PLAIN_SECURED_WITH_MAC not supported yet!", DataCommands.CREDIT.value, false);
            default:
                throw new NFCCardException("UNKNOWN Comm. settings! " + commSettings.name(), DataCommands.CREDIT.value, false);
        }
    }

    /**
     * Same exchange as debitPlain with the CREDIT command code in the header MAC.
     */
    private synchronized void creditPlain(byte fileNo, int value) throws NFCCardException {
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", DataCommands.CREDIT.value, false);
        }


        byte[] valueToByte = Utils.rotateBytes(value);
        byte[] header = new byte[valueToByte.length + 1];
        header[0] = fileNo;
        System.arraycopy(valueToByte, 0, header, 1, valueToByte.length);

        byte[] response = sendRequest(DataCommands.CREDIT.value, header);

        if (isSessionOpen()) {

            byte[] command = new byte[header.length + 1];
            command[0] = DataCommands.CREDIT.value;
            System.arraycopy(header, 0, command, 1, header.length);

            byte[] mac2;
            try {
                iv = CMAC.get(sessionKey, command, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);

                mac2 = Arrays.copyOfRange(iv, 0, iv.length - 8);
            } catch (CMACCalculationException e) {

                throw new NFCCardException(e.getMessage() + "", DataCommands.CREDIT.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(mac2, response)) {
                throw new NFCCardException("CMAC comparision failed!", DataCommands.CREDIT.value, false);
            }
        }
    }

    /**
     * Same exchange as debitFullyEnciphered with the CREDIT command code in the checksum; without
     * a session the header is sent unenciphered.
     */
    private synchronized void creditFullyEnciphered(byte fileNo, int value) throws NFCCardException {
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", DataCommands.CREDIT.value, false);
        }


        byte[] valueToByte = Utils.rotateBytes(value);
        byte[] header = new byte[valueToByte.length + 1];
        header[0] = fileNo;
        System.arraycopy(valueToByte, 0, header, 1, valueToByte.length);


        if (isSessionOpen()) {
            byte[] data = new byte[1 + 1 + 4];

            data[0] = DataCommands.CREDIT.value;
            data[1] = fileNo;
            System.arraycopy(valueToByte, 0, data, 2, 4);

            byte[] crc32 = CRC32.get(data, 0, data.length);
            byte data2[] = new byte[valueToByte.length + crc32.length];
            System.arraycopy(valueToByte, 0, data2, 0, valueToByte.length);
            System.arraycopy(crc32, 0, data2, valueToByte.length, crc32.length);
            data = Utils.addPadding(data2, 16);

            try {
                data = AES.cipherData(sessionKey, data, iv);
            } catch (EncryptionException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.CREDIT.value, false).setOriginalException(e);
            }
            iv = Arrays.copyOfRange(data, data.length - 16, data.length);

            byte[] toSent = new byte[data.length + 1];
            toSent[0] = fileNo;
            java.lang.System.arraycopy(data, 0, toSent, 1, data.length);

            byte[] response = sendRequest(DataCommands.CREDIT.value, toSent);

            try {
                iv = CMAC.get(sessionKey, new byte[1], iv);

                data2 = Arrays.copyOfRange(iv, 0, 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.CREDIT.value, false).setOriginalException(e);
            }

            byte[] receivedMAC = Arrays.copyOfRange(response, response.length - 8, response.length);


            if (!Arrays.equals(data2, receivedMAC)) {
                throw new NFCCardException("CMAC comparision failed!", DataCommands.CREDIT.value, false);
            }
        } else {
            sendRequest(DataCommands.CREDIT.value, header);
        }

    }

    /**
     * Chooses the limited-credit routine by communication settings; PLAIN_SECURED_WITH_MAC throws
     * before anything is sent.
     */
    public synchronized void limitedCredit(byte fileNo, int value, CommunicationSettings commSettings) throws NFCCardException {
        switch (commSettings) {
            case PLAIN:
                limitedCreditPlain(fileNo, value);
                break;
            case FULLY_ENCIPHERED:
                limitedCreditFullyEnciphered(fileNo, value);
                break;
            default:
                //PLAIN_SECURED_WITH_MAC
                throw new NFCCardException("PLAIN_SECURED_WITH_MAC not supported yet!", DataCommands.LIMITED_CREDIT.value, false);
        }
    }

    /**
     * Same exchange as debitPlain with the LIMITED_CREDIT command code in the header MAC.
     */
    private synchronized void limitedCreditPlain(byte fileNo, int value) throws NFCCardException {
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", DataCommands.LIMITED_CREDIT.value, false);
        }


        byte[] valueToByte = Utils.rotateBytes(value);
        byte[] header = new byte[valueToByte.length + 1];
        header[0] = fileNo;
        System.arraycopy(valueToByte, 0, header, 1, valueToByte.length);

        byte[] response = sendRequest(DataCommands.LIMITED_CREDIT.value, header);

        if (isSessionOpen()) {

            byte[] command = new byte[header.length + 1];
            command[0] = DataCommands.LIMITED_CREDIT.value;
            System.arraycopy(header, 0, command, 1, header.length);

            byte[] mac2;
            try {
                iv = CMAC.get(sessionKey, command, iv);
                byte[] singleZero = new byte[1];
                iv = CMAC.get(sessionKey, singleZero, iv);

                mac2 = Arrays.copyOfRange(iv, 0, iv.length - 8);
            } catch (CMACCalculationException e) {

                throw new NFCCardException(e.getMessage() + "", DataCommands.LIMITED_CREDIT.value, false).setOriginalException(e);
            }

            if (!Arrays.equals(mac2, response)) {
                throw new NFCCardException("CMAC comparision failed!", DataCommands.LIMITED_CREDIT.value, false);
            }
        }
    }

    /**
     * Same exchange as debitFullyEnciphered with the LIMITED_CREDIT command code in the checksum;
     * without a session the header is sent unenciphered.
     */
    private synchronized void limitedCreditFullyEnciphered(byte fileNo, int value) throws NFCCardException {
        if (fileNo > 0x1F) {
            throw new NFCCardException("File No cannot be bigger than 31 (0x1F)", DataCommands.LIMITED_CREDIT.value, false);
        }


        byte[] valueToByte = Utils.rotateBytes(value);
        byte[] header = new byte[valueToByte.length + 1];
        header[0] = fileNo;
        System.arraycopy(valueToByte, 0, header, 1, valueToByte.length);


        if (isSessionOpen()) {
            byte[] data = new byte[1 + 1 + 4];

            data[0] = DataCommands.LIMITED_CREDIT.value;
            data[1] = fileNo;
            System.arraycopy(valueToByte, 0, data, 2, 4);

            byte[] crc32 = CRC32.get(data, 0, data.length);
            byte data2[] = new byte[valueToByte.length + crc32.length];
            System.arraycopy(valueToByte, 0, data2, 0, valueToByte.length);
            System.arraycopy(crc32, 0, data2, valueToByte.length, crc32.length);
            data = Utils.addPadding(data2, 16);

            try {
                data = AES.cipherData(sessionKey, data, iv);
            } catch (EncryptionException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.LIMITED_CREDIT.value, false).setOriginalException(e);
            }
            iv = Arrays.copyOfRange(data, data.length - 16, data.length);

            byte[] toSent = new byte[data.length + 1];
            toSent[0] = fileNo;
            java.lang.System.arraycopy(data, 0, toSent, 1, data.length);

            byte[] response = sendRequest(DataCommands.LIMITED_CREDIT.value, toSent);

            try {
                iv = CMAC.get(sessionKey, new byte[1], iv);

                data2 = Arrays.copyOfRange(iv, 0, 8);
            } catch (CMACCalculationException e) {
                throw new NFCCardException(e.getMessage() + "", DataCommands.LIMITED_CREDIT.value, false).setOriginalException(e);
            }

            byte[] receivedMAC = Arrays.copyOfRange(response, response.length - 8, response.length);


            if (!Arrays.equals(data2, receivedMAC)) {
                throw new NFCCardException("CMAC comparision failed!", DataCommands.LIMITED_CREDIT.value, false);
            }
        } else {
            sendRequest(DataCommands.LIMITED_CREDIT.value, header);
        }

    }

    /**
     * Writes to a data file through writeDataCommon with the WRITE_DATA command code.
     */
    public synchronized void writeData(byte fileNo, int fromPosition, int len, byte[] data, CommunicationSettings commSettings) throws NFCCardException {
        writeDataCommon(DataCommands.WRITE_DATA.value, fileNo, fromPosition, len, data, commSettings);
    }

    /**
     * Writes through sendWriteDataRequest, which splits long data into additional frames. The
     * header matches readDataFile's layout. Without a session header and data go unenciphered and
     * the reply is ignored. With PLAIN, the reply's first 8 bytes must equal the CMAC over command
     * code, header and data, then one zero byte. With FULLY_ENCIPHERED, data plus a checksum over
     * command, header and data is padded and enciphered behind the unenciphered header, and the
     * reply must equal the CMAC of one zero byte.
     */
    private synchronized void writeDataCommon(byte command, byte fileNo, int fromPosition, int len, byte[] data, CommunicationSettings commSettingsEnum) throws NFCCardException {

        // Offset and length each fit 3 bytes, so values above 0xFFFFFF are rejected; 0x1000000
        // would otherwise lose its top byte.
        if (fromPosition > 0xFFFFFF) {
            throw new NFCCardException("offset parameter is too big!!", command, false);
        }

        if (len > 0xFFFFFF) {
            throw new NFCCardException("length parameter is too big!!", command, false);
        }

        if (data == null || data.length == 0) {
            throw new NFCCardException("data size is invalid!!", command, false);
        }

        byte[] header = new byte[7];
        header[0] = fileNo;
        //FromPosition
        header[1] = (byte) ((fromPosition) & 0xFF);
        header[2] = (byte) ((fromPosition >> 8) & 0xFF);
        header[3] = (byte) ((fromPosition >> 16) & 0xFF);
        //Len
        header[4] = (byte) ((len) & 0xFF);
        header[5] = (byte) ((len >> 8) & 0xFF);
        header[6] = (byte) ((len >> 16) & 0xFF);
        if (isSessionOpen()) {
            if (commSettingsEnum == CommunicationSettings.PLAIN) {


                byte[] toSent = ArrayUtils.addAll(header, data);

                byte[] response = sendWriteDataRequest(command, toSent);
                // Calculate MAC
                byte[] cmd = new byte[toSent.length + 1];
                byte[] mac;
                byte counter[] = {0};
                cmd[0] = command;
                System.arraycopy(toSent, 0, cmd, 1, toSent.length);
                try {
                    mac = CMAC.get(sessionKey, cmd, iv);
                    iv = mac;
                    mac = CMAC.get(sessionKey, counter, iv);
                    iv = mac;
                    mac = Arrays.copyOfRange(mac, 0, 8);
                } catch (Exception ex) {
                    throw new NFCCardException("CMAC calculation failed!", command, false).setOriginalException(ex);
                }
                // A reply under 8 bytes has no room for a MAC and is rejected before comparison.
                if (response.length < 8) {
                    throw new NFCCardException("CMAC response is not in proper size!", command, false);
                }

                if (!Arrays.equals(Arrays.copyOfRange(response, 0, 8), mac)) {
                    throw new NFCCardException("CMAC comparision failed!", command, false);
                }
            } else if (commSettingsEnum == CommunicationSettings.FULLY_ENCIPHERED) {

                byte[] payload = ArrayUtils.addAll(new byte[]{command}, header);
                payload = ArrayUtils.addAll(payload, data);
                // Only the data and the checksum are enciphered; the header is put back in front
                // unenciphered after ciphering.
                byte[] headerAndData = ArrayUtils.addAll(data, CRC32.get(payload, 0, payload.length));
                byte[] toSent = Utils.addPadding(headerAndData, 16);
                try {
                    toSent = AES.cipherData(sessionKey, toSent, iv);
                } catch (EncryptionException e) {
                    throw new NFCCardException(e.getMessage() + "", command, false).setOriginalException(e);

                }
                // The last 16 cipher bytes become iv before the reply MAC is computed.
                iv = Arrays.copyOfRange(toSent, toSent.length - 16, toSent.length);
                toSent = ArrayUtils.addAll(header, toSent);


                byte[] response = sendWriteDataRequest(command, toSent);
                byte[] counter = {0};
                byte[] mac;
                try {
                    iv = CMAC.get(sessionKey, counter, iv);
                    mac = iv;
                    mac = Arrays.copyOfRange(mac, 0, 8);
                } catch (CMACCalculationException e) {
                    throw new NFCCardException(e.getMessage() + "", command, false).setOriginalException(e);

                }
                // The 8-byte MAC is compared with the whole reply, so the reply must be exactly
                // these 8 bytes.
                if (!Arrays.equals(mac, response)) {
                    throw new NFCCardException("CMAC comparision failed!", command, false);
                }

            } else {
                throw new NFCCardException("Communication Settings " + commSettingsEnum.name() + " not supported!", command, false);
            }
        } else {


            byte[] toSent = ArrayUtils.addAll(header, data);

            sendWriteDataRequest(command, toSent);
        }
    }

    /**
     * Writes records through writeDataCommon with the WRITE_RECORD command code; offset and len
     * use the same 3-byte header fields.
     */
    public synchronized void writeRecord(byte fileNo, int offset, int len, byte[] data, CommunicationSettings commSettings) throws NFCCardException {
        writeDataCommon(DataCommands.WRITE_RECORD.value, fileNo, offset, len, data, commSettings);
    }

    /**
     * Clears a record file; with a session the reply's last 8 bytes must equal the CMAC over
     * command code and file number, then one zero byte.
     */
    public synchronized void clearRecordFile(byte fileNo) throws NFCCardException {
        byte[] response = sendRequest(DataCommands.CLEAR_RECORD_FILE.value, new byte[]{fileNo});

        if (isSessionOpen()) {
            byte[] cmdInput = new byte[2];
            cmdInput[0] = DataCommands.CLEAR_RECORD_FILE.value;
            cmdInput[1] = fileNo;
            byte[] cMACCalculation = null, singleZero = new byte[1];
            try {
                iv = CMAC.get(sessionKey, cmdInput, iv);
                iv = CMAC.get(sessionKey, singleZero, iv);
                cMACCalculation = Arrays.copyOfRange(iv, 0, 8);
            } catch (Exception ex) {
                throw new NFCCardException("CMAC calculation failed!", DataCommands.CLEAR_RECORD_FILE.value, false).setOriginalException(ex);
            }

            byte receivedCMAC[] = Arrays.copyOfRange(response, response.length - 8, response.length);
            if (!Arrays.equals(receivedCMAC, cMACCalculation)) {
                throw new NFCCardException("CMAC comparision failed!", DataCommands.CLEAR_RECORD_FILE.value, false);
            }
        }
    }

    public synchronized void isoSelectFile() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    public synchronized void isoReadBinary() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    public synchronized void isoUpdateBinary() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    public synchronized void isoReadRecords() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    public synchronized void isoAppendRecords() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    public synchronized void isoGetChallenge() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    public synchronized void isoExternalAuthenticate() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    public synchronized void isoInternalAuthenticate() throws NFCCardException {
        throw new NFCCardException("Not implemented yet!!");
    }

    /**
     * Builds the key settings byte. The lower nibble holds the flag bits, the upper nibble
     * holds the change key access rights on application level.
     */
    public static synchronized byte generateKeySettings(boolean isPICCLevel, ChangeKeyAccessRights rights,
                                                        boolean isConfigurationChangable,
                                                        boolean isMasterKeyNotRequiredCreateDeleteFile,
                                                        boolean isFreeDirectoryListAccessWithoutMasterKey,
                                                        boolean isAllowChangingTheMasterKey) {
        // Starts from 0x0F, or 0x07 without configuration change, and clears one bit for each
        // denied right: 0x0B clears bit 2, 0x0D bit 1, 0x0E bit 0. Configuration changeable, no
        // free listing and the rest allowed give 0x0F & 0x0D = 0x0D.
        byte keySettings;
        if (isConfigurationChangable)
            keySettings = (byte) 0x0F;
        else
            keySettings = (byte) 0x07;
        if (!isMasterKeyNotRequiredCreateDeleteFile)
            keySettings &= (byte) 0x0B;
        if (!isFreeDirectoryListAccessWithoutMasterKey)
            keySettings &= (byte) 0x0D;
        if (!isAllowChangingTheMasterKey)
            keySettings &= (byte) 0x0E;
        // On application level the upper nibble is set to 0xF0, 0xE0, 0x00 or keyNo shifted left
        // by four; keyNo 3 gives 0x30, turning 0x0D into 0x3D. rights must be non-null on this
        // path.
        if (!isPICCLevel) {
            switch (rights.type) {
                case ALL_KEYS_EXCEPT_APP_MASTER_IN_APP_ARE_FROZEN:
                    keySettings |= (byte) 0xF0;
                    break;
                case TARGET_KEY_AUTH_REQUIRED_TO_CHANGE_TARGET_KEY:
                    keySettings |= (byte) 0xE0;
                    break;
                case APP_MASTER_KEY_AUTH_REQUIRED_TO_CHANGE_ANY_KEY:
                    keySettings &= (byte) 0x0F;
                    break;
                case SPECIFIED_KEY_AUTH_REUQURED_TO_CHANGE_ANY_KEY:
                    keySettings |= (byte) (rights.keyNo << 4);
                    break;
            }
        }
        return keySettings;
    }

    /**
     * Upper-bit values for the key number byte in key changes: 0x80 for AES, 0x40 for 3K3DES.
     * CRYPTO_NATIVE_TDES and CRYPTO_STANDARD_TDES share 0x00, so the byte alone cannot tell them
     * apart.
     */
    public enum KeyCryptoType {
        CRYPTO_AES((byte) 0x80),
        CRYPTO_NATIVE_TDES((byte) 0x00),
        CRYPTO_STANDARD_TDES((byte) 0x00),
        CRYPTO_3K3DES((byte) 0x40);

        private final byte value;

        KeyCryptoType(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Command codes placed second in each wrapped frame by wrapMessage.
     */
    public enum SecurityCommands {

        AUTHENTICATE((byte) (0xA)),
        AUTHENTICATE_ISO((byte) (0x1A)),
        AUTHENTICATE_AES((byte) (0xAA)),
        CHANGE_KEY_SETTINGS((byte) (0x54)),
        SET_CONFIGURATION((byte) (0x5C)),
        CHANGE_KEY((byte) (0xC4)),
        GET_KEY_VERSION((byte) (0x64));

        public final byte value;

        SecurityCommands(byte value) {
            this.value = value;
        }

    }

    /**
     * Card-level command codes; sendRequest also compares against GET_DF_NAMES to pad its frames.
     */
    public enum PICCCommands {
        CREATE_APPLICATION((byte) (0xCA)),
        DELETE_APPLICATION((byte) (0xDA)),
        GET_APPLICATION_IDS((byte) (0x6A)),
        SELECT_APPLICATION((byte) (0x5A)),
        FORMAT_PICC((byte) (0xFC)),
        GET_MANUFACTURING_DATA((byte) (0x60)),
        GET_KEY_SETTINGS((byte) (0x45)),
        FREE_MEMORY((byte) (0x6E)),
        GET_DF_NAMES((byte) (0x6D)),
        GET_CARD_UID((byte) (0x51));
        public final byte value;

        PICCCommands(byte value) {
            this.value = value;
        }

    }

    public enum CompatibilityCommands {
        SELECT_FILE((byte) (0xA4)),
        READ_BINARY((byte) (0xB0)),
        UPDATE_BINARY((byte) (0xD6)),
        READ_RECORDS((byte) (0xB2)),
        APPEND_RECORD((byte) (0xE2)),
        GET_CHALLENGE((byte) (0x84)),
        INTERNAL_AUTHENTICATE((byte) (0x88)),
        EXTERNAL_AUTHENTICATE((byte) (0x82));
        public final byte value;

        CompatibilityCommands(byte value) {
            this.value = value;
        }
    }

    /**
     * Application-level command codes used by the file methods.
     */
    public enum ApplicationCommands {
        GET_FILE_IDS((byte) (0x6F)),
        GET_FILE_SETTINGS((byte) (0xF5)),
        CHANGE_FILE_SETTINGS((byte) (0x5F)),
        CREATE_STD_DATA_FILE((byte) (0xCD)),
        CREATE_BACKUP_DATA_FILE((byte) (0xCB)),
        CREATE_VALUE_FILE((byte) (0xCC)),
        CREATE_LINEAR_RECORD_FILE((byte) (0xC1)),
        CREATE_CYCLIC_RECORD_FILE((byte) (0xC0)),
        DELETE_FILE((byte) (0xDF)),
        GET_ISO_FILE_ID((byte) (0x61));

        public final byte value;

        ApplicationCommands(byte value) {
            this.value = value;
        }

    }

    /**
     * Data command codes; ADDITIONAL_FRAME is also sent alone to continue multi-frame exchanges.
     */
    public enum DataCommands {
        READ_DATA((byte) (0xBD)),
        WRITE_DATA((byte) (0x3D)),
        GET_VALUE((byte) (0x6C)),
        CREDIT((byte) (0x0C)),
        DEBIT((byte) (0xDC)),
        LIMITED_CREDIT((byte) (0x1C)),
        WRITE_RECORD((byte) (0x3B)),
        READ_RECORDS((byte) (0xBB)),
        CLEAR_RECORD_FILE((byte) (0xEB)),
        COMMIT_TRANSACTION((byte) (0xC7)),
        ABORT_TRANSACTION((byte) (0xA7)),
        ADDITIONAL_FRAME((byte) (0xAF));
        public final byte value;

        private DataCommands(byte value) {
            this.value = value;
        }
    }

    public enum FileCodes {
        STANDARD_DATA_FILE((byte) (0x00)),
        BACKUP_DATA_FILE((byte) (0x01)),
        VALUE_FILE_WITH_BACKUP((byte) (0x02)),
        LINEAR_RECORD_FILE_WITH_BACKUP((byte) (0x03)),
        CYCLIC_RECORD_FILE_WITH_BACKUP((byte) (0x04));
        public final byte value;

        FileCodes(byte value) {
            this.value = value;
        }
    }

    /**
     * Any transport that sends a wrapped command and returns the raw reply, including the two
     * trailing status bytes that sendRequest checks.
     */
    public interface TagProxy {
        byte[] transceive(byte[] payload) throws IOException;


    }

    /**
     * value is the status byte that follows 0x91 in a reply; isAbnormal is true for the five codes
     * whose description says something is disabled or a rollback was activated.
     */
    public enum StatusCodes {
        OPERATION_OK(false, (byte) 0x00, "Successful operation"),
        NO_CHANGES(false, (byte) 0x0C, "No changes done to backup files, CommitTransaction / AbortTransaction not necessary"),
        OUT_OF_EEPROM_ERROR(false, (byte) 0x0E, "Insufficient NV-Memory to complete command"),
        ILLEGAL_COMMAND_CODE(false, (byte) 0x1C, "Command code not supported"),
        INTEGRITY_ERROR(false, (byte) 0x1E, "CRC or MAC does not match data, Padding bytes not valid"),
        NO_SUCH_KEY(false, (byte) 0x40, "Invalid key number specified"),
        LENGTH_ERROR(false, (byte) 0x7E, "Length of command string invalid"),
        PERMISSION_DENIED(false, (byte) 0x9D, "Current configuration / status does not allow the requested command"),
        PARAMETER_ERROR(false, (byte) 0x9E, "Value of the parameter(s) invalid"),
        APPLICATION_NOT_FOUND(false, (byte) 0xA0, "Requested AID not present on PICC"),
        APPL_INTEGRITY_ERROR(true, (byte) 0xA1, "Unrecoverable error within application, application will be disabled"),
        AUTHENTICATION_ERROR(false, (byte) 0xAE, "Current authentication status does not allow the requested command"),
        ADDITIONAL_FRAME(false, (byte) 0xAF, "Additional data frame is expected to be sent"),
        BOUNDARY_ERROR(false, (byte) 0xBE, "Attempt to read/write data from/to beyond the file's/record's limits. Attempt to exceed the limits of a value file"),
        PICC_INTEGRITY_ERROR(true, (byte) 0xC1, "Unrecoverable error within PICC, PICC will be disabled"),
        COMMAND_ABORTED(false, (byte) 0xCA, "Previous Command was not fully completed. Not all Frames were requested or provided by the PCD"),
        PICC_DISABLED_ERROR(true, (byte) 0xCD, "PICC was disabled by an unrecoverable error"),
        COUNT_ERROR(false, (byte) 0xCE, "Number of Applications limited to 28, no additional CreateApplication possible"),
        DUPLICATE_ERROR(false, (byte) 0xDE, "Creation of file/application failed because file/application with same number already exists"),
        EEPROM_ERROR(true, (byte) 0xEE, "Could not complete NV-write operation due to loss of power, internal backup/rollback mechanism activated"),
        FILE_NOT_FOUND(false, (byte) 0xF0, "Specified file number does not exist"),
        FILE_INTEGRITY_ERROR(true, (byte) 0xF1, "Unrecoverable error within file, file will be disabled");

        public final String description;
        public final byte value;
        public final boolean isAbnormal;

        StatusCodes(boolean isAbnormal, byte value, String description) {
            this.description = description;
            this.value = value;
            this.isAbnormal = isAbnormal;
        }
    }

    /**
     * Decoded two-byte key settings: byte 0 carries the flag bits in its low nibble and the
     * change-key rule in its high nibble, byte 1 the key count in its low nibble and the crypto
     * type in its top two bits.
     */
    public static class KeySettings {
        public boolean isPICCLevel;
        public boolean isAllowChangingTheMasterKey;
        public boolean isFreeDirectoryListAccessWithoutMasterKey;
        public boolean isMasterKeyNotRequiredCreateDeleteFile;
        public boolean isConfigurationChangable;
        public byte numberOfKeys;
        public OperationType secureOperationType;
        public ChangeKeyAccessRight changeKeyAccessRight;

        @Override
        public String toString() {
            return " \u251cNumber of Keys:" + numberOfKeys + "\n" +
                    " \u251cApp Level : " + (isPICCLevel ? "PICC" : "Application") + "\n" +
                    " \u251cOperation Security Type : " + secureOperationType + " (" + secureOperationType.ms2bit + ") \n" +
                    " \u251cConfiguration Changeable : " + isConfigurationChangable + "\n" +
                    " \u251cMasterKey Not Required to Create-DeleteFile : " + isMasterKeyNotRequiredCreateDeleteFile + "\n" +
                    " \u251cFree Directory Listing Access Without MasterKey : " + isFreeDirectoryListAccessWithoutMasterKey + "\n" +
                    " \u251cAllow Changing The Master Key : " + isAllowChangingTheMasterKey + "\n" +
                    " \u2514Change Key Access Right : " + changeKeyAccessRight.description + "\n";
        }

        /**
         * Any length other than 2 leaves the flags false and numberOfKeys 0, and marks both enums
         * as not available.
         */
        public KeySettings(boolean isPICCLevel, byte[] rawData) {
            this.isPICCLevel = isPICCLevel;
            if (rawData.length == 2) {
                secureOperationType = OperationType.getProperOperationType(isPICCLevel, rawData[1]);
                changeKeyAccessRight = ChangeKeyAccessRight.getProperChangeKeyAccessRight(rawData[0]);
                parseNumberOfKeys(rawData[1]);
                setRMSofLMS(rawData[0]);
            } else {
                secureOperationType = OperationType.SECURE_NA;
                changeKeyAccessRight = ChangeKeyAccessRight.NA;
            }
        }

        public KeySettings() {
        }

        /**
         * Bit 0 allows changing the master key, bit 1 free listing, bit 2 create and delete
         * without the master key, bit 3 configuration changes; 0x0B sets all but the create/delete
         * flag.
         */
        private void setRMSofLMS(byte lowestByte) {
            isAllowChangingTheMasterKey = ((byte) (lowestByte & 0x1)) == 0x1;
            isFreeDirectoryListAccessWithoutMasterKey = ((byte) (lowestByte & 0x2)) == 0x2;
            isMasterKeyNotRequiredCreateDeleteFile = ((byte) (lowestByte & 0x4)) == 0x4;
            isConfigurationChangable = ((byte) (lowestByte & 0x8)) == 0x8;
        }

        /**
         * Low nibble only: 0x8E gives 14 keys, while its top bits separately select SECURE_AES.
         */
        private void parseNumberOfKeys(byte rawData) {
            numberOfKeys = (byte) (rawData & 0xF);
        }

        public void setNumberOfKeys(byte numberOfKeys) {
            this.numberOfKeys = numberOfKeys;
        }

        public void setPICCLevel(boolean PICCLevel) {
            isPICCLevel = PICCLevel;
        }

        public void setSecureOperationType(OperationType secureOperationType) {
            this.secureOperationType = secureOperationType;
        }

        public int getNumberOfKeys() {
            return numberOfKeys;
        }

        public boolean isPICCLevel() {
            return isPICCLevel;
        }

        public OperationType getSecureOperationType() {
            return secureOperationType;
        }

        /**
         * ms2bit is the text form of the top two bits of the second settings byte; SECURE_NA uses
         * HH as a placeholder.
         */
        public enum OperationType {
            SECURE_DES("00"),
            SECURE_2K3DES("00"),
            SECURE_3K3DES("01"),
            SECURE_AES("10"),
            SECURE_NOT_DEFINED_ON_PICC_LEVEL("00"),
            SECURE_NA("HH");

            OperationType(String ms2bit) {
                this.ms2bit = ms2bit;
            }

            public String getMs2bit() {
                return ms2bit;
            }

            private final String ms2bit;

            /**
             * PICC level always gives SECURE_NOT_DEFINED_ON_PICC_LEVEL. Otherwise the top two bits
             * pick the type; the AES case is written as -0x80 because the masked byte is signed,
             * and 0xC0 falls through to SECURE_NA. SECURE_DES is never returned here.
             */
            public static OperationType getProperOperationType(boolean isPICCLevel, byte rawData) {
                if (isPICCLevel) {
                    return SECURE_NOT_DEFINED_ON_PICC_LEVEL;
                }
                byte xxxxxxSub = (byte) (rawData & 0xC0);
                switch (xxxxxxSub) {
                    case 0x00:
                        return SECURE_2K3DES;
                    case 0x40:
                        return SECURE_3K3DES;
                    case -0x80:      //10
                        return SECURE_AES;
                }
                return SECURE_NA;
            }
        }

        /**
         * value is a text label for the upper nibble of settings byte 0, not a parsed number.
         */
        public enum ChangeKeyAccessRight {
            APP_MASTER_KEY_NECESSARY("0x0",
                    "Application master key authentication is necessary to change any key"),
            APP_SPECIFIC_KEY_NECESSARY("0x1..0xD",
                    "Authentication with the specified key is necessary to change any key"),
            APP_WITH_KEY_TO_BE_CHANGED_NECESSARY("0xE",
                    "Authentication with the key to be changed (same KeyNo) is necessary to change a key"),
            ALL_KEYS_ARE_FROZEN("0xF",
                    "All Keys (except application master key) within this application are frozen"),
            NA("", "");


            ChangeKeyAccessRight(String value, String description) {
                this.value = value;
                this.description = description;
            }

            public String getDescription() {
                return description;
            }

            public String getValue() {
                return value;
            }

            private final String value;
            private final String description;

            /**
             * Upper nibble 0 means the master key, 0xE the key itself and 0xF frozen; 1 through
             * 0xD mean a specific key and are checked on the unsigned value, since 0xD0 is
             * negative as a byte.
             */
            public static ChangeKeyAccessRight getProperChangeKeyAccessRight(byte rawData) {
                byte xxxxxxSub = (byte) (rawData & 0xF0);
                switch (xxxxxxSub) {
                    case 0x00:
                        return APP_MASTER_KEY_NECESSARY;
                    case (byte) 0xE0:
                        return APP_WITH_KEY_TO_BE_CHANGED_NECESSARY;
                    case (byte) 0xF0:
                        return ALL_KEYS_ARE_FROZEN;
                }
                int unsignedSub = xxxxxxSub & 0xFF;
                if (unsignedSub >= 0x10 && unsignedSub <= 0xD0)
                    return APP_SPECIFIC_KEY_NECESSARY;
                else return ChangeKeyAccessRight.NA;
            }
        }
    }

    /**
     * Forwards frames to whichever transport the constructor received; each constructor sets
     * mCurrentInterface, so only the matching field is used.
     */
    public static class TagTech implements ITagTech {
        private CurrentInterface mCurrentInterface;
        private TagProxy proxyTagTech;
        private IsoDep isoTagTech;

        public TagTech(IsoDep isoDep) {
            isoTagTech = isoDep;
            mCurrentInterface = CurrentInterface.ISO_DEP;
        }

        public TagTech(TagProxy proxyDep) {
            proxyTagTech = proxyDep;
            mCurrentInterface = CurrentInterface.USB_ACR122;
        }

        @Override
        public byte[] transceive(byte[] data) throws IOException {
            byte[] payload = null;
            switch (mCurrentInterface) {
                case ISO_DEP:
                    payload = isoTagTech.transceive(data);
                    break;
                case USB_ACR122:
                    payload = proxyTagTech.transceive(data);
                    break;
            }
            return payload;
        }

        public enum CurrentInterface {NA, ISO_DEP, USB_ACR122}

    }

    public interface ITagTech {
        byte[] transceive(byte[] data) throws IOException;

    }

    /**
     * Holds application-creation parameters. The ID is stored most significant byte first and
     * written out reversed, so 0x123456 goes to the card as 56 34 12, the same order selectApp
     * uses.
     */
    public static class AppCreateInitSettings {
        private byte[] appID = new byte[3];
        private boolean isAllowChangingTheMasterKey;
        private boolean isFreeDirectoryListAccessWithoutMasterKey;
        private boolean isMasterKeyNotRequiredCreateDeleteFile;
        private boolean isConfigurationChangable;
        private byte numberOfKeys;
        private boolean useISOIdentifier;
        private CryptoMethod cryptoMethod;
        private byte[] isoFileID;
        private byte[] dfName;

        public AppCreateInitSettings(int appID, boolean isAllowChangingTheMasterKey, boolean isFreeDirectoryListAccessWithoutMasterKey, boolean isMasterKeyNotRequiredCreateDeleteFile, boolean isConfigurationChangable, byte numberOfKeys, boolean useISOIdentifier, CryptoMethod cryptoMethod) {
            this.appID[0] = (byte) ((appID >> 16) & 0xFF);
            this.appID[1] = (byte) ((appID >> 8) & 0xFF);
            this.appID[2] = (byte) ((appID) & 0xFF);
            this.isAllowChangingTheMasterKey = isAllowChangingTheMasterKey;
            this.isFreeDirectoryListAccessWithoutMasterKey = isFreeDirectoryListAccessWithoutMasterKey;
            this.isMasterKeyNotRequiredCreateDeleteFile = isMasterKeyNotRequiredCreateDeleteFile;
            this.isConfigurationChangable = isConfigurationChangable;
            // Key counts are clamped to 0..14: 20 becomes 14 and -1 becomes 0.
            if (numberOfKeys < 0)
                this.numberOfKeys = 0;
            else if (numberOfKeys > 14)
                this.numberOfKeys = 14;
            else
                this.numberOfKeys = numberOfKeys;
            this.useISOIdentifier = useISOIdentifier;
            this.cryptoMethod = cryptoMethod;
        }

        public AppCreateInitSettings(int appID, boolean isAllowChangingTheMasterKey, boolean isFreeDirectoryListAccessWithoutMasterKey, boolean isMasterKeyNotRequiredCreateDeleteFile, boolean isConfigurationChangable, byte numberOfKeys, boolean useISOIdentifier, CryptoMethod cryptoMethod, short ISOFileID, byte[] DFName) {
            this(appID, isAllowChangingTheMasterKey, isFreeDirectoryListAccessWithoutMasterKey, isMasterKeyNotRequiredCreateDeleteFile, isConfigurationChangable, numberOfKeys, useISOIdentifier, cryptoMethod);
            // The ISO file ID and DF name are kept only when useISOIdentifier is set; a DF name is
            // kept only for lengths 1 to 16, otherwise it is dropped without an error.
            if (useISOIdentifier) {
                this.isoFileID = new byte[2];
                this.isoFileID[1] = (byte) (ISOFileID & 0xFF);
                this.isoFileID[0] = (byte) ((ISOFileID >> 8) & 0xFF);
                if (DFName != null && DFName.length <= 16 && DFName.length > 0)
                    this.dfName = Arrays.copyOf(DFName, DFName.length);
            }
        }

        /**
         * Layout: 3 ID bytes, a settings byte with bits 0..3 from the four flags, a key byte with
         * the count in its low bits, 0x20 for an ISO identifier and the crypto type in its top two
         * bits, then the optional ISO file ID and DF name. AES with 5 keys and an ISO identifier
         * gives key byte 0x05 | 0x20 | 0x80 = 0xA5.
         */
        public byte[] getAPDUParameterForm() {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(appID[2]);
            outputStream.write(appID[1]);
            outputStream.write(appID[0]);


            byte temp = 0;
            if (isAllowChangingTheMasterKey)
                temp = (byte) 0x1;
            if (isFreeDirectoryListAccessWithoutMasterKey)
                temp |= (byte) 0x2;
            if (isMasterKeyNotRequiredCreateDeleteFile)
                temp |= (byte) 0x4;
            if (isConfigurationChangable) {
                temp |= (byte) 0x8;
                outputStream.write(temp);
            } else
                outputStream.write(temp);

            temp = (byte) 0x0;
            temp |= numberOfKeys;
            // The masks clear bit 4 and the top two bits; since the count is at most 14 (0x0E)
            // neither mask touches it.
            temp &= (byte) 0xEF;
            if (useISOIdentifier) {
                //Binary : "xx1xxxxx"b
                temp |= (byte) 0x20;
            }
            temp &= (byte) 0x3F;
            switch (this.cryptoMethod) {
                case CRYPTO_DES_2K3DES:
                    //Binary : "ccxxxxxx"b
                    temp |= (byte) 0x0;
                    break;
                case CRYPTO_AES:
                    //Binary : "ccxxxxxx"b
                    temp |= (byte) 0x80;
                    break;
                case CRYPTO_3K3DES:
                    //Binary : "ccxxxxxx"b
                    temp |= (byte) 0x40;
                    break;
            }
            outputStream.write(temp);

            try {
                if (useISOIdentifier && isoFileID != null && isoFileID.length > 0)
                    outputStream.write(isoFileID);
                if (useISOIdentifier && dfName != null && dfName.length > 0)
                    outputStream.write(dfName);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return outputStream.toByteArray();
        }

        public int getAppID() {
            return Utils.byteArrayToInt(appID);
        }

        public boolean isAllowChangingTheMasterKey() {
            return isAllowChangingTheMasterKey;
        }

        public boolean isFreeDirectoryListAccessWithoutMasterKey() {
            return isFreeDirectoryListAccessWithoutMasterKey;
        }

        public boolean isMasterKeyNotRequiredCreateDeleteFile() {
            return isMasterKeyNotRequiredCreateDeleteFile;
        }

        public boolean isConfigurationChangable() {
            return isConfigurationChangable;
        }

        public byte getNumberOfKeys() {
            return numberOfKeys;
        }

        public boolean isUseISOIdentifier() {
            return useISOIdentifier;
        }

        public CryptoMethod getCryptoMethod() {
            return cryptoMethod;
        }

        public enum CryptoMethod {CRYPTO_DES_2K3DES, CRYPTO_3K3DES, CRYPTO_AES}
    }

    /**
     * Parameter bytes for record-file creation: file number, optional 2-byte ISO ID most
     * significant first, communication byte, 2 access-rights bytes, 3-byte record size and 3-byte
     * record count, both least significant first.
     */
    public static class RecordFileSpec {
        CommunicationSettings commSettings;
        byte fileNumber;
        byte[] isoFileID = null;
        byte[] accessRights = null;
        byte[] recordSize = null;
        byte[] maxNumberOfRecords = null;

        public RecordFileSpec(int fileNumber, Integer isoFileID, CommunicationSettings commSettings, AccessRights accessRights, int recordSize, int maxNumberOfRecords) {
            this.setFileNumber(fileNumber);
            this.setIsoFileID(isoFileID);
            this.setCommSettings(commSettings);
            this.setAccessRights(accessRights);
            this.setRecordSize(recordSize);
            this.setMaxNumberOfRecords(maxNumberOfRecords);
        }


        public void setFileNumber(int fileNumber) {
            this.fileNumber = (byte) (fileNumber);
        }

        public void setIsoFileID(Integer isoFileID) {
            if (isoFileID != null) {
                this.isoFileID = new byte[2];
                this.isoFileID[1] = (byte) (isoFileID & 0xFF);
                this.isoFileID[0] = (byte) ((isoFileID >> 8) & 0xFF);
            }
        }

        public void setCommSettings(CommunicationSettings commSettings) {
            this.commSettings = commSettings;
        }

        public void setAccessRights(AccessRights accessRights) {
            this.accessRights = accessRights.getData();
        }

        /**
         * Record size 300 (0x12C) is stored as 2C 01 00; bits above 24 are dropped.
         */
        public void setRecordSize(int recordSize) {
            this.recordSize = new byte[3];
            this.recordSize[0] = (byte) (recordSize & 0xFF);
            this.recordSize[1] = (byte) ((recordSize >> 8) & 0xFF);
            this.recordSize[2] = (byte) ((recordSize >> 16) & 0xFF);
        }

        public void setMaxNumberOfRecords(int maxNumberOfRecords) {
            this.maxNumberOfRecords = new byte[3];
            this.maxNumberOfRecords[0] = (byte) (maxNumberOfRecords & 0xFF);
            this.maxNumberOfRecords[1] = (byte) ((maxNumberOfRecords >> 8) & 0xFF);
            this.maxNumberOfRecords[2] = (byte) ((maxNumberOfRecords >> 16) & 0xFF);
        }


        public byte[] getData() {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(fileNumber);
                if (isoFileID != null)
                    outputStream.write(isoFileID);
                outputStream.write(commSettings.getValue());
                outputStream.write(accessRights);
                outputStream.write(this.recordSize);
                outputStream.write(this.maxNumberOfRecords);

                return outputStream.toByteArray();
            } catch (IOException e) {
            }
            return null;
        }
    }

    /**
     * For the specified-key type keyNo must be 1 to 13, the range generateKeySettings shifts into
     * the upper nibble; the other types accept any keyNo.
     */
    public static class ChangeKeyAccessRights {
        ChangeKeyAccessRigthsType type;
        byte keyNo;

        public ChangeKeyAccessRights(ChangeKeyAccessRigthsType type, byte keyNo) throws NFCCardException {
            if (type == ChangeKeyAccessRigthsType.SPECIFIED_KEY_AUTH_REUQURED_TO_CHANGE_ANY_KEY) {
                if (keyNo < 0x01 || keyNo > 0x0D) {
                    throw new NFCCardException("Choose proper key number for ChangeKeyAccessRigthsType parameter");
                }
            }
            this.type = type;
            this.keyNo = keyNo;
        }

        public enum ChangeKeyAccessRigthsType {
            APP_MASTER_KEY_AUTH_REQUIRED_TO_CHANGE_ANY_KEY,
            SPECIFIED_KEY_AUTH_REUQURED_TO_CHANGE_ANY_KEY,
            TARGET_KEY_AUTH_REQUIRED_TO_CHANGE_TARGET_KEY,
            ALL_KEYS_EXCEPT_APP_MASTER_IN_APP_ARE_FROZEN
        }
    }

    /**
     * Parameter bytes for value-file creation, 17 in all: file number, communication byte, 2
     * access bytes, lower limit, upper limit and initial value as 4 bytes each least significant
     * first, then the limited-credit byte.
     */
    public static class ValueFileSpec {
        CommunicationSettings commSettings;
        byte fileNumber;
        byte limitedCreditEnabled;
        byte[] accessRights = new byte[2];
        byte[] lowerLimit = new byte[4];
        byte[] upperLimit = new byte[4];
        byte[] value = new byte[4];

        public ValueFileSpec(int fileNumber, CommunicationSettings commSettings, AccessRights accesRights, int lowerLimit, int upperLimit, int value, LimitedCreditAndGetValueState limitedCreditAndGetValueState) {
            this.setFileNumber(fileNumber);
            this.setCommSettings(commSettings);
            this.setAccessRights(accesRights);
            this.setLowerLimit(lowerLimit);
            this.setUpperLimit(upperLimit);
            this.setValue(value);
            this.setLimitedCreditEnabled(limitedCreditAndGetValueState);
        }

        public void setFileNumber(int fileNumber) {
            this.fileNumber = (byte) (fileNumber);
        }

        public void setCommSettings(CommunicationSettings commSettings) {
            this.commSettings = commSettings;
        }

        public void setLimitedCreditEnabled(LimitedCreditAndGetValueState limitedCreditEnabled) {
            this.limitedCreditEnabled = limitedCreditEnabled.getValue();
        }

        public void setAccessRights(AccessRights accessRights) {
            this.accessRights = accessRights.getData();
        }

        /**
         * -1 is stored as FF FF FF FF and 1000 (0x3E8) as E8 03 00 00.
         */
        public void setLowerLimit(int lowerLimit) {
            this.lowerLimit[0] = (byte) (lowerLimit & 0xFF);
            this.lowerLimit[1] = (byte) ((lowerLimit >> 8) & 0xFF);
            this.lowerLimit[2] = (byte) ((lowerLimit >> 16) & 0xFF);
            this.lowerLimit[3] = (byte) ((lowerLimit >> 24) & 0xFF);
        }

        public void setUpperLimit(int upperLimit) {
            this.upperLimit[0] = (byte) (upperLimit & 0xFF);
            this.upperLimit[1] = (byte) ((upperLimit >> 8) & 0xFF);
            this.upperLimit[2] = (byte) ((upperLimit >> 16) & 0xFF);
            this.upperLimit[3] = (byte) ((upperLimit >> 24) & 0xFF);
        }

        public void setValue(int value) {
            this.value[0] = (byte) (value & 0xFF);
            this.value[1] = (byte) ((value >> 8) & 0xFF);
            this.value[2] = (byte) ((value >> 16) & 0xFF);
            this.value[3] = (byte) ((value >> 24) & 0xFF);
        }

        public byte[] getData() {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(fileNumber);
                outputStream.write(commSettings.getValue());
                outputStream.write(accessRights);
                outputStream.write(lowerLimit);
                outputStream.write(upperLimit);
                outputStream.write(value);
                outputStream.write(limitedCreditEnabled);

                return outputStream.toByteArray();
            } catch (IOException e) {
            }
            return null;
        }

        /**
         * Bit 0 enables limited credit and bit 1 free get-value, so 0x03 enables both.
         */
        public enum LimitedCreditAndGetValueState {
            ENABLE_LIMITED_CREDIT_AND_ENABLE_FREE_GET_VALUE((byte) 0x03),
            ENABLE_LIMITED_CREDIT_AND_DISABLE_FREE_GET_VALUE((byte) 0x01),
            DISABLE_LIMITED_CREDIT_AND_ENABLE_FREE_GET_VALUE((byte) 0x02),
            DISABLE_LIMITED_CREDIT_AND_DISABLE_FREE_GET_VALUE((byte) 0x00);

            private final byte value;

            LimitedCreditAndGetValueState(byte value) {
                this.value = value;
            }

            public byte getValue() {
                return value;
            }
        }
    }

    /**
     * Built only for supported options: SET_ATS is refused in the constructor, and
     * PERSONALIZE_ALL_APP_KEYS needs a 16-byte key, which is copied.
     */
    public static class SetConfigurationParam {
        ConfigOption option;
        byte[] key;
        byte keyVersion;

        public SetConfigurationParam(ConfigOption option, byte[] key, byte keyVersion) throws NFCCardException {
            if (option == ConfigOption.PERSONALIZE_ALL_APP_KEYS) {
                if (key == null || key.length != 16)
                    throw new NFCCardException("key parameter will be used for all application as default key and it must be 16 bytes length!");
                else {
                    this.key = Arrays.copyOf(key, key.length);
                    this.keyVersion = keyVersion;
                }
            }
            if (option == ConfigOption.SET_ATS) {
                throw new NFCCardException("This option s expert use only. And it is not implemented yet!");
            }
            this.option = option;
        }

        /**
         * Option byte sent unenciphered ahead of the enciphered data: 0 for the four format and
         * random-ID choices, 1 for the default application key.
         */
        public byte getOptionByte() {
            switch (option) {
                case ENABLE_FORMAT_ENABLE_RANDOM_ID:
                case ENABLE_FORMAT_DISABLE_RANDOM_ID:
                case DISABLE_FORMAT_ENABLE_RANDOM_ID:
                case DISABLE_FORMAT_DISABLE_RANDOM_ID:
                    return 0;
                case PERSONALIZE_ALL_APP_KEYS:
                    return 1;
                case SET_ATS:
                    return 2;
                default:
                    return 5;
            }
        }

        /**
         * For the four format choices bit 0 disables formatting and bit 1 enables random IDs, so
         * DISABLE_FORMAT_ENABLE_RANDOM_ID is 3. The key option gives 16 key bytes followed by the
         * version, 17 bytes.
         */
        public byte[] getData() {
            byte[] data = null;
            switch (option) {
                case ENABLE_FORMAT_ENABLE_RANDOM_ID:
                    data = new byte[]{2};
                    break;
                case ENABLE_FORMAT_DISABLE_RANDOM_ID:
                    data = new byte[]{0};
                    break;
                case DISABLE_FORMAT_ENABLE_RANDOM_ID:
                    data = new byte[]{3};
                    break;
                case DISABLE_FORMAT_DISABLE_RANDOM_ID:
                    data = new byte[]{1};
                    break;
                case PERSONALIZE_ALL_APP_KEYS:
                    data = new byte[key.length + 1];
                    System.arraycopy(key, 0, data, 0, key.length);
                    data[data.length - 1] = keyVersion;
                    break;
                case SET_ATS:
                    data = null;
                    break;
            }
            return data;
        }

        public enum ConfigOption {
            ENABLE_FORMAT_ENABLE_RANDOM_ID,
            ENABLE_FORMAT_DISABLE_RANDOM_ID,
            DISABLE_FORMAT_ENABLE_RANDOM_ID,
            DISABLE_FORMAT_DISABLE_RANDOM_ID,
            PERSONALIZE_ALL_APP_KEYS,
            SET_ATS
        }
    }

    /**
     * Parameter bytes for standard and backup data-file creation: file number, optional 2-byte ISO
     * ID most significant first, communication byte, 2 access-rights bytes and a 3-byte file size
     * least significant first.
     */
    public static class StdDataFileSpec {
        CommunicationSettings commSettings;


        byte fileNumber;
        byte[] isoFileID = null;
        byte[] accessRights = new byte[2];
        byte[] fileSize = new byte[3];

        public StdDataFileSpec(int fileNumber, Integer isoFileID, CommunicationSettings commSettings, AccessRights accesRights, int fileSize) {
            this.setFileNumber(fileNumber);
            this.setIsoFileID(isoFileID);
            this.setCommSettings(commSettings);
            this.setAccessRights(accesRights);
            this.setFileSize(fileSize);
        }


        public void setFileNumber(int fileNumber) {
            this.fileNumber = (byte) (fileNumber);
        }

        public void setCommSettings(CommunicationSettings commSettings) {
            this.commSettings = commSettings;
        }

        public void setAccessRights(AccessRights accessRights) {
            this.accessRights = accessRights.getData();
        }

        public void setIsoFileID(Integer isoFileID) {
            if (isoFileID != null) {
                this.isoFileID = new byte[2];
                this.isoFileID[1] = (byte) (isoFileID & 0xFF);
                this.isoFileID[0] = (byte) ((isoFileID >> 8) & 0xFF);
            }
        }

        /**
         * A size of 0x012345 is stored as 45 23 01; bits above 24 are dropped.
         */
        public void setFileSize(int fileSize) {
            this.fileSize = new byte[3];
            this.fileSize[0] = (byte) (fileSize & 0xFF);
            this.fileSize[1] = (byte) ((fileSize >> 8) & 0xFF);
            this.fileSize[2] = (byte) ((fileSize >> 16) & 0xFF);
        }


        public byte[] getData() {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(fileNumber);
                if (isoFileID != null)
                    outputStream.write(isoFileID);
                outputStream.write(commSettings.getValue());
                outputStream.write(accessRights);
                outputStream.write(this.fileSize);
                return outputStream.toByteArray();
            } catch (IOException e) {
            }
            return null;
        }
    }

    /**
     * Packs four 4-bit key numbers into 2 bytes: byte 0 is read-write in the high nibble and
     * change in the low one, byte 1 is read high and write low. Read key 1, write key 2,
     * read-write key 0 and change FREE_ACCESS give 0E 12.
     */
    public static class AccessRights {
        byte readAccessKey;
        byte writeAccessKey;
        byte readWriteAccessKey;
        byte changeAccessRightKey;

        public AccessRights(AccessKey read, AccessKey write, AccessKey readWrite, AccessKey changeAccessRight) {
            this.readAccessKey = read.getValue();
            this.writeAccessKey = write.getValue();
            this.readWriteAccessKey = readWrite.getValue();
            this.changeAccessRightKey = changeAccessRight.getValue();
        }

        public byte[] getData() {
            byte[] data = new byte[2];
            data[1] = (byte) (this.readAccessKey << 4);
            data[1] |= this.writeAccessKey;
            data[0] = (byte) (this.readWriteAccessKey << 4);
            data[0] |= this.changeAccessRightKey;
            return data;
        }
    }

    /**
     * Parses one 21-byte entry from getDFNames: 3 application ID bytes, 2 file ID bytes and 16
     * name bytes, decoded with the platform default charset and trimmed, which also removes the
     * zero padding added by sendRequest.
     */
    public static class DFNameData {
        public byte[] aID;
        public byte[] fileID;
        public String dfName;

        public DFNameData(byte[] rawData) throws NFCCardException {
            if (rawData == null || rawData.length != 21)
                throw new NFCCardException("DF-Filename frame is not padded correctly. Please check sendRequest method for getDFNames() method call. it should be padded to 21 bytes in total");
            this.aID = Arrays.copyOfRange(rawData, 0, 3);
            this.fileID = Arrays.copyOfRange(rawData, 3, 5);
            byte[] arrayName = Arrays.copyOfRange(rawData, 5, rawData.length);
            String name = new String(arrayName);
            this.dfName = name.trim();
        }
    }

    /**
     * Carries either a StatusCodes value from the card or a message; toString and getMessage
     * return the status description when a status is set and the message otherwise.
     * isPICCGenerated defaults to true and is set false by the message-only constructor or passed
     * in explicitly.
     */
    public static class NFCCardException extends Exception {
        private boolean isPICCGenerated = true;
        private String message;
        private StatusCodes status;
        private byte relatedCommand;
        private Exception originalException;

        public NFCCardException(StatusCodes status) {
            this.status = status;
        }

        public NFCCardException(StatusCodes status, byte command) {
            this.status = status;
            relatedCommand = command;
        }

        public NFCCardException(StatusCodes status, boolean isPICCGenerated, byte command) {
            this.status = status;
            this.isPICCGenerated = isPICCGenerated;
            this.relatedCommand = command;
        }

        public NFCCardException(StatusCodes status, boolean isPICCGenerated) {
            this.status = status;
            this.isPICCGenerated = isPICCGenerated;
        }

        public NFCCardException(String message, byte command) {
            this.message = message;
            this.relatedCommand = command;
        }

        public NFCCardException(String message, byte command, boolean isPICCGenerated) {
            this.message = message;
            this.relatedCommand = command;
            this.isPICCGenerated = isPICCGenerated;
        }

        public NFCCardException(String message) {
            this.message = message;
            this.isPICCGenerated = false;
        }


        public NFCCardException(String message, boolean isPICCGenerated) {
            this.message = message;
            this.isPICCGenerated = isPICCGenerated;
        }

        /**
         * Stores the wrapped exception in its own field and returns this, so it can be chained
         * inside a throw statement.
         */
        public NFCCardException setOriginalException(Exception exception) {
            this.originalException = exception;
            return this;
        }

        public Exception getOriginalException() {
            return this.originalException;
        }

        public boolean isPICCGenerated() {
            return isPICCGenerated;
        }

        public StatusCodes getStatus() {
            return status;
        }

        public void setRelatedCommand(byte relatedCommand) {
            this.relatedCommand = relatedCommand;
        }

        public byte getRelatedCommand() {
            return relatedCommand;
        }

        @Override
        public String toString() {
            if (status != null)
                return status.description;
            return message;
        }

        @Override
        public String getMessage() {
            return toString();
        }

        public void setStatus(StatusCodes status) {
            this.status = status;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setPICCGenerated(boolean PICCGenerated) {
            isPICCGenerated = PICCGenerated;
        }
    }

    /**
     * Nibble values for AccessRights: 0 to 13 name a key number, 0x0E is free access and 0x0F
     * denies access.
     */
    public enum AccessKey {
        KEY_0_ACCESS((byte) 0x00), KEY_1_ACCESS((byte) 0x01),
        KEY_2_ACCESS((byte) 0x02), KEY_3_ACCESS((byte) 0x03),
        KEY_4_ACCESS((byte) 0x04), KEY_5_ACCESS((byte) 0x05),
        KEY_6_ACCESS((byte) 0x06), KEY_7_ACCESS((byte) 0x07),
        KEY_8_ACCESS((byte) 0x08), KEY_9_ACCESS((byte) 0x09),
        KEY_10_ACCESS((byte) 0x0A), KEY_11_ACCESS((byte) 0x0B),
        KEY_12_ACCESS((byte) 0x0C), KEY_13_ACCESS((byte) 0x0D),
        FREE_ACCESS((byte) 0x0E), DENY_ACCESS((byte) 0x0F);


        private final byte value;

        AccessKey(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }


    /**
     * Communication byte written into file specs and file-settings changes; FULLY_ENCIPHERED is
     * 0x3, and the read, write and value methods branch on these constants.
     */
    public enum CommunicationSettings {
        PLAIN((byte) 0x0),
        PLAIN_SECURED_WITH_MAC((byte) 0x1),
        FULLY_ENCIPHERED((byte) 0x3);

        private final byte value;

        CommunicationSettings(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }
}
