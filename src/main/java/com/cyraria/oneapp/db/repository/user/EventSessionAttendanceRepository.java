/*
 * Records event session attendance entries in the user database with an uploaded flag set to
 * false, and reads them back in two shapes. One is a cursor grouped per member for display,
 * decoded with readCurrentRow. The other is full records for upload, fetched in batches of at most
 * max by findDataToUpload from rows whose flag is null or 0. Marking rows as uploaded and clearing
 * the flags are handed to DBGenericCommon by table name. The columns array fixes the positions
 * that fromCursor reads.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.pseudo.EventSessionAttendanceCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionAttendanceHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventSessionAttendanceRepository  {

    /**
     * The order must match the index walk in fromCursor. The uploaded flag is not listed, so
     * upload records never carry it.
     */
    private static final String[] columns = {"id", "creationDate", "createdBy_id", "session_id", "member_id", "transactionSource", "ipAddress",
            "sourceUid", "latitude", "longitude", "altitude", "locationAccuracy", "beneficiaryCard_id", "fingerId", "pinCode", "image"};

    // =================================================================================================================
    public static void saveEventSessionAttendance(SQLiteUserDatabaseWrapper db, EventSessionAttendanceCompact instance) {
        // The insert and UserMetaRepository.markDirty run in one transaction. If the insert
        // throws, markDirty is skipped and the transaction ends without being marked successful.
        db.ubeginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", instance.getId());
            // creationDate is stored as epoch milliseconds, or as NULL when absent, and fromCursor
            // reads it back with getLong.
            values.put("creationDate", instance.getCreationDate() == null ? null : instance.getCreationDate().getTime());
            values.put("createdBy_id", instance.getCreatedById());
            values.put("session_id", instance.getSessionId());
            values.put("member_id", instance.getMemberId());
            values.put("transactionSource", instance.getTransactionSource());
            values.put("ipAddress", instance.getIpAddress());
            values.put("sourceUid", instance.getSourceUid());

            values.put("latitude", instance.getLatitude());
            values.put("longitude", instance.getLongitude());
            values.put("altitude", instance.getAltitude());
            values.put("locationAccuracy", instance.getLocationAccuracy());

            values.put("beneficiaryCard_id", instance.getBeneficiaryCardId());
            values.put("fingerId", instance.getFingerId());
            values.put("pinCode", instance.getPinCode());
            values.put("image", instance.getImage());

            // Create upload flag
            values.put("uploaded", false);

            db.uinsertOrThrow("EventSessionAttendance", null, values);

            // Called before success is marked, so it joins the same transaction as the insert.
            UserMetaRepository.markDirty(db);

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    // =================================================================================================================
    public static Cursor createCursorOnEventSessionAttendance(SQLiteUserDatabaseWrapper db, Long sessionId) {
        // Only sessionId feeds the where clause. A null sessionId produces no where clause, so
        // attendance from every session is grouped together.
        List<String> paramList = new ArrayList<>();
        StringBuilder where = new StringBuilder();

        if(sessionId != null) {
            if(where.length() > 0) where.append(" AND ");
            where.append(" session_id = ? ");
            paramList.add(Long.toString(sessionId));
        }

        // Column aliases feed readCurrentRow by position. member_id is exposed as _id, the column
        // name Android cursor adapters look for. The name prefers the User full name and falls
        // back to the Beneficiary one. group_concat joins a member's creation times with SQLite's
        // default comma, for example "1000,2000". Because uploaded is a bare column in a grouped
        // query, SQLite takes its value from one row of the group.
        return db.urawQuery(
                "select esa.member_id _id, " +
                        "case when u.fullName is not null then u.fullName " +
                        "when b.fullName is not null then b.fullName " +
                        "else null end as name, " +
                        "group_concat(esa.creationDate) as clockInOut, " +
                        "esa.uploaded " +
                        "from EventSessionAttendance esa " +
                        "left outer join User u on u.id = esa.member_id " +
                        "left outer join Beneficiary b on b.id = esa.member_id " +
                        "" +
                        (where.length() > 0 ? " where " + where : "") + " " +
                        " group by esa.member_id, u.fullName  " +
                        " order by creationDate desc, u.fullName",
                paramList.toArray(new String[paramList.size()])
        );
    }

    // =================================================================================================================
    public static EventSessionAttendanceHeader readCurrentRow(Cursor cursor) {
        // Reads positions 0 to 3 of the query above: _id, name, clockInOut, uploaded. The caller
        // owns the cursor's position and closing, and a NULL column leaves the header's default
        // value.
        EventSessionAttendanceHeader header = new EventSessionAttendanceHeader();
        int i = 0;
        if( ! cursor.isNull(i)) header.setRownum(cursor.getLong(i)); ++i;
        if( ! cursor.isNull(i)) header.setFullName(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) header.setRawClockInOuts(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) header.setUploaded((cursor.getInt(i) > 0)); ++i;
        return header;
    }

    // =================================================================================================================
    public static long findTotalNumberOfParticipatedAttendees(SQLiteUserDatabaseWrapper db, Long sessionId) {
        // sessionId is unboxed by Long.toString, so a null value throws. count(distinct) counts a
        // member who clocked in several times only once.
        return DBGenericCommon.selectScalarLong(db,
                "select count(distinct member_id) from EventSessionAttendance where session_id = ?",
                new String[]{ Long.toString(sessionId) }
        );
    }

    // =================================================================================================================
    public static String findMemberIdOfLastAttendanceTaken(SQLiteUserDatabaseWrapper db, Long sessionId) {
        // Picks the row with the latest creationDate in the session, with the same non-null
        // requirement on sessionId.
        return DBGenericCommon.selectScalarString(db,
                "select member_id from EventSessionAttendance where session_id = ? order by creationDate desc limit 1",
                new String[]{ Long.toString(sessionId) }
        );
    }

    // =================================================================================================================
    public static ArrayList<EventSessionAttendanceCompact> findDataToUpload(SQLiteUserDatabaseWrapper db, int max)
    {
        // The SQL has no limit, so the loop stops reading once max records are collected. A max of
        // 0 returns an empty list, and the cursor is closed in every case.
        ArrayList<EventSessionAttendanceCompact> tmp = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.uquery("EventSessionAttendance", columns,
                    "(uploaded is null OR uploaded = 0)",
                    new String[]{}, null, null, null);

            while (tmp.size() < max && cursor.moveToNext()) tmp.add(fromCursor(cursor));
        } finally {
            if (cursor != null) cursor.close();
        }
        return tmp;
    }

    private static EventSessionAttendanceCompact fromCursor(Cursor cursor)
    {
        // Indexes follow the columns array. The session id is read as a long, the coordinates as
        // doubles, the accuracy as a float and the image as a blob, and a NULL column leaves that
        // field unset.
        EventSessionAttendanceCompact r = new EventSessionAttendanceCompact();

        int i = 0;
        if( ! cursor.isNull(i)) r.setId(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setCreationDate(new Date(cursor.getLong(i))); ++i;
        if( ! cursor.isNull(i)) r.setCreatedById(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setSessionId(cursor.getLong(i)); ++i;
        if( ! cursor.isNull(i)) r.setMemberId(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setTransactionSource(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setIpAddress(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setSourceUid(cursor.getString(i)); ++i;

        if( ! cursor.isNull(i)) r.setLatitude(cursor.getDouble(i)); ++i;
        if( ! cursor.isNull(i)) r.setLongitude(cursor.getDouble(i)); ++i;
        if( ! cursor.isNull(i)) r.setAltitude(cursor.getDouble(i)); ++i;
        if( ! cursor.isNull(i)) r.setLocationAccuracy(cursor.getFloat(i)); ++i;

        if( ! cursor.isNull(i)) r.setBeneficiaryCardId(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setFingerId(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setPinCode(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setImage(cursor.getBlob(i)); ++i;

        return r;
    }

    // =================================================================================================================
    public static void markAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
        DBGenericCommon.markAsUploaded(db, ids, "EventSessionAttendance");
    }

    // =================================================================================================================
    public static void clearUploadedFlags(SQLiteUserDatabaseWrapper db) {
        DBGenericCommon.clearUploadedFlags(db, "EventSessionAttendance");
    }
}
