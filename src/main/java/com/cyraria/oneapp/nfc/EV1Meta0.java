package com.cyraria.oneapp.nfc;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * Fixed 64-byte record of file 0 (free read): the card holder's full name in UTF-8, zero-padded.
 * An all-zero file reads as a blank name.
 */
public class EV1Meta0 implements Serializable {

    private static final Charset utf8 = Charset.forName("UTF-8");
    private static final long serialVersionUID = 1L;
    /**
     * Size of file 0 on cards already issued; changing it changes what toByteArray writes and what
     * fromByteArray accepts.
     */
    private static final int PACKAGE_SIZE = 64;
    /***
     * DO NOT MODIFY
     */
	/* Structure
	 * string: full name = 64byte
	 */
    private byte[] rawFullName = new byte[PACKAGE_SIZE];

    public byte[] toByteArray() {
        // Returns a copy, so callers cannot change the stored name.
        return Arrays.copyOf(rawFullName, PACKAGE_SIZE);
    }

    /**
     * @param data At most 64 bytes; shorter data is zero-padded
     */
    public static EV1Meta0 fromByteArray(byte[] data) {
        // Only longer data is rejected; shorter data is padded with zeros below.
        if (data.length > PACKAGE_SIZE) {
            throw new IllegalArgumentException("Data size must be " + PACKAGE_SIZE + " bytes! I've read " + data.length + " bytes");
        }
        EV1Meta0 ev1Meta = new EV1Meta0();
        ev1Meta.rawFullName = Arrays.copyOf(data, PACKAGE_SIZE);
        return ev1Meta;
    }

    public String getFullName() {
        // trim() also strips the NUL padding.
        return new String(rawFullName, utf8).trim();
    }

    /**
     * A name longer than 64 UTF-8 bytes is cut at the last whole character that fits, since it
     * comes from the beneficiary record and must not stop the activation.
     */
    public void setFullName(String fullName) {
        // The buffer starts zero-filled, so unused bytes become the NUL padding and a null name
        // gives 64 zero bytes.
        ByteBuffer buf = ByteBuffer.allocate(PACKAGE_SIZE);
        if (fullName != null) {
            // With REPLACE, text that cannot be encoded, such as an unpaired surrogate, is
            // replaced instead of throwing.
            CharsetEncoder encoder = utf8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            // On overflow the encoder stops before the character that does not fit.
            encoder.encode(CharBuffer.wrap(fullName.trim()), buf, true);
        }
        // array() is the whole 64-byte backing array, whatever the buffer's position.
        rawFullName = buf.array();
    }
}
