/*
 * Serializable bundle of version markers, with one pair per data set plus two string-keyed maps of
 * further pairs. Each field starts as a new empty pair or map. Most setters swap a null argument
 * for a new empty pair, so callers can usually read a marker without a null check. Each data set
 * is tracked either by a VersionSeqPair or by a VersionNumericIdPair, and which one applies is
 * fixed by the declared type of its field.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;
import java.util.HashMap;

public class UpdateCheckPack2 implements Serializable {

	/**
	 * Every pair field is created eagerly, so a freshly built pack answers each getter with a
	 * non-null pair.
	 */
	private VersionSeqPair clientSettingVersion = new VersionSeqPair();
	private VersionNumericIdPair memberClientSettingVersion = new VersionNumericIdPair();

	private VersionSeqPair unitTypeVersion = new VersionSeqPair();

	private VersionSeqPair activityDescVersion = new VersionSeqPair();

	private VersionSeqPair inventoryPartVersion = new VersionSeqPair();

	private VersionNumericIdPair exchangeRateVersion = new VersionNumericIdPair();

	private VersionSeqPair usersVersion = new VersionSeqPair();
	private VersionSeqPair salesBasketVersion = new VersionSeqPair();
	private VersionSeqPair cfwSiteVersion = new VersionSeqPair();

	private VersionSeqPair beneficiaryCardVersion = new VersionSeqPair();

	private VersionNumericIdPair biometricInfoVersion  = new VersionNumericIdPair();
	private VersionNumericIdPair voucherStockVersion = new VersionNumericIdPair();

	private VersionNumericIdPair geoHierarchyVersion = new VersionNumericIdPair();

	private VersionSeqPair beneficiaryVersion = new VersionSeqPair();

	private VersionNumericIdPair eventSessionVersion  = new VersionNumericIdPair();
	
	private VersionSeqPair warehouseVersion = new VersionSeqPair();
	
	private VersionNumericIdPair rrc2TaskDefinitionVersion = new VersionNumericIdPair();

	/**
	 * These maps hold further pairs under string keys, one map per pair type; the getters hand out
	 * the live map, not a copy, so entries a caller puts in become part of the pack.
	 */
	private HashMap<String, VersionSeqPair> extVersionSeqPair = new HashMap<>();
	private HashMap<String, VersionNumericIdPair> extVersionNumericIdPair = new HashMap<>();

	public VersionSeqPair getClientSettingVersion() {
		return clientSettingVersion;
	}

	public void setClientSettingVersion(VersionSeqPair clientSettingVersion) {
		// A null argument is replaced by a new empty pair rather than stored, which keeps the
		// getter non-null; every pair setter follows this rule except setActivityDescVersion.
		this.clientSettingVersion = clientSettingVersion == null ? new VersionSeqPair() : clientSettingVersion;
	}

	public VersionSeqPair getActivityDescVersion() {
		return activityDescVersion;
	}

	/**
	 * Stores its argument as given, so after setActivityDescVersion(null) the getter returns null.
	 */
	public void setActivityDescVersion(VersionSeqPair activityDescVersion) {
		this.activityDescVersion = activityDescVersion;
	}

	public VersionSeqPair getInventoryPartVersion() {
		return inventoryPartVersion;
	}

	public void setInventoryPartVersion(VersionSeqPair inventoryPartVersion) {
		this.inventoryPartVersion = inventoryPartVersion == null ? new VersionSeqPair() : inventoryPartVersion;
	}

	public VersionSeqPair getUsersVersion() {
		return usersVersion;
	}

	public void setUsersVersion(VersionSeqPair usersVersion) {
		this.usersVersion = usersVersion == null ? new VersionSeqPair() : usersVersion;
	}

	public VersionSeqPair getSalesBasketVersion() {
		return salesBasketVersion;
	}

	public void setSalesBasketVersion(VersionSeqPair salesBasketVersion) {
		this.salesBasketVersion = salesBasketVersion == null ? new VersionSeqPair() : salesBasketVersion;
	}

	public VersionSeqPair getBeneficiaryCardVersion() {
		return beneficiaryCardVersion;
	}

	public void setBeneficiaryCardVersion(VersionSeqPair beneficiaryCardVersion) {
		this.beneficiaryCardVersion = beneficiaryCardVersion == null ? new VersionSeqPair() : beneficiaryCardVersion;
	}

	public VersionSeqPair getCfwSiteVersion() {
		return cfwSiteVersion;
	}

	public void setCfwSiteVersion(VersionSeqPair cfwSiteVersion) {
		this.cfwSiteVersion = cfwSiteVersion == null ? new VersionSeqPair() : cfwSiteVersion;
	}

	public VersionNumericIdPair getBiometricInfoVersion() {
		return biometricInfoVersion;
	}

	public void setBiometricInfoVersion(VersionNumericIdPair biometricInfoVersion) {
		this.biometricInfoVersion = biometricInfoVersion == null ? new VersionNumericIdPair() : biometricInfoVersion;
	}

	public VersionNumericIdPair getVoucherStockVersion() {
		return voucherStockVersion;
	}

	public void setVoucherStockVersion(VersionNumericIdPair voucherStockVersion) {
		this.voucherStockVersion = voucherStockVersion == null ? new VersionNumericIdPair() : voucherStockVersion;
	}

	public VersionNumericIdPair getMemberClientSettingVersion() {
		return memberClientSettingVersion;
	}

	public void setMemberClientSettingVersion(VersionNumericIdPair memberClientSettingVersion) {
		this.memberClientSettingVersion = memberClientSettingVersion == null ? new VersionNumericIdPair()
				: memberClientSettingVersion;
	}

	public VersionNumericIdPair getExchangeRateVersion() {
		return exchangeRateVersion;
	}

	public void setExchangeRateVersion(VersionNumericIdPair exchangeRateVersion) {
		this.exchangeRateVersion = exchangeRateVersion == null ? new VersionNumericIdPair() : exchangeRateVersion;
	}

	public VersionSeqPair getUnitTypeVersion() {
		return unitTypeVersion;
	}

	public void setUnitTypeVersion(VersionSeqPair unitTypeVersion) {
		this.unitTypeVersion = unitTypeVersion == null ? new VersionSeqPair() : unitTypeVersion;
	}

	public VersionNumericIdPair getGeoHierarchyVersion() {
		return geoHierarchyVersion;
	}

	public void
	setGeoHierarchyVersion(VersionNumericIdPair geoHierarchyVersion) {
		this.geoHierarchyVersion =
				(geoHierarchyVersion == null) ?
								new VersionNumericIdPair() : geoHierarchyVersion;
	}

	public VersionSeqPair
	getBeneficiaryVersion() {
		return beneficiaryVersion;
	}

	public void setBeneficiaryVersion(VersionSeqPair beneficiaryVersion) {
		this.beneficiaryVersion = (beneficiaryVersion == null) ?
				new VersionSeqPair() : beneficiaryVersion;
	}

	public VersionSeqPair getWarehouseVersion() {
		return warehouseVersion;
	}

	public void setWarehouseVersion(VersionSeqPair warehouseVersion) {
		this.warehouseVersion = (warehouseVersion == null) ?
				new VersionSeqPair() : warehouseVersion;
	}

	public VersionNumericIdPair getEventSessionVersion() {
		return eventSessionVersion;
	}

	public void setEventSessionVersion(VersionNumericIdPair eventSessionVersion) {
		this.eventSessionVersion = (eventSessionVersion == null) ?
				new VersionNumericIdPair() : eventSessionVersion;
	}

	public VersionNumericIdPair getRRC2TaskDefinitionVersion() {
		return rrc2TaskDefinitionVersion;
	}

	public void setRRC2TaskDefinitionVersion(VersionNumericIdPair rrc2TaskDefinitionVersion) {
		this.rrc2TaskDefinitionVersion = (rrc2TaskDefinitionVersion == null)
				? new VersionNumericIdPair() : rrc2TaskDefinitionVersion;
	}

	public HashMap<String, VersionSeqPair> getExtVersionSeqPair() {
		return extVersionSeqPair;
	}

	/**
	 * Stores the map as given with no null replacement, so passing null makes getExtVersionSeqPair
	 * return null; setExtVersionNumericIdPair behaves the same way.
	 */
	public void setExtVersionSeqPair(HashMap<String, VersionSeqPair> extVersionSeqPair) {
		this.extVersionSeqPair = extVersionSeqPair;
	}

	public HashMap<String, VersionNumericIdPair> getExtVersionNumericIdPair() {
		return extVersionNumericIdPair;
	}

	public void setExtVersionNumericIdPair(HashMap<String, VersionNumericIdPair> extVersionNumericIdPair) {
		this.extVersionNumericIdPair = extVersionNumericIdPair;
	}
}
