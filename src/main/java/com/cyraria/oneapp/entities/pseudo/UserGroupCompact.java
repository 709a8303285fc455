/*
 * Holds a user group as an id, a version, a deleted flag and member UUIDs, and writes them in a
 * fixed binary layout through Externalizable. The version is kept as a raw millisecond long, so a
 * null Timestamp is stored as 0 and getVersion then returns a Timestamp at time 0.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserGroupCompact implements Externalizable {

	private String id;
	private long rawVersion;
	private boolean deleted;

	private UUID[] memberIds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Timestamp getVersion() {
		return new Timestamp(rawVersion);
	}

	public void setVersion(Timestamp version) {
		if (version == null) {
			rawVersion = 0L;
		} else {
			rawVersion = version.getTime();
		}
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public UUID[] getMemberIds() {
		return memberIds;
	}

	public void setMemberIds(UUID[] memberIds) {
		this.memberIds = memberIds;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// id must be a UUID string, since UUID.fromString rejects anything else; after reading, it
		// is rebuilt with UUID.toString, so the text comes back in lower-case canonical form.
		UUID uuid = UUID.fromString(id);

		out.writeLong(uuid.getMostSignificantBits());
		out.writeLong(uuid.getLeastSignificantBits());
		out.writeLong(rawVersion);
		out.writeBoolean(deleted);

		// A null member array is written as count 0 and read back as an empty array; with two
		// members the record takes 16 + 8 + 1 + 4 + 32 = 61 bytes.
		int size = this.memberIds == null ? 0 : this.memberIds.length;

		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			UUID memberId = this.memberIds[i];

			out.writeLong(memberId.getMostSignificantBits());
			out.writeLong(memberId.getLeastSignificantBits());
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		UUID uuid = new UUID(in.readLong(), in.readLong());

		this.id = uuid.toString();
		this.rawVersion = in.readLong();
		this.deleted = in.readBoolean();

		int size = in.readInt();
		// A negative count is rejected before the loop, so a corrupt length fails with an
		// IOException.
		if (size < 0) {
			throw new IOException("Invalid member count: " + size);
		}

		List<UUID> ids = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			UUID memberId = new UUID(in.readLong(), in.readLong());
			ids.add(memberId);
		}
		this.memberIds = ids.toArray(new UUID[0]);
	}
}
