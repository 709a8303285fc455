package com.cyraria.oneapp.entities.pseudo;

/**
 * A named value in the app database (for example "lastDBSync-&lt;memberId&gt;") with the time, in
 * epoch milliseconds, it was last written.
 */
public class MetaInfo {

	private String name;

	private String value;

	/**
	 * Epoch milliseconds of the last write; it stays 0 until the row is first written.
	 */
	private long version;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

}
