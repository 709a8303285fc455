package com.cyraria.oneapp.entities.pseudo;

import java.util.Map;

/**
 * Answer of the platform's login call, read by Gson; the field names are the JSON keys.
 */
public class LoginResponse {

	/**
	 * Member id of the logged-in user (a UUID).
	 */
	private String id;

	/**
	 * Sent back as X-CSRF-TOKEN on every later POST.
	 */
	private String csrfToken;

	/**
	 * Server clock in epoch milliseconds, used for the clock-skew check.
	 */
	private long currentTime;

	/**
	 * App version codes the platform accepts; null or empty means any.
	 */
	private int[] supportedVersionCodes;

	/**
	 * Card keys by name; the values travel as Base64 strings.
	 */
	private Map<String, byte[]> cardKeystore;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}

	/**
	 * Gson leaves a missing primitive at 0, so a response without this key gives an epoch of 0 to
	 * the skew check.
	 */
	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	/**
	 * Check for null before use. Null and an empty array both mean that any version is accepted.
	 */
	public int[] getSupportedVersionCodes() {
		return supportedVersionCodes;
	}

	public void setSupportedVersionCodes(int[] supportedVersionCodes) {
		this.supportedVersionCodes = supportedVersionCodes;
	}

	public Map<String, byte[]> getCardKeystore() {
		return cardKeystore;
	}

	public void setCardKeystore(Map<String, byte[]> cardKeystore) {
		this.cardKeystore = cardKeystore;
	}

}
