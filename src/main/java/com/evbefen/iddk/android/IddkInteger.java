/*
 * Unrestricted integer IddkValue with in-place increment and decrement. At the int limits ++ wraps
 * Integer.MAX_VALUE to Integer.MIN_VALUE.
 */
package com.evbefen.iddk.android;

public final class IddkInteger extends IddkValue {

	private static final long serialVersionUID = 1360826667806852940L;
	
	public IddkInteger(int val) {
		super(val);
	}

	public IddkInteger() {
		super();
	}

	public void increment() {
		++value;
	}
	
	public void decrement() {
		--value;
	}
}
