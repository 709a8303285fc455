package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A unit in which an inventory part is handed out or sold, e.g. "bag of 25 kg": the unit type and
 * how many of it one such unit holds.
 */
public class InventoryPartUnitType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * How many of unitType one unit holds. A 25 kg bag has unit type kg and unitValue 25, so 3
	 * bags are 3 × 25 = 75 kg.
	 */
	private BigDecimal unitValue;

	/**
	 * toString reads this, so a missing unit type gives a null label.
	 */
	private UnitType unitType;

	private String inventoryPart_id;

	/**
	 * Loaded only by some reads; may be null while inventoryPart_id is set.
	 */
	private InventoryPart inventoryPart;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BigDecimal getUnitValue() {
		return unitValue;
	}

	public void setUnitValue(BigDecimal unitValue) {
		this.unitValue = unitValue;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public String getInventoryPart_id() {
		return inventoryPart_id;
	}

	public void setInventoryPart_id(String inventoryPart_id) {
		this.inventoryPart_id = inventoryPart_id;
	}

	public InventoryPart getInventoryPart() {
		return inventoryPart;
	}

	public void setInventoryPart(InventoryPart inventoryPart) {
		this.inventoryPart = inventoryPart;
	}

	/**
	 * The unit label, i.e. that of the unit type; null without a unit type.
	 */
	@Override
	public String toString() {
		return unitType != null ? unitType.toString() : null;
	}

}
