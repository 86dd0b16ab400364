/*
 * Shared access point to the local SQLite store. getInstance builds the helper from the first
 * caller's context and opens the writable database once. Each method asks MySQLiteHelper for an
 * SQL string, then runs it with execSQL or rawQuery on that database. Reads walk the cursor from
 * the first row and close it before returning. Most writes let SQL errors propagate, but
 * addVehicle and updateNoticeAlert drop them.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

public class MySQLiteDataSource {

	private static MySQLiteDataSource dataSource;
    private MySQLiteHelper dbHelper;

    /**
     * Later calls return the same instance and ignore their context.
     */
    public static MySQLiteDataSource getInstance(Context context){
		if (MySQLiteDataSource.dataSource != null)
			return MySQLiteDataSource.dataSource;
		else{
			MySQLiteDataSource.dataSource = new MySQLiteDataSource(context);
			MySQLiteDataSource.dataSource.open();
			return MySQLiteDataSource.dataSource;
		}
    }
    
    private MySQLiteDataSource(Context context) {
        this.dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Throws SQLException if the database cannot be opened for writing; getInstance calls it once.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    private SQLiteDatabase database;
	
	/**
	 * Errors are swallowed, so a row clashing on the UNIQUE nopol or imei columns is dropped
	 * silently. The card number is stored in the +62 form, the form the list loads it in.
	 */
	public void addVehicle(VehicleItem item){
		item.cardNo = VehicleData.international(item.cardNo);
		try{
			String sql = this.dbHelper.addVehicle(item);
	       this.database.execSQL(sql);
		}catch (Exception e) {
		}
	}

	/**
	 * The row is found by the old card number as given; only the new number is converted to the
	 * +62 form.
	 */
	public void updateVehicle(String cardno, VehicleItem item){
		item.cardNo = VehicleData.international(item.cardNo);
		String sql = this.dbHelper.updateVehicle(cardno, item);
       this.database.execSQL(sql);
	}

	/**
	 * Sets the address on every location row with exactly these coordinates.
	 */
	public void updateAddress(double latitude, double longitude, String address){
		String sql = this.dbHelper.updateLocation(latitude, longitude, address);
       this.database.execSQL(sql);
	}

	public void updateAlert(String nopol, int alert, long date){
		String sql = this.dbHelper.updateAlert(nopol, alert, date);
       this.database.execSQL(sql);
	}

	/**
	 * Stores an alert notice; errors are ignored.
	 * 
	 * @param nopol Vehicle plate number
	 * @param type Alert type
	 * @param date Alert time
	 * @param desc Message
	 */
	public void updateNoticeAlert(String nopol, int type, long date, String desc){
		try {
			String sql = this.dbHelper.addNoticeAlert(nopol, type, date, desc);
	       this.database.execSQL(sql);
		} catch (Exception e) {}
	}

	public void updateGeofence(String nopol, double radius, long date){
		String sql = this.dbHelper.updateGeofence(nopol, radius, date);
       this.database.execSQL(sql);
	}
	
	/**
	 * Inserts only if no row for this plate has the same date and time, so a repeated report is
	 * stored once.
	 */
	public void addLocation(VehicleItem item, int updatedate, int updatetime, String sms){
		String sql = this.dbHelper.isLocationValidTime(item, updatedate, updatetime);
		Cursor cursor = this.database.rawQuery(sql, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			cursor.close();
		}else{
			cursor.close();
			
			sql =  this.dbHelper.addLocation(item, updatedate, updatetime, sms);
	       this.database.execSQL(sql);
		}
	}

	/**
	 * True when no vehicle row has this imei; addVehicle fills that column from ownerLogin.
	 */
	public boolean isEmpty(String imei){
		boolean res = true;

		String sql = this.dbHelper.getByImei(imei);
		Cursor cursor = this.database.rawQuery(sql, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			res = false;
		}
		cursor.close();

		return res;
	}

	/**
	 * Returns the address of one row that matches the exact coordinates, or an empty string when
	 * none matches.
	 */
	public String getLocationByLatLng(double lat, double lng){
		String res = "";

		String sql =  this.dbHelper.getLocation(lat, lng);
		Cursor cursor = this.database.rawQuery(sql, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			res = cursor.getString(0);
			cursor.close();
		}else{
			cursor.close();
			res = "";
		}

		return res;
	}
	
	/**
	 * The query keeps only the newest row for the plate, so the callback runs at most once and
	 * receives the cursor at that row.
	 */
	public void getLocation(VehicleItem item, MySQLiteInterface callback){
		String sql =  this.dbHelper.getLocation(item.nopol);
		Cursor cursor = this.database.rawQuery(sql, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			callback.updateLocation(item, cursor);
			
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Columns are read by position in the helper's select order (nopol, type, time, desc), and the
	 * list comes back newest first.
	 */
	public List<VehicleAlert> getNoticeAlert(String nopol, boolean moving, boolean geofence){
		String sql =  this.dbHelper.getNoticeAlert(nopol, moving, geofence);
		Cursor cursor = this.database.rawQuery(sql, null);
		
		List<VehicleAlert> res = new LinkedList<VehicleAlert>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VehicleAlert data = new VehicleAlert();
			data.nopol = cursor.getString(0);
			data.type = cursor.getInt(1);
			data.date = cursor.getLong(2);
			data.desc = cursor.getString(3);
			
			res.add(data);
			cursor.moveToNext();
		}
		cursor.close();
		
		return res;
	}
}
