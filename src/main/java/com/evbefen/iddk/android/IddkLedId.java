/*
 * Wraps an LED identifier as an IddkValue limited to four non-contiguous codes: 3, 4, 6 and 10.
 * The int constructor and setValue check the code with isIndexUsable, print any IddkException, and
 * store the code only when no exception occurs. toString gives the colour constant's name.
 */
package com.evbefen.iddk.android;

public class IddkLedId extends IddkValue {

	private static final long serialVersionUID = 5642263052667869888L;
	
	public static final int IDDK_LED_GREEN	= 3;
	public static final int IDDK_LED_RED	= 4;
	public static final int IDDK_LED_ORANGE	= 6;
	public static final int IDDK_LED_BLUE	= 10;
	
	/**
	 * Because the codes are sparse, only this list decides validity. A value such as 5 is not
	 * listed even though it lies between listed codes.
	 */
	private int []usableIndex = new int[]{IDDK_LED_GREEN, IDDK_LED_RED, IDDK_LED_ORANGE, IDDK_LED_BLUE};
	
	public IddkLedId() {
		// Defaults to green without a whitelist check.
		value = IDDK_LED_GREEN;
	}
	
	public IddkLedId(int val) {

		try {
			isIndexUsable(usableIndex, val, "IddkLedId invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// If isIndexUsable throws, the exception is printed and the LED id stays unchanged.
			isIndexUsable(usableIndex, val, "IddkLedId invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IDDK_LED_BLUE:
			result = "IDDK_LED_BLUE";
			break;
		case IDDK_LED_GREEN:
			result = "IDDK_LED_GREEN";
			break;
		case IDDK_LED_ORANGE:
			result = "IDDK_LED_ORANGE";
			break;
		case IDDK_LED_RED:
			result = "IDDK_LED_RED";
			break;
		// Unlisted codes print as "Invalid value".
		default:
			result = "Invalid value";
		}
		
		return result;
	}
}
