/*
 * Holds a version and a string seq together in one serializable value. A null version passed to
 * the constructor or setter becomes 0, and a null seq becomes the empty string, which are also the
 * defaults.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;

/**
 * Utility VersionSeqPair. Utility to give Version and Seq Pair at once
 *
 */
public class VersionSeqPair implements Serializable
{

private Long version = 0L;
private String seq = "";


public VersionSeqPair()
{
	;
}

public VersionSeqPair(Long version, String seq)
{
	super();
	if (seq == null)
	{
		seq = "";
	}
	if (version == null)
	{
		version = 0L;
	}
	this.seq = seq;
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

public String getSeq()
{
	return seq;
}

public void setSeq(String seq)
{
	if (seq == null)
	{
		seq = "";
	}
	this.seq = seq;
}


@Override
public String toString()
{
	// Formats as "version / seq", so version 2 with seq "A7" prints "2 / A7".
	return version + " / " + seq;
}


}
