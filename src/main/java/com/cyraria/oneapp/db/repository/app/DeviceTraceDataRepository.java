/*
 * Stores and reads device location traces in the DeviceTraceData table. Reads funnel through
 * internalFindDeviceTraceDataPacks, which either queries the table directly or runs
 * caller-supplied SQL. It maps rows by column position, so any SQL passed to it must return the
 * same ten columns in the same order. findDeviceTraceDataSummaryBetween builds such SQL to get
 * each device/member pair's latest trace. saveTraceData inserts one trace per call, and
 * deleteTraceData removes traces by id and insists that every id was deleted.
 */
package com.cyraria.oneapp.db.repository.app;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.entities.DeviceTraceData;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class DeviceTraceDataRepository extends DBGenericCommon {

    /**
     * Returns traces ordered by dated ascending. A limit of 0 or less means no limit.
     */
    public static ArrayList<DeviceTraceData> findDeviceTraceDataPacks(
            SQLiteAppDatabaseWrapper db, int limit) {

        return internalFindDeviceTraceDataPacks(db, "dated", limit, null, null);
    }

    /**
     * When filter is null, sortField and limit drive a plain table query. When filter is non-null,
     * it is run as raw SQL with fArgs, and sortField and limit are ignored.
     */
    public static ArrayList<DeviceTraceData> internalFindDeviceTraceDataPacks(
            SQLiteAppDatabaseWrapper db, String sortField, int limit, String filter, String[] fArgs) {

        ArrayList<DeviceTraceData> list = new ArrayList<DeviceTraceData>();

        Cursor cursor = null;

        try {
            if (filter == null) {
                String[] fields = new String[]{
                        "id", "dated",
                        "deviceUID",
                        "latitude", "longitude",
                        "member_id",
                        "deviceVersion", "deviceModel",
                        "p2pSyncDated",
                        "imei"
                };

                // A limit of 0 or a negative limit becomes a null limit, which returns every row.
                String limitAsString = limit > 0 ? ("" + limit) : null;

                cursor = db.aquery("DeviceTraceData",
                        fields,
                        null, null,
                        null, null,
                        sortField,
                        limitAsString);
            } else {
                cursor = db.arawQuery(filter, fArgs);
            }

            while (cursor.moveToNext()) {
                DeviceTraceData e = new DeviceTraceData();

                if (!cursor.isNull(0))
                    e.setId(cursor.getLong(0));

                // Timestamps are stored as epoch milliseconds.
                if (!cursor.isNull(1))
                    e.setDated(new Timestamp(cursor.getLong(1)));

                if (!cursor.isNull(2))
                    e.setDeviceUID(cursor.getString(2));

                if (!cursor.isNull(3))
                    e.setLatitude(cursor.getDouble(3));

                if (!cursor.isNull(4))
                    e.setLongitude(cursor.getDouble(4));

                if (!cursor.isNull(5))
                    e.setMember_id(cursor.getString(5));

                if (!cursor.isNull(6))
                    e.setDeviceVersion(cursor.getString(6));

                if (!cursor.isNull(7))
                    e.setDeviceModel(cursor.getString(7));

                if (!cursor.isNull(8))
                    e.setP2pSyncDated(new Timestamp(cursor.getLong(8)));

                if (!cursor.isNull(9))
                    e.setImei(cursor.getString(9));

                list.add(e);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Returns the newest row of each device/member pair, excluding the given device, but only if
     * that newest row's p2pSyncDated lies within the inclusive range [startDate, finishDate]. For
     * example, if a pair has rows with ids 5 and 9, only row 9 is tested against the range, and
     * row 5 is never returned even if it falls inside.
     */
    public static List<DeviceTraceData> findDeviceTraceDataSummaryBetween(
            SQLiteAppDatabaseWrapper db, long startDate, long finishDate,
            String excludedDeviceUid) {

        // latest trace per device and member, excluding the given device
        StringBuilder builder = new StringBuilder();
        // The select list keeps the column order that internalFindDeviceTraceDataPacks reads by
        // index.
        builder.append("SELECT ");
        builder.append("d.id as id, ");
        builder.append("d.dated as dated, ");
        builder.append("d.deviceUID as deviceUID, ");
        builder.append("d.latitude as latitude, ");
        builder.append("d.longitude as longitude, ");
        builder.append("d.member_id as member_id, ");
        builder.append("d.deviceVersion as deviceVersion, ");
        builder.append("d.deviceModel as deviceModel, ");
        builder.append("d.p2pSyncDated as p2pyncDated, ");
        builder.append("d.imei as imei ");
        // The subquery keys "latest" on MAX(id) rather than on dated, so insertion order decides
        // which row counts as newest.
        builder.append(
                "FROM devicetracedata d " + "INNER JOIN (SELECT deviceUID, " +
                        "member_id, " +
                        "MAX(id) AS maxId " +
                        "FROM devicetracedata" +
                        " where deviceUID <> ? " +
                        "GROUP BY deviceUID, " +
                        "member_id) AS gd " +
                        "ON d.id = gd.maxId ");
        // Dates are compared as the epoch-millisecond numbers stored in p2pSyncDated, and rows
        // with no p2pSyncDated never match.
        builder.append("WHERE d.p2pSyncDated BETWEEN ? AND ? ");
        builder.append("ORDER BY d.p2pSyncDated DESC");

        // A null exclusion becomes an empty string, so no normal device id is excluded. Rows with
        // a NULL deviceUID still fail the <> comparison in SQL.
        String excludedDevice = "";

        if (excludedDeviceUid != null)
            excludedDevice = excludedDeviceUid;

        String sql = builder.toString();
        // The argument order must match the three placeholders: the excluded device first, then
        // the start and end of the range.
        String[] args = new String[]{excludedDevice, "" + startDate, "" + finishDate};

        ArrayList<DeviceTraceData> dtd = internalFindDeviceTraceDataPacks(db, null, 0, sql, args);

        return dtd;
    }

    /**
     * Inserts one trace in its own transaction. getDated() must be non-null because its time is
     * read unconditionally, while p2pSyncDated may be null and is stored as NULL.
     */
    public static void saveTraceData(SQLiteAppDatabaseWrapper db, DeviceTraceData e) {
        db.abeginTransaction();

        try {
            ContentValues values = new ContentValues();

            values.put("dated", e.getDated().getTime());

            values.put("deviceUID", e.getDeviceUID());

            values.put("imei", e.getImei());

            values.put("latitude", e.getLatitude());

            values.put("longitude", e.getLongitude());

            values.put("member_id", e.getMember_id());

            values.put("deviceVersion", e.getDeviceVersion());

            values.put("deviceModel", e.getDeviceModel());

            values.put("p2pSyncDated",
                    e.getP2pSyncDated() != null ? e.getP2pSyncDated().getTime() : null);

            // The id is not put into the values. ainsertOrThrow propagates insert errors, which
            // skips the success mark.
            db.ainsertOrThrow("DeviceTraceData", null, values);

            db.asetTransactionSuccessful();

        } finally {
            db.aendTransaction();
        }
    }

    /**
     * Deletes traces by id. It throws if the number of deleted rows differs from the number of ids
     * passed. For example, ids {"1","1"} deletes one row against a count of two and throws, as
     * does an id that is not present. Null or empty input does nothing.
     */
    public static void deleteTraceData(SQLiteAppDatabaseWrapper db, String[] ids) {
        if (ids != null && ids.length > 0) {
            // One "?" placeholder is built per id, so every id is bound as an argument.
            String where = "id IN (" + buildArgumentHolderForInQuery(ids.length) + ")";

            int deletedCount = db.adelete("DeviceTraceData",
                    where,
                    ids);

            if (deletedCount != ids.length)
                throw new RuntimeException("Delete DeviceTraceData failed!");
        }
    }
}
