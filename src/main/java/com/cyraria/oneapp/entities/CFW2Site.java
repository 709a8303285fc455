/*
 * Site entity with a numeric id, holding a name, description, location, manager reference, minimum
 * hours per period, gh_id and a raw member whitelist. toString returns the name, so converting a
 * site to a string shows only its name.
 */
package com.cyraria.oneapp.entities;

import java.math.BigDecimal;

public class CFW2Site extends BaseNumericObject {

	private String name;

	private String description;

	private Location location;

	private String siteManagers_id;

	/**
	 * BigDecimal keeps fractional hours exact, so 7.5 stays 7.5 rather than becoming a binary
	 * approximation.
	 */
	private BigDecimal minHoursPerPeriod;

	private Long gh_id;
	
	/**
	 * Raw byte array coming from source database server. Parsing is handled further on
	 */
	private byte[] rawWhiteListMemberIds;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getSiteManagers_id() {
		return siteManagers_id;
	}

	public void setSiteManagers_id(String siteManagers_id) {
		this.siteManagers_id = siteManagers_id;
	}

	public BigDecimal getMinHoursPerPeriod() {
		return minHoursPerPeriod;
	}

	public void setMinHoursPerPeriod(BigDecimal minHoursPerPeriod) {
		this.minHoursPerPeriod = minHoursPerPeriod;
	}

	public Long getGh_id() {
		return gh_id;
	}

	public void setGh_id(Long gh_id) {
		this.gh_id = gh_id;
	}

	/**
	 * Returns the stored array itself, not a copy, so any change the caller makes reaches this
	 * entity.
	 */
	public byte[] getRawWhiteListMemberIds() {
		return rawWhiteListMemberIds;
	}

	public void setRawWhiteListMemberIds(byte[] rawWhiteListMemberIds) {
		this.rawWhiteListMemberIds = rawWhiteListMemberIds;
	}

	@Override
	public String toString() {
		// Returns null when no name is set, and string concatenation then shows "null".
		return name;
	}
}
