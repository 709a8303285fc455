/*
 * Wraps a quality level from 1 to 3 as an IddkValue. The int constructor and setValue store a
 * level only after isIndexUsable accepts it, and they print any IddkException instead of throwing.
 * toString names the level.
 */
package com.evbefen.iddk.android;

public class IddkQualityMode extends IddkValue {

	private static final long serialVersionUID = 1360826667806852925L;
	
	public static final int IDDK_QUALITY_NORMAL		= 1;
	public static final int IDDK_QUALITY_HIGH		= 2;
	public static final int IDDK_QUALITY_VERY_HIGH	= 3;
	
	/**
	 * There is no code 0. The whitelist starts at IDDK_QUALITY_NORMAL (1), so a new level needs an
	 * entry here and in toString.
	 */
	private int []usableIndex = new int []{ IDDK_QUALITY_NORMAL, IDDK_QUALITY_HIGH, IDDK_QUALITY_VERY_HIGH };
	
	public IddkQualityMode() {
		// The default is normal quality, assigned without validation.
		value = IDDK_QUALITY_NORMAL;
	}
	
	public IddkQualityMode(int val) {

		try {
			// A refused level leaves this constructor's assignment skipped.
			isIndexUsable(usableIndex, val, "IddkQualityMode invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// If validation throws, the earlier level stays.
			isIndexUsable(usableIndex, val, "IddkQualityMode invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IDDK_QUALITY_NORMAL:
			result = "IDDK_QUALITY_NORMAL";
			break;
		case IDDK_QUALITY_HIGH:
			result = "IDDK_QUALITY_HIGH";
			break;
		case IDDK_QUALITY_VERY_HIGH:
			result = "IDDK_QUALITY_VERY_HIGH";
			break;
		// Codes such as 0 or 4 print as "Invalid value".
		default:
			result = "Invalid value";
		}
		
		return result;
	}
}
