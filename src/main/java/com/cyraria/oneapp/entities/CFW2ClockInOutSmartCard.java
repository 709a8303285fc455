/*
 * Smart-card variant of the clock-in/out record: the parent constructor records
 * "CFW2ClockInOutSmartCard" as identificationType, and this class adds the card id plus the chip
 * id and its extension, all stored as given.
 */
package com.cyraria.oneapp.entities;

public class CFW2ClockInOutSmartCard extends CFW2ClockInOutRaw {
	
	private String beneficiaryCard_id;

	private String chipId;

	private String chipIdExt;

	public String getBeneficiaryCard_id() {
		return beneficiaryCard_id;
	}

	public void setBeneficiaryCard_id(String beneficiaryCard_id) {
		this.beneficiaryCard_id = beneficiaryCard_id;
	}

	public String getChipId() {
		return chipId;
	}

	public void setChipId(String chipId) {
		this.chipId = chipId;
	}

	public String getChipIdExt() {
		return chipIdExt;
	}

	public void setChipIdExt(String chipIdExt) {
		this.chipIdExt = chipIdExt;
	}

}
