/*
 * Stores and loads beneficiary records in the Beneficiary table of the user database. Reads call
 * uquery with the columns array and turn each row into an entity through fromCursor, which depends
 * on that array's order. Writes go through saveBeneficiaries, which hands the same array and a
 * local binder to TurboPersister inside one transaction, so the columns array, fromCursor and the
 * binder must change together. Lookups skip rows whose deleted flag is set, and a version query
 * picks the newest row that was not changed locally. Index upkeep, truncation and static helpers
 * for age, JSON extData and PIN checks sit alongside.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.IRepository;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.BeneficiaryStatus;
import com.cyraria.oneapp.entities.Gender;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;
import com.cyraria.oneapp.network.GSonSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class BeneficiaryRepository extends DBGenericCommon implements IRepository {

    /**
     * Shared Gson instance, used only by the static decodeExtData to parse an entity's extData
     * string into a JsonObject.
     */
    private static Gson gsonWithoutHtmlEscaper = GSonSerializer.createBuilder(true).create();

    /**
     * The order here is the contract for both directions: fromCursor reads cursor index 0 as
     * version and index 34 as id, and the binder binds parameter 1 as version and parameter 35 as
     * id. Adding, removing or moving a column means editing both methods in the same position. id
     * must stay last, and it is also the primary key name given to TurboPersister.
     */
    protected final String[] columns = new String[]{"version", "deleted", "name", "middleName", "surname",
            "fullName", "birthdate", "gender", "phoneNumberE164", "ghId", "extData", "beneficiaryStatus",
            "latitude", "longitude", "locationAccuracy", "shortCode", "iqId", "iqNumberOfFamilyMembers",
            "tag", "proxyName", "proxyMiddleName", "proxySurname", "pinCode1", "pinCode2", "pinCode3",
            "pinCode4", "beneficiaryType", "familyUUID", "primaryContactUUID", "customSearchableField1", "customSearchableField2",
            "customSearchableField3", "customSearchableField4",
            "locallyModified", "id"};

    /**
     * fromCursor fills whatever this returns, so a subclass can override it to have rows mapped
     * into a subtype.
     */
    protected BeneficiaryCompact4 createInstance() {
        return new BeneficiaryCompact4();
    }

    /**
     * The cursor must have been queried with this.columns, because values are read by position and
     * not by name. A null column leaves the entity's field at its default. Booleans are stored as
     * integers where any value above zero means true, and version is stored as epoch milliseconds
     * and comes back as a Timestamp.
     */
    protected BeneficiaryCompact4 fromCursor(SQLiteUserDatabaseWrapper db, Cursor c) {
        BeneficiaryCompact4 entity = createInstance();
        int i = 0;
        if (c.isNull(i) == false)
            entity.setVersion(new Timestamp(c.getLong(i)));
        ++i;
        if (c.isNull(i) == false)
            entity.setDeleted(c.getInt(i) > 0);
        ++i;
        if (c.isNull(i) == false)
            entity.setName(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setMiddleName(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setSurname(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setFullName(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setBirthdate(EventSessionCompact2.fmt.parseLocalDate(c.getString(i)));
        ++i;
        // Gender is stored as its enum ordinal, so reordering the enum changes the meaning of
        // stored rows, and a stored value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        if (c.isNull(i) == false)
            entity.setGender(Gender.values()[c.getInt(i)]);
        ++i;
        if (c.isNull(i) == false)
            entity.setPhoneNumberE164(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setGhId(c.getLong(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setExtData(c.getString(i));
        ++i;
        // Stored as an ordinal like gender, with the same dependence on the enum's constant order.
        if (c.isNull(i) == false)
            entity.setBeneficiaryStatus(BeneficiaryStatus.values()[c.getInt(i)]);
        ++i;
        if (c.isNull(i) == false)
            entity.setLatitude(c.getDouble(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setLongitude(c.getDouble(i));
        ++i;
        // Written with bindDouble but read back as a float, so any precision beyond float is lost
        // on the round trip.
        if (c.isNull(i) == false)
            entity.setLocationAccuracy(c.getFloat(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setShortCode(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setIqId(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setIqNumberOfFamilyMembers(c.getInt(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setTag(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setProxyName(c.getString(i));
        ++i;
        if (c.isNull(i) == false) {
            entity.setProxyMiddleName(c.getString(i));
        }
        ++i;
        if (c.isNull(i) == false) {
            entity.setProxySurname(c.getString(i));
        }
        ++i;
        if (c.isNull(i) == false) {
            // The stored long is cut to its low 16 bits before decoding; for example 70000 becomes
            // 70000 - 65536 = 4464. Values written through encodePin must therefore fit in a short
            // to come back unchanged.
            entity.setPinCode1(BeneficiaryCompact4.decodePin((short) c.getLong(i)));
        }
        ++i;
        if (c.isNull(i) == false) {
            entity.setPinCode2(BeneficiaryCompact4.decodePin((short) c.getLong(i)));
        }
        ++i;
        if (c.isNull(i) == false) {
            entity.setPinCode3(BeneficiaryCompact4.decodePin((short) c.getLong(i)));
        }
        ++i;
        if (c.isNull(i) == false) {
            entity.setPinCode4(BeneficiaryCompact4.decodePin((short) c.getLong(i)));
        }
        ++i;
        if (c.isNull(i) == false)
            entity.setBeneficiaryType(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setFamilyUUID(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setPrimaryContactUUID(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setCustomSearchableField1(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setCustomSearchableField2(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setCustomSearchableField3(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setCustomSearchableField4(c.getString(i));
        ++i;
        if (c.isNull(i) == false)
            entity.setLocallyModified(c.getInt(i) > 0);
        ++i;
        if (c.isNull(i) == false)
            entity.setId(c.getString(i));

        // After the last read i is 34, which equals columns.length - 1 for the 35 columns. The
        // check catches a column count that differs from the number of reads, but not two columns
        // read in swapped order.
        if (i != this.columns.length - 1)
            throw new IllegalStateException("BeneficiaryRepository -> Critical programming error detected! Column length do not match last index!");

        return entity;
    }


    /**
     * Only rows with locallyModified = 0 are considered, so edits made on the device do not move
     * the result. Sorting by version and then id, both descending, picks one newest row even when
     * several share a version. When the table has no such row, result.first is null and an empty
     * VersionSeqPair is returned.
     */
    public VersionSeqPair getLastBeneficiaryVersion(SQLiteUserDatabaseWrapper db) {
        Pair<Long, String> result = this.selectScalarLongString(db,
                "SELECT version, id From Beneficiary WHERE locallyModified = 0 ORDER BY version desc, id desc LIMIT 1", null);
        return result.first == null ? new VersionSeqPair() : new VersionSeqPair(result.first, result.second);
    }


    /**
     * Returns the first matching row that is not deleted, or null if none. The finally block
     * closes the cursor on both return paths and when the query or mapping throws.
     */
    public BeneficiaryCompact4 findBeneficiaryById(SQLiteUserDatabaseWrapper db, String id) {
        Cursor c = null;
        try {
            c = db.uquery("Beneficiary", this.columns,
                    "id = ? and deleted = 0", new String[]{
                            id

                    }, null, null, null);
            if (c.moveToNext()) {
                return fromCursor(db, c);
            } else
                return null;
        } finally {
            if (c != null)
                c.close();
        }

    }

    /**
     * Same lookup keyed by shortCode, closing the cursor through try-with-resources. There is no
     * ORDER BY, so if several live rows share a shortCode, which one is returned is not fixed.
     */
    public BeneficiaryCompact4 findBeneficiaryByShortCode(SQLiteUserDatabaseWrapper db, String shortCode) {
        try (Cursor c = db.uquery("Beneficiary", this.columns,
                "shortCode = ? and deleted = 0", new String[]{
                        shortCode

                }, null, null, null)) {
            if (c.moveToNext()) {
                return fromCursor(db, c);
            } else
                return null;
        }

    }

    /**
     * Live members of a family, sorted by fullName and capped at limit rows, which is passed to
     * the query as a string.
     */
    public List<BeneficiaryCompact4> findBeneficiariesByFamilyId(SQLiteUserDatabaseWrapper db, String familyId,
                                                                 int limit) {
        List<BeneficiaryCompact4> result = new ArrayList<>();
        try (Cursor c = db.uquery("Beneficiary", this.columns,
                "familyUUID = ? and deleted = 0", new String[]{
                        familyId

                }, null, null, "fullName", Integer.toString(limit))) {
            while (c.moveToNext()) {
                result.add(fromCursor(db, c));
            }
        }

        return result;
    }

    /**
     * Ids only, unsorted and without a limit, for the same family filter as
     * findBeneficiariesByFamilyId.
     */
    public List<String> findBeneficiaryIdsByFamilyId(SQLiteUserDatabaseWrapper db, String familyId) {
        return selectScalarStringList(db, "select id from beneficiary where familyUUID = ? and deleted = 0", familyId);
    }

    /**
     * A single save runs through the batch path with committed set to false.
     */
    public void saveBeneficiary(SQLiteUserDatabaseWrapper db, BeneficiaryCompact4 t) {
        saveBeneficiaries(db, new BeneficiaryCompact4[]{t}, false);
    }

    /**
     * Every item in the array is written inside one transaction. usetTransactionSuccessful is
     * reached only after all persist calls return, so if any item throws, the finally block ends
     * the transaction without it being marked successful. An empty array still opens and ends a
     * transaction that writes nothing.
     */
    public void saveBeneficiaries(SQLiteUserDatabaseWrapper db, BeneficiaryCompact4[] items, boolean committed) {
        db.ubeginTransaction();
        try {

            // Local binder that TurboPersister calls to fill its prepared statement for each
            // entity.
            class MyBinder implements TurboPersister.StatementBinder<BeneficiaryCompact4> {
                @Override
                public void bindPrimaryKey(SQLiteStatement statement, int o, BeneficiaryCompact4 entity4) {
                    statement.bindString(o, entity4.getId());
                }

                @Override
                public void bindParameters(SQLiteStatement statement, BeneficiaryCompact4 entity4, String[] columns, String primaryKey, TurboPersister.StatementExecutionMode mode) {
                    int i = 1;
                    statement.bindLong(i, entity4.getVersion().getTime());
                    ++i;
                    statement.bindLong(i, entity4.isDeleted() ? 1 : 0);
                    ++i;
                    statement.bindString(i, entity4.getName());
                    ++i;
                    if (entity4.getMiddleName() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getMiddleName());
                    ++i;
                    if (entity4.getSurname() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getSurname());
                    ++i;
                    if (entity4.getFullName() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getFullName());
                    ++i;
                    if (entity4.getBirthdate() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getBirthdate().toString());
                    ++i;
                    if (entity4.getGender() == null)
                        statement.bindNull(i);
                    else
                        statement.bindLong(i, entity4.getGender().ordinal());
                    ++i;
                    if (entity4.getPhoneNumberE164() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getPhoneNumberE164());
                    ++i;
                    statement.bindLong(i, entity4.getGhId());
                    ++i;
                    if (entity4.getExtData() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getExtData());
                    ++i;
                    statement.bindLong(i, entity4.getBeneficiaryStatus().ordinal());
                    ++i;
                    if (entity4.getLatitude() == null)
                        statement.bindNull(i);
                    else
                        statement.bindDouble(i, entity4.getLatitude());
                    ++i;
                    if (entity4.getLongitude() == null)
                        statement.bindNull(i);
                    else
                        statement.bindDouble(i, entity4.getLongitude());
                    ++i;
                    if (entity4.getLocationAccuracy() == null)
                        statement.bindNull(i);
                    else
                        statement.bindDouble(i, entity4.getLocationAccuracy());
                    ++i;
                    statement.bindString(i, entity4.getShortCode());
                    ++i;
                    statement.bindString(i, entity4.getIqId());
                    ++i;
                    if (entity4.getIqNumberOfFamilyMembers() == null)
                        statement.bindNull(i);
                    else
                        statement.bindLong(i, entity4.getIqNumberOfFamilyMembers());
                    ++i;
                    if (entity4.getTag() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getTag());
                    ++i;
                    if (entity4.getProxyName() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getProxyName());
                    ++i;
                    if (entity4.getProxyMiddleName() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getProxyMiddleName());
                    ++i;
                    if (entity4.getProxySurname() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getProxySurname());
                    ++i;
                    // PINs are stored through encodePin; fromCursor reads them back with a short
                    // cast, so encoded values must stay within short range.
                    if (entity4.getPinCode1() == null)
                        statement.bindNull(i);
                    else
                        statement.bindLong(i, BeneficiaryCompact4.encodePin(entity4.getPinCode1()));
                    ++i;
                    if (entity4.getPinCode2() == null)
                        statement.bindNull(i);
                    else
                        statement.bindLong(i, BeneficiaryCompact4.encodePin(entity4.getPinCode2()));
                    ++i;
                    if (entity4.getPinCode3() == null)
                        statement.bindNull(i);
                    else
                        statement.bindLong(i, BeneficiaryCompact4.encodePin(entity4.getPinCode3()));
                    ++i;
                    if (entity4.getPinCode4() == null)
                        statement.bindNull(i);
                    else
                        statement.bindLong(i, BeneficiaryCompact4.encodePin(entity4.getPinCode4()));
                    ++i;
                    if (entity4.getBeneficiaryType() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getBeneficiaryType());
                    ++i;
                    if (entity4.getFamilyUUID() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getFamilyUUID());
                    ++i;
                    if (entity4.getPrimaryContactUUID() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getPrimaryContactUUID());
                    ++i;
                    if (entity4.getCustomSearchableField1() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getCustomSearchableField1());
                    ++i;
                    if (entity4.getCustomSearchableField2() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getCustomSearchableField2());
                    ++i;
                    if (entity4.getCustomSearchableField3() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getCustomSearchableField3());
                    ++i;
                    if (entity4.getCustomSearchableField4() == null)
                        statement.bindNull(i);
                    else
                        statement.bindString(i, entity4.getCustomSearchableField4());

                    ++i;
                    statement.bindLong(i, entity4.isLocallyModified() ? 1 : 0);

                    ++i;
                    statement.bindString(i, entity4.getId());

                    // After binding id, i is 35, which equals the length of the columns array the
                    // persister passed in. A mismatch means the bind list and that array have
                    // drifted apart.
                    if (i != columns.length)
                        throw new IllegalStateException("BeneficiaryRepository.turboPersister -> Critical programming error detected! Column length do not match last index!");
                }
            }

            // try-with-resources closes the persister before the outer finally ends the
            // transaction.
            try (TurboPersister<BeneficiaryCompact4> persister = new TurboPersister(db, "Beneficiary",
                    this.columns, "id", new MyBinder())) {
                for (int i = 0; i < items.length; i++) {
                    persister.persist(items[i], committed);
                }

                // Marks the transaction successful only after the loop has run for every item.
                db.usetTransactionSuccessful();
            }
        } finally {
            db.uendTransaction();
        }

    }


    /**
     * IF EXISTS makes each drop a no-op when the index is absent, so this can run repeatedly. The
     * id index is dropped only when alsoDropIdIndex is true, so lookups by id can stay indexed
     * while the other ten indexes are gone.
     */
    public void dropBeneficiaryIndexes(SQLiteUserDatabaseWrapper db, boolean alsoDropIdIndex) {
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_version_id]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_iqId]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_shortCode]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_familyUUID]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_latlon]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_beneficiaryType]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_fullname]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_primaryContactUUID]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_fullnameLatlon]");
        db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_locallyModified]");

        if (alsoDropIdIndex)
            db.uexecSQL("DROP INDEX IF EXISTS [IDX_Beneficiary_id]");
    }

    /**
     * Kept apart from createBeneficiaryIndexes to match the separate id-index switch in
     * dropBeneficiaryIndexes.
     */
    public void createBeneficiaryIdIndexes(SQLiteUserDatabaseWrapper db) {
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_id] ON [Beneficiary] (id)");
    }

    /**
     * Creates the same ten indexes that dropBeneficiaryIndexes removes, and IF NOT EXISTS lets it
     * run again safely. version_id serves getLastBeneficiaryVersion's sort, shortCode serves
     * findBeneficiaryByShortCode, and familyUUID serves the family queries.
     */
    public void createBeneficiaryIndexes(SQLiteUserDatabaseWrapper db) {
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_version_id] ON [Beneficiary] (version, id)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_iqId] ON [Beneficiary] (iqId)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_shortCode] ON [Beneficiary] (shortCode)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_familyUUID] ON [Beneficiary] (familyUUID)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_latlon] ON [Beneficiary] (latitude, longitude)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_beneficiaryType] ON [Beneficiary] (beneficiaryType)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_fullname] ON [Beneficiary] (fullName)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_primaryContactUUID] ON [Beneficiary] (primaryContactUUID)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_fullnameLatlon] ON [Beneficiary] (fullName, latitude, longitude)");
        db.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_Beneficiary_locallyModified] ON [Beneficiary] (locallyModified)");
    }

    /**
     * Removes every row, including deleted and locally modified ones, while the table and its
     * indexes stay in place.
     */
    public void truncateData(SQLiteUserDatabaseWrapper db) {
        db.uexecSQL("DELETE From Beneficiary");
    }

    /**
     * Counts only whole years between the birthdate and today's date in the default time zone. A
     * birthdate one day short of its 24th anniversary gives 23, and a birthdate after today gives
     * a negative number. A null birthdate gives null rather than zero.
     */
    public static Integer calculateAgeInYearsFromBirthDate(LocalDate birthdate) {
        if (birthdate == null)
            return null;

        LocalDate now = LocalDate.now();
        Years diff = Years.yearsBetween(birthdate, now);
        return diff.getYears();
    }

    /**
     * Parses the entity's extData text as a JSON object. Returns null when the entity or its
     * extData is null, and text that is not valid JSON makes Gson throw.
     */
    public static JsonObject decodeExtData(BeneficiaryCompact4 entity4) {
        if (entity4 != null) {
            if (entity4.getExtData() != null) {
                return gsonWithoutHtmlEscaper.fromJson(entity4.getExtData(), JsonObject.class);
            }
        }
        return null;
    }

    /**
     * Java-serializes the whole map into bytes. A null or empty map gives null instead of an
     * encoded empty map. The bytes are taken after flush but while the object stream is still
     * open, and an IOException is rethrown unchecked.
     */
    private byte[] encodeExtData(HashMap<String, Serializable> anything) {
        if (anything != null) {
            if (anything.size() > 0) {
                byte[] encodedValue = null;
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                        out.writeObject(anything);
                        out.flush();
                        encodedValue = bos.toByteArray();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return encodedValue;
            }
        }
        return null;
    }

    /**
     * Reverse of encodeExtData: null or zero-length input gives null. The stream content is cast
     * to the map type without checking, so other content fails only when it is used, while read
     * errors and unknown classes are rethrown unchecked.
     */
    private HashMap<String, Serializable> decodeExtData(byte bytes[]) {
        if (bytes != null) {
            if (bytes.length > 0){
                HashMap<String, Serializable> decoded = null;
                try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
                    try (ObjectInputStream in = new ObjectInputStream(bis)) {
                        decoded = (HashMap<String, Serializable>) in.readObject();
                    }
                } catch (IOException | ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                return decoded;
            }
        }
        return null;
    }

    /**
     * True when the input matches any of the four stored PINs, ignoring case. A null stored PIN
     * never matches because equalsIgnoreCase returns false for null. Empty input returns false,
     * and any exception, such as one from a null entity, also returns false.
     */
    public static boolean validateAnyPinNumber(BeneficiaryCompact4 entity4, String pinNumber) {
        try {
            if (TextUtils.isEmpty(pinNumber))
                return false;

            if (pinNumber.equalsIgnoreCase(entity4.getPinCode1()) ||
                    pinNumber.equalsIgnoreCase(entity4.getPinCode2()) ||
                    pinNumber.equalsIgnoreCase(entity4.getPinCode3()) ||
                    pinNumber.equalsIgnoreCase(entity4.getPinCode4()))
                return true;
            else
                return false;

        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Checks one stored PIN chosen by pinCodeNumber 1 to 4, ignoring case. Any other number leaves
     * dbPinNumber null, and an empty stored PIN is treated the same way, so both return false. As
     * in validateAnyPinNumber, empty input or any exception returns false.
     */
    public static boolean validateSpecificPinNumber(BeneficiaryCompact4 entity4, String pinNumber, int pinCodeNumber) {
        try {
            if (TextUtils.isEmpty(pinNumber))
                return false;

            String dbPinNumber = null;
            switch (pinCodeNumber) {
                case 1:
                    dbPinNumber = entity4.getPinCode1();
                    break;
                case 2:
                    dbPinNumber = entity4.getPinCode2();
                    break;
                case 3:
                    dbPinNumber = entity4.getPinCode3();
                    break;
                case 4:
                    dbPinNumber = entity4.getPinCode4();
                    break;
            }

            if (TextUtils.isEmpty(dbPinNumber))
                return false;
            else
                return pinNumber.equalsIgnoreCase(dbPinNumber);

        } catch (Exception exception) {
            return false;
        }
    }

}
