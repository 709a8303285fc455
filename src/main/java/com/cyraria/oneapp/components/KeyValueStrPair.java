package com.cyraria.oneapp.components;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key and its display value, both strings, used as spinner items in the wizard select-one
 * pages. Plain ArrayAdapters show toString(), so it returns the value. Pairs are kept as page
 * model data (Serializable) and found again in the adapter through equals, which compares key
 * and value.
 */
public class KeyValueStrPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String value;

	public KeyValueStrPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass instead of instanceof, so a subclass instance never equals a plain pair, which
		// keeps equals symmetric.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		KeyValueStrPair other = (KeyValueStrPair) o;
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal pairs share a hash.
		return Objects.hash(key, value);
	}

	@Override
	public String toString() {
		// Null when the value is null.
		return value;
	}
}
