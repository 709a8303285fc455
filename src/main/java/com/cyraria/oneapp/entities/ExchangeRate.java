package com.cyraria.oneapp.entities;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Rate for converting amounts from one unit type to another, valid from its creation date until
 * a newer rate for the same pair is created.
 */
public class ExchangeRate extends BaseNumericObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Start of this rate's validity; comparing these dates picks the newer of two rates for the
	 * same pair.
	 */
	private Date creationDate;

	/**
	 * Id of the UnitType converted from.
	 */
	private String from_id;

	/**
	 * Id of the UnitType converted to.
	 */
	private String to_id;

	/**
	 * Amount in to_id units for one from_id unit.
	 */
	private BigDecimal rate;

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getFrom_id() {
		return from_id;
	}

	public void setFrom_id(String from_id) {
		this.from_id = from_id;
	}

	public String getTo_id() {
		return to_id;
	}

	public void setTo_id(String to_id) {
		this.to_id = to_id;
	}

	/**
	 * Example: with a rate of 0.5, 10 units of from_id are 10 × 0.5 = 5 units of to_id.
	 */
	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

}
