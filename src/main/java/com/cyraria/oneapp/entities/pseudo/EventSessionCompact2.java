/*
 * Carries an event session and serializes it through Externalizable in a fixed order. The order is
 * id, version millis, deleted flag, names, the date as text, each managing member as two UUID
 * longs, then ghId. readExternal reads the same order. Managing members are kept as strings but
 * must parse as UUIDs to be written. The comma-separated helpers convert that list to and from
 * text.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventSessionCompact2  implements Externalizable {

	/**
	 * The pattern matches LocalDate.toString output, so a date written by writeExternal parses
	 * back to the same day.
	 */
	public static final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
	
	private Long id;
	private Timestamp version;
	private Boolean deleted;
	private String eventName;
	private String sessionName;
	private LocalDate dated;
	private List<String> managingMembers;
	private Long ghId;
	
	public EventSessionCompact2(){
		super();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// id, version and dated are dereferenced without checks, so they must be set before
		// serializing.
		out.writeLong(id);
		out.writeLong(version.getTime());
		// A null deleted flag is written as false, so it reads back as false rather than null.
		out.writeBoolean(deleted == null ? false : deleted);
		ExternalizableHelper.writeNullableStringUTF8(out, eventName);
		ExternalizableHelper.writeNullableStringUTF8(out, sessionName);
		ExternalizableHelper.writeNullableStringUTF8(out, dated.toString());
		// A null list is written as count 0 and reads back as an empty list, not null.
		if(managingMembers != null) {
			out.writeInt(managingMembers.size());
			for (String mm : managingMembers) {
				// UUID.fromString throws IllegalArgumentException for an entry that is not a UUID;
				// members read back in the canonical UUID text form.
				UUID mmId = UUID.fromString(mm);
				out.writeLong(mmId.getMostSignificantBits());
				out.writeLong(mmId.getLeastSignificantBits());
			}
		}
		else{
			out.writeInt(0);
		}
		// 0 marks an absent value, so a ghId of 0 reads back as null.
		if(ghId == null)
			out.writeLong(0L);//Indicates that a value is not present
		else
			out.writeLong(ghId);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		id = in.readLong();
		version = new Timestamp(in.readLong());
		deleted = in.readBoolean();
		eventName = ExternalizableHelper.readNullableStringUTF8(in);
		sessionName = ExternalizableHelper.readNullableStringUTF8(in);
		String strLocalDate = ExternalizableHelper.readNullableStringUTF8(in);
		if(strLocalDate == null)
			dated = null;
		else
			dated = fmt.parseLocalDate(strLocalDate);
		int len = in.readInt();
		// Rejects a negative count before building the list.
		if(len < 0)
			throw new StreamCorruptedException("Invalid managing member count: " + len);
		managingMembers = new ArrayList<String>();
		for( int i = 0; i < len; i++){
			UUID mmId = new UUID(in.readLong(), in.readLong());
			managingMembers.add(mmId.toString());
		}
		final long ghIdUn = in.readLong();
		if(ghIdUn == 0L)
			ghId = null;
		else
			ghId = ghIdUn;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Timestamp getVersion() {
		return version;
	}

	public void setVersion(Timestamp version) {
		this.version = version;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public LocalDate getDated() {
		return dated;
	}

	public void setDated(LocalDate dated) {
		this.dated = dated;
	}

	public List<String> getManagingMembers() {
		return managingMembers;
	}

	public void setManagingMembers(List<String> managingMembers) {
		this.managingMembers = managingMembers;
	}

	public String getCommaSeparatedMembers() {
		if(managingMembers == null || managingMembers.size() == 0)
			return "";
		else
			return StringUtils.join(managingMembers, ",");
	}

	/**
	 * null leaves the list untouched, while blank gives an empty list; for example, "a, b" gives
	 * ["a", "b"], and trailing commas add no empty entries.
	 */
	public void setCommaSeparatedManagingMembers(final String commaSeparatedMembers) {
		if(commaSeparatedMembers != null) {
			String[] aux = StringUtils.isBlank(commaSeparatedMembers) ? new String[0] : commaSeparatedMembers.split(",");
			managingMembers = new ArrayList<String>(aux.length);
			for (int i = 0; i < aux.length; i++) {
				managingMembers.add(aux[i].trim());
			}
		}
	}
	public Long getGhId() {
		return ghId;
	}

	public void setGhId(Long ghId) {
		this.ghId = ghId;
	}
}
