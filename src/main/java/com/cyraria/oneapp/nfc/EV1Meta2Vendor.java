/*
 * Holds a vendor username and password as two zero-padded 32-byte UTF-8 fields that together fill
 * a 64-byte block. toByteArray writes the username, then the password, and fromByteArray reads
 * them back in that order, padding shorter input with zeros. The string setters encode, check the
 * size and pad, and the getters decode and trim.
 */
package com.cyraria.oneapp.nfc;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class EV1Meta2Vendor implements Serializable {

    private static final Charset utf8 = Charset.forName("UTF-8");
    private static final long serialVersionUID = 1L;
    private static final int PACKAGE_SIZE = 64;
    /***
     * DO NOT MODIFY
     */
	/* Structure
	 * string: username = 32byte
	 * string: password = 32byte
	 */
    private byte[] rawUsername = new byte[4 * 8];
    private byte[] rawPassword = new byte[4 * 8];

    public byte[] toByteArray() {
        ByteBuffer buf = ByteBuffer.allocate(PACKAGE_SIZE);
        // Both arrays must be 32 bytes, because the raw setters store any array as given; a longer
        // one overflows the 64-byte buffer.
        buf.put(rawUsername);
        buf.put(rawPassword);
        return buf.array();
    }

    /**
     * @param data At most 64 bytes; shorter data is zero-padded
     */
    public static EV1Meta2Vendor fromByteArray(byte[] data) {
        if (data.length > PACKAGE_SIZE) {
            throw new IllegalArgumentException("Data size must be " + PACKAGE_SIZE + " bytes! I've read " + data.length + " bytes");
        } else if (data.length < PACKAGE_SIZE) {
            data = Arrays.copyOf(data, PACKAGE_SIZE);
        }
        EV1Meta2Vendor ev1Meta = new EV1Meta2Vendor();
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.get(ev1Meta.rawUsername);
        buf.get(ev1Meta.rawPassword);
        return ev1Meta;
    }

    public String getUsername() {
        // Trim removes the trailing zero bytes, which decode to NUL characters, as well as spaces
        // at either end.
        return new String(this.rawUsername, utf8).trim();
    }

    public void setUsername(String username) {
        byte[] user = username.getBytes(utf8);
        byte[] userSafe = new byte[rawUsername.length]; //Make sure array is filled with at least 0 chars
        // The limit counts encoded bytes, not characters: 20 characters that need two UTF-8 bytes
        // each make 40 bytes and are rejected.
        if (user.length > rawUsername.length) {
            throw new IllegalArgumentException("Username is oversized! Max size is " + rawUsername.length);
        }
        // After the check above, the minimum always equals user.length, and the rest of userSafe
        // stays zero.
        System.arraycopy(user, 0, userSafe, 0, Math.min(rawUsername.length, user.length)); //Copy array
        rawUsername = userSafe;
    }

    public String getPassword() {
        return new String(this.rawPassword, utf8).trim();
    }

    public void setPassword(String password) {
        byte[] pass = password.getBytes(utf8);
        byte[] passSafe = new byte[rawPassword.length]; //Make sure array is filled with at least 0 chars
        // Applies the same byte limit as setUsername, here to the password field.
        if (pass.length > rawPassword.length) {
            throw new IllegalArgumentException("Password is oversized! Max size is " + rawPassword.length);
        }
        System.arraycopy(pass, 0, passSafe, 0, Math.min(rawPassword.length, pass.length)); //Copy array
        // Replaces the array instead of writing into it, so an array obtained earlier from
        // getRawPassword keeps the old bytes.
        rawPassword = passSafe;
    }

    public byte[] getRawUsername() {
        return rawUsername;
    }

    public void setRawUsername(byte[] rawUsername) {
        this.rawUsername = rawUsername;
    }

    public byte[] getRawPassword() {
        return rawPassword;
    }

    public void setRawPassword(byte[] rawPassword) {
        this.rawPassword = rawPassword;
    }
}
