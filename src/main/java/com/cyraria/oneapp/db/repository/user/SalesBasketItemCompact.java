/*
 * Holds one sales basket item in a compact form, with its price ranges packed into a single
 * string. getPriceRanges and setPriceRanges convert between that string and a list of PriceRange.
 * Ranges are separated by commas, and each range has four pipe-separated fields:
 * lowest|highest|recommended|unit type id, with an empty field standing for null. writeExternal
 * writes the id as two longs, then the version and deleted flag, two nullable strings, a presence
 * flag with the order value, and the raw price string. readExternal reads them back in the same
 * order.
 */
package com.cyraria.oneapp.db.repository.user;

import com.cyraria.oneapp.entities.PriceRange;
import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SalesBasketItemCompact implements Externalizable {
	
	private String id;
	private long rawVersion;
	private boolean deleted;
	
	private String inventoryPart_id;
	private String barcode;
	private Integer basketItemOrder;
	
	private String commaSeparatedPriceRanges;
	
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
	
	public String getInventoryPart_id() {
		return inventoryPart_id;
	}
	
	public void setInventoryPart_id(String inventoryPart_id) {
		this.inventoryPart_id = inventoryPart_id;
	}
	
	public String getBarcode() {
		return barcode;
	}
	
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	
	public Integer getBasketItemOrder() {
		return basketItemOrder;
	}
	
	public void setBasketItemOrder(Integer basketItemOrder) {
		this.basketItemOrder = basketItemOrder;
	}
	
	public String getCommaSeparatedPriceRanges() {
		return commaSeparatedPriceRanges;
	}
	
	public void setCommaSeparatedPriceRanges(String commaSeparatedPriceRanges) {
		this.commaSeparatedPriceRanges = commaSeparatedPriceRanges;
	}
	
	/**
	 * Returns null, not an empty list, when the text is null or empty. For example, "1.5|2||u1"
	 * gives lowest 1.5, highest 2, a null recommended price and unit type id "u1".
	 */
	public List<PriceRange> getPriceRanges() {
		
		List<PriceRange> result = null;
		
		if (!StringUtils.isEmpty(commaSeparatedPriceRanges)) {
			String[] commaSeparatedItems = commaSeparatedPriceRanges.split(",");
			result = new ArrayList<PriceRange>(commaSeparatedItems.length);
			
			for (int i = 0; i < commaSeparatedItems.length; i++) {
				String nextCommaSeparatedItemString = commaSeparatedItems[i];
				// keep trailing empty fields so all four positions exist
				String[] commaSeparatedItem = nextCommaSeparatedItemString.split("\\|", -1);
				
				// Each entry needs four fields, or the indexing below throws
				// ArrayIndexOutOfBoundsException; a non-numeric price field throws
				// NumberFormatException.
				PriceRange nextPriceRange = new PriceRange();
				
				nextPriceRange.setLowestPrice((StringUtils.isEmpty(commaSeparatedItem[0])) ? null : new BigDecimal(commaSeparatedItem[0]));
				nextPriceRange.setHighestPrice((StringUtils.isEmpty(commaSeparatedItem[1])) ? null : new BigDecimal(commaSeparatedItem[1]));
				nextPriceRange.setRecommendedPrice((StringUtils.isEmpty(commaSeparatedItem[2])) ? null : new BigDecimal(commaSeparatedItem[2]));
				nextPriceRange.setInventoryPartUnitType_id((StringUtils.isEmpty(commaSeparatedItem[3])) ? null : commaSeparatedItem[3]);
				
				result.add(nextPriceRange);
			}
		}
		
		return result;
	}
	
	/**
	 * toPlainString keeps exponent notation out of the text, so a price of 1E+3 is written as
	 * "1000". An empty list produces "", which getPriceRanges reads back as null. A unit type id
	 * containing a comma or a pipe would split into extra fields when parsed.
	 */
	public void setPriceRanges(List<PriceRange> priceRanges) {
		if (priceRanges == null) {
			commaSeparatedPriceRanges = null;
		} else {
			StringBuilder builder = new StringBuilder();
			for (PriceRange nextPriceRange : priceRanges) {
				
				if (builder.length() > 0) builder.append(",");
				
				builder.append((nextPriceRange.getLowestPrice() == null) ? "" : nextPriceRange.getLowestPrice().toPlainString());
				builder.append("|");
				builder.append((nextPriceRange.getHighestPrice() == null) ? "" : nextPriceRange.getHighestPrice().toPlainString());
				builder.append("|");
				builder.append((nextPriceRange.getRecommendedPrice() == null) ? "" : nextPriceRange.getRecommendedPrice().toPlainString());
				builder.append("|");
				builder.append((nextPriceRange.getInventoryPartUnitType_id() == null) ? "" : nextPriceRange.getInventoryPartUnitType_id());
			}
			commaSeparatedPriceRanges = builder.toString();
		}
	}
	
	
	
	public void writeExternal(ObjectOutput out) throws IOException {
		UUID uuidId = UUID.fromString(id);
		out.writeLong(uuidId.getMostSignificantBits());
		out.writeLong(uuidId.getLeastSignificantBits());
		out.writeLong(rawVersion);
		out.writeBoolean(deleted);
		
		ExternalizableHelper.writeNullableStringUTF8(out, inventoryPart_id);
		ExternalizableHelper.writeNullableStringUTF8(out, barcode);
		
		// A presence flag comes before the int because writeInt cannot carry null.
		if (basketItemOrder != null) {
			out.writeBoolean(true);
			out.writeInt(basketItemOrder);
		} else {
			out.writeBoolean(false);
		}
		
		// The packed text is written as it is, with no parsing, so malformed ranges still
		// round-trip.
		ExternalizableHelper.writeNullableStringUTF8(out, getCommaSeparatedPriceRanges());
	}

	public void readExternal(ObjectInput in) throws IOException {
		id = new UUID(in.readLong(), in.readLong()).toString();
		rawVersion = in.readLong();
		deleted = in.readBoolean();
		
		inventoryPart_id = ExternalizableHelper.readNullableStringUTF8(in);
		barcode = ExternalizableHelper.readNullableStringUTF8(in);
		
		// When the flag is false, basketItemOrder is left as it was; a fresh instance, as
		// SalesBasketCompact.readExternal creates, keeps null.
		if (in.readBoolean()) {
			basketItemOrder = in.readInt();
		}
		
		setCommaSeparatedPriceRanges(ExternalizableHelper.readNullableStringUTF8(in));	
	}
	
}
