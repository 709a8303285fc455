/*
 * Converts a beneficiary record to and from a compact binary stream through Java's Externalizable
 * hooks. writeExternal and readExternal walk the same fixed sequence: id, version, a flag int, the
 * strings, then a tail of optional values. The flag int comes before everything conditional, so
 * the reader knows which tail values follow, and it also carries the two booleans. encodePin and
 * decodePin turn PIN text into 16-bit shorts and back, and readOrdinal turns a stored byte back
 * into an enum constant. Any change to field order or flag bits has to be made in both methods
 * together, or every later byte is read as the wrong field.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.BeneficiaryStatus;
import com.cyraria.oneapp.entities.Gender;
import com.cyraria.oneapp.util.ExternalizableHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.LocalDate;

/**
 * Externalizable form of a beneficiary (a registered person or household member), as downloaded
 * in packs and as carried between screens.
 *
 * (1) The id is a UUID stored as its two longs.
 * (2) Optional numbers, pins and flags sit behind bits of one int, so an absent value costs no
 *     bytes; strings use the nullable UTF-8 form of ExternalizableHelper.
 * (3) Gender and status are stored by ordinal, so their constant order is part of the format.
 */
public class BeneficiaryCompact4 implements Externalizable {

	/**
	 * The stream records this value, and a mismatch makes stored data unreadable; a change to the
	 * byte layout is not detected by it.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private Timestamp version;
	/**
	 * Travels as bit F_DELETED of the flag int, not as a byte of its own.
	 */
	private boolean deleted;

	private String name;
	private String middleName;
	private String surname;
	private String fullName;
	/**
	 * A Joda date with no time or zone, written as its text form.
	 */
	private LocalDate birthdate;
	/**
	 * Written as a byte ordinal behind F_GENDER; a clear bit reads back as null.
	 */
	private Gender gender;
	private String phoneNumberE164;

	/**
	 * Region the beneficiary belongs to; null when unknown.
	 */
	private Long ghId;

	/**
	 * Additional registration data as a JSON object text.
	 */
	private String extData;

	/**
	 * Same scheme as gender, behind F_STATUS.
	 */
	private BeneficiaryStatus beneficiaryStatus;

	/**
	 * Latitude and longitude each have their own flag bit, so one can be stored without the other.
	 */
	private Double latitude;
	private Double longitude;
	private Float locationAccuracy;

	private String shortCode;
	private String iqId;
	/**
	 * Costs four bytes in the tail only when present.
	 */
	private Integer iqNumberOfFamilyMembers;

	private String tag;

	/**
	 * Person allowed to act for the beneficiary.
	 */
	private String proxyName;
	private String proxyMiddleName;
	private String proxySurname;

	/**
	 * Up to four PINs of four hex digits (decimal PINs are a subset); see encodePin.
	 */
	private String pinCode1;
	/**
	 * Each PIN slot has its own flag bit, so slot 3 can be set while slot 2 is empty.
	 */
	private String pinCode2;
	private String pinCode3;
	private String pinCode4;

	private String beneficiaryType;

	/**
	 * Household the beneficiary belongs to and the household's primary contact.
	 */
	private String familyUUID;
	/**
	 * Both household ids are stored as plain strings, not through writeUUID, so they need not be
	 * UUIDs.
	 */
	private String primaryContactUUID;

	/**
	 * Written and read in the order 1 to 4; swapping two calls in one method swaps their values on
	 * read.
	 */
	private String customSearchableField1;
	private String customSearchableField2;
	private String customSearchableField3;
	private String customSearchableField4;

	/**
	 * True while the record has local changes that the server has not seen.
	 */
	private boolean locallyModified;

	/**
	 * Externalizable deserialization creates the object through this public no-argument
	 * constructor before calling readExternal.
	 */
	public BeneficiaryCompact4() {
		super();
	}

	/**
	 * Packs a PIN of one to four hex digits (so also a decimal PIN such as "0427") into 16 bits.
	 * Throws IllegalArgumentException for anything else.
	 */
	public static short encodePin(String pin) {
		// Null, "" and texts of five or more characters are rejected before parsing, so "12345"
		// fails even though it is valid hex.
		if (pin == null || pin.length() < 1 || pin.length() > 4) {
			throw new IllegalArgumentException("A PIN must have 1 to 4 hex digits: " + pin);
		}
		try {
			// The cast keeps the low 16 bits. "0427" becomes 0x0427 = 1063, and "FFFF" = 65535
			// becomes the short -1.
			return (short) Integer.parseInt(pin, 16);
		} catch (NumberFormatException e) {
			// A non-hex character, as in "12G4", ends up here with the parse error kept as the
			// cause.
			throw new IllegalArgumentException("A PIN must have 1 to 4 hex digits: " + pin, e);
		}
	}

	/**
	 * Reverse of encodePin, always four digits with upper-case letters: 0x0427 gives "0427".
	 */
	public static String decodePin(short encoded) {
		// The mask undoes the sign of shorts above 0x7FFF: -1 becomes 65535 and prints as "FFFF".
		// Short or lower-case PINs come back changed: "abc" is written as 0x0ABC and reads back as
		// "0ABC".
		return String.format(Locale.US, "%04X", encoded & 0xFFFF);
	}

	// Bits of the flag int written after the version.
	private static final int F_DELETED = 1;
	private static final int F_LOCALLY_MODIFIED = 1 << 1;
	private static final int F_GH_ID = 1 << 2;
	private static final int F_LATITUDE = 1 << 3;
	private static final int F_LONGITUDE = 1 << 4;
	private static final int F_LOCATION_ACCURACY = 1 << 5;
	private static final int F_IQ_NUMBER_OF_FAMILY_MEMBERS = 1 << 6;
	private static final int F_PIN1 = 1 << 7;
	private static final int F_PIN2 = 1 << 8;
	private static final int F_PIN3 = 1 << 9;
	private static final int F_PIN4 = 1 << 10;
	private static final int F_GENDER = 1 << 11;
	/**
	 * Bits 0 to 12 are in use. A new optional field needs an unused bit, a guarded write and a
	 * matching guarded read at the same place in both tails.
	 */
	private static final int F_STATUS = 1 << 12;

	/**
	 * Layout: id (two longs), version (long, 0 for none), flags (int), the nullable strings in the
	 * order below (birthdate as yyyy-MM-dd text), extData (UTF-8 bytes, as it may be longer than a
	 * nullable string allows), then only the values whose flag is set:
	 * gender and status (byte ordinal), ghId (long), latitude and longitude (double), accuracy
	 * (float), family size (int) and pins 1 to 4 (short). The id must be a UUID.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		ExternalizableHelper.writeUUID(out, id);
		out.writeLong(version == null ? 0L : version.getTime());

		// Each bit is set under the same null check that guards its write in the tail, so bits and
		// bytes agree. Example: ghId 42 with no latitude sets F_GH_ID, writes the long 42 and
		// skips the latitude.
		int flags = 0;
		if (deleted) flags |= F_DELETED;
		if (locallyModified) flags |= F_LOCALLY_MODIFIED;
		if (ghId != null) flags |= F_GH_ID;
		if (latitude != null) flags |= F_LATITUDE;
		if (longitude != null) flags |= F_LONGITUDE;
		if (locationAccuracy != null) flags |= F_LOCATION_ACCURACY;
		if (iqNumberOfFamilyMembers != null) flags |= F_IQ_NUMBER_OF_FAMILY_MEMBERS;
		if (pinCode1 != null) flags |= F_PIN1;
		if (pinCode2 != null) flags |= F_PIN2;
		if (pinCode3 != null) flags |= F_PIN3;
		if (pinCode4 != null) flags |= F_PIN4;
		if (gender != null) flags |= F_GENDER;
		if (beneficiaryStatus != null) flags |= F_STATUS;
		// Must come right after the version, since readExternal reads it there before anything
		// conditional.
		out.writeInt(flags);

		ExternalizableHelper.writeNullableStringUTF8(out, name);
		ExternalizableHelper.writeNullableStringUTF8(out, middleName);
		ExternalizableHelper.writeNullableStringUTF8(out, surname);
		ExternalizableHelper.writeNullableStringUTF8(out, fullName);
		// LocalDate.toString gives yyyy-MM-dd, which readExternal parses back with
		// EventSessionCompact2.fmt.
		ExternalizableHelper.writeNullableStringUTF8(out, birthdate == null ? null : birthdate.toString());
		ExternalizableHelper.writeNullableStringUTF8(out, phoneNumberE164);
		ExternalizableHelper.writeNullableStringUTF8(out, shortCode);
		ExternalizableHelper.writeNullableStringUTF8(out, iqId);
		ExternalizableHelper.writeNullableStringUTF8(out, tag);
		ExternalizableHelper.writeNullableStringUTF8(out, proxyName);
		ExternalizableHelper.writeNullableStringUTF8(out, proxyMiddleName);
		ExternalizableHelper.writeNullableStringUTF8(out, proxySurname);
		ExternalizableHelper.writeNullableStringUTF8(out, beneficiaryType);
		ExternalizableHelper.writeNullableStringUTF8(out, familyUUID);
		ExternalizableHelper.writeNullableStringUTF8(out, primaryContactUUID);
		ExternalizableHelper.writeNullableStringUTF8(out, customSearchableField1);
		ExternalizableHelper.writeNullableStringUTF8(out, customSearchableField2);
		ExternalizableHelper.writeNullableStringUTF8(out, customSearchableField3);
		ExternalizableHelper.writeNullableStringUTF8(out, customSearchableField4);
		// Encoded explicitly as UTF-8 so the bytes do not depend on the platform charset.
		ExternalizableHelper.writeNullableBytes(out, extData == null ? null : extData.getBytes(StandardCharsets.UTF_8));

		// writeByte keeps only the low 8 bits and readByte sign-extends, so an ordinal above 127
		// would be rejected on read.
		if (gender != null) out.writeByte(gender.ordinal());
		if (beneficiaryStatus != null) out.writeByte(beneficiaryStatus.ordinal());
		if (ghId != null) out.writeLong(ghId);
		if (latitude != null) out.writeDouble(latitude);
		if (longitude != null) out.writeDouble(longitude);
		if (locationAccuracy != null) out.writeFloat(locationAccuracy);
		if (iqNumberOfFamilyMembers != null) out.writeInt(iqNumberOfFamilyMembers);
		// A PIN that encodePin rejects throws here, after every earlier field has already gone to
		// the stream.
		if (pinCode1 != null) out.writeShort(encodePin(pinCode1));
		if (pinCode2 != null) out.writeShort(encodePin(pinCode2));
		if (pinCode3 != null) out.writeShort(encodePin(pinCode3));
		if (pinCode4 != null) out.writeShort(encodePin(pinCode4));
	}

	/**
	 * Mirrors writeExternal step by step; values whose flag is clear read back as null. A
	 * version of 0 reads back as null.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// readUUID rebuilds the string form from the two stored longs.
		id = ExternalizableHelper.readUUID(in);
		long rawVersion = in.readLong();
		version = rawVersion == 0L ? null : new Timestamp(rawVersion);

		// Kept for the whole method because the conditional tail below is decoded from it.
		final int flags = in.readInt();
		deleted = (flags & F_DELETED) != 0;
		// The two booleans come straight from their bits; no tail bytes belong to them.
		locallyModified = (flags & F_LOCALLY_MODIFIED) != 0;

		name = ExternalizableHelper.readNullableStringUTF8(in);
		middleName = ExternalizableHelper.readNullableStringUTF8(in);
		surname = ExternalizableHelper.readNullableStringUTF8(in);
		fullName = ExternalizableHelper.readNullableStringUTF8(in);
		String rawBirthdate = ExternalizableHelper.readNullableStringUTF8(in);
		// Parsed with the shared formatter, which must accept the yyyy-MM-dd text that
		// writeExternal produced.
		birthdate = rawBirthdate == null ? null : EventSessionCompact2.fmt.parseLocalDate(rawBirthdate);
		phoneNumberE164 = ExternalizableHelper.readNullableStringUTF8(in);
		shortCode = ExternalizableHelper.readNullableStringUTF8(in);
		iqId = ExternalizableHelper.readNullableStringUTF8(in);
		tag = ExternalizableHelper.readNullableStringUTF8(in);
		proxyName = ExternalizableHelper.readNullableStringUTF8(in);
		proxyMiddleName = ExternalizableHelper.readNullableStringUTF8(in);
		proxySurname = ExternalizableHelper.readNullableStringUTF8(in);
		beneficiaryType = ExternalizableHelper.readNullableStringUTF8(in);
		familyUUID = ExternalizableHelper.readNullableStringUTF8(in);
		primaryContactUUID = ExternalizableHelper.readNullableStringUTF8(in);
		customSearchableField1 = ExternalizableHelper.readNullableStringUTF8(in);
		customSearchableField2 = ExternalizableHelper.readNullableStringUTF8(in);
		customSearchableField3 = ExternalizableHelper.readNullableStringUTF8(in);
		customSearchableField4 = ExternalizableHelper.readNullableStringUTF8(in);
		byte[] rawExtData = ExternalizableHelper.readNullableBytes(in);
		// Decoded with the same charset used for writing.
		extData = rawExtData == null ? null : new String(rawExtData, StandardCharsets.UTF_8);

		// This sequence must match the write order exactly: gender, status, ghId, latitude,
		// longitude, accuracy, family size, then pins 1 to 4.
		gender = (flags & F_GENDER) != 0 ? readOrdinal(in, Gender.values()) : null;
		beneficiaryStatus = (flags & F_STATUS) != 0 ? readOrdinal(in, BeneficiaryStatus.values()) : null;
		ghId = (flags & F_GH_ID) != 0 ? Long.valueOf(in.readLong()) : null;
		latitude = (flags & F_LATITUDE) != 0 ? Double.valueOf(in.readDouble()) : null;
		longitude = (flags & F_LONGITUDE) != 0 ? Double.valueOf(in.readDouble()) : null;
		locationAccuracy = (flags & F_LOCATION_ACCURACY) != 0 ? Float.valueOf(in.readFloat()) : null;
		iqNumberOfFamilyMembers = (flags & F_IQ_NUMBER_OF_FAMILY_MEMBERS) != 0 ? Integer.valueOf(in.readInt()) : null;
		// Each PIN comes back as four upper-case hex digits, whatever form it had when it was set.
		pinCode1 = (flags & F_PIN1) != 0 ? decodePin(in.readShort()) : null;
		pinCode2 = (flags & F_PIN2) != 0 ? decodePin(in.readShort()) : null;
		pinCode3 = (flags & F_PIN3) != 0 ? decodePin(in.readShort()) : null;
		pinCode4 = (flags & F_PIN4) != 0 ? decodePin(in.readShort()) : null;
	}

	/**
	 * Generic so gender and status share one range check against their own values() arrays.
	 */
	private static <E extends Enum<E>> E readOrdinal(ObjectInput in, E[] values) throws IOException {
		// readByte returns -128 to 127, so a byte written from a large ordinal arrives negative.
		int ordinal = in.readByte();
		if (ordinal < 0 || ordinal >= values.length) {
			// The message names the enum, e.g. "Invalid ordinal 5 for Gender", and the stream is
			// treated as corrupt instead of yielding a wrong constant.
			throw new StreamCorruptedException("Invalid ordinal " + ordinal + " for " + values.getClass().getComponentType().getSimpleName());
		}
		return values[ordinal];
	}

	public String getId() {
		return id;
	}

	/**
	 * Not checked here; the value must parse as a UUID by the time writeExternal runs.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public Timestamp getVersion() {
		return version;
	}

	public void setVersion(Timestamp version) {
		this.version = version;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public LocalDate getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(LocalDate birthdate) {
		this.birthdate = birthdate;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public String getPhoneNumberE164() {
		return phoneNumberE164;
	}

	public void setPhoneNumberE164(String phoneNumberE164) {
		this.phoneNumberE164 = phoneNumberE164;
	}

	/**
	 * Null both when unset and when read from a stream whose F_GH_ID bit was clear.
	 */
	public Long getGhId() {
		return ghId;
	}

	public void setGhId(Long ghId) {
		this.ghId = ghId;
	}

	public String getExtData() {
		return extData;
	}

	public void setExtData(String extData) {
		this.extData = extData;
	}

	public BeneficiaryStatus getBeneficiaryStatus() {
		return beneficiaryStatus;
	}

	public void setBeneficiaryStatus(BeneficiaryStatus beneficiaryStatus) {
		this.beneficiaryStatus = beneficiaryStatus;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Null means no accuracy was stored, which differs from an accuracy of zero.
	 */
	public Float getLocationAccuracy() {
		return locationAccuracy;
	}

	public void setLocationAccuracy(Float locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public String getShortCode() {
		return shortCode;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getIqId() {
		return iqId;
	}

	public void setIqId(String iqId) {
		this.iqId = iqId;
	}

	public Integer getIqNumberOfFamilyMembers() {
		return iqNumberOfFamilyMembers;
	}

	public void setIqNumberOfFamilyMembers(Integer iqNumberOfFamilyMembers) {
		this.iqNumberOfFamilyMembers = iqNumberOfFamilyMembers;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getProxyName() {
		return proxyName;
	}

	public void setProxyName(String proxyName) {
		this.proxyName = proxyName;
	}

	public String getProxyMiddleName() {
		return proxyMiddleName;
	}

	public void setProxyMiddleName(String proxyMiddleName) {
		this.proxyMiddleName = proxyMiddleName;
	}

	public String getProxySurname() {
		return proxySurname;
	}

	public void setProxySurname(String proxySurname) {
		this.proxySurname = proxySurname;
	}

	/**
	 * Holds the PIN as set, or after a read the padded upper-case form from decodePin.
	 */
	public String getPinCode1() {
		return pinCode1;
	}

	public void setPinCode1(String pinCode1) {
		this.pinCode1 = pinCode1;
	}

	public String getPinCode2() {
		return pinCode2;
	}

	public void setPinCode2(String pinCode2) {
		this.pinCode2 = pinCode2;
	}

	public String getPinCode3() {
		return pinCode3;
	}

	public void setPinCode3(String pinCode3) {
		this.pinCode3 = pinCode3;
	}

	public String getPinCode4() {
		return pinCode4;
	}

	public void setPinCode4(String pinCode4) {
		this.pinCode4 = pinCode4;
	}

	public String getBeneficiaryType() {
		return beneficiaryType;
	}

	public void setBeneficiaryType(String beneficiaryType) {
		this.beneficiaryType = beneficiaryType;
	}

	public String getFamilyUUID() {
		return familyUUID;
	}

	public void setFamilyUUID(String familyUUID) {
		this.familyUUID = familyUUID;
	}

	public String getPrimaryContactUUID() {
		return primaryContactUUID;
	}

	public void setPrimaryContactUUID(String primaryContactUUID) {
		this.primaryContactUUID = primaryContactUUID;
	}

	public String getCustomSearchableField1() {
		return customSearchableField1;
	}

	public void setCustomSearchableField1(String customSearchableField1) {
		this.customSearchableField1 = customSearchableField1;
	}

	public String getCustomSearchableField2() {
		return customSearchableField2;
	}

	public void setCustomSearchableField2(String customSearchableField2) {
		this.customSearchableField2 = customSearchableField2;
	}

	public String getCustomSearchableField3() {
		return customSearchableField3;
	}

	public void setCustomSearchableField3(String customSearchableField3) {
		this.customSearchableField3 = customSearchableField3;
	}

	public String getCustomSearchableField4() {
		return customSearchableField4;
	}

	public void setCustomSearchableField4(String customSearchableField4) {
		this.customSearchableField4 = customSearchableField4;
	}

	/**
	 * Carried in bit F_LOCALLY_MODIFIED, so a copy made through the stream keeps the
	 * unsent-changes mark.
	 */
	public boolean isLocallyModified() {
		return locallyModified;
	}

	public void setLocallyModified(boolean locallyModified) {
		this.locallyModified = locallyModified;
	}

}
