/*
 * Holds one commodity stock transaction in compact form and serializes it through Externalizable.
 * writeExternal writes the fixed fields, then a one-byte presence mask built by BitPack, then each
 * optional field only when its bit is set. readExternal reads the same sequence in the same order,
 * so the two methods must change together. The two enum fields travel as ordinal bytes and are
 * range-checked when read back.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.CommodityStockTransactionDesc;
import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class CommodityStockTransactionCompact implements Externalizable {

	private long id;
	private String iput_id;
	private BigDecimal amount;
	private String createdBy_id;
	private Date dated;
	private String associatedMember_id;
	private String associatedSupervisor_id;
	private Integer direction;
	private VoucherStockTransactionType transactionType;
	private CommodityStockTransactionDesc transactionDesc;
	private String transactionPairUUID;
	private String associatedWaybill_id;
	private String description;
	
	public CommodityStockTransactionCompact() {
		super();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIput_id() {
		return iput_id;
	}

	public void setIput_id(String iput_id) {
		this.iput_id = iput_id;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getCreatedBy_id() {
		return createdBy_id;
	}

	public void setCreatedBy_id(String createdBy_id) {
		this.createdBy_id = createdBy_id;
	}

	public Date getDated() {
		return dated;
	}

	public void setDated(Date dated) {
		this.dated = dated;
	}

	public String getAssociatedMember_id() {
		return associatedMember_id;
	}

	public void setAssociatedMember_id(String associatedMember_id) {
		this.associatedMember_id = associatedMember_id;
	}

	public String getAssociatedSupervisor_id() {
		return associatedSupervisor_id;
	}

	public void setAssociatedSupervisor_id(String associatedSupervisor_id) {
		this.associatedSupervisor_id = associatedSupervisor_id;
	}
	
	public Integer getDirection() {
		return direction;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}

	public VoucherStockTransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(final VoucherStockTransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public CommodityStockTransactionDesc getTransactionDesc() {
		return transactionDesc;
	}

	public void setTransactionDesc(final CommodityStockTransactionDesc transactionDesc) {
		this.transactionDesc = transactionDesc;
	}

	public String getTransactionPairUUID() {
		return transactionPairUUID;
	}

	public void setTransactionPairUUID(String transactionPairUUID) {
		this.transactionPairUUID = transactionPairUUID;
	}

	public String getAssociatedWaybill_id() {
		return associatedWaybill_id;
	}

	public void setAssociatedWaybill_id(String associatedWaybill_id) {
		this.associatedWaybill_id = associatedWaybill_id;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order of fields here must match readExternal exactly, because the stream carries no
		// field tags or names.
		out.writeLong(id);
		ExternalizableHelper.writeUUID(out, iput_id);
		ExternalizableHelper.writeNullableBigDecimal(out, amount);
		
		// Each optional field gets one presence bit, so an absent field costs nothing beyond its
		// bit in the shared mask byte.
		final BitPack bits = new BitPack();
		bits.setBit(BitPart.HAS_CREATED_BY_ID, createdBy_id != null);
		bits.setBit(BitPart.HAS_SUPERVISOR_ID, associatedSupervisor_id != null);
		bits.setBit(BitPart.HAS_TRANSACTION_PAIR_UUID, transactionPairUUID != null);
		bits.setBit(BitPart.HAS_ASSOCIATED_WAYBILL_ID, associatedWaybill_id != null);
		// The check is isNotEmpty rather than a null check, so an empty description is not written
		// and reads back as null.
		bits.setBit(BitPart.HAS_DESCRIPTION, StringUtils.isNotEmpty(description));
		// The five flags take the low five bits; for example, created-by set (bit 0, value 1) and
		// description set (bit 4, value 16) packs to 17.
		out.writeByte(bits.compressBits());
		
		if(bits.getBit(BitPart.HAS_CREATED_BY_ID))
			ExternalizableHelper.writeUUID(out, createdBy_id);
		// dated, associatedMember_id, direction, transactionType and transactionDesc are always
		// written, so they must be set before serializing or a NullPointerException follows.
		out.writeLong(dated.getTime());
		ExternalizableHelper.writeUUID(out, associatedMember_id);
		if(bits.getBit(BitPart.HAS_SUPERVISOR_ID))
			ExternalizableHelper.writeUUID(out, associatedSupervisor_id);
		// writeByte keeps only the low 8 bits, and the reader sign-extends, so direction
		// round-trips only within -128..127.
		out.writeByte(direction);
		// Only the ordinal is stored, so reordering or inserting constants in either enum changes
		// how existing data decodes.
		out.writeByte(transactionType.ordinal());
		out.writeByte(transactionDesc.ordinal());
		if(bits.getBit(BitPart.HAS_TRANSACTION_PAIR_UUID))
			ExternalizableHelper.writeUUID(out, transactionPairUUID);
		if(bits.getBit(BitPart.HAS_ASSOCIATED_WAYBILL_ID))
			ExternalizableHelper.writeUUID(out, associatedWaybill_id);//assoc waybill
		if(bits.getBit(BitPart.HAS_DESCRIPTION))
			ExternalizableHelper.writeNullableStringUTF8(out, description);
	}

	@Override
	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		id = in.readLong();
		iput_id = ExternalizableHelper.readUUID(in);
		amount = ExternalizableHelper.readNullableBigDecimal(in);
		
		// The mask must be restored before any optional field, since it decides which of the
		// following reads happen.
		final BitPack bits = BitPack.uncompressBits(in.readByte());
		
		if(bits.getBit(BitPart.HAS_CREATED_BY_ID))
			createdBy_id = ExternalizableHelper.readUUID(in);
		dated = new Date(in.readLong());
		associatedMember_id = ExternalizableHelper.readUUID(in);
		if(bits.getBit(BitPart.HAS_SUPERVISOR_ID))
			associatedSupervisor_id = ExternalizableHelper.readUUID(in);
		direction = (int)in.readByte();
		
		byte transactionTypeOrdinal = in.readByte();
		final VoucherStockTransactionType[] transactionTypes = VoucherStockTransactionType.values();
		// Rejects any byte outside the enum's ordinal range, so a bad stream fails with
		// StreamCorruptedException instead of ArrayIndexOutOfBoundsException.
		if(transactionTypeOrdinal < 0 || transactionTypeOrdinal >= transactionTypes.length)
			throw new StreamCorruptedException("Invalid transaction type ordinal: " + transactionTypeOrdinal);
		transactionType = transactionTypes[transactionTypeOrdinal];
		
		byte transactionDescOrdinal = in.readByte();
		final CommodityStockTransactionDesc[] transactionDescs = CommodityStockTransactionDesc.values();
		if(transactionDescOrdinal < 0 || transactionDescOrdinal >= transactionDescs.length)
			throw new StreamCorruptedException("Invalid transaction desc ordinal: " + transactionDescOrdinal);
		transactionDesc = transactionDescs[transactionDescOrdinal];
		
		if(bits.getBit(BitPart.HAS_TRANSACTION_PAIR_UUID))
			transactionPairUUID = ExternalizableHelper.readUUID(in);
		if(bits.getBit(BitPart.HAS_ASSOCIATED_WAYBILL_ID))
			associatedWaybill_id = ExternalizableHelper.readUUID(in);
		if(bits.getBit(BitPart.HAS_DESCRIPTION))
			description = ExternalizableHelper.readNullableStringUTF8(in);
	}

	/**
	 * Keeps one boolean per BitPart, indexed by the constant's ordinal, and converts the set to
	 * and from a single byte.
	 */
	private static class BitPack {
		private boolean[] bits;
		
		public BitPack() {
			final BitPart[] bitParts = BitPart.values();
			bits = new boolean[bitParts.length];
		}
		
		public boolean getBit(final BitPart bitPart) {
			return bits[bitPart.ordinal()];
		}
		
		public void setBit(final BitPart bitPart, final boolean newValue) {
			bits[bitPart.ordinal()] = newValue;
		}
		
		public byte compressBits() {
			byte pack = 0;
			for (int i = 0; i < bits.length; i++) {
				// v is 2 to the power i, the weight of bit i; for example, i = 3 gives 8.
				final int v = (BigInteger.valueOf(2).pow(i)).intValue();
				if(bits[i])
					pack |= v;
			}
			
			return pack;
		}
		
		public static BitPack uncompressBits(final byte packedBits) {
			BitPack result = new BitPack();
			for (int i = 0; i < result.bits.length; i++) {
				final byte v = (BigInteger.valueOf(2).pow(i)).byteValue();
				// A bit counts as set when masking leaves exactly its weight; for example, 17 & 16
				// = 16 marks HAS_DESCRIPTION.
				final boolean b = (packedBits & v) == v;
				result.bits[i] = b;
			}
			return result;
		}
	}
	
	/**
	 * Constant order fixes the bit positions in the mask, and only eight constants fit in the one
	 * byte that is written.
	 */
	private static enum BitPart {
		HAS_CREATED_BY_ID,
		HAS_SUPERVISOR_ID,
		HAS_TRANSACTION_PAIR_UUID,
		HAS_ASSOCIATED_WAYBILL_ID,
		HAS_DESCRIPTION
	}
}
