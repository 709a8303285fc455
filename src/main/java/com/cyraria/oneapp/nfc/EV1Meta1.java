/*
 * Packs one card's metadata into a fixed 64-byte block and reads it back, in the big-endian order
 * ByteBuffer uses by default. toByteArray writes the fields in the layout order below, and
 * fromByteArray reads them in that same order, so the two must always change together. The sizes
 * add up to 64: version 1, card id 4, three PIN shorts 6, three binding ints 12, two UUID longs
 * 16, card type 1 and reserved 24. The remaining methods convert the raw fields to and from text,
 * a UUID, PIN strings and per-wallet access bits.
 */
package com.cyraria.oneapp.nfc;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class EV1Meta1 implements Serializable {

    private static final Charset ascii = Charset.forName("ASCII");
    private static final long serialVersionUID = 1L;
    private static final int PACKAGE_SIZE = 64;
    /***
     * DO NOT MODIFY
     */
	/* Structure
	 * int8: Version = 1byte
	 * ext_card_id: string = 4byte
	 * PIN list: 3*2 = 6byte
	 * PIN TO WALLET BINDINGS = 3*4 = 12byte
	 * Beneficiary Card Id = 2*8 = 16byte
	 * Card Type = 1byte
	 * Reserved = 24byte
	 */
    private byte version = 1;
    private byte[] rawCardIDExt = new byte[]{0, 0, 0, 0}; // 4byte
    private short[] rawPinCodes = new short[]{0, 0, 0}; //MUST BE 16 BITS!!!
    /**
     * Each int is a bit set of wallet ids for one PIN slot; -1 has all 32 bits set, so a new
     * object lets every PIN reach every wallet.
     */
    private int[] rawPinToWalletBindings = new int[]{-1, -1, -1}; //MUST BE 32 BITS!!!
    private long[] rawBeneficiaryCardId = new long[]{0, 0}; //MUST BE 128 BIT UUID!!!
    private byte[] reserved = new byte[24];
    private CardType cardType;

    /**
     * Writes each array whole, so every array must keep its default length; a 5-byte card id, for
     * instance, brings the total to 65 and put throws BufferOverflowException.
     */
    public byte[] toByteArray() {
        ByteBuffer buf = ByteBuffer.allocate(PACKAGE_SIZE);
        buf.put(version);
        buf.put(rawCardIDExt);
        for (int i = 0; i < rawPinCodes.length; i++) {
            buf.putShort(rawPinCodes[i]);
        }
        for (int i = 0; i < rawPinToWalletBindings.length; i++) {
            buf.putInt(rawPinToWalletBindings[i]);
        }
        for (int i = 0; i < rawBeneficiaryCardId.length; i++) {
            buf.putLong(rawBeneficiaryCardId[i]);
        }
        buf.put(cardType.toByte()); // Card Type
        buf.put(reserved);
        return buf.array();
    }

    /**
     * @param data At most 64 bytes; shorter data is zero-padded
     */
    public static EV1Meta1 fromByteArray(byte[] data) {
        if (data.length > PACKAGE_SIZE) {
            throw new IllegalArgumentException("Data size must be " + PACKAGE_SIZE + " bytes! I've read " + data.length + " bytes");
        } else if (data.length < PACKAGE_SIZE) {
            // Zero padding means fields past the end of short input read as 0; an empty array, for
            // example, gives version 0 and PIN bindings of 0 (no wallet access) instead of the -1
            // defaults.
            data = Arrays.copyOf(data, PACKAGE_SIZE);
        }
        EV1Meta1 ev1Meta = new EV1Meta1();
        ByteBuffer buf = ByteBuffer.wrap(data);
        ev1Meta.version = buf.get();
        buf.get(ev1Meta.rawCardIDExt);
        for (int i = 0; i < ev1Meta.rawPinCodes.length; i++) {
            ev1Meta.rawPinCodes[i] = buf.getShort();
        }
        for (int i = 0; i < ev1Meta.rawPinToWalletBindings.length; i++) {
            ev1Meta.rawPinToWalletBindings[i] = buf.getInt();
        }
        for (int i = 0; i < ev1Meta.rawBeneficiaryCardId.length; i++) {
            ev1Meta.rawBeneficiaryCardId[i] = buf.getLong();
        }
        ev1Meta.cardType = CardType.fromByte(buf.get());
        buf.get(ev1Meta.reserved);
        return ev1Meta;
    }

    public String getCardIdExt() {
        // Trim drops the zero padding left by setCardIdExt, because NUL characters count as
        // whitespace below space.
        return new String(this.rawCardIDExt, ascii).trim();
    }

    /**
     * The bytes are zero-padded or cut to exactly 4, so every later field in toByteArray keeps
     * its offset and the 64-byte buffer cannot overflow.
     */
    public void setCardIdExt(String extCardId) {
        this.rawCardIDExt = Arrays.copyOf(extCardId.getBytes(ascii), 4);
    }

    public UUID getBeneficiaryCardId() {
        // The most significant half comes first, matching the order setBeneficiaryCardId stores.
        return new UUID(this.rawBeneficiaryCardId[0], this.rawBeneficiaryCardId[1]);
    }

    public void setBeneficiaryCardId(UUID uuid) {
        this.rawBeneficiaryCardId[0] = uuid.getMostSignificantBits();
        this.rawBeneficiaryCardId[1] = uuid.getLeastSignificantBits();
    }

    public String getDefaultPinCode() {
        return getPinCode(0);
    }

    public String getPinCode(int no) {
        // Stored values carry an added 10000 (see setPinCode), so dropping the first digit
        // restores leading zeros: raw 10042 gives "10042" and then "0042", while an unset raw 0
        // gives "0" and then an empty string.
        String code = Short.toString(rawPinCodes[no]).trim();
        if (code.length() <= 0) {
            return "";
        } else {
            return code.substring(1);
        }
    }

    /**
     * @param code Must be 4 chars long
     */
    public void setPinCode(String code, int no) {
        // Adding 10000 keeps leading zeros through the round trip: codes 0000 to 9999 become 10000
        // to 19999, which fits in a short (at most 32767).
        this.rawPinCodes[no] = (short) (Short.parseShort(code) + 10000);
    }

    public boolean getAccessToWallet(int pin, int walletId) { //Returns whether a PIN no. can access a specific wallet id
        // Tests bit walletId of the slot's mask; with mask 5 (binary 101), wallet 2 gives true and
        // wallet 1 gives false. Java uses only the low five bits of an int shift count.
        return (((rawPinToWalletBindings[pin] >> walletId) & 1) != 0);
    }

    public String getWalletAccessBits(int pin) {
        // Integer.toBinaryString omits leading zeros, so padding to 32 gives one character per
        // wallet, with the highest wallet id first; mask 5 becomes 29 zeros followed by 101.
        return StringUtils.leftPad(Integer.toBinaryString(rawPinToWalletBindings[pin]), 32, '0');
    }

    public void setAccessToWallet(int pin, int walletId, boolean access) {
        if (access) {
            // OR sets only this wallet's bit, and the else branch clears only that bit by ANDing
            // with its complement.
            rawPinToWalletBindings[pin] = rawPinToWalletBindings[pin] | (1 << walletId);
        } else {
            rawPinToWalletBindings[pin] = rawPinToWalletBindings[pin] & (~(1 << walletId));
        }
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte[] getRawCardIDExt() {
        return rawCardIDExt;
    }

    /**
     * Stores the given array itself; it must hold exactly 4 bytes so that toByteArray keeps later
     * offsets.
     */
    public void setRawCardIDExt(byte[] rawCardIDExt) {
        this.rawCardIDExt = rawCardIDExt;
    }

    public short[] getRawPinCodes() {
        return rawPinCodes;
    }

    public void setRawPinCodes(short[] rawPinCodes) {
        this.rawPinCodes = rawPinCodes;
    }

    public int[] getRawPinToWalletBindings() {
        return rawPinToWalletBindings;
    }

    public void setRawPinToWalletBindings(int[] rawPinToWalletBindings) {
        this.rawPinToWalletBindings = rawPinToWalletBindings;
    }

    public long[] getRawBeneficiaryCardId() {
        return rawBeneficiaryCardId;
    }

    public void setRawBeneficiaryCardId(long[] rawBeneficiaryCardId) {
        this.rawBeneficiaryCardId = rawBeneficiaryCardId;
    }

    public byte[] getReserved() {
        return reserved;
    }

    public void setReserved(byte[] reserved) {
        this.reserved = reserved;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

}
