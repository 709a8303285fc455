/*
 * Wraps an image encoding code as an IddkValue restricted to the six listed constants. Both the
 * int constructor and setValue pass the code through isIndexUsable first. A refused code is
 * reported only through printStackTrace. toString maps each code to its constant name.
 */
package com.evbefen.iddk.android;

public class IddkImageFormat extends IddkValue {
	
	private static final long serialVersionUID = 1360826667806852929L;
	
	public static final int IDDK_IFORMAT_MONO_RAW		= 0x00000002;
	public static final int IDDK_IFORMAT_MONO_JPEG		= 0x00000006;
	public static final int IDDK_IFORMAT_MONO_JPEG2000	= 0x0000000A;
	public static final int IDDK_IFORMAT_MONO_PNG		= 0x0000000E;
	public static final int IDDK_IFORMAT_EVBEFEN_RAW 	= 0x00000082;
	public static final int IDDK_IFORMAT_EVBEFEN_JPEG2000	= 0x0000008A;

	/**
	 * The whitelist for isIndexUsable. The codes are not contiguous, so validation depends on this
	 * list and not on a range check. Any new format needs an entry here and a case in toString.
	 */
	private int[] usableIndex = new int []
	{
			IDDK_IFORMAT_MONO_RAW,
			IDDK_IFORMAT_MONO_JPEG,
			IDDK_IFORMAT_MONO_JPEG2000,
			IDDK_IFORMAT_MONO_PNG,
			IDDK_IFORMAT_EVBEFEN_RAW,
			IDDK_IFORMAT_EVBEFEN_JPEG2000
	};
	
	public IddkImageFormat() {
		// The no-argument form defaults to IDDK_IFORMAT_MONO_RAW without validation.
		value = IDDK_IFORMAT_MONO_RAW;
	}
	
	public IddkImageFormat(int val) {

		try {
			// If this throws, the assignment is skipped and the exception is printed. The object
			// is still created, with value never set by this constructor.
			isIndexUsable(usableIndex, val, "IddkImageFormat invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// A refused code leaves the previously stored format unchanged.
			isIndexUsable(usableIndex, val, "IddkImageFormat invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IDDK_IFORMAT_MONO_RAW:
			result = "IDDK_IFORMAT_MONO_RAW";
			break;
		case IDDK_IFORMAT_MONO_JPEG:
			result = "IDDK_IFORMAT_MONO_JPEG";
			break;
		case IDDK_IFORMAT_MONO_JPEG2000:
			result = "IDDK_IFORMAT_MONO_JPEG2000";
			break;
		case IDDK_IFORMAT_MONO_PNG:
			result = "IDDK_IFORMAT_MONO_PNG";
			break;
		case IDDK_IFORMAT_EVBEFEN_RAW:
			result = "IDDK_IFORMAT_EVBEFEN_RAW";
			break;
		case IDDK_IFORMAT_EVBEFEN_JPEG2000:
			result = "IDDK_IFORMAT_EVBEFEN_JPEG2000";
			break;
		// Codes not listed, for example 0x04, print as "Invalid value".
		default:
			result = "Invalid value";
		}
		
		return result;
	}
}
