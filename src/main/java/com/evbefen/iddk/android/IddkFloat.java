/*
 * Mutable, serializable float holder that callers read and change in place through getValue,
 * setValue, increment and decrement. compareTo and equals both follow the float's bit pattern, and
 * hashCode uses that same pattern.
 */
package com.evbefen.iddk.android;

import java.io.Serializable;

public class IddkFloat implements Comparable<IddkFloat>, Serializable {

	private static final long serialVersionUID = 1360826667806852942L;
	
	private float value;
	
	public IddkFloat() {
		value = 0;
	}
	
	public IddkFloat(float val) {
		value = val;
	}

	public IddkFloat(double val) {
		value = (float)val;
	}
	
	public IddkFloat(IddkFloat val) {
		// A null source gives 0 instead of a NullPointerException.
		if(val == null) {
			value = 0;
			return;
		}
		value = val.value;
	}
	
	public float getValue() {
		return value;
	}

	public void setValue(float val) {
		value = val;
	}
	
	public void setValue(IddkFloat val) {
		// A null argument is ignored and the current value is kept.
		if(val == null) {
			return;
		}
		
		value = val.value;
	}

	@Override
	public int compareTo(IddkFloat another) {
		// A null argument compares as equal and returns 0 instead of throwing.
		if(another == null) {
			return 0;
		}
		
		// Float.compareTo orders -0.0f below 0.0f and puts NaN above every other value. This
		// matches the bit-based equals below.
		return ((Float)value).compareTo(((Float)another.value));
	}
	
	public void increment() {
		// Adds 1.0f. At large magnitudes such as 1.0e8f the spacing between floats is 8, so the
		// sum rounds back and value does not change.
		++value;
	}
	
	public void decrement() {
		--value;
	}
	
	@Override
	public String toString() {
		return ((Float)value).toString();
	}
	
	@Override
	public int hashCode() {
		return Float.floatToIntBits(value);
	}
	
	/*
	 *  Detect if floating value is considered 'not a number'
	 */
	public boolean isNaN() {
		return Float.isNaN(value);
	}
	
	/*
	 * Detect if floating value is considered 'infinite'
	 */
	public boolean isInfinite() {
		return Float.isInfinite(value);
	}
	
	@Override
	public boolean equals(Object o) {
		// Two instances are equal when their floatToIntBits match. So NaN equals NaN, while 0.0f
		// and -0.0f differ.
		return (o != null) && (o instanceof IddkFloat) && (this.hashCode() == o.hashCode());
	}
}
