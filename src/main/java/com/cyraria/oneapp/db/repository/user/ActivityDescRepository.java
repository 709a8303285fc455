/*
 * Reads and upserts rows of the ActivityDesc table in the user database. Reads build an optional
 * WHERE clause from an activity id and a set of program types, run one query with a default sort,
 * and map each cursor row into an ActivityDesc. Each row that has a unit-type id also triggers an
 * InventoryPartRepository lookup. Saves run in one transaction and check each item's id to choose
 * between insert and update, writing timestamps as epoch milliseconds.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes ActivityDesc records.
 */
public class ActivityDescRepository extends DBGenericCommon {

    /**
     * Delegates to the inherited selectLastVersionSeq with this table's name.
     */
    public static VersionSeqPair getLastActivityDescVersion(SQLiteUserDatabaseWrapper database) {
        return selectLastVersionSeq(database, "ActivityDesc");
    }

    /**
     * With null program types and a null sort, only the id filter applies; returns the first row
     * in displayName, programName order, or null when nothing matches.
     */
    public static ActivityDesc readActivityDescByActivityId(SQLiteUserDatabaseWrapper database, String activityId, boolean loadParts) {
        List<ActivityDesc> activityDescs = findActivityDescs(database, activityId, null, loadParts, null);
        return activityDescs == null || activityDescs.size() <= 0 ? null : activityDescs.get(0);
    }

    /**
     * Same as findActivityDescs: it also filters by activityId when that is non-null, not only by
     * program type.
     */
    public static List<ActivityDesc> findActivityDescsByActivityType(SQLiteUserDatabaseWrapper database, String activityId, ProgramType[] programTypes, boolean loadParts, String sortColumn) {
        return findActivityDescs(database, activityId, programTypes, loadParts, sortColumn);
    }

    /**
     * A null activityId or a null or empty programTypes array leaves that filter out; with both
     * absent the WHERE clause stays empty and every row is returned.
     */
    public static List<ActivityDesc> findActivityDescs(SQLiteUserDatabaseWrapper database, String activityId, ProgramType[] programTypes, boolean loadParts, String sortColumn) {
        // The eighth string joins three column names with commas, so the array has ten entries but
        // the query returns twelve columns; cursor indexes 7, 8 and 9 are
        // distributedPartUnitType_id, validityStart and validityEnd.
        final String[] col = {"id", "version", "deleted", "activityNumeric_id", "programName", "displayName", "programType", "distributedPartUnitType_id, " +
                "validityStart, validityEnd", "ctsEnabled", "distributedIputDecimalPlaces"};
        List<ActivityDesc> out = new ArrayList<>();
        Cursor c = null;

        try {
            String whereClause = "";

            List<String> argList = new ArrayList<>();

            if (activityId != null) {
                // " AND " is added only when a clause precedes this one, so either filter can
                // appear alone.
                if (StringUtils.isNotEmpty(whereClause)) {
                    whereClause += " AND ";
                }
                whereClause += "id = ?";
                argList.add(activityId);
            }

            if (programTypes != null && programTypes.length > 0) {
                if (StringUtils.isNotEmpty(whereClause)) {
                    whereClause += " AND ";
                }
                whereClause += "programType in (";
                // One argument per program type is appended below, matching the placeholder count
                // requested here; for two types, argList gains both enum names in array order.
                whereClause += buildArgumentHolderForInQuery(programTypes.length);
                whereClause += ")";
                for (ProgramType programType : programTypes) {
                    argList.add(programType.name());
                }
            }

            // A caller's sortColumn is used as raw ORDER BY text.
            String orderBy = sortColumn != null ? sortColumn : "displayName, programName";
            c = database.uquery("ActivityDesc", col, whereClause, argList.toArray(new String[argList.size()]), null, null, orderBy);

            while (c.moveToNext()) {
                ActivityDesc r = new ActivityDesc();
                if (!c.isNull(0)) {
                    r.setId(c.getString(0));
                }

                if (!c.isNull(1)) {
                    // version is stored as epoch milliseconds, the same value saveActivityDescs
                    // writes with getTime().
                    r.setVersion(new Timestamp((c.getLong(1))));
                }

                if (!c.isNull(2)) {
                    // Any positive stored integer reads as true.
                    r.setDeleted(c.getInt(2) > 0);
                }

                if (!c.isNull(3)) {
                    r.setActivityNumericId(c.getInt(3));
                }

                if (!c.isNull(4)) {
                    r.setProgramName(c.getString(4));
                }

                if (!c.isNull(5)) {
                    r.setDisplayName(c.getString(5));
                }

                if (!c.isNull(6)) {
                    // valueOf throws IllegalArgumentException if the stored text is not a
                    // ProgramType constant name.
                    r.setProgramType(ProgramType.valueOf(c.getString(6)));
                }

                if (!c.isNull(7)) {
                    r.setDistributedPartUnitType_id(c.getString(7));
                    // Adds one lookup per row; loadParts is passed through to it.
                    r.setDistributedPartUnitType(InventoryPartRepository.readInventoryPartUnitType(database, c.getString(7), loadParts));
                }

                if (!c.isNull(8)) {
                    r.setValidityStart(new Timestamp(c.getLong(8)));
                }

                if (!c.isNull(9)) {
                    r.setValidityEnd(new Timestamp(c.getLong(9)));
                }

                if (!c.isNull(10)) {
                    r.setCtsEnabled(c.getInt(10) > 0);
                }

                if (!c.isNull(11)) {
                    r.setDistributedIputDecimalPlaces(c.getInt(11));
                }

                out.add(r);
            }

        } finally {
            // Closing in finally releases the cursor even if mapping a row throws.
            if (c != null) {
                c.close();
            }
        }

        return out;
    }

    /**
     * Each id is either inserted or updated. Any exception leaves the transaction unmarked, so
     * uendTransaction rolls back the whole batch.
     */
    public static void saveActivityDescs(SQLiteUserDatabaseWrapper database, ActivityDesc[] list) {
        database.ubeginTransaction();

        try {
            for (ActivityDesc e : list) {
                // This existence check runs once per item, inside the transaction, before the
                // insert-or-update choice.
                String existingId = selectScalarString(database, "SELECT id FROM ActivityDesc WHERE id = ?", new String[]{e.getId()});

                ContentValues cv = new ContentValues();
                cv.put("id", e.getId());
                // A null version is stored as SQL NULL rather than throwing.
                cv.put("version", e.getVersion() == null ? null : e.getVersion().getTime());
                cv.put("deleted", e.isDeleted());
                cv.put("activityNumeric_id", e.getActivityNumericId());
                cv.put("programName", e.getProgramName());
                cv.put("displayName", e.getDisplayName());
                cv.put("programType", e.getProgramType() != null ? e.getProgramType().name() : null);
                cv.put("distributedPartUnitType_id", e.getDistributedPartUnitType_id());
                cv.put("validityStart", e.getValidityStart() == null ? null : e.getValidityStart().getTime());
                cv.put("validityEnd", e.getValidityEnd() == null ? null : e.getValidityEnd().getTime());
                cv.put("ctsEnabled", e.isCtsEnabled());
                cv.put("distributedIputDecimalPlaces", e.getDistributedIputDecimalPlaces());

                if (existingId == null) {
                    // insertOrThrow throws on a constraint failure, which aborts and rolls back
                    // every item in the batch.
                    database.uinsertOrThrow("ActivityDesc", null, cv);

                } else {
                    if (database.uupdateWithOnConflict("ActivityDesc", cv, "id = ?", new String[]{existingId},
                            0) <= 0) {
                        // If no row was updated, the exception rolls back the entire batch.
                        throw new IllegalArgumentException("Insert or update of ActivityDesc failed for some reason.");
                    }
                }
            }

            // The transaction is marked successful only after every item has been written.
            database.usetTransactionSuccessful();
        } finally {
            database.uendTransaction();
        }
    }
}
