package com.cyraria.oneapp.entities;

/**
 * Base for entities identified by a String id (a UUID from the platform), adding the id to the
 * soft-delete flag and version timestamp of BaseObjectWoId.
 */
public abstract class BaseObject extends BaseObjectWoId {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the object is saved or received from the server.
	 */
	private String id;

	public String getId() {
		return id;
	}

	/**
	 * UnitType equality and hashing read this id, so set it before the object goes into a hash set
	 * or map.
	 */
	public void setId(String id) {
		this.id = id;
	}

}
