/*
 * Wraps a device product code as an IddkValue restricted to the seven model constants in
 * usableIndex. The int constructor and setValue validate through isIndexUsable, print any
 * IddkException, and keep the previous value when validation fails. toString turns each listed
 * code into its constant name.
 */
package com.evbefen.iddk.android;

public class IddkProductId extends IddkValue {

	private static final long serialVersionUID = 1360826667806852931L;

	public static final int UNKNOWN = 0;
	public static final int IRISHIELD_M2120 = 0x0000F001;
	public static final int IRISHIELD_B2121 = 0x0000F005;
	public static final int IRISHIELD_M2121 = 0x0000F002;
	public static final int IRICAMMES_MA1500 = 0x0000B010;
	public static final int IRICAMMES_BA1500 = 0x0000B018;
	public static final int IRICOURIER_MO1000 = 0x0000B401;
	public static final int IRICOURIER_MK1000 = 0x0000B402;


	/**
	 * UNKNOWN (0) is not in this list, so it is not among the codes passed as usable. toString has
	 * no case for it either and returns "Invalid value" for 0. A new model must be added here and
	 * to toString.
	 */
	private int []usableIndex = new int[]{	IRISHIELD_M2120, 
											IRISHIELD_B2121, 
											IRISHIELD_M2121, 
											IRICAMMES_MA1500,
											IRICAMMES_BA1500, 
											IRICOURIER_MO1000, 
											IRICOURIER_MK1000 };
	
	public IddkProductId() {
		// The no-argument form sets IRISHIELD_M2120 directly, not UNKNOWN.
		value = IRISHIELD_M2120;
	}
	
	public IddkProductId(int val) {

		try {
			// On IddkException the assignment is skipped and the trace printed; construction
			// itself still completes.
			isIndexUsable(usableIndex, val, "IddkProductId invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// A refused code keeps the current product id, and no error reaches the caller.
			isIndexUsable(usableIndex, val, "IddkProductId invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IRISHIELD_M2120:
			result = "IRISHIELD_M2120";
			break;
		case IRISHIELD_M2121:
			result = "IRISHIELD_M2121";
			break;
		case IRISHIELD_B2121:
			result = "IRISHIELD_B2121";
			break;
		case IRICAMMES_MA1500:
			result = "IRICAMMES_MA1500";
			break;
		case IRICAMMES_BA1500:
			result = "IRICAMMES_BA1500";
			break;
		case IRICOURIER_MO1000:
			result = "IRICOURIER_MO1000";
			break;
		case IRICOURIER_MK1000:
			result = "IRICOURIER_MK1000";
			break;
		// Any code outside the seven models, including UNKNOWN, prints as "Invalid value".
		default:
			result = "Invalid value";
		}
		
		return result;
	}
}
