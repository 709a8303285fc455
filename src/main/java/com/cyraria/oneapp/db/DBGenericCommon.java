/*
 * Static helpers over SQLiteDatabaseWrapper that run SQL and turn each result cursor into a
 * scalar, a pair, a list, string maps or objects filled by column name through OgnlUtil, and that
 * write upload flags and insert or update rows. SQL can come straight from callers or from a
 * string resource, where bindSQL replaces each ${...} token with an OGNL value read from a binding
 * context. The version helpers work as a pair: selectLastVersionSeq and selectLastVersionNumericId
 * find the row with the highest (version, id), and the count methods count rows ordered after such
 * a pair. Each query method closes its cursor in a finally block or try-with-resources.
 */
package com.cyraria.oneapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cyraria.oneapp.entities.BaseObject;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;
import com.cyraria.oneapp.util.OgnlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import ognl.OgnlException;

import org.apache.commons.lang3.BooleanUtils;

public class DBGenericCommon {

    /**
     * Returns the first column of the first row as a string, or null when there is no row or that
     * column is NULL; any further rows are ignored.
     */
    public static String selectScalarString(SQLiteDatabaseWrapper db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            if (cursor.moveToNext() && !cursor.isNull(0)) return cursor.getString(0);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Collects the first column of each row, but the loop ends at the first row whose first column
     * is NULL, so the rows after it are dropped, not skipped: values 1, NULL, 3 give [1]. A query
     * with no rows gives an empty list.
     */
    public static List<Integer> selectScalarIntegerList(SQLiteDatabaseWrapper db, String sql, String... args) {
        List<Integer> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            while (cursor.moveToNext() && !cursor.isNull(0)) result.add(cursor.getInt(0));
            return result;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same stop-at-first-NULL rule as selectScalarIntegerList, reading longs.
     */
    public static List<Long> selectScalarLongList(SQLiteDatabaseWrapper db, String sql, String... args) {
        List<Long> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            while (cursor.moveToNext() && !cursor.isNull(0)) result.add(cursor.getLong(0));
            return result;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same stop-at-first-NULL rule as selectScalarIntegerList, reading strings.
     */
    public static List<String> selectScalarStringList(SQLiteDatabaseWrapper db, String sql, String... args) {
        List<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            while (cursor.moveToNext() && !cursor.isNull(0)) result.add(cursor.getString(0));
            return result;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The resource text is used as-is, with no ${...} substitution; args still bind to ?
     * placeholders.
     */
    public static <T> List<T> selectGenericList(SQLiteDatabaseWrapper db, Class<T> c, int resourceId, String... args) {
        return selectGenericList(db, c, bindSQL(db.getApp(), resourceId), args);
    }

    /**
     * values are spliced into the SQL text as ${param0}, ${param1} and so on, while args are bound
     * separately to ? placeholders.
     */
    public static <T> List<T> selectGenericListWithOGNLExpressions(SQLiteDatabaseWrapper db, Class<T> c, int resourceId, String[] values, String... args) {
        return selectGenericList(db, c, bindSQLWithOGNLExpressions(db.getApp(), resourceId, values), args);
    }

    /**
     * Each row becomes a new instance made by the no-argument constructor of c. Every non-NULL
     * column is then set by OgnlUtil.setValue, with the column name as the expression and the
     * column text as the value. NULL columns leave the field as the constructor set it, and
     * reading stops at the first row whose first column is NULL.
     */
    public static <T> List<T> selectGenericList(SQLiteDatabaseWrapper db, Class<T> c, String sql, String... args) {
        List<T> list = new ArrayList<>();
        try {
            try (Cursor cursor = db.xrawQuery(sql, args)) {
                while (cursor.moveToNext() && !cursor.isNull(0)) {
                    int columnCount = cursor.getColumnCount();
                    T target = c.newInstance();
                    for (int i = 0; i < columnCount; i++) {
                        if (!cursor.isNull(i))
                            OgnlUtil.setValue(cursor.getColumnName(i), target, cursor.getString(i));
                    }
                    list.add(target);
                }
            }
        } catch (IllegalAccessException | InstantiationException | OgnlException e) {
            // Reflection and OGNL failures are rethrown unchecked, so a single bad column aborts
            // the whole list.
            throw new RuntimeException(e);
        }
        return list;
    }


    /**
     * Each row becomes a map keyed by column name, in column order, with every value read as a
     * string (NULL stays null). As in the other list readers, reading ends at the first row whose
     * first column is NULL.
     */
    public static List<LinkedHashMap<String, String>> selectGenericList(SQLiteDatabaseWrapper db, String sql, String... args) {
        List<LinkedHashMap<String, String>> result = new ArrayList<>();
        try (Cursor cursor = db.xrawQuery(sql, args)) {
            while (cursor.moveToNext() && !cursor.isNull(0)) {
                int count = cursor.getColumnCount();
                LinkedHashMap<String, String> current = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    String columnName = cursor.getColumnName(i);
                    // Duplicate column names get a numeric suffix: name, name2, name3, ...
                    int j = 0;
                    // Probes name, name2, name3 until a free key turns up. For columns id, name,
                    // id, the third finds "id" taken and "id2" free, so it is stored as id2.
                    while (current.containsKey(cursor.getColumnName(i) + (j == 0 ? "" : j + 1)))
                        j++;
                    if (j > 0) columnName += j + 1;
                    current.put(columnName, cursor.getString(i));
                }
                result.add(current);
            }
        }

        return result;
    }

    /**
     * Reads columns 0 and 1 of the first row, keeping each NULL as null. An empty result gives
     * Pair(null, null) rather than null, so callers can test pair.first directly.
     */
    public static Pair<String, Long> selectScalarStringLong(SQLiteDatabaseWrapper db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            if (cursor.moveToNext())
                return new Pair<>(cursor.isNull(0) ? null : cursor.getString(0), cursor.isNull(1) ? null : cursor.getLong(1));
            return new Pair<>(null, null);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same row and empty-result rules as selectScalarStringLong, reading two strings.
     */
    public static Pair<String, String> selectScalarStringString(SQLiteDatabaseWrapper db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            if (cursor.moveToNext())
                return new Pair<>(cursor.isNull(0) ? null : cursor.getString(0), cursor.isNull(1) ? null : cursor.getString(1));
            return new Pair<>(null, null);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same row and empty-result rules as selectScalarStringLong, reading two longs.
     */
    public static Pair<Long, Long> selectScalarLongLong(SQLiteDatabaseWrapper db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            if (cursor.moveToNext())
                return new Pair<>(cursor.isNull(0) ? null : cursor.getLong(0), cursor.isNull(1) ? null : cursor.getLong(1));
            return new Pair<>(null, null);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same row and empty-result rules as selectScalarStringLong, reading two doubles.
     */
    public static Pair<Double, Double> selectScalarDoubleDouble(SQLiteDatabaseWrapper db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            if (cursor.moveToNext())
                return new Pair<>(cursor.isNull(0) ? null : cursor.getDouble(0), cursor.isNull(1) ? null : cursor.getDouble(1));
            return new Pair<>(null, null);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Null when there is no row or the value is NULL; used by the count methods.
     */
    public static Long selectScalarLong(SQLiteDatabaseWrapper db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            if (cursor.moveToNext() && !cursor.isNull(0)) return cursor.getLong(0);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Serves selectLastVersionSeq; an empty result gives Pair(null, null).
     */
    public static Pair<Long, String> selectScalarLongString(SQLiteDatabaseWrapper db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery(sql, args);
            if (cursor.moveToNext())
                return new Pair<>(cursor.isNull(0) ? null : cursor.getLong(0), cursor.isNull(1) ? null : cursor.getString(1));
            return new Pair<>(null, null);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Sets uploaded to true on the rows whose idFieldName is in ids and throws if the changed-row
     * count differs from ids.length. That happens when an id matches no row, or when ids holds
     * duplicates, since a duplicate matches the same single row. For three ids, new char[2]
     * becomes "?,?," and then "id IN (?,?,?)". A null or empty array does nothing.
     */
    public static void markAsUploaded(SQLiteDatabaseWrapper db, String[] ids, String tableName, String idFieldName) {
        if (ids != null && ids.length > 0) {
            ContentValues values = new ContentValues();
            values.put("uploaded", true);
            String whereClause = idFieldName + " IN (" + (new String(new char[ids.length - 1]).replace("\0", "?,") + "?)");
            int count = db.xupdateWithOnConflict(tableName, values, whereClause, ids, SQLiteDatabase.CONFLICT_NONE);
            if (count != ids.length)
                throw new RuntimeException("Update " + tableName + " uploaded status failed!");
        }
    }

    /**
     * Matches on the id column.
     */
    public static void markAsUploaded(SQLiteDatabaseWrapper db, String[] ids, String tableName) {
        markAsUploaded(db, ids, tableName, "id");
    }

    /**
     * Stores -1 in uploaded, matching only on the id column, with the same count check as
     * markAsUploaded.
     */
    public static void markAsUploadFailed(SQLiteDatabaseWrapper db, String[] ids, String tableName) {
        ContentValues values = new ContentValues();
        values.put("uploaded", -1);
        // A zero-length ids array is skipped, and a null array throws NullPointerException.
        if (ids.length == 0) return;
        String whereClause = "id IN (" + (new String(new char[ids.length - 1]).replace("\0", "?,") + "?)");
        int count = db.xupdateWithOnConflict(tableName, values, whereClause, ids, SQLiteDatabase.CONFLICT_NONE);
        if (count != ids.length)
            throw new RuntimeException("Update " + tableName + " uploaded status failed!");
    }

    /**
     * With a null where clause, every row in the table is reset; the number of rows changed is not
     * checked.
     */
    public static void clearUploadedFlags(SQLiteDatabaseWrapper db, String tableName) {
        ContentValues values = new ContentValues();
        values.put("uploaded", false);
        db.xupdateWithOnConflict(tableName, values, null, null, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * Picks the highest version, breaking ties by the highest id. The table name is formatted
     * straight into the SQL. When the table is empty, or the top row's version is NULL, a
     * no-argument VersionSeqPair is returned.
     */
    public static VersionSeqPair selectLastVersionSeq(SQLiteDatabaseWrapper db, String tableName) {
        Pair<Long, String> pair = selectScalarLongString(db, String.format("SELECT version, id From %s ORDER BY version desc, id desc LIMIT 1", tableName), null);
        if (pair.first == null) return new VersionSeqPair();
        else return new VersionSeqPair(pair.first, pair.second);
    }

    /**
     * Both the column name and the table name are formatted into the SQL; the rule for empty
     * results matches selectLastVersionSeq.
     */
    public static VersionNumericIdPair selectLastVersionNumericId(SQLiteDatabaseWrapper db, String tableName, String numericIdName) {
        Pair<Long, Long> pair = selectScalarLongLong(db, String.format("SELECT version, %s From %s ORDER BY version desc, %s desc LIMIT 1", numericIdName, tableName, numericIdName), null);
        if (pair.first == null) return new VersionNumericIdPair();
        else return new VersionNumericIdPair(pair.first, pair.second);
    }

    public static VersionNumericIdPair selectLastVersionNumericId(SQLiteDatabaseWrapper db, String tableName) {
        return selectLastVersionNumericId(db, tableName, "id");
    }

    /**
     * Counts rows that come after the pair in (version, id) order: a higher version, or the same
     * version with a higher id. For (5, "b"), rows (6, "a") and (5, "c") count but (5, "a") does
     * not. A null pair is replaced by a default-constructed one.
     */
    public static Integer countByVersionSeq(SQLiteDatabaseWrapper db, String tableName, VersionSeqPair versionSeqPair) {
        if (versionSeqPair == null) versionSeqPair = new VersionSeqPair();
        Long count = selectScalarLong(db, String.format("select count(*) from %s where version > ? or (version = ? and id > ?)", tableName), new String[]{Long.toString(versionSeqPair.getVersion()), Long.toString(versionSeqPair.getVersion()), versionSeqPair.getSeq()});

        return count == null ? null : count.intValue();
    }

    /**
     * Same ordering rule as countByVersionSeq; the where clause names the id column directly.
     */
    public static Integer countByVersionNumericId(SQLiteDatabaseWrapper db, String tableName, VersionNumericIdPair versionNumericIdPair) {
        if (versionNumericIdPair == null) versionNumericIdPair = new VersionNumericIdPair();
        Long count = selectScalarLong(db, String.format("select count(*) from %s where version > ? or (version = ? and id > ?)", tableName), new String[]{Long.toString(versionNumericIdPair.getVersion()), Long.toString(versionNumericIdPair.getVersion()), Long.toString(versionNumericIdPair.getId())});

        return count == null ? null : count.intValue();
    }

    /**
     * A null id inserts values as a new row. Otherwise the row whose id equals the id's toString
     * text is updated, and the changed-row count is not checked, so a missing row means nothing is
     * written.
     */
    public static <ID> void persist(SQLiteDatabaseWrapper db, String tableName, ContentValues values, ID id) {
        if (id == null) {
            db.xinsertOrThrow(tableName, null, values);
        } else {
            db.xupdateWithOnConflict(tableName, values, "id = ?", new String[]{Objects.toString(id)}, SQLiteDatabase.CONFLICT_NONE);
        }
    }

    /**
     * version is stored as its getTime() value, or null, and deleted as 1 or 0, with a null flag
     * counted as 0 by BooleanUtils.toBoolean.
     */
    public static ContentValues createContentValuesFromBaseObject(BaseObject data) {
        ContentValues r = new ContentValues();
        r.put("id", data.getId());
        r.put("version", data.getVersion() != null ? data.getVersion().getTime() : null);
        r.put("deleted", BooleanUtils.toBoolean(data.isDeleted()) ? 1 : 0);
        return r;
    }

    /**
     * For count 3 this gives "?,?,?". count must be at least 1, because 0 makes new char[-1] throw
     * NegativeArraySizeException.
     */
    public static String buildArgumentHolderForInQuery(int count) {
        return (new String(new char[count - 1]).replace("\0", "?,") + "?");
    }

    /**
     * The params go into a map under keys param0, param1 and so on, and that map is the OGNL root,
     * so ${param0} in the resource resolves to params[0]. With null or no params, the resource
     * text comes back unchanged.
     */
    public static String bindSQLWithOGNLExpressions(final Context context, int resourceId, String... params) {
        if (params != null && params.length > 0) {
            HashMap<String, String> context4Ognl = new HashMap<>();
            for (int i = 0; i < params.length; i++) {
                context4Ognl.put("param" + i, params[i]);
            }
            return bindSQL(context, resourceId, context4Ognl);
        } else {
            return bindSQL(context, resourceId, null);
        }
    }

    public static String bindSQL(final Context context, int resourceId) {
        return bindSQL(context, resourceId, null);
    }

    /**
     * Without a binding context the raw resource text is returned. Otherwise each ${expr} is
     * evaluated by OGNL against bindingContext, where a null result becomes an empty string and
     * any other value becomes its String.valueOf text. OGNL errors are rethrown unchecked.
     */
    public static String bindSQL(final Context context, int resourceId, final Object bindingContext) {
        try {
            String sql = context.getResources().getString(resourceId);
            if (bindingContext == null) return sql;
            OgnlUtil.GenericTokenParser parser = new OgnlUtil.GenericTokenParser("${", "}", new OgnlUtil.TokenHandler() {
                @Override
                public String handleToken(String content) throws OgnlException {
                    Object value = OgnlUtil.getValue(content, bindingContext);
                    return value == null ? "" : String.valueOf(value);
                }
            });
            return parser.parse(sql);
        } catch (OgnlException e) {
            throw new RuntimeException(e);
        }
    }
}
