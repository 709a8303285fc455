/*
 * Stores and navigates a tree of geographic regions in the GeoHierarchy table, where each row
 * points to its parent through parent_id. Lookups by id go through findGeoHierarchyById, which the
 * ancestor walk and the coverage check call once per level. The child search instead recurses
 * downward with one query per node. The columns array fixes the index order that fromCursor reads.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GeoHierarchyRepository {

	private static final String columns[] = new String[] {
		"id",
		"version",
		"deleted",
		"name",
		"code",
		"geoLevel",
		"displayName",
		"internalName",
		"parent_id",
	};

	private static GeoHierarchy fromCursor(Cursor cursor) {
		GeoHierarchy obj = new GeoHierarchy();
		int col = 0;
		if (!cursor.isNull(col)) obj.setId(cursor.getLong(col));
		col ++;
		if (!cursor.isNull(col)) obj.setVersion(new java.sql.Timestamp(cursor.getLong(col)));
		col ++;
		if (!cursor.isNull(col)) obj.setDeleted((cursor.getInt(col) > 0) ? true : false);
		col ++;
		if (!cursor.isNull(col)) obj.setName(cursor.getString(col));
		col ++;
		if (!cursor.isNull(col)) obj.setCode(cursor.getString(col));
		col ++;
		if (!cursor.isNull(col)) obj.setGeoLevel(cursor.getInt(col));
		col ++;
		if (!cursor.isNull(col)) obj.setDisplayName(cursor.getString(col));
		col ++;
		if (!cursor.isNull(col)) obj.setInternalName(cursor.getString(col));
		col ++;
		if (!cursor.isNull(col)) obj.setParent_id(cursor.getLong(col));
		col ++;
		return obj;
	}
	
	public static VersionNumericIdPair getLastGeoHierarchyVersion(SQLiteUserDatabaseWrapper userDatabaseWrapper) {
		return DBGenericCommon.selectLastVersionNumericId(userDatabaseWrapper, "GeoHierarchy");
	}

	/**
	 * Returns the first row with this id, or null. The id is unboxed for Long.toString, so it must
	 * not be null.
	 */
	public static GeoHierarchy findGeoHierarchyById(SQLiteUserDatabaseWrapper userDatabaseWrapper, Long id) {
		Cursor cursor = null;
		try {
			cursor = userDatabaseWrapper.uquery("GeoHierarchy", 
					columns, 
					"id = ?", 
					new String[] { Long.toString(id) }, 
					null, null, null);
			while (cursor.moveToNext()) {
				return fromCursor(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Climbs from ghId through parent_id, collecting at most maxLevel regions, or all of them when
	 * maxLevel is negative. It stops early at a null parent or a missing row, then reverses the
	 * list so the topmost region comes first. Example: for the chain C to B to A with maxLevel 2,
	 * it fetches C and B and returns [B, C]; with -1 it returns [A, B, C].
	 */
	public static List<GeoHierarchy> findParentGhTreeByChildId(SQLiteUserDatabaseWrapper userDatabaseWrapper, 
		Long ghId, int maxLevel) {
		List<GeoHierarchy> list = new ArrayList<>();
		GeoHierarchy temp;
		for (int i = 0; (i < maxLevel || maxLevel < 0) && ghId != null; i ++) {
			temp = findGeoHierarchyById(userDatabaseWrapper, ghId);
			if (temp == null) break;
			list.add(temp);
			ghId = temp.getParent_id();
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * Works depth first over non-deleted children in displayName order. A child whose geoLevel is
	 * at least maxlevel is added; otherwise it is replaced by its own qualifying descendants, so
	 * branches that end above maxlevel add nothing. Each level keeps its cursor open while the
	 * next level is queried.
	 */
	@Deprecated
	public static List<GeoHierarchy> findChildGeoHierarchiesByParentId(SQLiteUserDatabaseWrapper userDatabaseWrapper,
		Long parent_id, int maxlevel) {
		List<GeoHierarchy> regions = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = userDatabaseWrapper.uquery("GeoHierarchy", 
				columns,
				"parent_id = ? and (deleted is null or deleted = 0)", 
				new String[] { Long.toString(parent_id) },
				null, null, "displayName"); 
			
			while (cursor.moveToNext()) {
				GeoHierarchy region = fromCursor(cursor);
				if (region.getGeoLevel() >= maxlevel) {
					regions.add(region);
				} else {
					regions.addAll(findChildGeoHierarchiesByParentId(userDatabaseWrapper, region.getId(), maxlevel));
				}
				
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return(regions);
	}
	
	/**
	 * Returns true when testRegion is searchTarget or one of its ancestors, comparing by id one
	 * level at a time. Example: with target A and the chain C to B to A, it compares C, then B,
	 * then A, and returns true.
	 */
	public static boolean checkGeoCoverage(SQLiteUserDatabaseWrapper userDatabaseWrapper, GeoHierarchy searchTarget, GeoHierarchy testRegion) {
		if (Objects.equals(searchTarget.getId(), testRegion.getId())) return true;
		else if (testRegion.getParent_id() != null) {
			// If a parent id has no row, the lookup yields null and the climb ends without coverage.
			GeoHierarchy parent = findGeoHierarchyById(userDatabaseWrapper, testRegion.getParent_id());
			return parent != null && checkGeoCoverage(userDatabaseWrapper, searchTarget, parent); 
		} else {
			return false;
		}
	}

	/**
	 * Follows the same batch pattern as saveExchangeRates: an id lookup for each region feeds
	 * persist, and one transaction covers the whole array.
	 */
	public static void saveGeoHierarchies(SQLiteUserDatabaseWrapper userDatabaseWrapper, GeoHierarchy[] ghs) {
		userDatabaseWrapper.ubeginTransaction();
		try {
			for (GeoHierarchy gh : ghs) {
				String existingId = DBGenericCommon.selectScalarString(userDatabaseWrapper,
					"SELECT id FROM GeoHierarchy WHERE id = ?",
					new String[] { Long.toString(gh.getId()) });
				ContentValues values = new ContentValues();
				values.put("id", gh.getId());
				values.put("version", (gh.getVersion() != null) ? gh.getVersion().getTime() : null);
				values.put("deleted", gh.isDeleted());
				values.put("name", gh.getName());
				values.put("code", gh.getCode());
				values.put("geoLevel", gh.getGeoLevel());
				values.put("displayName", gh.getDisplayName());
				values.put("internalName", gh.getInternalName());
				values.put("parent_id", gh.getParent_id());
				DBGenericCommon.persist(userDatabaseWrapper, "GeoHierarchy", values, existingId);
			}
			userDatabaseWrapper.usetTransactionSuccessful();
		} finally {
			userDatabaseWrapper.uendTransaction();
		}
	}
}
