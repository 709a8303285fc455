/*
 * Wraps an image-kind code as an IddkValue. Storage is limited to the twelve constants in
 * usableIndex: seven small codes from 0 to 3 and 7, and a run from 4103 to 4109. The int
 * constructor and setValue both go through isIndexUsable and print, rather than throw, any
 * IddkException. toString returns the matching constant name.
 */
package com.evbefen.iddk.android;

public class IddkImageKind extends IddkValue {

	private static final long serialVersionUID = 1360826667806852928L;
	
	public static final int IDDK_IKIND_UNKNOWN	= 0x00000000;
	public static final int IDDK_IKIND_K1		= 0x00000001;
	public static final int IDDK_IKIND_K2		= 0x00000002;
	public static final int IDDK_IKIND_K3		= 0x00000003;
	public static final int IDDK_IKIND_K7		= 0x00000007;
	public static final int IDDK_IKIND_K7_1_5	= 4103;
	public static final int IDDK_IKIND_K7_2_5	= 4104;
	public static final int IDDK_IKIND_K7_3_5	= 4105;
	public static final int IDDK_IKIND_K7_5_0	= 4106;
	public static final int IDDK_IKIND_K7_2_0	= 4107;
	public static final int IDDK_IKIND_K7_7_0	= 4108;
	public static final int IDDK_IKIND_K7_10_0	= 4109;

	/**
	 * Holds all twelve constants and is passed to isIndexUsable. Because the codes jump from 7 to
	 * 4103, a new kind has to be listed here explicitly. It also needs its own case in toString,
	 * or it prints as "Invalid value".
	 */
	private int []usableIndex = new int[]{ 
			IDDK_IKIND_UNKNOWN, 
			IDDK_IKIND_K1, 
			IDDK_IKIND_K2, 
			IDDK_IKIND_K3, 
			IDDK_IKIND_K7,
			IDDK_IKIND_K7_1_5,
			IDDK_IKIND_K7_2_5,
			IDDK_IKIND_K7_3_5,
			IDDK_IKIND_K7_5_0,
			IDDK_IKIND_K7_2_0,
			IDDK_IKIND_K7_7_0,
			IDDK_IKIND_K7_10_0   
	};
	
	public IddkImageKind() {
		// The default kind is IDDK_IKIND_UNKNOWN, set directly without calling isIndexUsable.
		value = IDDK_IKIND_UNKNOWN;
	}
	
	public IddkImageKind(int val) {

		try {
			// On IddkException the assignment is skipped and the trace is printed, so construction
			// still succeeds.
			isIndexUsable(usableIndex, val, "IddkImageKind invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// A refused code keeps the old kind. Callers cannot tell from the return whether the
			// change took effect.
			isIndexUsable(usableIndex, val, "IddkImageKind invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IDDK_IKIND_K1:
			result = "IDDK_IKIND_K1";
			break;
		case IDDK_IKIND_K2:
			result = "IDDK_IKIND_K2";
			break;
		case IDDK_IKIND_K3:
			result = "IDDK_IKIND_K3";
			break;
		case IDDK_IKIND_K7:
			result = "IDDK_IKIND_K7";
			break;
		case IDDK_IKIND_K7_1_5:
			result = "IDDK_IKIND_K7_1_5";
			break;
		case IDDK_IKIND_K7_2_5:
			result = "IDDK_IKIND_K7_2_5";
			break;
		case IDDK_IKIND_K7_3_5:
			result = "IDDK_IKIND_K7_3_5";
			break;
		case IDDK_IKIND_K7_5_0:
			result = "IDDK_IKIND_K7_5_0";
			break;
		case IDDK_IKIND_K7_7_0:
			result = "IDDK_IKIND_K7_7_0";
			break;
		case IDDK_IKIND_K7_2_0:
			result = "IDDK_IKIND_K7_2_0";
			break;
		case IDDK_IKIND_K7_10_0:
			result = "IDDK_IKIND_K7_10_0";
			break;
		case IDDK_IKIND_UNKNOWN:
			result = "IDDK_IKIND_UNKNOWN";
			break;
		// Codes between the listed ones, such as 4 or 4110, print as "Invalid value".
		default:
			result = "Invalid value";
		}
		
		return result;
	}
}
