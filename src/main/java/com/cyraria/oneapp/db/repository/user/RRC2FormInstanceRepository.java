/*
 * Stores filled form instances in the RRC2FormInstance table of the user database and reads them
 * back, either as full RRC2FormInstance objects through fromCursor or as light list headers
 * through the cursor of createCursorOnFormInstances, read row by row with readCurrentRow. The
 * shared columns array fixes the column order that full-row queries select and that fromCursor
 * reads by position, so the two must change together. A row moves through stages:
 * saveRRC2FormInstance inserts it and marks user data dirty, processPendingFormTasks runs its
 * named processor once the safe deletion delay has passed and sets processed,
 * findRRC2FormsToUpload then picks processed rows not yet uploaded, and markAsUploaded flags them.
 * Deletion is allowed only inside that same delay and only while the row is neither processed nor
 * uploaded.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cyraria.oneapp.activity.rrcollect2.IRRC2FormProcessor;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.RRC2FormInstance;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.util.UIException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class RRC2FormInstanceRepository {

    /**
     * Order here is the order fromCursor reads by index, id at 0 through formData at 16, seventeen
     * columns in all; findFormsWithoutBeneficiaryAssociationByTaskId prefixes each with rfi. to
     * build its select list.
     */
    private static final String[] columns = new String[]{ //
            "id", //
            "formDefinition_formId", //
            "formFillingStartDate", //
            "formFillingEndDate", //
            "associatedMember_id", //
            "associatedTask_id", //
            "uploaded", //
            "processed", //
            "localFormProcessorFQCN", //
            "latitude", //
            "longitude", //
            "altitude", //
            "locationAccuracy", //
            "transactionSource", //
            "ipAddress", //
            "sourceUid", //
            "formData"};

    /**
     * One line of the visit history list, filled by readCurrentRow; synced holds the uploaded
     * column.
     */
    public static class RRC2VisitHistoryHeader {
        public Long rowNum;
        public String id;
        public String formDefinition_formId;
        public Date formFillingEndDate;
        public String fullName;
        public boolean synced;
        public boolean processed;

        /**
         * Falls back to "# " plus rowNum when the left join found no Beneficiary name, e.g. rowNum
         * 12 with a blank fullName gives "# 12".
         */
        public String getDisplayName() {
            return StringUtils.isBlank(fullName) ? "# " + rowNum : fullName;
        }
    }

    /**
     * The select list order (_id, id, fullName, formId, end date, uploaded, processed) is what
     * readCurrentRow reads by position. rowid is aliased _id, the column name Android cursor
     * adapters look for. With a null pair every row is returned, newest end date first; the caller
     * owns the returned cursor and closes it.
     */
    public static Cursor createCursorOnFormInstances(SQLiteUserDatabaseWrapper userDB, Pair<Date, Date> fromAndToDates /*NULLABLE*/) {

        List<String> argsList = new ArrayList<String>();
        StringBuilder whereClause = new StringBuilder();

        if (fromAndToDates != null) {

            // whereClause is still empty at this point, so no AND is added.
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }

            // Dates are stored as epoch milliseconds, so both bounds go in as millisecond strings;
            // between includes both ends, and both pair members must be non-null.
            whereClause.append(" formFillingEndDate between ? and ? ");
            argsList.add(Long.toString(fromAndToDates.first.getTime()));
            argsList.add(Long.toString(fromAndToDates.second.getTime()));
        }

        String finalQuery = //
                "select rfi.rowid _id, rfi.id, b.fullName, rfi.formDefinition_formId, rfi.formFillingEndDate, rfi.uploaded, rfi.processed " + //
                        "from RRC2FormInstance rfi left outer join Beneficiary b on b.id = rfi.associatedMember_id " + //
                        (whereClause.length() > 0 ? " where " + whereClause : "") + //
                        " order by rfi.formFillingEndDate desc";

        return userDB.urawQuery(finalQuery, argsList.toArray(new String[argsList.size()]));
    }

    /**
     * Holds the deletability check and the delete in one transaction so both see the same row
     * state. The delete's where clause repeats the processed and uploaded conditions as a second
     * guard. If nothing was deleted the check is run again to raise its user-facing message; if it
     * still passes, an IllegalStateException is thrown. Any exception skips
     * usetTransactionSuccessful, so uendTransaction rolls back.
     */
    public static void deleteFormInstance(Context context,
                                          SQLiteUserDatabaseWrapper userDB,
                                          String formInstanceID) throws UIException {
        // in order to prevent a logical error, all queries must be in a
        // transaction.

        userDB.ubeginTransaction();
        try {
            // does the same checking again, needed because of transaction
            // isolation level

            checkIfDeletable(context, userDB, formInstanceID);

            // ask delete (there is 0 isolation level checks because of tx under)

            // should affect rows '1'
            int recordsAffected
                    = userDB.udelete(
                    "RRC2FormInstance",
                    "id = ? and processed = 0 and uploaded = 0",
                    new String[]{formInstanceID});

            // validate
            if (recordsAffected > 0) {
                // means all valid.
            } else { // invalidates the transaction! Not expected

                // re-do check
                checkIfDeletable(context, userDB, formInstanceID);

                // if the above does not throw exception, something serious
                // is happening!
                throw new IllegalStateException(
                        "Programming error detected, checkIfDeletable should have thrown an exception before here!");
            }

            // if all is successful, marks success
            userDB.usetTransactionSuccessful();

            // marks sync required
            UserMetaRepository.markDirty(userDB);

        } finally {
            // markDirty runs after the success mark but before this end, so its write is part of
            // the same transaction as the delete.
            userDB.uendTransaction();
        }
    }

    /**
     * Counts rows whose end date lies in the inclusive millisecond range; both dates must be
     * non-null and rows with a null end date never match.
     */
    public static Long countNumberOfFormsFilledAtDate(SQLiteUserDatabaseWrapper userDB,
                                                      Date fromDate, Date toDate) {

        String sql =
                "select count(*) from RRC2FormInstance where formFillingEndDate between ? and ? ";

        return DBGenericCommon.selectScalarLong(userDB,
                sql,
                new String[]{Long.toString(fromDate.getTime()), Long.toString(toDate.getTime())});

    }

    public static Long countNumberOfFormsFilled(SQLiteUserDatabaseWrapper userDB) {
        // Counts every row, whatever its processed or uploaded state.
        return DBGenericCommon.selectScalarLong(userDB, "select count(*) from RRC2FormInstance",
                null);
    }

    /**
     * Returns the row with this id, or null when none exists; the limit "1" stops after the first
     * match.
     */
    public static RRC2FormInstance findFormInstanceById(SQLiteUserDatabaseWrapper userDB,
                                                        String id) {

        if (id == null) {
            throw new IllegalArgumentException("id cannot be null!");
        }

        // try-with-resources closes the cursor on both return paths.
        try (Cursor c = userDB.uquery("RRC2FormInstance", columns, " id = ?", new String[]{id}, null, null, null, "1")) {

            if (c.moveToNext()) {
                return fromCursor(c);
            } else { // not found
                return null;
            }

        }

    }

    /**
     * Returns all forms of one member, newest end date first, or an empty list.
     */
    public static List<RRC2FormInstance> findFormsByMemberId(SQLiteUserDatabaseWrapper userDB,
                                                             String memberUUID) {
        if (memberUUID == null)
            throw new IllegalArgumentException("memberUUID should be filled!");

        List<RRC2FormInstance> ret = new ArrayList<>();

        try (Cursor c = userDB.uquery("RRC2FormInstance", columns, "associatedMember_id = ?", new String[]{memberUUID}, null, null, "formFillingEndDate desc")) {

            while (c.moveToNext()) {
                ret.add(fromCursor(c));
            }

            return ret;
        }
    }

    /**
     * An empty or null id array is rejected before any query runs. The IN list gets one
     * placeholder per id so the array binds directly as the arguments.
     */
    public static long countFormsByMemberIds(SQLiteUserDatabaseWrapper userDB,
                                             String[] memberUUIDs) {
        if (memberUUIDs == null || memberUUIDs.length == 0)
            throw new IllegalArgumentException("At least 1 memberUUID should be filled!");

        String argRef = DBGenericCommon.buildArgumentHolderForInQuery(memberUUIDs.length);

        Long l = DBGenericCommon.selectScalarLong(userDB, "select count(*) from RRC2FormInstance where ("
                +
                "associatedMember_id in ( " + argRef + ")" + ")", memberUUIDs);

        // A null count comes back as 0.
        return l == null ? 0 : l;
    }

    /**
     * With a null taskIdx this matches findFormsByMemberId; otherwise it also filters on the task.
     * E.g. member "m1" and task 7 give "associatedMember_id = ? AND associatedTask_id = ? " with
     * arguments ["m1", "7"].
     */
    public static List<RRC2FormInstance> findFormsByMemberIdAndTaskIdx(SQLiteUserDatabaseWrapper userDB,
                                                                       String memberUUID,
                                                                       Long taskIdx) {
        if (memberUUID == null)
            throw new IllegalArgumentException("memberUUID should be filled!");

        List<String> argsList = new ArrayList<>();
        StringBuilder whereSQL = new StringBuilder();

        whereSQL.append("associatedMember_id = ? ");
        argsList.add(memberUUID);

        if (taskIdx != null) {
            // The trailing space after each clause keeps appended clauses apart.
            whereSQL.append("AND associatedTask_id = ? ");
            argsList.add(Long.toString(taskIdx));
        }

        List<RRC2FormInstance> ret = new ArrayList<>();

        try (Cursor c = userDB.uquery("RRC2FormInstance", columns, whereSQL.toString(), argsList.toArray(new String[argsList.size()]), null, null, "formFillingEndDate desc")) {

            while (c.moveToNext()) {
                ret.add(fromCursor(c));
            }

            return ret;
        }
    }

    // lists all forms of the task without an associated beneficiary
    public static List<RRC2FormInstance> findFormsWithoutBeneficiaryAssociationByTaskId(SQLiteUserDatabaseWrapper userDB,
                                                                                        long taskId) {

        // A raw query is used for the join to Beneficiary; "b.id is null" keeps rows whose member
        // id is null or matches no Beneficiary. The select list is built from columns so
        // fromCursor's positional reads still line up.
        List<RRC2FormInstance> ret = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        for (int i = 0; i < columns.length; i++) {
            sql.append("rfi.").append(columns[i]);

            // A comma follows every column except the last.
            if (i < columns.length - 1) {
                sql.append(", ");
            }
        }

        sql.append(" from RRC2FormInstance rfi left outer join Beneficiary b on b.id = rfi.associatedMember_id ")
                .append(" where associatedTask_id = ? and b.id is null ")
                .append(" order by rfi.formFillingEndDate desc");

        try (Cursor c = userDB.urawQuery(sql.toString(), new String[]{Long.toString(taskId)})) {

            while (c.moveToNext()) {
                ret.add(fromCursor(c));
            }

            return ret;
        }
    }

    /**
     * Reads by position the seven columns of createCursorOnFormInstances, so it fits only that
     * cursor; null columns leave the field at its default, null or false.
     */
    public static RRC2VisitHistoryHeader readCurrentRow(Cursor c) {

        RRC2VisitHistoryHeader ret = new RRC2VisitHistoryHeader();

        int col = 0;

        if (!c.isNull(col)) {
            ret.rowNum = c.getLong(col);
        }
        col++;

        if (!c.isNull(col)) {
            ret.id = c.getString(col);
        }
        col++;
        if (!c.isNull(col)) {
            ret.fullName = c.getString(col);
        }
        col++;
        if (!c.isNull(col)) {
            ret.formDefinition_formId = c.getString(col);
        }
        col++;
        if (!c.isNull(col)) {
            ret.formFillingEndDate = new Date(c.getLong(col));
        }
        col++;
        if (!c.isNull(col)) {
            // Any value above 0 counts as true.
            ret.synced = c.getInt(col) > 0;
        }
        col++;
        if (!c.isNull(col)) {
            ret.processed = c.getInt(col) > 0;
        }

        return ret;
    }

    /**
     * Maps a row selected with the columns array, reading each column by index in that order; null
     * columns are skipped so setters are not called and the entity keeps its defaults.
     */
    public static RRC2FormInstance fromCursor(Cursor c) {
        RRC2FormInstance rrc2FormInstance = new RRC2FormInstance();

        int col = 0;

        if (!c.isNull(col))
            rrc2FormInstance.setId(c.getString(col));
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setFormDefinition_formId(c.getString(col));
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setFormFillingStartDate(new Date(c.getLong(col)));
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setFormFillingEndDate(new Date(c.getLong(col)));
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setAssociatedMember_id(c.getString(col));
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setAssociatedTask_id(c.getLong(col));
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setUploaded(c.getInt(col) > 0);
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setProcessed(c.getInt(col) > 0);
        col++;
        if (!c.isNull(col))
            rrc2FormInstance.setLocalFormProcessorFQCN(c.getString(col));
        col++;

        // transaction data fields
        TransactionTraceData ttd = new TransactionTraceData();
        // A Location and TransactionTraceData are always attached, even when all their columns are
        // null.
        ttd.setLocation(new Location());
        if (!c.isNull(col))
            ttd.getLocation().setLatitude(c.getDouble(col));
        col++;
        if (!c.isNull(col))
            ttd.getLocation().setLongitude(c.getDouble(col));
        col++;
        if (!c.isNull(col))
            ttd.getLocation().setAltitude(c.getDouble(col));
        col++;
        if (!c.isNull(col))
            ttd.getLocation().setLocationAccuracy(c.getFloat(col));
        col++;
        if (!c.isNull(col))
            ttd.setTransactionSource(c.getString(col));
        col++;
        if (!c.isNull(col))
            ttd.setIpAddress(c.getString(col));
        col++;
        if (!c.isNull(col))
            ttd.setSourceUid(c.getString(col));
        col++;
        rrc2FormInstance.setTraceData(ttd);

        if (!c.isNull(col))
            rrc2FormInstance.setFormData(c.getString(col));
        col++;

        // col ends one past the last index read, so with 17 columns both sides are 16; a column
        // added to columns without a read here makes this throw.
        if ((col - 1) != (columns.length - 1)) {
            throw new IllegalStateException("RRC2FormInstanceRepository -> Critical programming error detected! Column length do not match last index!");
        }

        // done
        return rrc2FormInstance;
    }

    /**
     * Throws a UIException with a user-facing message unless the row exists, ended less than the
     * safe deletion delay ago, and is neither processed nor uploaded. The checks run in this
     * order, so the time message wins when several apply.
     */
    public static void checkIfDeletable(Context context,
                                        SQLiteUserDatabaseWrapper userDatabase,
                                        String id) throws UIException {

        RRC2FormInstance instance = findFormInstanceById(userDatabase, id);

        if (instance == null) {
            throw new UIException("Form not found, it cannot be deleted.");
        }

        final long permissibleDeletionDelay =
                ClientSettingRepository.getSafeDeletionDelay(userDatabase.getAppDB());

        // Milliseconds to whole minutes for the message only, e.g. 900000 gives 15; remainders are
        // dropped.
        final long numRestMins = permissibleDeletionDelay / 1000 / 60;

        // The test is strict, so a form whose age exactly equals the delay can no longer be
        // deleted.
        if ((System.currentTimeMillis()
                - instance.getFormFillingEndDate().getTime()) < permissibleDeletionDelay) {
            // there is no problem
        } else {
            throw new UIException(context.getString(R.string.more_than_x_mins_has_passed_you_cannot_delete,
                    Long.toString(numRestMins)));
        }

        if (instance.isProcessed()) {
            throw new UIException(context.getString(R.string.data_is_already_processed_cannot_delete));
        }
        if (instance.isUploaded()) {
            throw new UIException(context.getString(R.string.data_is_already_synced_cannot_delete));
        }
    }

    /**
     * Builds values for every entry of columns and persists them together with markDirty in one
     * transaction, so a failure in either rolls back both.
     */
    public static void saveRRC2FormInstance(SQLiteUserDatabaseWrapper userDatabase,
                                            RRC2FormInstance rrc2FormInstance) {

        userDatabase.ubeginTransaction();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", rrc2FormInstance.getId());
            contentValues.put("formDefinition_formId",
                    rrc2FormInstance.getFormDefinition_formId());
            // Dates are stored as epoch milliseconds, or NULL when unset.
            contentValues.put(
                    "formFillingStartDate",
                    rrc2FormInstance.getFormFillingStartDate() != null ? rrc2FormInstance.getFormFillingStartDate().getTime()
                            : null);
            contentValues.put(
                    "formFillingEndDate",
                    rrc2FormInstance.getFormFillingEndDate() != null ? rrc2FormInstance.getFormFillingEndDate().getTime()
                            : null);
            contentValues.put("associatedMember_id",
                    rrc2FormInstance.getAssociatedMember_id());
            contentValues.put("associatedTask_id",
                    rrc2FormInstance.getAssociatedTask_id());
            contentValues.put("uploaded",
                    rrc2FormInstance.isUploaded());
            contentValues.put("processed",
                    rrc2FormInstance.isProcessed());
            contentValues.put("localFormProcessorFQCN",
                    rrc2FormInstance.getLocalFormProcessorFQCN());

            // When trace data or its location is absent, those keys are left out of the values
            // altogether rather than put as null.
            if (rrc2FormInstance.getTraceData() != null) {
                if (rrc2FormInstance.getTraceData().getLocation() != null) {
                    contentValues.put("latitude", rrc2FormInstance.getTraceData().getLocation().getLatitude());
                    contentValues.put("longitude", rrc2FormInstance.getTraceData().getLocation().getLongitude());
                    contentValues.put("altitude", rrc2FormInstance.getTraceData().getLocation().getAltitude());
                    contentValues.put("locationAccuracy", rrc2FormInstance.getTraceData().getLocation().getLocationAccuracy());
                }

                contentValues.put("transactionSource", rrc2FormInstance.getTraceData().getTransactionSource());
                contentValues.put("ipAddress", rrc2FormInstance.getTraceData().getIpAddress());
                contentValues.put("sourceUid", rrc2FormInstance.getTraceData().getSourceUid());
            }

            contentValues.put("formData",
                    rrc2FormInstance.getFormData());

            // does the insert
            DBGenericCommon.persist(userDatabase, "RRC2FormInstance", contentValues, null);

            // mark dirty
            UserMetaRepository.markDirty(userDatabase);

            // ** success
            userDatabase.usetTransactionSuccessful();

        } finally {
            userDatabase.uendTransaction();
        }
    }

    /**
     * Counts every row not yet uploaded, including unprocessed ones that findRRC2FormsToUpload
     * would not return.
     */
    public static long countUnsyncedRRC2Forms(SQLiteUserDatabaseWrapper userDatabase) {
        return DBGenericCommon.selectScalarLong(
                userDatabase,
                "select count(*) from RRC2FormInstance where uploaded = 0",
                new String[0]);
    }

    /**
     * Returns at most maxRecords rows that are processed but not uploaded; with no order by, which
     * rows come first is up to SQLite.
     */
    public static ArrayList<RRC2FormInstance> findRRC2FormsToUpload(SQLiteUserDatabaseWrapper userDatabase,
                                                                    int maxRecords) {

        ArrayList<RRC2FormInstance> ret = new ArrayList<RRC2FormInstance>();

        try (Cursor c = userDatabase.uquery("RRC2FormInstance", columns, "uploaded = 0 and processed = 1", null, null, null, null, Integer.toString(maxRecords))) {

            while (c.moveToNext()) {
                ret.add(fromCursor(c));
            }

            // success
            return ret;
        }
    }

    // keep this private
    private static ArrayList<RRC2FormInstance> findRRC2FormsToProcess(SQLiteUserDatabaseWrapper userDatabase) {

        // A form becomes processable only once it is older than the delay, the same window in
        // which checkIfDeletable allows deletion. E.g. delay 600000 and now 1000000000 give a
        // reference of 999400000; a form ending at 999500000 is not picked yet, and rows with a
        // null end date never are.
        final long permissibleDeletionDelay =
                ClientSettingRepository.getSafeDeletionDelay(userDatabase.getAppDB());

        long referenceTimeStamp = System.currentTimeMillis() - permissibleDeletionDelay;

        ArrayList<RRC2FormInstance> ret = new ArrayList<RRC2FormInstance>();

        try (Cursor c = userDatabase.uquery("RRC2FormInstance", columns, "processed = 0 and formFillingEndDate < ?", new String[]{Long.toString(referenceTimeStamp)}, null, null, null, null)) {

            while (c.moveToNext()) {
                ret.add(fromCursor(c));
            }

            // success
            return ret;
        }
    }

    // blocking function! Callers wait until all pending forms are processed.
    public static void processPendingFormTasks(SQLiteUserDatabaseWrapper userDatabase) throws UIException {

        // Locking on the class serializes callers of this method, so two threads do not work
        // through the same pending list at once.
        synchronized (RRC2FormInstanceRepository.class) {
            final ArrayList<RRC2FormInstance> forms = findRRC2FormsToProcess(userDatabase);

            for (int i = 0; i < forms.size(); i++) {
                RRC2FormInstance item = forms.get(i);

                // Rows without a processor class name are skipped and stay unprocessed, so they
                // are fetched again on every call and never qualify for upload.
                if (item.getLocalFormProcessorFQCN() != null) {
                    try {
                        // Each form gets a new processor built reflectively through its
                        // no-argument constructor. Reflection failures are rethrown unchecked and
                        // end the loop; forms handled before that keep their committed state, as
                        // each had its own transaction.
                        IRRC2FormProcessor processor
                                = (IRRC2FormProcessor) Class
                                .forName(item.getLocalFormProcessorFQCN())
                                .newInstance();

                        processPendingFormTask(userDatabase, processor, item);

                    } catch (IllegalAccessException
                            | InstantiationException
                            | ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Runs the processor and the processed-flag update in one transaction, so the processor's
     * writes commit only together with the flag. On failure the transaction is rolled back first,
     * and only then is handleProcessingException called, outside the transaction, so its writes
     * are not undone by that rollback.
     */
    private static void processPendingFormTask(SQLiteUserDatabaseWrapper userDatabase,
                                               IRRC2FormProcessor processor,
                                               RRC2FormInstance formInstance)
            throws UIException {

        RuntimeException ex = null;
        try {
            userDatabase.ubeginTransaction();

            processor.processForm(userDatabase.getApp().getApplicationContext(), userDatabase, formInstance);

            // mark as processed
            ContentValues cv = new ContentValues();
            cv.put("processed", true);

            // The processed = 0 condition turns an already flagged row into zero affected rows,
            // which is treated as a failure; Objects.toString binds a null id as the text "null".
            int recordsAffected = userDatabase.xupdateWithOnConflict("RRC2FormInstance",
                    cv,
                    "id = ? and processed = 0",
                    new String[]{Objects.toString(formInstance.getId())},
                    SQLiteDatabase.CONFLICT_NONE);

            // at least one record affected
            if (recordsAffected <= 0) {
                // Thrown inside the try, so it is caught below and reaches the processor's handler
                // instead of the caller.
                throw new UIException("Form processing failed for formID: " + formInstance.getId()
                        + "! Please retry 2-3 times and contact RedRose support if problem persists.");
            }

            // commit form instances
            userDatabase.usetTransactionSuccessful();

        } catch (RuntimeException | UIException e) {
            // Both runtime and UI exceptions are wrapped into one RuntimeException carrying the
            // form id.
            ex = new RuntimeException("Form processing failed for formID: " + formInstance.getId() +
                    ". Reason: " + e.getMessage(), e);
        } finally {
            userDatabase.uendTransaction();
        }

        if (ex != null) { // exception has occurred!
            processor.handleProcessingException(userDatabase.getApp().getApplicationContext(), userDatabase, formInstance, ex);
        }
    }


    /**
     * Sets the upload flag on the given rows of this table through DBGenericCommon.
     */
    public static void markAsUploaded(SQLiteUserDatabaseWrapper userDB, String[] rowIDs) {
        DBGenericCommon.markAsUploaded(userDB, rowIDs, "RRC2FormInstance");
    }

    /**
     * Re-marks all data rows to be re-uploaded. Does not change any data,
     * just resets the upload flag.
     */
    public static void clearUploadedFlags(SQLiteUserDatabaseWrapper userDB) {
        DBGenericCommon.clearUploadedFlags(userDB, "RRC2FormInstance");
    }

}
