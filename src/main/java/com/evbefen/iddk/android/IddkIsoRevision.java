/*
 * Wraps an ISO revision code (0, 1 or 2) as an IddkValue. The int constructor and setValue accept
 * a code only after isIndexUsable checks it against usableIndex, and they print any IddkException
 * instead of rethrowing it. toString gives the constant name.
 */
package com.evbefen.iddk.android;

public class IddkIsoRevision extends IddkValue {

	private static final long serialVersionUID = 1360826667806852927L;
	
	public static final int IDDK_IISO_UNKNOWN = 0;
	public static final int IDDK_IISO_2005    = 1;
	public static final int IDDK_IISO_2011    = 2;
	
	/**
	 * The whitelist for isIndexUsable. A new revision needs an entry here and a case in toString.
	 */
	private int []usableIndex = new int[]{ IDDK_IISO_UNKNOWN, IDDK_IISO_2005, IDDK_IISO_2011 };
	
	public IddkIsoRevision() {
		value = IDDK_IISO_UNKNOWN;
	}
	
	public IddkIsoRevision(int val) {

		try {
			// On failure the assignment is skipped and the stack trace is printed.
			isIndexUsable(usableIndex, val, "IddkIsoRevision invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValue(int val) {
		try {
			// A refused code leaves the earlier revision in place.
			isIndexUsable(usableIndex, val, "IddkIsoRevision invalid value !");
			this.value = val;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch(value) {
		
		case IDDK_IISO_UNKNOWN:
			result = "IDDK_IISO_UNKNOWN";
			break;
		case IDDK_IISO_2005:
			result = "IDDK_IISO_2005";
			break;
		case IDDK_IISO_2011:
			result = "IDDK_IISO_2011";
			break;
		// Any other code, for example 3, prints as "Invalid value".
		default:
			result = "Invalid value";
		}
		
		return result;
	}

}
