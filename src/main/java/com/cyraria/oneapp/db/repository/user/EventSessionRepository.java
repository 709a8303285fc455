/*
 * Stores and reads event sessions in the EventSession2 table of the user database and builds the
 * cursor behind a session list. The columns array fixes one column order: fromCursor reads by that
 * index and the save binder fills parameters by that position, so all three must change together.
 * Saving passes each session through TurboPersister inside one transaction. The list query returns
 * an open cursor, and readCurrentRowxx maps its rows one at a time.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneapp.entities.pseudo.EventSessionsHeader;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

import org.joda.time.LocalDate;

public class EventSessionRepository {
	
	/**
	 * Index 0 is version and id comes last; bindParameters binds parameters 1 to 8 in this same
	 * order.
	 */
	private static final String columns[] = { "version", "deleted", "eventName", "sessionName", "dated",
		"managingMembers", "gh_id", "id" };

	/**
	 * A null column leaves the matching field unset. Version is rebuilt from epoch milliseconds,
	 * and deleted is true for any stored value above 0.
	 */
	private static EventSessionCompact2 fromCursor(Cursor cursor) {
		EventSessionCompact2 obj = new EventSessionCompact2();
		int col = 0;
		if (!cursor.isNull(col)) obj.setVersion(new java.sql.Timestamp(cursor.getLong(col)));
		col ++;
		if (!cursor.isNull(col)) obj.setDeleted(cursor.getInt(col) > 0);
		col ++;
		if (!cursor.isNull(col)) obj.setEventName(cursor.getString(col));
		col ++;
		if (!cursor.isNull(col)) obj.setSessionName(cursor.getString(col));
		col ++;
		if (!cursor.isNull(col)) obj.setDated(EventSessionCompact2.fmt.parseLocalDate(cursor.getString(col)));
		col ++;
		if (!cursor.isNull(col)) obj.setCommaSeparatedManagingMembers(cursor.getString(col));
		col ++;
		if (!cursor.isNull(col)) obj.setGhId(cursor.getLong(col));
		col ++;
		if (!cursor.isNull(col)) obj.setId(cursor.getLong(col));
		col ++;
		return obj;
	}
	
	/**
	 * Returns the first row with this id, or null if there is none; the cursor is closed on both
	 * paths.
	 */
	public static EventSessionCompact2 findById(SQLiteUserDatabaseWrapper userDatabaseWrapper, long id) {
		Cursor cursor = null;
		try {
			cursor = userDatabaseWrapper.uquery("EventSession2", 
				columns, 
				"id = ?", new String[] { Long.toString(id) },
				null, null, null);
			if (cursor.moveToNext()) {
				return fromCursor(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}		
		return null;
	}

	public static VersionNumericIdPair getLastEventSessionVersion(SQLiteUserDatabaseWrapper userDatabaseWrapper) {
		return DBGenericCommon.selectLastVersionNumericId(userDatabaseWrapper, "EventSession2");
	}

	/**
	 * If any persist throws, the transaction is never marked successful, so uendTransaction
	 * discards the whole batch.
	 */
	public static void saveEventSessions(SQLiteUserDatabaseWrapper userDatabaseWrapper, EventSessionCompact2[] ess) {
		userDatabaseWrapper.ubeginTransaction();
		try {
			class MyBinder implements TurboPersister.StatementBinder<EventSessionCompact2> {
				@Override
				public void bindPrimaryKey(SQLiteStatement stmt, int col, EventSessionCompact2 obj) {
					stmt.bindLong(col, obj.getId());
				}
				
				@Override
				public void bindParameters(SQLiteStatement stmt, EventSessionCompact2 obj, String[] columns,
						String primaryKeyColumn, TurboPersister.StatementExecutionMode executionMode) {
					// Version and id are bound without null checks, so every saved session needs
					// both. Dated is stored as LocalDate.toString() text in yyyy-MM-dd form.
					int col = 1;
					stmt.bindLong(col++, obj.getVersion().getTime());
					stmt.bindLong(col++, obj.getDeleted() ? 1 : 0);
					if (obj.getEventName() != null) stmt.bindString(col++, obj.getEventName()); else stmt.bindNull(col++);
					if (obj.getSessionName() != null) stmt.bindString(col++, obj.getSessionName()); else stmt.bindNull(col++);
					if (obj.getDated() != null) stmt.bindString(col++, obj.getDated().toString()); else stmt.bindNull(col++);
					stmt.bindString(col++, obj.getCommaSeparatedMembers());
					if (obj.getGhId() != null) stmt.bindLong(col++, obj.getGhId()); else stmt.bindNull(col++);
					stmt.bindLong(col++, obj.getId());
				}
			}
			try (TurboPersister<EventSessionCompact2> tp = new TurboPersister<>(userDatabaseWrapper, "EventSession2", columns, "id", new MyBinder())) {
				for (EventSessionCompact2 obj : ess) tp.persist(obj, false);
				userDatabaseWrapper.usetTransactionSuccessful();
			}
		} finally {
			userDatabaseWrapper.uendTransaction();
		}
	}

	/**
	 * The caller owns the returned cursor and must close it; a null date lists every non-deleted
	 * session.
	 */
	public static Cursor createCursorOnEventSessions(SQLiteUserDatabaseWrapper userDatabaseWrapper, 
		LocalDate date) {
		List<String> parameters = new ArrayList<>();
		StringBuilder extraConditions = new StringBuilder();
		String sql;
		if (date != null) {
			// The date is compared as text, so this matches only the LocalDate.toString() form
			// that saveEventSessions writes.
			extraConditions.append(" and es.dated = ? ");
			parameters.add(date.toString());
		}
		// rowid is exposed as _id, the name Android cursor adapters expect. The left join keeps
		// sessions with no matching region and leaves their displayName null. The subquery counts
		// each member once, however many attendance rows they have.
		sql = "select es.rowid _id, es.eventName, es.sessionName, es.dated, gh.displayName, " +
	          "\t\t(select count(distinct member_id) from EventSessionAttendance esa where esa.session_id = es.id) as numDistinctAttendees, " +
	          "\t\tes.id " +
	          "from EventSession2 es " +
	          "left outer join GeoHierarchy gh on gh.id = es.gh_id " +
	          "where (es.deleted is null or es.deleted = 0) " +
	          extraConditions +
	          "order by es.dated, es.eventName, es.sessionName ";
		return userDatabaseWrapper.urawQuery(sql, parameters.toArray(new String[parameters.size()]));
	}

	/**
	 * Maps the current row by the positions selected in createCursorOnEventSessions: 0 is the
	 * rowid, 4 the region display name and 6 the session id. It does not move the cursor.
	 */
	public static EventSessionsHeader readCurrentRowxx(Cursor cursor) {
		EventSessionsHeader row = new EventSessionsHeader();
		if (!cursor.isNull(0)) row.setRownum(cursor.getLong(0));
		if (!cursor.isNull(1)) row.setEventName(cursor.getString(1));
		if (!cursor.isNull(2)) row.setSessionName(cursor.getString(2));
		if (!cursor.isNull(3)) row.setDate(EventSessionCompact2.fmt.parseLocalDate(cursor.getString(3)));
		if (!cursor.isNull(4)) row.setGhDisplayName(cursor.getString(4));
		if (!cursor.isNull(5)) row.setNumDistinctAttendees(cursor.getInt(5));
		if (!cursor.isNull(6)) row.setEventId(cursor.getLong(6));
		return row;
	}

	/**
	 * Deletes every event session row, outside any transaction.
	 */
	public static void truncateData(SQLiteUserDatabaseWrapper userDatabaseWrapper) {
		userDatabaseWrapper.uexecSQL("DELETE From EventSession2");
	}
}
