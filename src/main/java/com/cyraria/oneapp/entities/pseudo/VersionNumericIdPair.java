/*
 * Holds a version and a numeric id together in one serializable value. A null version passed to
 * the constructor or setter becomes 0, and a null id becomes -1, which are also the defaults.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;

/**
 * Utility Version - Numeric Id Pair. Utility to give Version - id pair at once
 *
 */
public class VersionNumericIdPair implements Serializable
{

private Long version = 0L;
private Long id = -1L;


public VersionNumericIdPair()
{
	;
}

public VersionNumericIdPair(Long version, Long id)
{
	super();
	if (id == null)
	{
		id = -1L;
	}
	if (version == null)
	{
		version = 0L;
	}
	this.id = id;
	this.version = version;
}

public Long getVersion()
{
	return version;
}

public void setVersion(Long version)
{
	if (version == null)
	{
		version = 0L;
	}
	this.version = version;
}

public Long getId()
{
	return id;
}

public void setId(Long id)
{
	if (id == null)
	{
		id = -1L;
	}
	this.id = id;
}


@Override
public String toString()
{
	// Formats as "version / id", so version 3 with id 42 prints "3 / 42".
	return version + " / " + id;
}


}
