/*
 * Holds one voucher stock record in compact form: each UUID is split into two longs, money is kept
 * as an int of hundredths, member type is a byte ordinal, and vendor restrictions and in-kind
 * items are held as byte arrays. String, BigDecimal and List accessors convert to and from these
 * raw fields, while the raw getters and setters expose them unchanged. writeExternal emits the
 * fields in a fixed order, headed by a flag byte that says which optional blocks follow, and
 * readExternal must consume exactly that order. In-kind items are a nested object-stream blob
 * built by setCommaSeparatedInKindItems and parsed by readInKindItems.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.BeneficiaryCardStatus;
import com.cyraria.oneapp.entities.VoucherType;
import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class VoucherStockCompact4 implements Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Scale factor between the decimal value and value100x.
	 */
	public static final BigDecimal HUNDRED = new BigDecimal(100);
	private boolean deleted;
	/**
	 * The activity id halves form a nullable pair; when both are null the record has no activity
	 * id, and writeExternal writes the id only when both are set.
	 */
	private Long rawActivityIdL;
	private Long rawActivityIdM;
	/**
	 * Blob in the format written by setCommaSeparatedInKindItems; null or zero length both mean no
	 * items.
	 */
	private byte[] rawInKindItems;
	private long rawOwnerIdL;
	private long rawOwnerIdM;
	private Long rawPrintedInventoryPartUnitTypeIdL;
	private Long rawPrintedInventoryPartUnitTypeIdM;
	/**
	 * Sixteen bytes per vendor id, most significant long first, in ByteBuffer's default big-endian
	 * order.
	 */
	private byte[] rawVendorRestrictions;
	/**
	 * Milliseconds since the epoch, with 0 standing for a null version.
	 */
	private long rawVersion;
	private long serialNo;
	/**
	 * Ordinal into MemberTypes, so the default 0 maps to the first constant.
	 */
	private byte rawMemberType = 0;
	private short signature;
	private BeneficiaryCardStatus status;
	/**
	 * Value times 100 rounded half-up, so 12.345 is stored as 1235.
	 */
	private int value100x;
	private VoucherType voucherType;

	
	public long getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(long serialNo) {
		this.serialNo = serialNo;
	}
	
	
	public Timestamp getVersion() {
		// Never returns null: a version that was set to null comes back as a Timestamp at time 0.
		return new Timestamp(rawVersion);
	}
	public void setVersion(Timestamp value) {
		if(value == null) {
			rawVersion = 0; // be cautious we can use epoch for not-set value
		} else {
			rawVersion = value.getTime();
		}
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public short getSignature() {
		return signature;
	}
	public void setSignature(short signature) {
		this.signature = signature;
	}
	public String getActivityId() {
		if(rawActivityIdM == null || rawActivityIdL == null) {
			return null;
		}
		return new UUID(rawActivityIdM, rawActivityIdL).toString();
	}
	public void setActivityId(String value) {
		if(value != null) {
			UUID id = UUID.fromString(value);
			this.rawActivityIdM = id.getMostSignificantBits();
			this.rawActivityIdL= id.getLeastSignificantBits();
		} else {
			this.rawActivityIdM = null;
			this.rawActivityIdL= null;			
		}		
	}
	/**
	 * The field is a Long that is unboxed here, so call this only when an activity id is set; a
	 * null field raises NullPointerException.
	 */
	public long getRawActivityIdM() {
		return rawActivityIdM;
	}
	public void setRawActivityIdM(long rawActivityIdM) {
		this.rawActivityIdM = rawActivityIdM;
	}
	public long getRawActivityIdL() {
		return rawActivityIdL;
	}
	public void setRawActivityIdL(long rawActivityIdL) {
		this.rawActivityIdL = rawActivityIdL;
	}
	public long getRawOwnerIdM() {
		return rawOwnerIdM;
	}
	public void setRawOwnerIdM(long rawOwnerIdM) {
		this.rawOwnerIdM = rawOwnerIdM;
	}
	public long getRawOwnerIdL() {
		return rawOwnerIdL;
	}
	public void setRawOwnerIdL(long rawOwnerIdL) {
		this.rawOwnerIdL = rawOwnerIdL;
	}
	/**
	 * Owner halves are primitives, so unlike the activity id there is no unset state and this
	 * always builds a UUID string.
	 */
	public String getOwnerMemberId() {
		return new UUID(rawOwnerIdM, rawOwnerIdL).toString();
	}
	public void setOwnerMemberId(String value) {
		UUID id = UUID.fromString(value);
		this.rawOwnerIdM = id.getMostSignificantBits();
		this.rawOwnerIdL = id.getLeastSignificantBits();
	}
	public byte getRawMemberType() {
		return rawMemberType;
	}
	public void setRawMemberType(byte rawMemberType) {
		this.rawMemberType = rawMemberType;
	}
	public String getMemberType() {
		// Indexes by stored ordinal, so reordering MemberTypes would change the meaning of every
		// stored byte.
		return MemberTypes.values()[rawMemberType].name();
	}
	public void setMemberType(String value) {
		// valueOf rejects unknown names with IllegalArgumentException.
		rawMemberType = (byte)MemberTypes.valueOf(value).ordinal();
	}
	public BigDecimal getValue() {
		// Divides back to two decimals, for example 1235 becomes 12.35.
		return new BigDecimal(value100x).divide(HUNDRED, 2, RoundingMode.HALF_UP);
	}
	public void setValue(BigDecimal _value) {
		// Example: 12.345 times 100 is 1234.5, rounded half-up to 1235. intValue keeps only the
		// low 32 bits, so amounts beyond the int range do not round-trip.
		value100x = _value.multiply(HUNDRED).setScale(0, RoundingMode.HALF_UP).intValue();
	}
	/**
	 * @return Return value exactly as stored in physical storage. Ignoring to mapping rules.
	 */
	public int getValue100x() {
		return value100x;
	}
	public void setValue100x(int value) {
		this.value100x = value;
	}
	public long getRawVersion() {
		return rawVersion;
	}
	public void setRawVersion(long rawVersion) {
		this.rawVersion = rawVersion;
	}
	public byte[] getRawVendorRestrictions() {
		return rawVendorRestrictions;
	}
	public void setRawVendorRestrictions(byte[] rawVendorRestrictions) {
		this.rawVendorRestrictions = rawVendorRestrictions;
	}
	/**
	 * Expects null or zero length list to indicate no vendor restrictions.
	 * @param viIDs IDs of vendors in which the voucher may be used in-place of cash payment.
	 */
	public void setVendorRestrictions(List<String> viIDs) {
		if(viIDs == null) {
			rawVendorRestrictions = null;
		} else {
			// Sixteen bytes per id, so three ids fill 48 bytes. An empty list yields a zero-length
			// array, which the getter and writeExternal treat as no restrictions.
			ByteBuffer buf = ByteBuffer.allocate(viIDs.size() * Long.BYTES * 2);
			for(String viID : viIDs) {
				UUID value = UUID.fromString(viID);
				buf.putLong(value.getMostSignificantBits());
				buf.putLong(value.getLeastSignificantBits());				
			}
			rawVendorRestrictions = buf.array();		
		}
	}
	public List<String> getVendorRestrictions() {
		// Returns a new empty list rather than null when there are no restrictions.
		if((rawVendorRestrictions == null) || (rawVendorRestrictions.length == 0)) {
			return new ArrayList<String>();
		}
		ByteBuffer buf = ByteBuffer.wrap(rawVendorRestrictions);
		List<String> list = new ArrayList<>();
		// Reads the most then least significant long of each id until the buffer is used up; a
		// length that is not a multiple of 16 makes getLong throw BufferUnderflowException.
		while(buf.hasRemaining()) {
			UUID uuid = new UUID(buf.getLong(), buf.getLong());
			list.add(uuid.toString());
		}
		return list;
	}
	/**
	 * True only when a non-empty restriction list exists and the vendor is not in it; no list
	 * means every vendor is accepted. Matching is by exact string, against the lowercase text
	 * UUID.toString produces.
	 */
	public boolean isVendorRestricted(final String viID) {
		List<String> list = getVendorRestrictions();
		if((list == null) || (list.size() == 0)) {
			return false;
		} 
		return !list.contains(viID);
	}
	public Long getRawPrintedInventoryPartUnitTypeIdM() {
		return rawPrintedInventoryPartUnitTypeIdM;
	}
	public void setRawPrintedInventoryPartUnitTypeIdM(Long rawPrintedInventoryPartUnitTypeIdM) {
		this.rawPrintedInventoryPartUnitTypeIdM = rawPrintedInventoryPartUnitTypeIdM;
	}
	public Long getRawPrintedInventoryPartUnitTypeIdL() {
		return rawPrintedInventoryPartUnitTypeIdL;
	}
	public void setRawPrintedInventoryPartUnitTypeIdL(Long rawPrintedInventoryPartUnitTypeIdL) {
		this.rawPrintedInventoryPartUnitTypeIdL = rawPrintedInventoryPartUnitTypeIdL;
	}
	public String getPrintedInventoryPartUnitTypeId() {
		// Both halves are needed; if either is null the id counts as absent.
		if(rawPrintedInventoryPartUnitTypeIdM == null || rawPrintedInventoryPartUnitTypeIdL == null) {
			return null;
		}
		return new UUID(rawPrintedInventoryPartUnitTypeIdM, rawPrintedInventoryPartUnitTypeIdL).toString();
	}
	public void setPrintedInventoryPartUnitTypeId(String value) {
		if(value != null) {
			UUID uuid = UUID.fromString(value);
			this.rawPrintedInventoryPartUnitTypeIdM = uuid.getMostSignificantBits();
			this.rawPrintedInventoryPartUnitTypeIdL = uuid.getLeastSignificantBits();
		} else {
			this.rawPrintedInventoryPartUnitTypeIdL = null;
			this.rawPrintedInventoryPartUnitTypeIdM = null;			
		}
	}
	public void setRawInKindItems(byte[] rawInKindItems) {
		this.rawInKindItems = rawInKindItems;
	}
	public byte[] getRawInKindItems() {
		return rawInKindItems;
	}
	/**
	 * Per item the blob holds two longs for the iput id, nullable quantity and unit price strings,
	 * a size byte, and two more longs when that byte is 16.
	 */
	public List<InKindItemCompact> readInKindItems() {
		if(rawInKindItems == null || rawInKindItems.length == 0) {
			return new ArrayList<>();
		}
		List<InKindItemCompact> result = null;
		
		// ObjectInputStream reads a stream header on construction, which the ObjectOutputStream in
		// setCommaSeparatedInKindItems wrote.
		try(ByteArrayInputStream bais = new ByteArrayInputStream(rawInKindItems); 
				ObjectInputStream ois = new ObjectInputStream(bais);) {
			// The item count was written with writeShort, so it is read back as a short.
			short count = ois.readShort();
			result = new ArrayList<>(count);
			for(int i = 0; i < count; i++) {
				InKindItemCompact item = new InKindItemCompact();
				item.setRawIputIdM(ois.readLong());
				item.setRawIputIdL(ois.readLong());
				item.setRawQuantity(ExternalizableHelper.readNullableStringUTF8(ois));
				item.setRawUnitPrice(ExternalizableHelper.readNullableStringUTF8(ois));
				// A size of 0 means no price unit type id, and 16 means two longs follow; any
				// other value means the bytes are out of step.
				byte size = ois.readByte();
				if(size == 0) {
					item.setPriceUnitTypeIdM(null);
					item.setPriceUnitTypeIdL(null);
				} else if(size == 16) {
					item.setPriceUnitTypeIdM(ois.readLong());
					item.setPriceUnitTypeIdL(ois.readLong());
				} else {
					throw new IllegalStateException("Stream corruption detected! Size of iput should be either 16 or 0. Received:" + size);
				}
				result.add(item);
			}
		} catch(IOException exc) {
			// The stream is in memory, so an IOException is wrapped as an unchecked exception
			// rather than declared.
			throw new IllegalStateException("IOException is not expected here, most probably a programming error. Details: " + exc.getMessage(), exc);
		}		
		return result;
	}
	/**
	 * Expects comma separated list in following format: iput_id:quantity:unitPriceValue:priceUnitType_id, iput_id:quantity:unitPriceValue:priceUnitType_id, ...
	 */
	public void setCommaSeparatedInKindItems(String value) {
		// Null or empty input stores a zero-length array, which readInKindItems and writeExternal
		// treat as no items.
		if(StringUtils.isEmpty(value)) {
			rawInKindItems = new byte[0];
			return;
		}
		String[] items = value.split(",");
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);) {
			oos.writeShort(items.length);
			for(String item : items) {
				// String.split drops trailing empty strings, so an item whose price unit type id
				// is empty, such as "id:2:1.50:", yields three parts and is rejected.
				String[] parts = item.split(":");
				if(parts.length != 4) {
					throw new IllegalArgumentException("Number of commaSeparatedInKindItems must contain 4 parts (iput_id, quantity, unitPrice, priceUnitType_id)");
				}
				// The item object is used only to parse the UUIDs into halves; its fields are then
				// written in the order readInKindItems reads them.
				InKindItemCompact itemCompact = new InKindItemCompact();
				itemCompact.setIputId(parts[0]);
				itemCompact.setRawQuantity(parts[1]);
				itemCompact.setRawUnitPrice(parts[2]);
				itemCompact.setPriceUnitTypeId(parts[3]);
				oos.writeLong(itemCompact.getRawIputIdM());
				oos.writeLong(itemCompact.getRawIputIdL());
				ExternalizableHelper.writeNullableStringUTF8(oos, itemCompact.getRawQuantity());
				ExternalizableHelper.writeNullableStringUTF8(oos, itemCompact.getRawUnitPrice());
				// Sixteen is the byte length of the two longs written below.
				byte size = (byte)(itemCompact.getPriceUnitTypeIdM() == null ? 0 : 16);
				oos.writeByte(size);
				if(size > 0) {
					oos.writeLong(itemCompact.getPriceUnitTypeIdM());
					oos.writeLong(itemCompact.getPriceUnitTypeIdL());					
				}
			}
			// Flushes buffered block data into the byte array stream before it is copied out.
			oos.flush();
			rawInKindItems = bos.toByteArray();
		} catch(IOException exc) {
			throw new IllegalStateException("IOException is not expected here, most probably a programming error. Details: " + exc.getMessage(), exc);
		}
	}
	
	public BeneficiaryCardStatus getStatus() {
		return status;
	}
	public void setStatus(BeneficiaryCardStatus status) {
		this.status = status;
	}
	public VoucherType getVoucherType() {
		return voucherType;
	}
	public void setVoucherType(VoucherType voucherType) {
		this.voucherType = voucherType;
	}
	
	
	@Override 
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order here must match readExternal field for field.
		out.writeLong(serialNo);
		out.writeLong(rawVersion);
		BitPack bits = new BitPack();
		bits.deleted = deleted;
		// Each flag is derived from the raw fields, so an empty array counts as absent and nothing
		// is written for it.
		bits.hasVendorRestrictions = (rawVendorRestrictions != null && rawVendorRestrictions.length > 0);
		bits.hasPrintedInventoryPartUnitType = (rawPrintedInventoryPartUnitTypeIdL != null && rawPrintedInventoryPartUnitTypeIdM != null);
		bits.hasActivityId = (rawActivityIdL != null && rawActivityIdM != null);
		bits.hasInKindItems = (rawInKindItems != null && rawInKindItems.length > 0);
		// The flag byte comes first so the reader knows which optional blocks follow.
		out.writeByte(compressBits(bits));
		out.writeShort(signature);
		if(bits.hasActivityId) {
			out.writeLong(rawActivityIdM);
			out.writeLong(rawActivityIdL);			
		}
		out.writeLong(rawOwnerIdM);
		out.writeLong(rawOwnerIdL);
		out.writeByte(rawMemberType);
		out.writeInt(value100x);
		if(bits.hasVendorRestrictions) {
			// Writes a count of ids, not bytes: 48 bytes become 3, and readExternal multiplies by
			// 16 to recover the length.
			out.writeShort(rawVendorRestrictions.length / (Long.BYTES * 2));
			out.write(rawVendorRestrictions);
		}
		if(bits.hasPrintedInventoryPartUnitType) {
			out.writeLong(rawPrintedInventoryPartUnitTypeIdM);
			out.writeLong(rawPrintedInventoryPartUnitTypeIdL);
		}
		// Enums are stored as ordinals, so status and voucherType must be set before writing.
		out.writeByte(status.ordinal());
		out.writeByte(voucherType.ordinal());
		if(bits.hasInKindItems) {
			// I know its beyond reasonable to have more than 32k in-kind items but just in case
			out.writeInt(rawInKindItems.length);
			out.write(rawInKindItems);
		}
	}
	
	@Override 
	public void readExternal(ObjectInput in) throws IOException {
		serialNo = in.readLong();
		rawVersion = in.readLong();
		// The flags decide which of the optional blocks below are present in the stream.
		BitPack bits = decompressBits(in.readByte());
		deleted = bits.deleted;
		signature = in.readShort();
		// When a flag is clear the matching fields are left untouched, which on a freshly created
		// instance means null.
		if(bits.hasActivityId) {
			rawActivityIdM = in.readLong();
			rawActivityIdL = in.readLong();
		}
		rawOwnerIdM = in.readLong();
		rawOwnerIdL = in.readLong();
		rawMemberType = in.readByte();
		value100x = in.readInt();
		if(bits.hasVendorRestrictions) {
			// Turns the id count back into a byte length, e.g. 3 becomes 48.
			int neededBytes = in.readShort() * (Long.BYTES * 2);
			rawVendorRestrictions = new byte[neededBytes];
			int readCount = in.read(rawVendorRestrictions, 0, neededBytes);
			// A single read may return fewer bytes than asked for, so reading continues until the
			// array is full.
			while(readCount < neededBytes) {
				readCount += in.read(rawVendorRestrictions, readCount, neededBytes - readCount);
			}
		}
		if(bits.hasPrintedInventoryPartUnitType) {
			rawPrintedInventoryPartUnitTypeIdM = in.readLong();
			rawPrintedInventoryPartUnitTypeIdL = in.readLong();
		}
		// Ordinal lookups, so the constant order of both enums must stay fixed for stored data to
		// decode.
		status = BeneficiaryCardStatus.values()[in.readByte()];
		voucherType = VoucherType.values()[in.readByte()];
		if(bits.hasInKindItems) {
			int kindItemLength = in.readInt();
			rawInKindItems = new byte[kindItemLength];
			// read may return fewer bytes than asked for, so reading continues until the buffer is
			// full. Reaching end of stream first is treated as corruption.
			int readLength = 0;
			while(readLength < kindItemLength) {
				int chunk = in.read(rawInKindItems, readLength, kindItemLength - readLength);
				if(chunk < 0) {
					break;
				}
				readLength += chunk;
			}
			if(readLength != kindItemLength) {
				throw new IllegalStateException("Stream corruption detected! Expected to read " + kindItemLength + " bytes for rawInKindItems but read " + readLength + "!");
			}
		}
	}
	
	/**
	 * Sets one bit per flag; bits not covered by a flag stay zero.
	 */
	private static byte compressBits(final BitPack bits) {
		byte result = 0;
		if(bits.deleted) result |= BitPack.DELETED;
		if(bits.hasVendorRestrictions) result |= BitPack.HAS_VENDOR_RESTRICTIONS;
		if(bits.hasPrintedInventoryPartUnitType) result |= BitPack.HAS_PRINTED_IPUT;
		if(bits.hasActivityId) result |= BitPack.HAS_ACTIVITY_ID;
		if(bits.hasInKindItems) result |= BitPack.HAS_IN_KIND_ITEMS;
		return result;
	}
	
	/**
	 * Tests each mask on its own, so bits without a matching flag are ignored.
	 */
	private static BitPack decompressBits(final byte val) {
		BitPack result = new BitPack();
		result.deleted = (val & BitPack.DELETED) == BitPack.DELETED;
		result.hasVendorRestrictions = (val & BitPack.HAS_VENDOR_RESTRICTIONS) == BitPack.HAS_VENDOR_RESTRICTIONS;
		result.hasPrintedInventoryPartUnitType = (val & BitPack.HAS_PRINTED_IPUT) == BitPack.HAS_PRINTED_IPUT;
		result.hasActivityId = (val & BitPack.HAS_ACTIVITY_ID) == BitPack.HAS_ACTIVITY_ID;
		result.hasInKindItems = (val & BitPack.HAS_IN_KIND_ITEMS) == BitPack.HAS_IN_KIND_ITEMS;		
		return result;
	}
	
	/**
	 * Short-lived holder for the flags packed into the single header byte; only the low five bits
	 * are used.
	 */
	private static class BitPack {
		private static final byte DELETED = 0b0000_0001;
		private static final byte HAS_VENDOR_RESTRICTIONS = 0b0000_0010;
		private static final byte HAS_PRINTED_IPUT = 0b0000_0100;
		private static final byte HAS_ACTIVITY_ID = 0b0000_1000;
		private static final byte HAS_IN_KIND_ITEMS = 0b0001_0000;
		
		boolean deleted;
		boolean hasVendorRestrictions;
		boolean hasPrintedInventoryPartUnitType;
		boolean hasActivityId;
		boolean hasInKindItems;
	}
	
	/**
	 * Stored by ordinal in rawMemberType, so new constants must be appended at the end.
	 */
	public static enum MemberTypes {
		Organization,
		Program,
		Beneficiary,
		ShopKeeper,
		SystemUser,
		Warehouse,
		Member
	}

	
	/**
	 * One in-kind entry; quantity and unit price are kept as strings and parsed only when the
	 * BigDecimal getters are called.
	 */
	public static class InKindItemCompact {
		private Long priceUnitTypeIdL;
		private Long priceUnitTypeIdM;
		private long rawIputIdL;
		private long rawIputIdM;
		private String rawQuantity;
		private String rawUnitPrice;
		
		public String getIputId() {
			return new UUID(rawIputIdM, rawIputIdL).toString();
		}
		public void setIputId(String value) {
			UUID uuid = UUID.fromString(value);
			rawIputIdM = uuid.getMostSignificantBits();
			rawIputIdL = uuid.getLeastSignificantBits();
		}
			
		public BigDecimal getQuantity() {
			// Null or empty text gives null instead of a parse error.
			if(rawQuantity == null || rawQuantity.length() == 0) {
				return null;
			}
			return new BigDecimal(rawQuantity);
		}
		public void setQuantity(BigDecimal value) {
			if(value == null) {
				rawQuantity = null;
			} else {
				// toPlainString avoids exponent notation, so 1E+3 is stored as "1000".
				rawQuantity = value.toPlainString();
			}
		}
		public String getRawQuantity() {
			return rawQuantity;
		}
		public void setRawQuantity(String rawQuantity) {
			this.rawQuantity = rawQuantity;
		}
		public BigDecimal getUnitPrice() {
			if(rawUnitPrice == null || rawUnitPrice.length() == 0) {
				return null;
			}
			return new BigDecimal(rawUnitPrice);
		}
		public void setUnitPrice(BigDecimal value) {
			if(value == null) {
				rawUnitPrice = null;
			} else {
				rawUnitPrice = value.toPlainString();
			}
		}
		public String getRawUnitPrice() {
			return rawUnitPrice;
		}
		public void setRawUnitPrice(String rawUnitPrice) {
			this.rawUnitPrice = rawUnitPrice;
		}
		public String getPriceUnitTypeId() {
			if(priceUnitTypeIdM == null ||  priceUnitTypeIdL == null) {
				return null;
			} 
			return new UUID(priceUnitTypeIdM, priceUnitTypeIdL).toString();
		}
		public void setPriceUnitTypeId(String value) {
			// An empty string is treated like null and clears both halves.
			if(value == null || value.length() <= 0) {
				priceUnitTypeIdM = null;
				priceUnitTypeIdL = null;
			} else {
				UUID uuid = UUID.fromString(value);
				priceUnitTypeIdM = uuid.getMostSignificantBits();
				priceUnitTypeIdL = uuid.getLeastSignificantBits();				
			}
		}
		public Long getPriceUnitTypeIdM() {
			return priceUnitTypeIdM;
		}
		public void setPriceUnitTypeIdM(Long priceUnitTypeIdM) {
			this.priceUnitTypeIdM = priceUnitTypeIdM;
		}
		public Long getPriceUnitTypeIdL() {
			return priceUnitTypeIdL;
		}
		public void setPriceUnitTypeIdL(Long priceUnitTypeIdL) {
			this.priceUnitTypeIdL = priceUnitTypeIdL;
		}
		public long getRawIputIdL() {
			return rawIputIdL;
		}
		public void setRawIputIdL(long rawIputIdL) {
			this.rawIputIdL = rawIputIdL;
		}
		public long getRawIputIdM() {
			return rawIputIdM;
		}
		public void setRawIputIdM(long rawIputIdM) {
			this.rawIputIdM = rawIputIdM;
		}
	}
}
