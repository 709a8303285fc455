/*
 * Reads and writes the RRC2TaskDefinition table through static methods on
 * SQLiteUserDatabaseWrapper. The shared columns array fixes the column order for both directions:
 * fromCursor reads rows by index in that order, and saveRRC2TaskDefinitions binds values by
 * position in the same order. fromCursor also counts RRC2FormInstance rows for each task to derive
 * a pending-sync flag, which findTaskStatisticsByMemberIds then uses to sort tasks into open,
 * closed and sync-pending counts. findBeneficiaryIdsBy is separate from the task mapping: it
 * builds a raw SQL search over Beneficiary whose optional filters can use task and form-instance
 * data.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;

import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.RRC2TaskStatus2;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskCategory;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskDefinitionCompact2;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.StringUtils;

public class RRC2TaskDefinitionRepository {

	/**
	 * Filled by findTaskStatisticsByMemberIds. Open, closed and sync-pending counts split the
	 * tasks one way, and NotVisited, Visited and Cancelled counts split them again by status
	 * alone, so each task is counted once in each group.
	 */
	public static class RRC2TaskStatistics {
		public int numOpenTasks = 0;
		public int numClosedTasks = 0;
		public int numSyncPendingTasks = 0;
		/**
		 * Latest lastUpdateDate among Visited tasks. It is null here, but
		 * findTaskStatisticsByMemberIds starts it at the epoch, so it stays at the epoch when no
		 * task is Visited.
		 */
		public Date maxLastUpdateDate;
		public int numNotVisitedTasks = 0;
		public int numVisitedTasks = 0;
		public int numCancelledTasks = 0;
	}

	/**
	 * The order here is a contract. fromCursor reads indexes 0 to 9 and the binder in
	 * saveRRC2TaskDefinitions binds positions 1 to 10 in this same order, with id last. Both throw
	 * IllegalStateException unless there are exactly 10 entries.
	 */
	private static final String[] columns = new String[] {
			"creationDate", "version", "deleted", "member_id", "formDefinition_formId", "description",
			"status", "lastUpdateDate", "extData", "id"
	};


	/**
	 * Delegates to DBGenericCommon, passing this table's name and "id" as its numeric id column.
	 */
	public static VersionNumericIdPair getLastRRC2TaskDefinitionVersion(SQLiteUserDatabaseWrapper databaseWrapper) {
		return DBGenericCommon.selectLastVersionNumericId(databaseWrapper, "RRC2TaskDefinition", "id");
	}

	/**
	 * Removes every row but keeps the table and its indexes.
	 */
	public static void truncateData(SQLiteUserDatabaseWrapper dbHandle) {
		dbHandle.uexecSQL("DELETE From RRC2TaskDefinition");
	}

	/**
	 * includeIdIndex lets the id index survive while the other indexes are dropped. The create
	 * side is split the same way, so each set can be rebuilt separately. IF EXISTS makes repeated
	 * calls harmless.
	 */
	public static void dropRRC2TaskDefinitionIndexes(SQLiteUserDatabaseWrapper dbWrapper, boolean includeIdIndex) {
		dbWrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_RRC2TaskDefinition_version_id]");
		dbWrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_RRC2TaskDefinition_memberId]");
		dbWrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_RRC2TaskDefinition_status]");
		dbWrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_RRC2TaskDefinition_deleted_status]");
		
		if(includeIdIndex) {
			dbWrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_RRC2TaskDefinition_id]");
		}
	}

	/**
	 * IF NOT EXISTS makes this safe to call when the index is already present.
	 */
	public static void createRRC2TaskDefinitionIdIndexes(SQLiteUserDatabaseWrapper dbWrapper) {		
		dbWrapper.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_RRC2TaskDefinition_id] ON RRC2TaskDefinition (id)");
	}
	
	
	public static void createRRC2TaskDefinitionIndexes(SQLiteUserDatabaseWrapper dbWrapper) {
		dbWrapper.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_RRC2TaskDefinition_version_id] ON RRC2TaskDefinition (version, id)");
		dbWrapper.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_RRC2TaskDefinition_memberId] ON RRC2TaskDefinition (member_id)");
		dbWrapper.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_RRC2TaskDefinition_status] ON [RRC2TaskDefinition] (status)");
		dbWrapper.uexecSQL("CREATE INDEX IF NOT EXISTS [IDX_RRC2TaskDefinition_deleted_status] ON RRC2TaskDefinition (deleted, status)");
	}


	/**
	 * Searches for RRC2 task definitions based on member IDs
	 *
	 * @param databaseWrapper
	 * @param memberUUIDs associated member UUIDs
	 * @return task definitions associated with the given members; never null
	 */
	public static List<RRC2TaskDefinitionCompact2> findTasksAssociatedByMemberIds(SQLiteUserDatabaseWrapper databaseWrapper, String[] memberUUIDs) {
		// Emits one placeholder per UUID, and the UUIDs are bound as arguments rather than
		// concatenated into the SQL. memberUUIDs must not be null, because its length is read.
		String whereClause = "member_id in (" + DBGenericCommon.buildArgumentHolderForInQuery(memberUUIDs.length) + ")";

		List<RRC2TaskDefinitionCompact2> result = new ArrayList<>();
		// No ordering is requested. fromCursor runs one or two extra count queries per row, so
		// cost grows with the number of matching tasks.
		try (Cursor cursor = databaseWrapper.uquery("RRC2TaskDefinition", columns, whereClause, memberUUIDs, null, null, null)) {
			while (cursor.moveToNext()) {
				result.add(fromCursor(databaseWrapper, cursor));
			}
		}
		return result;
	}

	public static RRC2TaskStatistics findTaskStatisticsByMemberIds(SQLiteUserDatabaseWrapper databaseWrapper, String[] memberUUIDs) {
		List<RRC2TaskDefinitionCompact2> assignedTaskDefinitions = findTasksAssociatedByMemberIds(databaseWrapper, memberUUIDs);

		RRC2TaskStatistics statistics = new RRC2TaskStatistics();
		// Starting at the epoch lets the first Visited task's date win the comparison. Visited
		// tasks must have a non-null lastUpdateDate, because getTime is called on it.
		statistics.maxLastUpdateDate = new Date(0);
		statistics.numOpenTasks = 0;
		statistics.numClosedTasks = 0;
		statistics.numSyncPendingTasks = 0;
		for (RRC2TaskDefinitionCompact2 next : assignedTaskDefinitions) {
			if(next.getStatus() == RRC2TaskStatus2.Visited && next.getLastUpdateDate().getTime() > statistics.maxLastUpdateDate.getTime()) {
				statistics.maxLastUpdateDate = next.getLastUpdateDate();
			}

			// Pending sync takes precedence over status. For example, a Visited task that still
			// has a non-uploaded form instance counts as sync-pending, not closed.
			if(next.getPendingSync()) {
				statistics.numSyncPendingTasks++;
			} else if(next.getStatus().isOpen()) {
				statistics.numOpenTasks++;
			} else {
				statistics.numClosedTasks++;
			}

			// This status split is independent of the sync split above. Any status other than
			// these three aborts the whole computation.
			switch (next.getStatus()) {
				case NotVisited:
					statistics.numNotVisitedTasks++;
					break;
				case Visited:
					statistics.numVisitedTasks++;
					break;
				case Cancelled:
					statistics.numCancelledTasks++;
					break;
				default:
					throw new IllegalStateException("Unknown task state " + next.getStatus());
			}
		}
		return statistics;
	}

	public static List<RRC2TaskDefinitionCompact2> findOpenTasksByMemberIdOrderByIdDesc(SQLiteUserDatabaseWrapper databaseWrapper, String memberUUID) {
		// The NotVisited index is written into the SQL as a literal, and only the member id is
		// bound. Results are ordered newest id first.
		String whereClause = "member_id = ? and status = " + RRC2TaskStatus2.NotVisited.getIndex() ;
		String[] whereArgs = new String[] {
				memberUUID
		};

		List<RRC2TaskDefinitionCompact2> result = new ArrayList<>();
		try (Cursor cursor = databaseWrapper.uquery("RRC2TaskDefinition", columns, whereClause, whereArgs, null, null, "id desc")) {
			while (cursor.moveToNext()) {
				result.add(fromCursor(databaseWrapper, cursor));
			}
		}
		return result;
	}

	/**
	 * Returns at most 100 beneficiary ids, ordered by fullName. Every filter is optional and
	 * joined with AND. Arguments are appended to whereArgsList in exactly the order their ?
	 * placeholders appear in the clause.
	 */
	public static List<String> findBeneficiaryIdsBy(SQLiteUserDatabaseWrapper dbWrapper, Location currentLocation, String terms, RRC2TaskCategory category, String beneficiaryType) {
		ArrayList<String> result = new ArrayList<>();

		StringBuilder whereClause = new StringBuilder();
		List<String> whereArgsList = new ArrayList<>();

		// This base clause is always present, so each later length check always adds AND. It keeps
		// non-deleted beneficiaries that either have a primaryContactUUID or have neither a
		// primaryContactUUID nor a familyUUID.
		whereClause.append(" (b.primaryContactUUID is not null OR (b.primaryContactUUID is null AND b.familyUUID is null)) ");
		whereClause.append(" AND (b.deleted = 0) ");

		// SQLite's INDEXED BY forces this index, and the statement fails to prepare if the named
		// index does not exist.
		String usedIndex = " INDEXED BY [IDX_Beneficiary_fullname] ";

		if(currentLocation != null && currentLocation.latitude != null && currentLocation.longitude != null) {
			// we're limiting our search to only within the preconfigured radius
			if(currentLocation.locationAccuracy == null) {
				// This changes the caller's Location object, so the 100-meter default persists
				// after this call.
				currentLocation.locationAccuracy = 100f;
			}

			int configuredRadius = ClientSettingRepository.getClientSettingAsInteger(dbWrapper.getAppDB(), "search_by_gps_accuracy_radius_in_meters", 200);
			// Example: with the default radius of 200 and an accuracy of 100, the bounding-box
			// distance is 200 + 100 * 2.0 = 400.
			LocationHelper.GeoBoundingBox boundingBox = LocationHelper.getBoundingBox(currentLocation.latitude, currentLocation.longitude, configuredRadius + (currentLocation.locationAccuracy * 2.0));

			if(whereClause.length() > 0) {
				whereClause.append(" AND ");
			}

			// The four bound values follow the placeholder order: min latitude, max latitude, min
			// longitude, max longitude. The index hint then switches to the lat/lon variant.
			whereClause.append(" (b.latitude between ? and ? and b.longitude between ? and ?) ");
			whereArgsList.add(Double.toString(boundingBox.minLatitude));
			whereArgsList.add(Double.toString(boundingBox.maxLatitude));
			whereArgsList.add(Double.toString(boundingBox.minLongitude));
			whereArgsList.add(Double.toString(boundingBox.maxLongitude));

			usedIndex = " INDEXED BY [IDX_Beneficiary_fullnameLatlon] ";
		}

		if(StringUtils.isNotBlank(terms)) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}

			whereClause.append(" (");
			whereClause.append("b.shortCode = ? OR b.iqId = ? OR b.fullName like ? OR b.phoneNumberE164 like ? ");
			whereClause.append("OR b.customSearchableField1 like ? OR b.customSearchableField2 like ? OR b.customSearchableField3 like ? OR b.customSearchableField4 like ? ");
			whereClause.append("OR exists (select id from beneficiary b2 where b2.familyUUID = b.id and b2.deleted = 0 and b2.fullName like ? ) ");
			whereClause.append(") ");

			// Runs of whitespace become wildcards. For example, "john  smith" becomes
			// "%john%smith%", which also matches names with text between the words. shortCode and
			// iqId are compared exactly against the raw terms.
			String likePattern = '%' + terms.replaceAll("\\s+", "%") + '%';

			// There are nine placeholders: two take the raw terms and seven take the like pattern,
			// in clause order.
			whereArgsList.add(terms);
			whereArgsList.add(terms);
			whereArgsList.add(likePattern);
			whereArgsList.add(likePattern);
			whereArgsList.add(likePattern);
			whereArgsList.add(likePattern);
			whereArgsList.add(likePattern);
			whereArgsList.add(likePattern);
			whereArgsList.add( likePattern);
		}

		// A null category or All adds no filter. Any category other than NotVisited or Visited
		// reaches the default branch and throws.
		if (category != null && category != RRC2TaskCategory.All) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}

			switch (category) {
				case NotVisited:
					// we're checking that a member of the beneficiary group has a NotVisited task without any form instance
					whereClause.append("\n");
					// The left join combined with "associatedTask_id is null" keeps only tasks
					// that have no form instance at all. Only non-deleted tasks of non-deleted
					// group members whose familyUUID points at b count.
					whereClause.append("exists (select td.id from RRC2TaskDefinition td ");
					whereClause.append("\n        inner join beneficiary b2 on td.member_id = b2.id and b2.deleted = 0 ");
					whereClause.append("\n        left outer join RRC2FormInstance rfi on rfi.associatedTask_id = td.id ");
					whereClause.append("\n        where ");
					whereClause.append("\n             b2.familyUUID = b.id ");
					whereClause.append("\n             and rfi.associatedTask_id is null ");
					whereClause.append("\n             and td.deleted = 0 and td.status = ").append(RRC2TaskStatus2.NotVisited.getIndex()).append(" ");
					whereClause.append("\n        )");

					break;
				case Visited:
					// we're checking that record of the beneficiary group has closed tasks associated with the beneficiary
					// we're also checking that the record does not have any open tasks - even one is enough to exclude the record form search result
					whereClause.append("\n");
					whereClause.append("(");
						// The group qualifies only if some member has a Visited or Cancelled task
						// and no member has a NotVisited task without a form instance. A
						// NotVisited task that already has a form instance does not exclude the
						// group.
						whereClause.append("\nexists (select td.id from RRC2TaskDefinition td ");
						whereClause.append("\n        inner join beneficiary b2 on td.member_id = b2.id and b2.deleted = 0 ");
						whereClause.append("\n        where ");
						whereClause.append("\n             b2.familyUUID = b.id ");
						whereClause.append("\n             and td.deleted = 0 and td.status in (").append(RRC2TaskStatus2.Visited.getIndex()).append(",")
								.append(RRC2TaskStatus2.Cancelled.getIndex()).append(")");
						whereClause.append("\n        )");
						whereClause.append("\nand not exists (select td.id from RRC2TaskDefinition td ");
						whereClause.append("\n        inner join beneficiary b2 on td.member_id = b2.id and b2.deleted = 0 ");
						whereClause.append("\n        left outer join RRC2FormInstance rfi on rfi.associatedTask_id = td.id ");
						whereClause.append("\n        where ");
						whereClause.append("\n             b2.familyUUID = b.id ");
						whereClause.append("\n             and rfi.associatedTask_id is null ");
						whereClause.append("\n             and td.deleted = 0 and td.status = ").append(RRC2TaskStatus2.NotVisited.getIndex()).append(" ");
						whereClause.append("\n        )");
					whereClause.append("\n)");

					break;
				default:
					throw new IllegalStateException("We should not be here!");
			}
		}

		if (StringUtils.isNotBlank(beneficiaryType)) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			// Exact match on type, and its argument is always bound last.
			whereClause.append(" b.beneficiaryType = ? ");
			whereArgsList.add(beneficiaryType);
		}

		// Each clause fragment carries its own surrounding spaces, so the pieces are concatenated
		// without separators. The limit of 100 is fixed.
		String sql = "select b.id from Beneficiary b " + usedIndex + "where " + whereClause + "order by b.fullName " + "limit 100";

		try (Cursor cursor = dbWrapper.urawQuery(sql, whereArgsList.toArray(new String[whereArgsList.size()]))) {
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		}

		return result;
	}



	/**
	 * The cursor must be positioned on a row selected with the columns array, in that order.
	 * Columns that are null are left at the entity's defaults, and the pending-sync flag is then
	 * derived with extra queries.
	 */
	public static RRC2TaskDefinitionCompact2 fromCursor (SQLiteUserDatabaseWrapper dbHandle,Cursor cursor ){
		RRC2TaskDefinitionCompact2 entity = new RRC2TaskDefinitionCompact2();

		if (!cursor.isNull(0)) entity.setCreationDate(new Date(cursor.getLong(0))); 
		if (!cursor.isNull(1)) entity.setVersion(new Timestamp(cursor.getLong(1)));
		if (!cursor.isNull(2)) entity.setDeleted(cursor.getInt(2) > 0);
		if (!cursor.isNull(3)) entity.setMember_id(cursor.getString(3));
		if (!cursor.isNull(4)) entity.setFormDefinition_formId(cursor.getString(4));
		if (!cursor.isNull(5)) entity.setDescription(cursor.getString(5));
		if (!cursor.isNull(6)) entity.setStatus(RRC2TaskStatus2.byIndex((byte) cursor.getInt(6)));
		if (!cursor.isNull(7)) entity.setLastUpdateDate(new Date(cursor.getLong(7)));
		if (!cursor.isNull(8)) entity.setExtData(cursor.getString(8));
		if (!cursor.isNull(9)) entity.setId(cursor.getLong(9));

		// we're counting the un-uploaded instances for the given entity ID
		Long notUploadedCount = DBGenericCommon.selectScalarLong(dbHandle, "select count(*) from RRC2FormInstance rfi where rfi.uploaded = 0 and rfi.associatedTask_id = ?", new String[] { Long.toString(entity.getId()) });
		if(notUploadedCount != null && notUploadedCount > 0) {
			entity.setPendingSync(true);
		} else {
			Long uploadedInstanceCount = DBGenericCommon.selectScalarLong(dbHandle, "select count(*) from RRC2FormInstance rfi where rfi.uploaded = 1 and rfi.associatedTask_id = ?", new String[] { Long.toString(entity.getId()) });
			if(uploadedInstanceCount != null && uploadedInstanceCount > 0) {
				// if this task status, according to IQ, is NotVisited we'll compel the UI to display
				// the sync pending message but if the IQ status is flagged as a completed status then
				// we'll let it display the completed message
				if(entity.getStatus() == RRC2TaskStatus2.NotVisited) {
					entity.setPendingSync(true);
				} else {
					entity.setPendingSync(false);
				}
			} else {
				entity.setPendingSync(false);
			}
		}

		// Guards that columns still has 10 entries, matching the indexes 0 to 9 read above.
		if((columns.length - 1) != 9) {
			throw new IllegalStateException("RRC2TaskDefinitionRepository -> Critical programming error detected! Column length do not match last index!");
		}

		return entity;
	}

	/**
	 * Persists every definition in one transaction. forceReplace is passed straight to
	 * TurboPersister for each entity.
	 */
	public static void saveRRC2TaskDefinitions(SQLiteUserDatabaseWrapper databaseWrapper, RRC2TaskDefinitionCompact2[] definitions, boolean forceReplace) {

		databaseWrapper.ubeginTransaction();
		try {
			TurboPersister.StatementBinder<RRC2TaskDefinitionCompact2> binder = new TurboPersister.StatementBinder<RRC2TaskDefinitionCompact2>() {

				@Override
				public void bindPrimaryKey(SQLiteStatement statement, int index,
						RRC2TaskDefinitionCompact2 entity) {
					// The persister chooses the index at which the id is bound.
					statement.bindLong(index, entity.getId());
				}

				@Override
				public void bindParameters(SQLiteStatement statement, RRC2TaskDefinitionCompact2 entity, String[] columns ,final String primaryKeyColumn, TurboPersister.StatementExecutionMode mode) {
					// Positions follow the columns order. creationDate, version, member_id and
					// lastUpdateDate must be non-null. The other fields bind NULL explicitly when
					// absent.
					statement.bindLong( 1, entity.getCreationDate().getTime());
					statement.bindLong( 2, entity.getVersion().getTime());
					statement.bindLong( 3, entity.isDeleted()?1:0);
					statement.bindString( 4, entity.getMember_id());
					if(null != entity.getFormDefinition_formId())
						statement.bindString(5, entity.getFormDefinition_formId());
					else
						statement.bindNull(5);
					if(null != entity.getDescription())
						statement.bindString(6, entity.getDescription());
					else
						statement.bindNull(6);
					if(null != entity.getStatus())
						statement.bindLong(7, entity.getStatus().getIndex());
					else
						statement.bindNull(7);
					statement.bindLong( 8, entity.getLastUpdateDate().getTime());
					if(null != entity.getExtData())
						statement.bindString(9, entity.getExtData());
					else
						statement.bindNull(9);
					// id is bound at 10 because it is the last entry in columns.
					statement.bindLong( 10, entity.getId());

					// Same 10-column guard as in fromCursor, expressed against 11 bind positions.
					if( columns.length+1 != 11)
						throw new IllegalStateException("RRC2TaskDefinitionRepository.turboPersister -> Critical programming error detected! Column length do not match last index!");
				}

			};

			// The transaction is marked successful only after every persist returns. An exception
			// skips the mark, and the persister is still closed.
			try (TurboPersister<RRC2TaskDefinitionCompact2> persister = new TurboPersister<>(databaseWrapper, "RRC2TaskDefinition", columns, "id", binder)) {;
				for (RRC2TaskDefinitionCompact2 entity: definitions) {
					persister.persist(entity, forceReplace);
				}

				databaseWrapper.usetTransactionSuccessful();
			}
		}
		finally {

			// Always ends the transaction, so without the success mark none of the writes are
			// kept.
			databaseWrapper.uendTransaction();
		}
	}


}
