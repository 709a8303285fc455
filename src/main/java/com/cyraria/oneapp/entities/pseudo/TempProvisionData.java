package com.cyraria.oneapp.entities.pseudo;

/**
 * Contents of a provisioning QR code, "&lt;tempToken&gt;|&lt;platformUrl&gt;": the one-time token
 * exchanged for a permanent one, and the platform the device is provisioned for.
 */
public class TempProvisionData {

	/**
	 * Good for a single exchange; after that only the permanent token is of use.
	 */
	private String tempToken;

	private String platformUrl;

	public String getTempToken() {
		return tempToken;
	}

	public void setTempToken(String tempToken) {
		this.tempToken = tempToken;
	}

	public String getPlatformUrl() {
		return platformUrl;
	}

	public void setPlatformUrl(String platformUrl) {
		this.platformUrl = platformUrl;
	}

}
