package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.BaseObject;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.ProgramType;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

/**
 * An activity of a programme, i.e. a wallet on the beneficiary card: what kind of programme it is,
 * what it hands out and in which unit, and when it is valid.
 */
public class ActivityDesc extends BaseObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Short number of the activity as used on cards and slips; null for pseudo entries such as
	 * "all activities" in filters.
	 */
	private Integer activityNumericId;

	private String programName;

	/**
	 * May be empty; the programme name is shown then.
	 */
	private String displayName;

	private ProgramType programType;

	private String distributedPartUnitType_id;

	/**
	 * Set separately from distributedPartUnitType_id; the setters do not keep the two in step.
	 */
	private InventoryPartUnitType distributedPartUnitType;

	/**
	 * Nothing in this class compares the validity bounds with each other or with the current time.
	 */
	private Timestamp validityStart;

	private Timestamp validityEnd;

	/**
	 * True when distribution goes by scanning item vouchers instead of typing a quantity.
	 */
	private boolean ctsEnabled;

	/**
	 * Decimals for quantities of the distributed unit; null when not set.
	 */
	private Integer distributedIputDecimalPlaces;

	public ActivityDesc() {
		super();
	}

	/**
	 * The name shown to people: the display name, or the programme name when there is none.
	 */
	public String resolveName() {
		// StringUtils.isEmpty is true for null and "", so both fall back to programName. A blank
		// display name such as "  " is still used.
		return StringUtils.isEmpty(displayName) ? programName : displayName;
	}

	public Integer getActivityNumericId() {
		return activityNumericId;
	}

	public void setActivityNumericId(Integer activityNumericId) {
		this.activityNumericId = activityNumericId;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ProgramType getProgramType() {
		return programType;
	}

	public void setProgramType(ProgramType programType) {
		this.programType = programType;
	}

	public String getDistributedPartUnitType_id() {
		return distributedPartUnitType_id;
	}

	public void setDistributedPartUnitType_id(String distributedPartUnitType_id) {
		this.distributedPartUnitType_id = distributedPartUnitType_id;
	}

	public InventoryPartUnitType getDistributedPartUnitType() {
		return distributedPartUnitType;
	}

	public void setDistributedPartUnitType(InventoryPartUnitType distributedPartUnitType) {
		this.distributedPartUnitType = distributedPartUnitType;
	}

	public Timestamp getValidityStart() {
		return validityStart;
	}

	public void setValidityStart(Timestamp validityStart) {
		this.validityStart = validityStart;
	}

	public Timestamp getValidityEnd() {
		return validityEnd;
	}

	public void setValidityEnd(Timestamp validityEnd) {
		this.validityEnd = validityEnd;
	}

	public boolean isCtsEnabled() {
		return ctsEnabled;
	}

	public void setCtsEnabled(boolean ctsEnabled) {
		this.ctsEnabled = ctsEnabled;
	}

	/**
	 * Boxed, so an unset value (null) is distinct from zero decimals.
	 */
	public Integer getDistributedIputDecimalPlaces() {
		return distributedIputDecimalPlaces;
	}

	public void setDistributedIputDecimalPlaces(Integer distributedIputDecimalPlaces) {
		this.distributedIputDecimalPlaces = distributedIputDecimalPlaces;
	}

	/**
	 * The visible label, also used to sort activities: see resolveName.
	 */
	@Override
	public String toString() {
		// Null when the display name is empty and the programme name is null.
		return resolveName();
	}

}
