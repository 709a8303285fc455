/*
 * Reads and writes Warehouse rows together with their user links in Warehouse_systemuser. Each
 * finder selects the shared columns array and maps rows through fromCursor, which runs a second
 * query per warehouse to load its users in charge. Saving looks up an existing id, hands the
 * values to persist, then rebuilds that warehouse's link rows. Every finder excludes rows whose
 * deleted flag is set, and WarehouseFilter carries the optional criteria for findWarehouses.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.Warehouse;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WarehouseRepository extends DBGenericCommon{
	/**
	 * fromCursor reads by position in this order, with id at index 6; any change here must be
	 * mirrored there.
	 */
	private static final String[] columns = {"version", "deleted", "warehouseType", "name", "phoneNumber1", "ghId", "id"};
	
	public static VersionSeqPair getLastWarehouseVersion(SQLiteUserDatabaseWrapper wrapper){
		return selectLastVersionSeq(wrapper, "Warehouse");
	}
	
	/**
	 * The cursor must already be on a row selected with the columns order; version is held as a
	 * long of epoch milliseconds and wrapped in a Timestamp.
	 */
	private static Warehouse fromCursor(SQLiteUserDatabaseWrapper wrapper, Cursor c){
		Warehouse warehouse = new Warehouse();
		if(!c.isNull(0)){ warehouse.setVersion(new Timestamp(c.getLong(0)));}
		if(!c.isNull(1)){ warehouse.setDeleted(c.getInt(1) > 0);}
		if(!c.isNull(2)){ warehouse.setWarehouseType(c.getString(2));}
		if(!c.isNull(3)){ warehouse.setName(c.getString(3));}
		if(!c.isNull(4)){ warehouse.setPhoneNumber1(c.getString(4));}
		if(!c.isNull(5)){ warehouse.setGhId(c.getLong(5));}
		if(!c.isNull(6)){ warehouse.setId(c.getString(6));}
		//extras
		warehouse.setUsersInCharge(readUsersInChargeByWarehouse(wrapper, warehouse.getId()));
		// Fails on every mapped row if the columns array changes length without the indexes above
		// being updated.
		if (6 != columns.length - 1){
			throw new IllegalStateException("WarehouseRepository -> Critical programming error detected! Column length do not match last index!");
		}
		return warehouse;
	}
	
	public static void saveWarehouses(SQLiteUserDatabaseWrapper wrapper, Warehouse[] warehouses){
		wrapper.ubeginTransaction();
		try{		
			for(Warehouse warehouse : warehouses){
				// The id found here, or null when no row has it, is handed to persist along with
				// the values.
				String warehouseId = selectScalarString(wrapper, "SELECT id FROM Warehouse WHERE id = ?", new String[]{warehouse.getId()});
				ContentValues values = createContentValuesFromBaseObject(warehouse);
				values.put("warehouseType", warehouse.getWarehouseType());
				values.put("name", warehouse.getName());
				values.put("phoneNumber1", warehouse.getPhoneNumber1());
				values.put("ghId", warehouse.getGhId());
				persist(wrapper, "Warehouse", values, warehouseId);
				// Existing links are deleted and then re-inserted, so the list replaces what was
				// stored; a null list leaves the warehouse with no links.
				wrapper.udelete("Warehouse_systemuser", "warehouse_id = ?", new String[]{warehouse.getId()});
				List<String> usersInCharge = warehouse.getUsersInCharge();
				if (null != usersInCharge){
					for (int j = 0; j < usersInCharge.size(); j++){
						saveUsersInCharge(wrapper, warehouse.getId(), usersInCharge.get(j));
					}
				}
			}
			wrapper.usetTransactionSuccessful();
		}finally{
			wrapper.uendTransaction();
		}
	}
	
	protected static List<String> readUsersInChargeByWarehouse(SQLiteUserDatabaseWrapper wrapper, String warehouseId){
		List<String> usersInCharge = new ArrayList<String>();
		String[] columns = {"usersInCharge_id"}; 
		
		Cursor c = null;		
		try{
			c = wrapper.uquery("Warehouse_systemuser", columns, "warehouse_id = ?", new String[] { warehouseId }, null, null, null);
			while (c.moveToNext()) {
				if (!c.isNull(0)){
					usersInCharge.add(c.getString(0));
			    }
			}
		}finally{
			if (null != c){
				c.close();
			}
		}
		return usersInCharge;
	}
	
	/**
	 * Pairs with a null id are skipped. Its transaction runs nested inside the one opened by
	 * saveWarehouses.
	 */
	private static void saveUsersInCharge(SQLiteUserDatabaseWrapper wrapper, String warehouseId, String userInChargeId) {
		if (warehouseId == null || userInChargeId == null){
			return;
		}
		wrapper.ubeginTransaction();
		try{
			ContentValues values = new ContentValues();
			values.put("warehouse_id", warehouseId);
			values.put("usersInCharge_id", userInChargeId);
			persist(wrapper, "Warehouse_systemuser", values, null);
			wrapper.usetTransactionSuccessful();
		}finally{
			wrapper.uendTransaction();
		}
	}

	public static List<Warehouse> findWarehousesByNameAndType(SQLiteUserDatabaseWrapper wrapper, String name, String type){
		List<Warehouse> warehouses = new ArrayList<>();
		// Name matches ignoring case, while type must match exactly.
		String whereClause = "name = ? COLLATE NOCASE and warehouseType = ? and (deleted is null or deleted = 0) ";
		String[] args = new String[]{name, type};
		try (Cursor c = wrapper.uquery("Warehouse", columns, whereClause, args, null, null, null);){
			while (c.moveToNext()){
				warehouses.add(fromCursor(wrapper, c));
			}
		}
		return warehouses;
	}
	
	public static Warehouse findWarehouseById(SQLiteUserDatabaseWrapper wrapper, String warehouseId){
		String whereClause = "id = ? and (deleted is null or deleted = 0) ";
		String[] args = new String[]{warehouseId};
		try (Cursor c = wrapper.uquery("Warehouse", columns, whereClause, args, null, null, null);){
			// Only the first matching row is returned; null when none match or the row is deleted.
			if (c.moveToNext()){
				return fromCursor(wrapper, c);
			}
		}
		return null;
	}
	
	/**
	 * The inner join leaves out warehouses whose ghId has no GeoHierarchy row. Blank filter fields
	 * add no condition, and the name is matched anywhere in the text.
	 */
	public static List<Warehouse> findWarehouses(SQLiteUserDatabaseWrapper wrapper, WarehouseFilter filter){
		List<Warehouse> warehouses = new ArrayList<>();
		
		List<String> tmpArgs = new ArrayList<>();
		String sqlWhereClause = "";
		
		if (null != filter){
			if (StringUtils.isNotBlank(filter.getName())){
				sqlWhereClause += "w.name LIKE ? ";
				tmpArgs.add("%" + filter.getName() + "%");
			}
			
			if (StringUtils.isNotBlank(filter.getWarehouseType())){
				if (sqlWhereClause.length() > 0){
					sqlWhereClause += "AND ";
				}
				sqlWhereClause += "w.warehouseType = ? ";//exact match
				tmpArgs.add(filter.getWarehouseType());
			}
			
			if (StringUtils.isNotBlank(filter.getGhCode())){
				if (sqlWhereClause.length() > 0){
					sqlWhereClause += "AND ";
				}
				// With ghCode "a.b" this matches codes "a.b" and "a.b.c" but not "a.bc", because
				// the pattern requires a dot after the prefix.
				sqlWhereClause += "(gh.code = ? or gh.code like (? || '.%')) ";//like expression to allow hierarchical searches like floresta.*
				tmpArgs.add(filter.getGhCode());
				tmpArgs.add(filter.getGhCode());
			}
		}
		
		if (sqlWhereClause.length() > 0){
			sqlWhereClause += "AND ";
		}
		sqlWhereClause += "(w.deleted is null or w.deleted = 0) ";
		
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		for (int i=0; i < columns.length; i++){
			if (i > 0){
				sql.append(",");
			}
			sql.append("w.");
			sql.append(columns[i]);
		}
		sql.append(" ");
		sql.append("from Warehouse w inner join GeoHierarchy gh on gh.id = w.ghId ");
		// Always true, since the deleted condition was appended above.
		if (sqlWhereClause.length() > 0){
			sql.append("where ");
		}
		sql.append(sqlWhereClause);
		sql.append("order by w.name");
		try (Cursor c = wrapper.urawQuery(sql.toString(), tmpArgs.toArray(new String[tmpArgs.size()]));){
			while (c.moveToNext()){
				warehouses.add(fromCursor(wrapper, c));
			}
		}
		return warehouses;
	}
	
	/**
	 * Clears both tables, so no links are left pointing at removed warehouses.
	 */
	public static void truncateData(SQLiteUserDatabaseWrapper wrapper){
		wrapper.uexecSQL("DELETE From Warehouse");
		wrapper.uexecSQL("DELETE From Warehouse_systemuser");
	}
	
	/**
	 * Holds the optional criteria for findWarehouses; a null or blank field is ignored.
	 */
	public static class WarehouseFilter{
		private String name;
		private String warehouseType;
		private String ghCode;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getWarehouseType() {
			return warehouseType;
		}
		public void setWarehouseType(String warehouseType) {
			this.warehouseType = warehouseType;
		}
		public String getGhCode(){
			return ghCode;
		}
		public void setGhCode(String ghCode) {
			this.ghCode = ghCode;
		}
	}
}
