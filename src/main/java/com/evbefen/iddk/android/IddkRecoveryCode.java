/*
 * Wraps a recovery action code as an IddkValue. The five actions, numbered 0 to 4, are documented
 * on the constants. Both the int constructor and setValue validate against usableIndex through
 * isIndexUsable. A failure is printed and the code is not stored. toString returns the constant
 * name for each accepted code.
 */
package com.evbefen.iddk.android;

public class IddkRecoveryCode extends IddkValue {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Cancels all USB IO operations.
	 */
	public static final int IDDK_USB_CANCEL_IO    = 0;

	/**
	 * Resets USB endpoints pipes.
	 */
	public static final int IDDK_USB_RESET_PIPES  = 1;

	/**
	 * Resets the USB port.
	 */
	public static final int IDDK_USB_RESET_PORT   = 2;

	/**
	 * Performs USB port power cycling.
	 */
	public static final int IDDK_USB_CYCLE_PORT   = 3;

	/**
	 * Invoke device soft reset.
	 */
	public static final int IDDK_SOFT_RESET       = 4;
	
	/**
	 * Lists all five action codes for isIndexUsable. Any new recovery action needs an entry here
	 * and a case in toString, or it is refused or shown as "Invalid value".
	 */
	private int []usableIndex = new int []{ 
			IDDK_USB_CANCEL_IO, 
			IDDK_USB_RESET_PIPES, 
			IDDK_USB_RESET_PORT, 
			IDDK_USB_CYCLE_PORT,
			IDDK_SOFT_RESET };
	
	public IddkRecoveryCode() {
		// The default is IDDK_USB_CANCEL_IO (0), assigned without validation.
		value = IDDK_USB_CANCEL_IO;
	}
	
	public IddkRecoveryCode(int val) {

		try {
			// If isIndexUsable throws, the assignment is skipped and only the stack trace shows
			// the failure.
			isIndexUsable(usableIndex, val, "IddkRecoveryCode invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// A refused code keeps the previously chosen recovery action.
			isIndexUsable(usableIndex, val, "IddkRecoveryCode invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IDDK_USB_CANCEL_IO:
			result = "IDDK_USB_CANCEL_IO";
			break;
		case IDDK_USB_RESET_PIPES:
			result = "IDDK_USB_RESET_PIPES";
			break;
		case IDDK_USB_RESET_PORT:
			result = "IDDK_USB_RESET_PORT";
			break;
		case IDDK_USB_CYCLE_PORT:
			result = "IDDK_USB_CYCLE_PORT";
			break;
		case IDDK_SOFT_RESET:
			result = "IDDK_SOFT_RESET";
			break;
		default:
			// Codes outside 0 to 4, for example 5, print as "Invalid value".
			result = "Invalid value";
		}
		
		return result;
	}
}
