/*
 * Holds a sales basket and its items in a compact form that writes itself to a binary stream. The
 * version is kept as epoch milliseconds, and a null Timestamp is stored as 0. Activity ids are
 * exposed both as an array and as comma-joined text for storage. writeExternal emits a fixed
 * sequence: the id as two longs, the version, the deleted flag, a count and the activity ids, two
 * nullable strings, then a count and each item's own encoding. readExternal must consume exactly
 * that sequence. A null array or list is written as count 0 and comes back as an empty one, not
 * null.
 */
package com.cyraria.oneapp.db.repository.user;

import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SalesBasketCompact implements Externalizable {

	private String id;
	private long rawVersion;
	private boolean deleted;
	
	private UUID[] activityIds;
	
	private String unitTypeId;
	private String vendorGroupId;
	
	private List<SalesBasketItemCompact> salesBasketItems;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A new Timestamp is built on each call, so a raw value of 0 (an unset version) reads back as
	 * the epoch.
	 */
	public Timestamp getVersion() {
		return new Timestamp(rawVersion);
	}

	public void setVersion(Timestamp version) {
		if (version == null) {
			this.rawVersion = 0;
		} else {
			this.rawVersion = version.getTime();
		}
	}
	
	public long getRawVersion() {
		return rawVersion;
	}
	
	public void setRawVersion(long rawVersion) {
		this.rawVersion = rawVersion;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	
	public UUID[] getActivityIds() {
		return activityIds;
	}

	public void setActivityIds(UUID[] activityIds) {
		this.activityIds = activityIds;
	}
	
	/**
	 * Joins the ids without spaces, so two ids give "a,b"; an empty array gives "", which the
	 * setter below turns back into null.
	 */
	public String getCommaSeparatedActivityIds() {
		if (activityIds == null) {
			return null;
		} else {
			StringBuilder builder = new StringBuilder();
			for (UUID nextId : activityIds) {
				if (builder.length() > 0) builder.append(",");
				
				builder.append(nextId.toString());
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Null or empty text clears the array. Each entry is parsed as it stands, with no trimming,
	 * and UUID.fromString throws IllegalArgumentException on any malformed entry.
	 */
	public void setCommaSeparatedActivityIds(String commaSeparatedActivityIds) {
		if (StringUtils.isEmpty(commaSeparatedActivityIds)) {
			activityIds = null;
		} else {
			String[] entries = commaSeparatedActivityIds.split(",");
			activityIds = new UUID[entries.length];
			
			for (int i = 0; i < entries.length; i++) {
				UUID entryId = UUID.fromString(entries[i]);
				activityIds[i] = entryId;
			}
		}
	}

	public String getUnitTypeId() {
		return unitTypeId;
	}

	public void setUnitTypeId(String unitTypeId) {
		this.unitTypeId = unitTypeId;
	}

	public String getVendorGroupId() {
		return vendorGroupId;
	}

	public void setVendorGroupId(String vendorGroupId) {
		this.vendorGroupId = vendorGroupId;
	}

	public List<SalesBasketItemCompact> getSalesBasketItems() {
		return salesBasketItems;
	}

	public void setSalesBasketItems(List<SalesBasketItemCompact> salesBasketItems) {
		this.salesBasketItems = salesBasketItems;
	}
	//Externalizable methods
	public void writeExternal(ObjectOutput out) throws IOException {
		// The id must hold UUID text, since it is stored as the UUID's two 64-bit halves;
		// readExternal rebuilds it in UUID's canonical lowercase form.
		UUID uuidId = UUID.fromString(id);
		out.writeLong(uuidId.getMostSignificantBits());
		out.writeLong(uuidId.getLeastSignificantBits());
		
		out.writeLong(rawVersion);
		out.writeBoolean(deleted);
		
		// A null array is written as length 0, so it reads back as an empty array.
		int activityIdsLength = (activityIds == null) ? 0 : activityIds.length;
		out.writeInt(activityIdsLength);
		for (int i = 0; i < activityIdsLength; i++) {
			UUID nextId = activityIds[i];
			out.writeLong(nextId.getMostSignificantBits());
			out.writeLong(nextId.getLeastSignificantBits());
		}
		
		ExternalizableHelper.writeNullableStringUTF8(out, unitTypeId);
		ExternalizableHelper.writeNullableStringUTF8(out, vendorGroupId);
		
		// Each item writes its own fields inline after the count, so its format must stay in step
		// with SalesBasketItemCompact.readExternal.
		int salesBasketItemsSize = (salesBasketItems == null) ? 0 : salesBasketItems.size();
		out.writeInt(salesBasketItemsSize);
		for (int i = 0; i < salesBasketItemsSize; i++) {
			SalesBasketItemCompact nextSalesBasketitemCompact = salesBasketItems.get(i);
			nextSalesBasketitemCompact.writeExternal(out);
		}
	}
	
	public void readExternal(ObjectInput in) throws IOException {
		// Java evaluates constructor arguments left to right, so the first long read becomes the
		// most significant bits, matching the write order.
		id = new UUID(in.readLong(), in.readLong()).toString();
		
		rawVersion = in.readLong();
		deleted = in.readBoolean();
		
		int activityIdsLength = in.readInt();
		activityIds = new UUID[activityIdsLength];
		for (int i = 0; i < activityIdsLength; i++) {
			activityIds[i] = new UUID(in.readLong(), in.readLong());
		}
		
		unitTypeId = ExternalizableHelper.readNullableStringUTF8(in);
		vendorGroupId = ExternalizableHelper.readNullableStringUTF8(in);
		
		int salesBasketItemsSize = in.readInt();
		// The count read from the stream sets the list's initial capacity.
		salesBasketItems = new ArrayList<SalesBasketItemCompact>(salesBasketItemsSize);
		for (int i = 0; i < salesBasketItemsSize; i++) {
			SalesBasketItemCompact nextSalesBasketitemCompact = new SalesBasketItemCompact();
			nextSalesBasketitemCompact.readExternal(in);
			
			salesBasketItems.add(nextSalesBasketitemCompact);
		}
		
	}
}
