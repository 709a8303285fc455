/*
 * Wraps a UART flow-control code as an IddkValue that accepts only the codes listed in
 * usableIndex. Rejected input is logged and not stored, and toString gives the constant name.
 */
package com.evbefen.iddk.android;

public class IddkFlowControl extends IddkValue {
	
	private static final long serialVersionUID = 5342450180095821426L;

	public static final int IDDK_UART_FC_NONE	= 0;
	public static final int IDDK_UART_FC_HW		= 1;

	/**
	 * The whitelist checked by isIndexUsable. Any code added here also needs a case in toString.
	 */
	private int []usableIndex = new int[]{IDDK_UART_FC_NONE, IDDK_UART_FC_HW};

	public IddkFlowControl() {
		value = IDDK_UART_FC_NONE;
	}
	
	public IddkFlowControl(int val) {

		try {
			isIndexUsable(usableIndex, val, "IddkFlowControl invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// If isIndexUsable throws, the exception is printed and value keeps its previous code.
			isIndexUsable(usableIndex, val, "IddkFlowControl invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IDDK_UART_FC_HW:
			result = "IDDK_UART_FC_HW";
			break;
		case IDDK_UART_FC_NONE:
			result = "IDDK_UART_FC_NONE";
			break;
		// Codes other than 0 and 1 print as "Invalid value".
		default:
			result = "Invalid value";
		}
		
		return result;
	}

}
