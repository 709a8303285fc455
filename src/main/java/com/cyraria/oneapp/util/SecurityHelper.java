/*
 * Turns a username into a short hex code: it wraps the name in a fixed prefix and suffix, hashes
 * the ASCII bytes with SHA and keeps only the first 4 digest bytes. It returns "FAILED!" when the
 * digest algorithm is unavailable.
 */
package com.cyraria.oneapp.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityHelper {

    public static String calculateHash(String username)  {
        try {
            String raw = "<SALT_PREFIX>"+username+"<SALT_SUFFIX>";
            byte[] b = raw.getBytes(Charset.forName("ASCII"));
            MessageDigest md = java.security.MessageDigest.getInstance("SHA");
            md.update(b, 0, b.length);
            byte[] mdbytes = md.digest();
            byte[] xa = new byte[4];
            System.arraycopy(mdbytes,0,xa,0,4);
            return Utils.bytesToHex(xa,false);
        } catch (NoSuchAlgorithmException e) {
           return "FAILED!";
        }
    }
}
