package com.cyraria.oneapp.entities;

import java.io.Serializable;

/**
 * Short name of an inventory part in one language. The language is a language code such as
 * "en", or "print_" plus the code for the name used on printed slips.
 */
public class InventoryPartTranslation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A numeric row id, unlike the String id of the part it belongs to.
	 */
	private long id;

	private String inventoryPart_id;

	/**
	 * For example, "fr" for the name on screen and "print_fr" for the printed name of the same
	 * part.
	 */
	private String language;

	private String shortName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getInventoryPart_id() {
		return inventoryPart_id;
	}

	public void setInventoryPart_id(String inventoryPart_id) {
		this.inventoryPart_id = inventoryPart_id;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

}
