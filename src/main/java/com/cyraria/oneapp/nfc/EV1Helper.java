package com.cyraria.oneapp.nfc;

import com.cyraria.oneapp.util.Utils;
import com.mivivex.nfc.DesfireProtocol;
import com.mivivex.nfc.DesfireProtocol.NFCCardException;

import java.util.Map;

/**
 * Card keys of the RedRose DESFire EV1 layout and how to authenticate with them. A key that comes
 * with a diversification IV is a master key: the card key is derived from it and the card UID with
 * AN10922 (AESDiversifier). A key without IV is used as it is, and so is a per-card key already
 * diversified by the server. The same derivation is used for RR0 and RR1, since both applications
 * hold the same key 1 and key 2.
 */
public class EV1Helper {

    /**
     * AIDs of the two applications ("RR0" and "RR1" in ASCII). RR0 is the smaller one.
     */
    public static final int APP_RR0 = 0x525230;
    public static final int APP_RR1 = 0x525231;

    /**
     * Factory default PICC and application key: 16 zero bytes, for native DES and for AES.
     */
    public static final byte[] DESFIRE_EV1_DEFAULT_MASTER_KEY = new byte[16];

    /**
     * Name prefixes of the key material in the keystore and in intent extras, e.g. DF_KEY_KEY2
     * and DF_IV_KEY2.
     */
    public static final String KEY_PREFIX = "DF_KEY_", IV_PREFIX = "DF_IV_";

    /**
     * One per helper; NFCController keeps a single helper and passes it to every card reader.
     */
    private final AESDiversifier diversifier = new AESDiversifier();

    public static class EV1Key {
        public static final EV1Key KEY1 = new EV1Key(1, "KEY1");
        public static final EV1Key KEY2 = new EV1Key(2, "KEY2");
        public static final EV1Key KEY3 = new EV1Key(3, "KEY3");
        public static final EV1Key KEY4 = new EV1Key(4, "KEY4");
        /**
         * Same key number as KEY3 but its own name, so its material is stored apart from KEY3's.
         */
        public static final EV1Key KEY3_RR1 = new EV1Key(3, "RR1_KEY3");
        public static final EV1Key DEFAULT = new EV1Key(0, "DEFAULT");

        static {
            // Set without an IV, so getCardKey returns the factory key as it is. setKey copies the
            // array, so DEFAULT keeps its own copy.
            DEFAULT.setKey(DESFIRE_EV1_DEFAULT_MASTER_KEY);
        }

        private final int keyNo;
        private final String name;
        // Set from the UI thread (onCreate/onResume) and read on the NFC thread.
        private volatile byte[] key, iv, diversifiedKey;

        private EV1Key(int keyNo, String name) {
            this.keyNo = keyNo;
            this.name = name;
        }

        /**
         * The arrays are shared, not copied. The setters replace the arrays instead of writing
         * into them, and the getters return copies, so neither object can change the other's
         * material.
         */
        public EV1Key(EV1Key other) {
            this(other.keyNo, other.name);
            this.key = other.key;
            this.iv = other.iv;
            this.diversifiedKey = other.diversifiedKey;
        }

        public int getKeyNo() {
            return keyNo;
        }

        /**
         * The keystore and extras name of this key, e.g. KEY2 for DF_KEY_KEY2.
         */
        public String getName() {
            return name;
        }

        /**
         * The master key, or null when unset.
         */
        public byte[] getKey() {
            // The volatile field is read once, so the null check and the clone see the same array.
            byte[] k = key;
            return k == null ? null : k.clone();
        }

        public void setKey(byte[] key) {
            this.key = key == null ? null : key.clone();
        }

        public byte[] getIV() {
            byte[] v = iv;
            return v == null ? null : v.clone();
        }

        public void setIV(byte[] iv) {
            this.iv = iv == null ? null : iv.clone();
        }

        /**
         * A per-card key (16 bytes), used as it is instead of the master key.
         */
        public void setDiversifiedKey(byte[] key) {
            this.diversifiedKey = key == null ? null : key.clone();
        }

        public boolean isKeyAvailable() {
            // An IV alone does not make a key available; getCardKey needs the key or a per-card
            // key.
            return key != null || diversifiedKey != null;
        }
    }

    /**
     * The per-card keys a card is formatted with (all 16-byte AES keys). Card keys 1 to 4 and RR1
     * key 3 must equal what getCardKey gives for the card's UID, or the app cannot open the card.
     */
    public static class KeyPackage {
        private final byte[] picc, rr0, rr1, key1, key2, key3, key4, rr1_key3;

        public KeyPackage(byte[] picc, byte[] rr0, byte[] rr1, byte[] key1, byte[] key2, byte[] key3, byte[] key4, byte[] rr1_key3) {
            this.picc = picc;
            this.rr0 = rr0;
            this.rr1 = rr1;
            this.key1 = key1;
            this.key2 = key2;
            this.key3 = key3;
            this.key4 = key4;
            this.rr1_key3 = rr1_key3;
        }

        public byte[] getPicc() {
            return picc;
        }

        public byte[] getRr0() {
            return rr0;
        }

        public byte[] getRr1() {
            return rr1;
        }

        public byte[] getKey1() {
            return key1;
        }

        public byte[] getKey2() {
            return key2;
        }

        public byte[] getKey3() {
            return key3;
        }

        public byte[] getKey4() {
            return key4;
        }

        public byte[] getRr1_key3() {
            return rr1_key3;
        }
    }

    /**
     * Authenticates on the selected application with key.keyNo and the card key for this UID.
     */
    public void authenticateWithKey(DesfireEV1Card card, byte[] uid, EV1Key key) throws NFCCardException {
        card.authenticate(key.getKeyNo(), getCardKey(uid, key));
    }

    /**
     * The server-supplied key if there is one, else the master key as it is (no IV) or diversified
     * with SV = 0x01 || UID (AN10922; no AID, so one key serves RR0 and RR1).
     */
    public byte[] getCardKey(byte[] uid, EV1Key key) throws NFCCardException {
        // A per-card key wins even when master key material is also set.
        byte[] diversified = key.diversifiedKey;
        if (diversified != null)
            return diversified.clone();
        // Read once into locals, so the checks and the derivation below use the same arrays.
        byte[] master = key.key, iv = key.iv;
        if (master == null)
            throw new NFCCardException("Card key " + key.getName() + " is not available", DesfireProtocol.SecurityCommands.AUTHENTICATE_AES.value, false);
        if (iv == null)
            return master.clone();
        // Example: a 7-byte UID gives an 8-byte SV, 0x01 followed by the 7 UID bytes.
        byte[] sv = new byte[1 + uid.length];
        sv[0] = 0x01;
        System.arraycopy(uid, 0, sv, 1, uid.length);
        try {
            return diversifier.diversifyAN10922AES128(master, iv, sv);
        } catch (RuntimeException ex) {
            throw new NFCCardException("Card key " + key.getName() + " cannot be derived: " + ex.getMessage(), DesfireProtocol.SecurityCommands.AUTHENTICATE_AES.value, false).setOriginalException(ex);
        }
    }

    /**
     * Copies DF_KEY_KEYn / DF_IV_KEYn (n = 1..4) from a keystore map or from intent extras into
     * the key singletons. Values are raw bytes or hex strings. A key is replaced only when both
     * parts are present; otherwise the previous material stays.
     */
    public static void loadKeys(Map<String, ?> entries) {
        // A null map leaves every key as it was.
        if (entries == null)
            return;
        for (EV1Key k : new EV1Key[]{EV1Key.KEY1, EV1Key.KEY2, EV1Key.KEY3, EV1Key.KEY4}) {
            byte[] key = toBytes(entries.get(KEY_PREFIX + k.getName()));
            byte[] iv = toBytes(entries.get(IV_PREFIX + k.getName()));
            // Key and IV are replaced together, so a lone key never gets paired with an earlier
            // IV.
            if (key != null && iv != null) {
                k.setKey(key);
                k.setIV(iv);
            }
        }
    }

    /**
     * A byte[] is returned as it is (setKey and setIV copy it). Any other type, or null, counts as
     * missing.
     */
    private static byte[] toBytes(Object value) {
        if (value instanceof byte[])
            return (byte[]) value;
        if (value instanceof String)
            return Utils.hexStringToByteArray((String) value);
        return null;
    }
}
