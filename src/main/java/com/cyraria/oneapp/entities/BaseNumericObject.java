package com.cyraria.oneapp.entities;

/**
 * Base for entities identified by a numeric id assigned by the platform, adding the id to the
 * soft-delete flag and version timestamp of BaseObjectWoId.
 */
public abstract class BaseNumericObject extends BaseObjectWoId {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive, so an id not yet assigned reads 0, never null.
	 */
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

}
