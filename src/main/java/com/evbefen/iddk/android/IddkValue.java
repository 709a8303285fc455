package com.evbefen.iddk.android;

/**
 * Integer wrapper shared by the result and enum types; subclasses narrow what setValue accepts,
 * while this class accepts any int.
 */
public class IddkValue extends Number implements Comparable<IddkValue> {
	private static final long	serialVersionUID	= 1360826667806852920L;

	/**
	 * Protected so subclasses can set it directly, which skips setValue and its checks.
	 */
	protected int				value;

	public IddkValue() {
		super();
		value = 0;
	}

	public IddkValue(int r) {
		value = r;
	}

	public IddkValue(IddkValue r) {
		value = r.value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * No validation here; subclasses override this to restrict values.
	 */
	public void setValue(int r) {
		value = r;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public int intValue() {
		return value;
	}

	@Override
	public long longValue() {
		return value;
	}

	public String toString() {
		return Integer.valueOf(value).toString();
	}

	@Override
	public int hashCode() {
		return value;
	}

	/**
	 * Equality holds when the argument is an IddkValue with the same value, so two IddkSleepCode
	 * objects with the same value are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return ((o instanceof IddkValue) && (this.value == ((IddkValue) o).intValue()));
	}

	/**
	 * A null argument compares as equal, returning 0. Plain subtraction can overflow for values
	 * far apart, such as Integer.MIN_VALUE minus 1, and give the wrong sign.
	 */
	@Override
	public int compareTo(IddkValue another) {
		return (another == null) ? 0 : this.value - another.getValue();
	}

	/**
	 * This method checks whether the index is in the array of usable index<br>
	 * If it's not, an IddkException will be thrown with the message<br>
	 * 
	 * @param usableIndex
	 *            An integer array that contains all the usable index.<br>
	 * @param index
	 *            The index which will be checked.
	 * @param msg
	 *            The message to be thrown in IddkException if the
	 *            index is not in the usableIndex.
	 * @throws IddkException
	 */
	protected void isIndexUsable(int[] usableIndex, int index, String msg) throws IddkException {
		// The whole array is always scanned, with no early exit; duplicate entries do no harm. An
		// empty array rejects every value.
		boolean okFlag = false;
		for (int i = 0; i < usableIndex.length; i++)
			if (index == usableIndex[i])
				okFlag = true;

		if (!okFlag)
			throw new IddkException(msg);
	}

}
