/*
 * Holds one power-mode code out of three single-bit constants and checks each new value with
 * IddkValue.isIndexUsable before storing it. The default code is standby.
 */
package com.evbefen.iddk.android;

/**
 * Enums for IddkSleepCode
 * 
 */
public class IddkSleepCode extends IddkValue {

	private static final long	serialVersionUID		= -5085288565645706092L;

	public static final int		IDDK_PM_STANDBY			= 0X1;						//To go into standby mode
	public static final int		IDDK_PM_SLEEP			= 0X2;						//To go into sleep mode
	public static final int		IDDK_PM_DEEPSLEEP		= 0X4;						//To go into deep sleep mode

	/**
	 * Only these exact numbers pass; a combined mask such as 3 (STANDBY plus SLEEP) is rejected.
	 */
	private int[]				usableIndex				= { IDDK_PM_STANDBY, IDDK_PM_SLEEP, IDDK_PM_DEEPSLEEP };

	public IddkSleepCode() {
		value = IDDK_PM_STANDBY;
	}

	/**
	 * usableIndex is set before this body runs. If r is rejected, the exception is only printed
	 * and value keeps the 0 from IddkValue(), which toString reports as "Invalid value".
	 */
	public IddkSleepCode(int r) {
		try {
			isIndexUsable(usableIndex, r, "IddkEyeSubtype invalid value !");
			value = r;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setValue(int r) {
		try {
			// A rejected r leaves the previous value in place.
			isIndexUsable(usableIndex, r, "IddkEyeSubtype invalid value !");
			value = r;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		String strResult = "";
		switch (value) {
			case IDDK_PM_STANDBY:
				strResult = "IDDK_PM_STANDBY";
				break;
			case IDDK_PM_SLEEP:
				strResult = "IDDK_PM_SLEEP";
				break;
			case IDDK_PM_DEEPSLEEP:
				strResult = "IDDK_PM_DEEPSLEEP";
				break;
			default:
				strResult = "Invalid value";
		}
		return strResult;
	}

}
