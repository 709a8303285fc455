/*
 * Holds one member client setting and keeps the version and member id as raw longs. It serializes
 * through Externalizable as four longs, two nullable strings and a boolean, and readExternal reads
 * them in the same order. The convenience accessors convert between Timestamp and millis, and
 * between a UUID string and its most and least significant halves.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.UUID;

public class MemberClientSettingCompact2 implements Externalizable {
	
	private static final long serialVersionUID = 1L;
	
	private long id;
	private long rawVersion;
	private long rawMemberIdM;
	private long rawMemberIdL;
	private String name;
	private String value;
	private boolean deleted;
	
	public MemberClientSettingCompact2(){
		super();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public Timestamp getVersion() {
		// Returns a new Timestamp built from rawVersion on every call, so a version set as null
		// comes back as time 0 rather than null.
		return new Timestamp(rawVersion);
	}

	public void setVersion(Timestamp version) {
		// null is stored as 0, since the raw field cannot hold null.
		if(version == null)
			this.rawVersion = 0L;
		else
			this.rawVersion = version.getTime();
	}
	
	public String getMemberId(){
		// Rebuilds the string from the two stored halves on every call.
		final UUID uuid = new UUID(rawMemberIdM, rawMemberIdL);
		return uuid.toString();
	}
	
	public void setMemberId(final String memberId){
		// UUID.fromString throws IllegalArgumentException for malformed text and
		// NullPointerException for null, leaving both halves unchanged.
		final UUID uuid = UUID.fromString(memberId);
		this.rawMemberIdL = uuid.getLeastSignificantBits();
		this.rawMemberIdM = uuid.getMostSignificantBits();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getRawVersion() {
		return rawVersion;
	}

	public void setRawVersion(long rawVersion) {
		this.rawVersion = rawVersion;
	}

	public long getRawMemberIdM() {
		return rawMemberIdM;
	}

	public void setRawMemberIdM(long rawMemberIdM) {
		this.rawMemberIdM = rawMemberIdM;
	}

	public long getRawMemberIdL() {
		return rawMemberIdL;
	}

	public void setRawMemberIdL(long rawMemberIdL) {
		this.rawMemberIdL = rawMemberIdL;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order must match readExternal, because the stream has no field markers.
		out.writeLong(id);
		out.writeLong(rawVersion);
		out.writeLong(rawMemberIdM);
		out.writeLong(rawMemberIdL);
		ExternalizableHelper.writeNullableStringUTF8(out, name);
		ExternalizableHelper.writeNullableStringUTF8(out, value);
		out.writeBoolean(deleted);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		id = in.readLong();
		rawVersion = in.readLong();
		rawMemberIdM = in.readLong();
		rawMemberIdL = in.readLong();
		name = ExternalizableHelper.readNullableStringUTF8(in);
		value = ExternalizableHelper.readNullableStringUTF8(in);
		deleted = in.readBoolean();
	}
	
}
