package com.cyraria.oneapp.entities;

import java.math.BigDecimal;

/**
 * Allowed unit price band for one inventory part unit type in a vendor's sales basket. Any of the
 * prices may be null, meaning no bound or no recommendation.
 */
public class PriceRange {

	/**
	 * Nothing here checks that lowestPrice does not exceed highestPrice, or that the
	 * recommendation lies between them.
	 */
	private BigDecimal lowestPrice;

	private BigDecimal highestPrice;

	private BigDecimal recommendedPrice;

	/**
	 * Bands are per unit type, so a bag and a kilo of the same part carry separate ranges.
	 */
	private String inventoryPartUnitType_id;

	public BigDecimal getLowestPrice() {
		return lowestPrice;
	}

	public void setLowestPrice(BigDecimal lowestPrice) {
		this.lowestPrice = lowestPrice;
	}

	public BigDecimal getHighestPrice() {
		return highestPrice;
	}

	public void setHighestPrice(BigDecimal highestPrice) {
		this.highestPrice = highestPrice;
	}

	public BigDecimal getRecommendedPrice() {
		return recommendedPrice;
	}

	public void setRecommendedPrice(BigDecimal recommendedPrice) {
		this.recommendedPrice = recommendedPrice;
	}

	public String getInventoryPartUnitType_id() {
		return inventoryPartUnitType_id;
	}

	public void setInventoryPartUnitType_id(String inventoryPartUnitType_id) {
		this.inventoryPartUnitType_id = inventoryPartUnitType_id;
	}

}
