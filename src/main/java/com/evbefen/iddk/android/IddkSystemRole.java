package com.evbefen.iddk.android;

/**
 * Enums for IddkSystemRole
 * 
 */
public class IddkSystemRole extends IddkValue {

	private static final long	serialVersionUID		= -1269087771872819603L;

	/**
	 * Zero is a real role here, so the base default of 0 already means ADMIN.
	 */
	public static final int		IDDK_SYS_ROLE_ADMIN		= 0x0;						//System role is ADMIN
	public static final int		IDDK_SYS_ROLE_SUPERUSER	= 0x1;						//System role is SUPER USER
	public static final int		IDDK_SYS_ROLE_USER		= 0x2;						//System role is USER

	private int[]				usableIndex				= { IDDK_SYS_ROLE_ADMIN, IDDK_SYS_ROLE_SUPERUSER, IDDK_SYS_ROLE_USER };

	/**
	 * Set explicitly, although it matches the base default of 0.
	 */
	public IddkSystemRole() {
		value = IDDK_SYS_ROLE_ADMIN;
	}

	/**
	 * A rejected code throws IllegalArgumentException, so the object never silently becomes ADMIN.
	 */
	public IddkSystemRole(int r) {
		try {
			isIndexUsable(usableIndex, r, "IddkEyeSubtype invalid value !");
			value = r;
		} catch (IddkException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * A rejected code leaves the previous role in place; the caller gets no error, only a printed
	 * stack trace.
	 */
	@Override
	public void setValue(int r) {
		try {
			isIndexUsable(usableIndex, r, "IddkEyeSubtype invalid value !");
			value = r;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		String strResult = "";
		switch (value) {
			case IDDK_SYS_ROLE_ADMIN:
				strResult = "IDDK_SYS_ROLE_ADMIN";
				break;
			case IDDK_SYS_ROLE_SUPERUSER:
				strResult = "IDDK_SYS_ROLE_SUPERUSER";
				break;
			case IDDK_SYS_ROLE_USER:
				strResult = "IDDK_SYS_ROLE_USER";
				break;
			default:
				strResult = "Invalid value";
		}
		return strResult;
	}
}
