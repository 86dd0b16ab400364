/*
 * Creates the three tables of the local store and builds the SQL text for every query the data
 * source runs. Each builder formats values into a string with String.format, passing text through
 * escape so quotes inside values stay inside their literal. The builders return the text without
 * running it. Dates are stored as integers of the form YYYYMMDD and times as HHMMSS, so numeric
 * order matches time order.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lacakmobil.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 14;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
    	// Each table is created in its own try, so one failure, such as a table that already
    	// exists, is logged and the other tables are still created.
    	try{
        database.execSQL(TABLE_ALERT_CREATE);
    	}catch(Exception e){
    		Log.d("MySQLiteHelper", e.getMessage());
    }
    	try{
        database.execSQL(TABLE_LOCATION_CREATE);
    	}catch(Exception e){
    		Log.d("MySQLiteHelper", e.getMessage());
    }
    	try{
        database.execSQL(TABLE_VEHICLE_CREATE);
    	}catch(Exception e){
    		Log.d("MySQLiteHelper", e.getMessage());
    }
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // An upgrade reruns creation without dropping anything, so existing tables keep their old
        // columns and only missing tables are added.
        onCreate(database);
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private static final String TABLE_VEHICLE_CREATE =
		"CREATE TABLE vehicle (" +
			"id integer primary key autoincrement, " +
			"nopol varchar(16) UNIQUE, " +
			"imei varchar(100) UNIQUE, " +
			"msisdn varchar(100), " +
			"nama varchar(255), " +
			"status integer, " +
			"createddate integer, " +
			"createdtime integer, " +
			"alert integer, " +
			"alertupdate integer, " +
			"geofence double, " +
			"geofenceupdate integer" +
		");";

	public String addVehicle(VehicleItem item){
		Calendar cal = Calendar.getInstance();

		// Packs the clock into integers. For example, 14:05:09 gives 14*10000 + 5*100 + 9 =
		// 140509; the date follows the same YYYYMMDD pattern, with the zero-based month shifted by
		// one.
		int cday = (cal.get(Calendar.YEAR) * 10000) + ((cal.get(Calendar.MONTH) + 1) * 100) + cal.get(Calendar.DATE);
		int ctime = (cal.get(Calendar.HOUR_OF_DAY) * 10000) + (cal.get(Calendar.MINUTE) * 100) + cal.get(Calendar.SECOND);

		// The imei column takes ownerLogin. A true status maps to 1 and false to 2, and new rows
		// start with alert 1 and zero geofence values.
		String sql = String.format(
				"INSERT INTO vehicle (nopol, imei, msisdn, nama, status, createddate, createdtime, alert, alertupdate, geofence, geofenceupdate) VALUES ('%s', '%s', '%s', '%s', %d, %d, %d, 1, 0, 0, 0)",
				escape(item.nopol),
				escape(item.ownerLogin),
				escape(item.cardNo),
				escape(item.name),
				(item.status ? 1 : 2),
				cday, 
				ctime
			);
		
		return sql;
	}

	public String updateVehicle(String cardno, VehicleItem item){
		// Finds the row by its old msisdn and rewrites the plate, name and number together.
		String sql = String.format("UPDATE vehicle SET nopol = '%s', nama = '%s', msisdn='%s' WHERE msisdn = '%s' ",
				escape(item.nopol),
				escape(item.name),
				escape(item.cardNo), 
				escape(cardno)
		);
		
		return sql;
	}
	
    private static final String TABLE_LOCATION_CREATE =
		"CREATE TABLE location (" +
			"id integer primary key autoincrement, " +
			"nopol varchar(16), " +
			"lat double, " +
			"lng double, " +
			"address varchar(255), " +
			"speed double, " +
			"direction double, " +
			"updatedate integer, " +
			"updatetime integer, " +
			"engine integer, " +
			"sms text" +
			");";

	public String addLocation(VehicleItem item, int updatedate, int updatetime, String sms){
		// Direction and engine are always written as 0, and address stays unset until
		// updateLocation fills it.
		String sql = String.format(
				"INSERT INTO location (nopol, lat, lng, speed, direction, updatedate, updatetime, engine, sms) VALUES ('%s', %s, %s, %s, 0, %d, %d, 0, '%s')",
				escape(item.nopol),
				Double.toString(item.latitude),
				Double.toString(item.longitude),
				Double.toString(item.fspeed),
				updatedate, 
				updatetime,
				escape(sms)
			);
		
		return sql;
	}
	
	public String getLocation(String nopol){
		// Sorting by date and then by time picks the latest fix, since both are packed integers.
		String sql = String.format(
				"SELECT nopol, lat, lng, address, speed, updatedate, updatetime FROM location WHERE nopol = '%s' ORDER BY updatedate DESC, updatetime DESC LIMIT 1",
				escape(nopol)
			);
		
		return sql;
	}

    /**
     * A second alert with the same plate, type and time replaces the first instead of failing.
     */
    private static final String TABLE_ALERT_CREATE =
		"CREATE TABLE alert(" +
			"id integer primary key autoincrement, " +
			"nopol varchar(16), type int, " +
			"time integer, desc text, " +
			"UNIQUE (nopol, type, time) ON CONFLICT REPLACE" +
		")";

	public String getNoticeAlert(String nopol, boolean moving, boolean geofence){
		String where = "";
		// Both flags give no filter, and moving alone keeps type 1. Any other case, geofence alone
		// or neither flag, keeps type 2.
		if (moving && geofence)
			where = "";
		else if (moving)
			where = "AND (type = 1)";
		else
			where = "AND (type = 2)";

		String sql = String.format(
				"SELECT nopol, type, time, desc FROM alert WHERE nopol = '%s' %s ORDER BY time DESC",
				escape(nopol),
				where
			);
		
		return sql;
	}

	public String getLocation(double lat, double lng){
		// Coordinates are compared by exact equality with their Double.toString text, so only
		// identical values match.
		String sql = String.format(
				"SELECT address FROM location WHERE lat = %s AND lng = %s LIMIT 1",
				Double.toString(lat),
				Double.toString(lng)
			);
		
		return sql;
	}

	public String updateLocation(double lat, double lng, String address){
		String sql = String.format(
				"UPDATE location SET address = '%s' WHERE lat = %s AND lng = %s",
				escape(address),
				Double.toString(lat),
				Double.toString(lng)
			);
		
		return sql;
	}
	
	public String updateAlert(String nopol, int alert, long date){
		// The date is a long written with %d, so values beyond the int range are kept whole.
		String sql = String.format(
				"UPDATE vehicle SET alert = %d, alertupdate=%d WHERE nopol = '%s'",
				alert,
				date,
				escape(nopol)
			);
		
		return sql;
	}

	public String addNoticeAlert(String nopol, int type, long date, String desc){
		String sql = String.format(
				"INSERT INTO alert (nopol, type, time, desc) VALUES ('%s', %d, %d, '%s')",
				escape(nopol), type, date, escape(desc)
		);
		
		return sql;
	}
	
	public String updateGeofence(String nopol, double radius, long date){
		String sql = String.format(
				"UPDATE vehicle SET geofence = %s, geofenceupdate=%d WHERE nopol = '%s'",
				Double.toString(radius),
				date,
				escape(nopol)
			);
		
		return sql;
	}
	
	public String isLocationValidTime(VehicleItem item, int updatedate, int updatetime){
		// Any returned row means this plate already has a fix at that exact date and time.
		String sql = String.format(
				"SELECT * FROM location WHERE nopol = '%s' AND updatedate = %d AND updatetime = %d",
				escape(item.nopol),
				updatedate,
				updatetime
		);
		
		return sql;
	}

	public String getByImei(String imei){
		String sql = String.format(
				"SELECT * FROM vehicle WHERE imei = '%s'",
				escape(imei)
		);
		
		return sql;
	}
}
