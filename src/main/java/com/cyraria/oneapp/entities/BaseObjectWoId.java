/*
 * Abstract serializable base that gives subclasses a deleted flag and a Timestamp version; it
 * declares no identifier field of its own.
 */
package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.sql.Timestamp;

public abstract class BaseObjectWoId implements Serializable {

	private boolean deleted;
	private Timestamp version;

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Timestamp getVersion() {
		return version;
	}

	public void setVersion(Timestamp version) {
		this.version = version;
	}
	
}
