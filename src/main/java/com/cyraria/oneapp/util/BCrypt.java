package com.cyraria.oneapp.util;

/**
 * Password hash check for the offline login: bcrypt ($2a$ hashes as the platform stores them),
 * done by jBCrypt.
 */
public class BCrypt {

	/**
	 * False, rather than an exception, for a missing or malformed hash.
	 */
	public static boolean checkpw(String plaintext, String hashed) {
		if (plaintext == null || hashed == null)
			return false;
		try {
			return org.mindrot.jbcrypt.BCrypt.checkpw(plaintext, hashed);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
