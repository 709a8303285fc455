package com.cyraria.oneapp.entities.pseudo;

/**
 * A member who has logged in on this device, kept in the app database so that the login screen
 * can list previous users and whether their data still waits for a sync.
 */
public class UserMeta {

	private String memberId;

	private String username;

	/**
	 * True while the member has local changes not yet uploaded.
	 */
	private boolean syncNeeded;

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isSyncNeeded() {
		return syncNeeded;
	}

	public void setSyncNeeded(boolean syncNeeded) {
		this.syncNeeded = syncNeeded;
	}

}
