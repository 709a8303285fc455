package com.cyraria.oneapp.entities;

/**
 * One region of the geographic hierarchy (country, region, district, ...). Regions form a tree
 * through parent_id; the root has no parent. A negative geoLevel marks an unrestricted region.
 */
public class GeoHierarchy extends BaseNumericObject {

	private static final long serialVersionUID = 1L;

	private String name;

	private String code;

	/**
	 * Depth in the tree; deeper regions have higher levels.
	 */
	private int geoLevel;

	private String displayName;

	private String internalName;

	/**
	 * Null for the root.
	 */
	private Long parent_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getGeoLevel() {
		return geoLevel;
	}

	public void setGeoLevel(int geoLevel) {
		this.geoLevel = geoLevel;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	/**
	 * True when the other region is this region or one of its direct children. Only the two
	 * objects are looked at; GeoHierarchyRepository.checkGeoCoverage follows the parents through
	 * the database for deeper levels. Throws NullPointerException for a null region.
	 */
	public boolean isSubGh(GeoHierarchy other) {
		// Both ids are primitive longs, so two regions whose ids are still 0 count as the same
		// region.
		if (other.getId() == getId()) {
			return true;
		}
		Long otherParentId = other.getParent_id();
		// The null check must come first. The Long is then unboxed and compared by value, not by
		// reference.
		return otherParentId != null && otherParentId == getId();
	}

}
