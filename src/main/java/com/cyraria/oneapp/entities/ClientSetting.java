package com.cyraria.oneapp.entities;

/**
 * One platform-wide setting as a name and a text value; typed reads are done by
 * ClientSettingRepository.
 */
public class ClientSetting extends BaseObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing in this class keeps names unique; two settings may share one.
	 */
	private String name;

	/**
	 * Kept as text; may be null.
	 */
	private String value;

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

}
