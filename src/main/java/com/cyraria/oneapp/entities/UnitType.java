package com.cyraria.oneapp.entities;

/**
 * Unit in which amounts are counted: a currency (monetary) or a commodity unit such as kg.
 * Two instances with the same id are the same unit, so totals keyed by unit type add up across
 * separately loaded rows.
 */
public class UnitType extends BaseObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The label printed and shown next to amounts.
	 */
	private String displayName;

	private boolean monetaryType;

	/**
	 * Number of decimals amounts in this unit are shown with.
	 */
	private int decimalPlaces;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isMonetaryType() {
		return monetaryType;
	}

	public void setMonetaryType(boolean monetaryType) {
		this.monetaryType = monetaryType;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}

	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof rather than getClass, so a subclass instance equals a UnitType with the same
		// id.
		if (!(o instanceof UnitType)) {
			return false;
		}
		// Without ids only the same instance is equal.
		String id = getId();
		return id != null && id.equals(((UnitType) o).getId());
	}

	@Override
	public int hashCode() {
		String id = getId();
		// Assigning an id to an instance already in a HashSet or HashMap changes its hash and
		// strands it there.
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	/**
	 * The unit label, e.g. "USD" or "kg"; used wherever the unit is shown or printed.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
