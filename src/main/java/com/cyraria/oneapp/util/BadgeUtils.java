/*
 * Packs badge credentials, turns badge strings and beneficiary barcodes into BadgeData, and keeps
 * up to three co-distributor badges in the login session. A username and password are each
 * zero-padded to 32 UTF-8 bytes and joined into one 64-byte block. That block is encrypted with
 * AES/CBC using one static key and IV, then Base64-encoded; decodeAndDecrypt reverses this, and
 * decodeBadgeData calls it for the fourth pipe-separated field of a badge string.
 * decodeBeneficiaryBarcode instead takes a short code from a scanned barcode and loads the
 * beneficiary and its geo hierarchy from the user database. The two Cipher objects are built once
 * in the static initializer and shared by every call, while co-distributor badges sit in the login
 * info's additional context map under fixed keys.
 */
package com.cyraria.oneapp.util;

import android.text.TextUtils;
import android.util.Base64;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadgeUtils {

    private static Logger logger = LoggerFactory.getLogger(BadgeUtils.class);

    /**
     * Fixed byte width of each credential slot; longer UTF-8 values are rejected, and shorter ones
     * are padded with zero bytes.
     */
    private static final int USER_PASS_FIELD_LENGTH = 32;
    /**
     * Plain-text size of one credential block: 32 + 32 = 64 bytes. Because that is a multiple of
     * the 16-byte AES block, PKCS5 padding adds a whole extra block, so the ciphertext is 80 bytes
     * and its Base64 form is 108 characters.
     */
    private static final int PACKAGE_SIZE = USER_PASS_FIELD_LENGTH*2;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The idle limit works out to 2 × 60 × 60 × 1000 = 7,200,000 ms, compared against
     * BadgeData.lastAccessed.
     */
    public static final long VENDOR_BADGE_MEMORIZE_TIMEOUT = 2*60*60*1000L; //2 hours

    private static final SecretKey STAFF_BADGE_SECRET_KEY;
    private static final Cipher aesEncryptor;
    private static final Cipher aesDecryptor;

    static {
        // Both ciphers get the same key and IV so that decryption reverses encryption; any setup
        // failure is rethrown unchecked, which fails class initialization and leaves BadgeUtils
        // unusable.
        try {
            STAFF_BADGE_SECRET_KEY = new SecretKeySpec(Utils.hexStringToByteArray("STAFF_BADGE_AES_KEY_HEX_PLACEHOLDER"), "AES");
            byte[] iv = Utils.hexStringToByteArray("00000000000000000000000000000000");

            // Each cipher stays in one mode; doFinal returns a Cipher to its initialized state,
            // which lets the same instances be reused on every call.
            aesEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesDecryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");

            aesEncryptor.init(Cipher.ENCRYPT_MODE, STAFF_BADGE_SECRET_KEY, new IvParameterSpec(iv));
            aesDecryptor.init(Cipher.DECRYPT_MODE, STAFF_BADGE_SECRET_KEY, new IvParameterSpec(iv));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the username in bytes 0–31 and the password in bytes 32–63 of a zeroed buffer, encrypts
     * all 64 bytes and returns unwrapped Base64. An oversized field throws
     * IllegalArgumentException from encodeField, which is not caught here; cipher errors become
     * RuntimeException.
     */
    public static String encodeAndEncrypt(String username, String password) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(PACKAGE_SIZE);
            byteBuffer.put(encodeField(username));
            byteBuffer.put(encodeField(password));
            byte[] encBytes = aesEncryptor.doFinal(byteBuffer.array());
            return Base64.encodeToString(encBytes, Base64.NO_WRAP);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves a scanned code to badge data for a beneficiary. If the pattern matches the whole
     * barcode, the last capturing group with a non-null value becomes the short code; otherwise
     * the raw barcode is used as is. Example: the pattern A-(\d+)|B-(\d+) on B-42 leaves group 1
     * null and group 2 as 42, so 42 is looked up.
     */
    public static BadgeData decodeBeneficiaryBarcode(SQLiteUserDatabaseWrapper db, Pattern pattern, String rawBarcode) throws InvalidBadgeException {
        String shortCode = rawBarcode;
        if (pattern != null && !TextUtils.isEmpty(rawBarcode)) {
            Matcher matcher = pattern.matcher(rawBarcode);
            if (matcher.matches()) {
                // Group 0 is the whole match, so i + 1 walks groups 1 to groupCount, and each
                // later non-null group overwrites an earlier one.
                for (int i = 0; i < matcher.groupCount(); i++) {
                    int groupIndex = i + 1;
                    String groupValue = matcher.group(groupIndex);
                    if (groupValue != null) {
                        shortCode = groupValue;
                    }
                }
            }
        }

        // Trimming before the blank check makes a code of only whitespace count as missing.
        if(shortCode != null) shortCode = shortCode.trim();

        if(StringUtils.isBlank(shortCode)) {
            throw new InvalidBadgeException("Invalid badge format!");
        }

        BeneficiaryCompact4 beneficiary = RepositoryFactory.getInstance().getBeneficiaryRepository().findBeneficiaryByShortCode(db, shortCode);

        // A null lookup result is reported as one error that covers both a bad code and a lack of
        // access.
        if (beneficiary == null) {
            throw new InvalidBadgeException("Invalid badge format or you don't have access to see person details! [ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS]");
        }

        BadgeData bd = new BadgeData();
        bd.setMemberId(beneficiary.getId());
        bd.setGhId(beneficiary.getGhId());
        // Beneficiary badges carry no credentials, so username and password are set to empty
        // strings rather than left null.
        bd.setUsername("");
        bd.setPassword("");
        GeoHierarchy gh = GeoHierarchyRepository.findGeoHierarchyById(db, beneficiary.getGhId());
        // A missing geo hierarchy row does not fail the scan; the display name just falls back to
        // empty.
        if (gh == null) {
            bd.setGhDisplayName("");
        } else {
            bd.setGhDisplayName(gh.getDisplayName());
        }
        bd.setFullName(beneficiary.getFullName());
        return bd;
    }

    /**
     * Parses a pipe-separated badge string whose fields 1 to 5 are member id, geo hierarchy id,
     * encrypted credentials, geo display name and full name; field 0 is ignored. Example:
     * X|M1|12||North|Ann gives member M1, ghId 12, no credentials, North and Ann.
     */
    public static BadgeData decodeBadgeData(final String inputData) throws InvalidBadgeException {
        try {
            // split drops trailing empty fields, so a badge that ends with an empty full name has
            // fewer than six parts and fails below.
            String[] split = inputData.split("\\|");
            BadgeData bd = new BadgeData();
            bd.setMemberId(split[1].trim());
            bd.setGhId(Long.parseLong(split[2].trim()));
            // A blank credentials field leaves username and password null, unlike
            // decodeBeneficiaryBarcode, which sets them to empty.
            if( split[3].trim().length()>0 ) {
                Pair<String, String> usernameAndPassword = decodeAndDecrypt(split[3]);
                bd.setUsername(usernameAndPassword.getLeft());
                bd.setPassword(usernameAndPassword.getRight());
            }
            bd.setGhDisplayName(split[4].trim());
            bd.setFullName(split[5].trim());
            return bd;
        }catch(RuntimeException e) {
            throw new InvalidBadgeException(e);
        }
    }

    /**
     * Reverses encodeAndEncrypt: Base64-decodes, decrypts, then reads two 32-byte slots. Padding
     * or block-size errors become InvalidBadgeException, while other failures propagate unchecked.
     */
    public static Pair<String,String> decodeAndDecrypt(String usernameAndPassword) throws InvalidBadgeException {
        try {
            byte[] encBytes = Base64.decode(usernameAndPassword, Base64.NO_WRAP);
            byte[] decBytes = aesDecryptor.doFinal(encBytes);
            // More than 64 plain bytes can't fit the two slots, so the input is rejected.
            if(decBytes.length > PACKAGE_SIZE) {
                throw new IllegalArgumentException("Data size must be " + PACKAGE_SIZE + " bytes! I've read " + decBytes.length + " bytes");
            }

            ByteBuffer bb;
            // A shorter plain text is zero-extended to 64 bytes so both reads below succeed; for
            // example, 40 bytes leave password bytes 8–31 as zeros.
            if(decBytes.length < PACKAGE_SIZE) {
                byte[] newDecBytes = Arrays.copyOf(decBytes, PACKAGE_SIZE);
                bb = ByteBuffer.wrap(newDecBytes);
            } else {
                bb = ByteBuffer.wrap(decBytes);
            }

            byte[] dst1 = new byte[USER_PASS_FIELD_LENGTH];
            byte[] dst2 = new byte[USER_PASS_FIELD_LENGTH];

            bb.get(dst1);
            bb.get(dst2);

            // trim also strips the zero-byte padding, since it removes every leading and trailing
            // char up to U+0020: alice followed by 27 zero bytes becomes alice. Leading or
            // trailing spaces in a real credential are removed too.
            return Pair.of(new String(dst1, UTF8).trim(), new String(dst2, UTF8).trim());
        } catch (IllegalBlockSizeException | BadPaddingException  e) {
            throw new InvalidBadgeException(e);
        }
    }

    /**
     * Copies the UTF-8 bytes into a zeroed 32-byte array. The limit counts bytes, not characters,
     * so 17 two-byte characters make 34 bytes and throw.
     */
    private static byte[] encodeField(String usernameOrPassword) {
        byte[] textBytes = usernameOrPassword.getBytes(UTF8);
        byte[] encBytes = new byte[USER_PASS_FIELD_LENGTH];
        if(textBytes.length > USER_PASS_FIELD_LENGTH) {
            throw new IllegalArgumentException("Username or Password is oversized! Max size is " + USER_PASS_FIELD_LENGTH);
        }
        System.arraycopy(textBytes, 0, encBytes, 0, Math.min(USER_PASS_FIELD_LENGTH, textBytes.length));
        return encBytes;
    }


    /**
     * Checked exception raised by the badge decoding methods when a badge can't be read or
     * resolved.
     */
    public static class InvalidBadgeException extends Exception {
        public InvalidBadgeException() {
            super();
        }

        public InvalidBadgeException(Throwable throwable) {
            super(throwable);
        }

        public InvalidBadgeException(String s) {
            super(s);
        }

        public InvalidBadgeException(String s, Throwable throwable) {
            super(s, throwable);
        }
    }


    /**
     * Reads one co-distributor slot from the session map. An entry idle longer than the timeout is
     * replaced with null and returned as null; otherwise its last-access time is reset, so the
     * two-hour window slides with each read. Example: an entry stored at 0 ms and read at
     * 7,200,001 ms is dropped.
     */
    private static BadgeData getXCoDistributorBadgeData(RedRoseApp app, String fieldName) {
        BadgeData coDistributorBadgeData = (BadgeData) app.getLoginInfo().getAdditionalContextData().get(fieldName);
        if(coDistributorBadgeData != null && System.currentTimeMillis() - coDistributorBadgeData.getLastAccessed() > VENDOR_BADGE_MEMORIZE_TIMEOUT) {
            setXCoDistributorBadgeData(app, null, fieldName);
            coDistributorBadgeData = null;
        } else if(coDistributorBadgeData != null){
            coDistributorBadgeData.setLastAccessed(System.currentTimeMillis());
        }
        return coDistributorBadgeData;
    }

    /**
     * The three getter and setter pairs differ only in their map key, which gives three
     * independent slots.
     */
    public static BadgeData getCoDistributorBadgeData(RedRoseApp app) {
        return getXCoDistributorBadgeData(app, "coDistributorBadgeData");
    }

    public static BadgeData getSecondCoDistributorBadgeData(RedRoseApp app) {
        return getXCoDistributorBadgeData(app, "secondCoDistributorBadgeData");
    }

    public static BadgeData getThirdCoDistributorBadgeData(RedRoseApp app) {
        return getXCoDistributorBadgeData(app, "thirdCoDistributorBadgeData");
    }

    /**
     * Replaces whatever the slot held; the getter passes null here to clear an expired entry.
     */
    private static void setXCoDistributorBadgeData(RedRoseApp app, BadgeData badgeData, String fieldName) {
        app.getLoginInfo().getAdditionalContextData().put(fieldName, badgeData);
    }

    public static void setCoDistributorBadgeData(RedRoseApp app, BadgeData badgeData) {
        setXCoDistributorBadgeData(app, badgeData, "coDistributorBadgeData");
    }

    public static void setSecondCoDistributorBadgeData(RedRoseApp app, BadgeData badgeData) {
        setXCoDistributorBadgeData(app, badgeData, "secondCoDistributorBadgeData");
    }

    public static void setThirdCoDistributorBadgeData(RedRoseApp app, BadgeData badgeData) {
        setXCoDistributorBadgeData(app, badgeData, "thirdCoDistributorBadgeData");
    }

    /**
     * Decoded badge contents plus lastAccessed, the millisecond timestamp that the co-distributor
     * expiry is measured from.
     */
    public static class BadgeData implements Serializable {
        private String username;
        private String password;
        private String memberId;
        private String ghDisplayName;
        private String fullName;
        private Long ghId;
        private long lastAccessed;

        /**
         * Starting lastAccessed at creation time gives a freshly stored badge a full two-hour
         * window.
         */
        public BadgeData() {
            lastAccessed = System.currentTimeMillis();
        }

        public String getFullName() {
            return fullName;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public String getGhDisplayName() {
            return ghDisplayName;
        }

        public void setGhDisplayName(String ghDisplayName) {
            this.ghDisplayName = ghDisplayName;
        }

        public Long getGhId() {
            return ghId;
        }

        public void setGhId(Long ghId) {
            this.ghId = ghId;
        }

        public String getMemberId() {
            return memberId;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public long getLastAccessed() {
            return lastAccessed;
        }

        public void setLastAccessed(long lastAccessed) {
            this.lastAccessed = lastAccessed;
        }
    }
}
