/*
 * Wraps an eye-side code in an IddkValue. The constructors and setValue store a code only when
 * isIndexUsable accepts it against usableIndex. toString maps the stored code back to its constant
 * name.
 */
package com.evbefen.iddk.android;

public class IddkEyeSubType extends IddkValue {

	private static final long serialVersionUID = 1360826667806852930L;

	public static final int IDDK_UNKNOWN_EYE	= 0x00;
	public static final int IDDK_RIGHT_EYE		= 0x01;
	public static final int IDDK_LEFT_EYE		= 0x02;
	public static final int IDDK_BOTH_EYE		= 0x03; 
	
	/**
	 * This is the whitelist given to isIndexUsable. A new eye constant has to be added both here
	 * and in toString; otherwise it is refused, or it prints as "Invalid value".
	 */
	private int []usableIndex = new int[]{IDDK_UNKNOWN_EYE, IDDK_RIGHT_EYE, IDDK_LEFT_EYE, IDDK_BOTH_EYE};

	public IddkEyeSubType() {
		value = IDDK_UNKNOWN_EYE;
	}
	
	public IddkEyeSubType(int val) {

		try {
			isIndexUsable(usableIndex, val, "IddkEyeSubtype invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		// If isIndexUsable throws IddkException, the assignment is skipped and the stack trace is
		// printed. The previous value stays, and the caller gets no error.
		try {
			isIndexUsable(usableIndex, val, "IddkEyeSubtype invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		case IDDK_BOTH_EYE:
			result = "IDDK_BOTH_EYE";
			break;
		case IDDK_LEFT_EYE:
			result = "IDDK_LEFT_EYE";
			break;
		case IDDK_RIGHT_EYE:
			result = "IDDK_RIGHT_EYE";
			break;
		case IDDK_UNKNOWN_EYE:
			result = "IDDK_UNKNOWN_EYE";
			break;
		// Any code outside the four constants yields "Invalid value" rather than an exception.
		default:
			result = "Invalid value";
		}
		
		return result;
	}
}
