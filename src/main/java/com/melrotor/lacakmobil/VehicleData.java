/*
 * Keeps one shared list of vehicles and keeps each vehicle's position, alert mode and geofence
 * radius up to date. The list is filled by setData, from a JSON reply or from the local vehicle
 * table. Positions then come from the local location store, through the cursor callback built in
 * the constructor, and from SMS messages in the inbox sent by the vehicles' card numbers.
 * updateBySMS offers each such message to the parsers in a fixed order, saves changes through
 * MySQLiteDataSource and then deletes those messages. The list must be loaded first, because get
 * and isSMSFromGPS read it without creating it.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleData {
	private static VehicleData instance;
	private List<VehicleItem> list;
	private String password = null;
	private MySQLiteInterface callback;
	
	private VehicleData() {
		// getLocation hands this callback one stored row for a vehicle: column 1 latitude, 2
		// longitude, 3 address, 4 speed, 5 date as yyyymmdd and 6 time as hhmmss. The row is
		// applied only if it is not older than what the item already holds, so a newer SMS fix is
		// kept; an equal timestamp still overwrites.
		callback = new MySQLiteInterface() {
			
			@Override
			public void updateLocation(VehicleItem vehicleItem, Cursor cursor) {
				int updatedate = cursor.getInt(5);
				int updatetime = cursor.getInt(6);
				long timestamp = getTimestamp(updatedate, updatetime);
				if (timestamp >= vehicleItem.timestamp) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(timestamp);
					vehicleItem.latitude = cursor.getDouble(1);
					vehicleItem.longitude = cursor.getDouble(2);
					vehicleItem.address = cursor.getString(3);
					if (vehicleItem.address == null) vehicleItem.address = "";
					
					vehicleItem.fspeed = cursor.getDouble(4);
					vehicleItem.timestamp = timestamp;
					// Calendar months are zero-based, hence the +1; two spaces separate the date
					// from the time, the same layout updateBySMS writes.
					vehicleItem.date = String.format("%02d/%02d/%d  %02d:%02d:%02d", 
							calendar.get(Calendar.DAY_OF_MONTH),
							calendar.get(Calendar.MONTH)+1,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND)
					);
					// Marks that the item now has a position to show.
					vehicleItem.info = true;
				}

			}
		};
	}
	
	/**
	 * Created on first use; every caller shares this one instance and its list.
	 */
	static public VehicleData getInstance() {
		if (instance == null) instance = new VehicleData();
		return instance;
	}
	
	/**
	 * Creates an empty list on first call, so callers never get null here.
	 */
	public List<VehicleItem> getData() {
		if (list == null) list = new LinkedList<VehicleItem>();
		return list;
	}
	
	/**
	 * An index at or past the end returns null instead of throwing.
	 */
	public VehicleItem get(int index) {
		if (index >= list.size()) return null;
		return list.get(index);
	}
	
	/**
	 * Only vehicles with payment type 2 take the flat amount; the others keep the amount read from
	 * their JSON record.
	 */
	public void setFlatAmount(int amount) {
		if (list == null) list = new LinkedList<VehicleItem>();
		for (int i=0; i < list.size(); i++) {
			VehicleItem item = list.get(i);
			if (item.payment == 2) item.amount = amount;
		}
	}
	
	/**
	 * Replaces the whole list. On a JSON error the vehicles parsed so far stay and the rest are
	 * dropped; a missing "vehicles" key leaves the list empty.
	 */
	public void setData(JSONObject json) {
		list = new LinkedList<VehicleItem>();
		try {
			JSONArray arr = json.getJSONArray("vehicles");
			for (int i=0; i < arr.length(); i++) {
				VehicleItem item = new VehicleItem((JSONObject)arr.get(i));
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the list from the local table, sorted by nopol. Note the column order: imei (2)
	 * goes into ownerLogin and msisdn (4), normalized, into cardNo.
	 */
	public void setData(SQLiteDatabase database) {
		list = new LinkedList<VehicleItem>();
		String sql = "SELECT id, nopol, imei, nama, msisdn, alert, alertupdate, geofence, geofenceupdate FROM vehicle ORDER BY nopol ASC";
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VehicleItem item = new VehicleItem();
			item.id = cursor.getInt(0);
			item.ownerLogin = cursor.getString(2);
			item.nopol = cursor.getString(1);
			item.cardNo = international(cursor.getString(4));
			item.name = cursor.getString(3);
			item.alert = cursor.getInt(5);
			item.alertupdate = cursor.getLong(6);
			item.geofence = cursor.getDouble(7);
			item.geofenceupdate = cursor.getLong(8);
			list.add(item);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Matches against each vehicle's normalized card number, ignoring case; the first match wins.
	 * The given number is not normalized, so it must already carry the "+" prefix to match.
	 */
	public VehicleItem getByCardNo(String no) {
		if (list != null) {
    		for (int i=0; i < list.size(); i++) {
    			VehicleItem vi = list.get(i);
    			if (no.equalsIgnoreCase(international(vi.cardNo))) return vi;
    		}
    		return null;
		}
		return null;
	}
	
	/**
	 * Same matching as getByCardNo, but returns the list position, or -1 when nothing matches or
	 * no list is loaded.
	 */
	public int getIndexByCardNo(String no) {
		if (list != null) {
    		for (int i=0; i < list.size(); i++) {
    			VehicleItem vi = list.get(i);
    			if (no.equalsIgnoreCase(international(vi.cardNo))) return i;
    		}
    		return -1;
		}
		return -1;
	}
	
	public boolean isSMSFromGPS(String no) {
		for (int i=0; i < list.size(); i++) {
			VehicleItem vi = list.get(i);
			if (no.equalsIgnoreCase(international(vi.cardNo))) return true;
		}
		return false;
	}
	
	/**
	 * Each message from a known card number goes to the parsers in order: location, alert mode,
	 * geofence, movement or boundary notice, then password. A parser returns true once it
	 * recognizes the text, even if it ignores it (unknown vehicle, older data, bad number), and
	 * that stops the later parsers. Only the first password message found is stored. Ids are
	 * collected and deleted after the walk, so the cursor is not changed while it is read; every
	 * message from a known number is deleted, recognized or not.
	 */
	public void updateBySMS(Context context) {
		boolean haspassword = false;
		List<Long> ids = new LinkedList<Long>();
		Uri uriSMSURI = Uri.parse("content://sms/inbox");
		Cursor cur = context.getContentResolver().query(
			uriSMSURI,
    		new String[]{"_id","address","date","body"},
    		null, null, null);
    	while (cur.moveToNext()) {
    		String from = cur.getString(1);
    		long date = cur.getLong(2);
    		String body = cur.getString(3);
    		long id = cur.getLong(0);
    		
    		if (isSMSFromGPS(from)) {
    			ids.add(id);
    			if (!updateBySMS(from, date, body, context)) {
    				if (!updateAlertBySMS(from, date, body, context)) {
    					if (!updateGeofencetBySMS(from, date, body, context)) {
    						if (!updateNoticeAlert(from, date, body, context)) {
    							if (!haspassword && updatePasswordBySMS(body)) {
    								haspassword = true;
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	for (int i=0; i < ids.size(); i++) {
    		long id = ids.get(i);
    		deleteSMS(context, id);
    	}
		cur.close();
	}
	
	private void deleteSMS(Context context, long id) {
		Uri uri = Uri.parse("content://sms/"+id);
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Splits packed integers with division and remainder; for example, time 134507 gives h = 13, i
	 * = (4507) / 100 = 45, s = 7. The month is reduced by one for Calendar, and milliseconds are
	 * zeroed so the same reading always gives the same value, in the device's time zone.
	 */
	public long getTimestamp(int date, int time) {
		int y = date / 10000;
		int m = (date % 10000) / 100;
		int d = (date % 10000) % 100;
		int h = time / 10000;
		int i = (time % 10000) / 100;
		int s = (time % 10000) % 100;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, y);
		cal.set(Calendar.MONTH, m - 1);
		cal.set(Calendar.DAY_OF_MONTH, d);
		cal.set(Calendar.HOUR_OF_DAY, h);
		cal.set(Calendar.MINUTE, i);
		cal.set(Calendar.SECOND, s);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Asks the data source for each vehicle's stored location; the results are applied through the
	 * callback built in the constructor.
	 */
	public void updateLocation(Context context) {
		List<VehicleItem> list = getData();
		for (int i=0; i < list.size(); i++) {
			VehicleItem vehicleItem = list.get(i);
			MySQLiteDataSource.getInstance(context).getLocation(vehicleItem, callback);
		}
	}
	
	/**
	 * Only vehicles with an empty address are looked up. The local cache is tried first by exact
	 * coordinates; on a miss a "/getaddress" request is sent, and its reply comes back through the
	 * callback, to be applied with setAddress.
	 */
	public void updateAddress(HttpInterface callback, Context context) {
		List<VehicleItem> list = getData();
		for (int i=0; i < list.size(); i++) {
			VehicleItem vehicleItem = list.get(i);
			if (vehicleItem.address == null || (vehicleItem.address != null && vehicleItem.address.length() <= 0)) {
				String address = MySQLiteDataSource.getInstance(context).getLocationByLatLng(vehicleItem.latitude, vehicleItem.longitude);
				if (address == null || (address != null && address.length() <= 0)) 
					vehicleItem.getAddress(callback);
				else
					vehicleItem.address = address;
			}
		}
	}
	
	/**
	 * Applies a "/getaddress" reply. An empty address changes nothing and returns false. The
	 * coordinates are compared exactly, so every vehicle at that point receives the address, not
	 * only the one it was asked for.
	 */
	public boolean setAddress(JSONObject json, Context context) throws JSONException {
		String address = json.getString("address");
		if (address.length() == 0) return false;
		double lat = json.getDouble("lat");
		double lng = json.getDouble("lng");
		List<VehicleItem> list = getData();
		for (int i = 0; i < list.size(); i++) {
			VehicleItem item = list.get(i);
			if (item.latitude == lat && item.longitude == lng) item.setAddress(lat, lng, address, context);
		}
		return true;
	}
	
	/**
	 * Takes everything after "The new password is " to the end of the body, searched only after
	 * the success notice; for example "...successful for X. The new password is 1234" stores
	 * "1234".
	 */
	public boolean updatePasswordBySMS(String body) {
		int index = body.indexOf("Notice: The password change is successful for ");
		if (index != -1) {
			String newpassword = "The new password is ";
			index = body.indexOf(newpassword, index);
			if (index != -1) {
				password = body.substring(newpassword.length() + index);
				return true;
			}
		}
		return false;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * All three markers must be present. The radius is the text between "Radius is set to " and
	 * the character before "km."; for example "Radius is set to 2.5 km." gives "2.5", because
	 * index3 - 1 stops at the space. A message older than geofenceupdate changes nothing.
	 */
	public boolean updateGeofencetBySMS(String from, long date, String body, Context context) {
		String geofence1 = "Notice: The GeoFence is set.";
		String geofence2 = "Radius is set to ";
		String geofence3 = "km.";
		int index1 = body.indexOf(geofence1);
		if (index1 == -1) return false;
		int index2 = body.indexOf(geofence2);
		if (index2 == -1) return false;
		int index3 = body.indexOf(geofence3);
		if (index3 == -1) return false;
		
		if (index3 - 1 < index2 + geofence2.length()) return true;
		String skm = body.substring(index2 + geofence2.length(), index3 - 1);
		VehicleItem item = getByCardNo(from);
		if (item == null) return true;
		if (item.geofenceupdate > date) return true;
		double radius;
		try {
			radius = Double.parseDouble(skm);
		} catch (NumberFormatException e) {
			return true;
		}
		item.geofence = radius;
		item.geofenceupdate = date;
		
		MySQLiteDataSource.getInstance(context).updateGeofence(item.nopol, item.geofence, date);
		return true;
	}
	
	/**
	 * Type 1 is a movement notice and type 2 a boundary crossing; the whole body is stored with
	 * the alert, with no check against earlier dates.
	 */
	public boolean updateNoticeAlert(String from, long date, String body, Context context) {
		int type = 1;
		String pattern = "Notice: Vehicle Moving";
		int index = body.indexOf(pattern);
		if (index == -1) {
			pattern = "Notice: The geo-fence boundary has been crossed";
			index = body.indexOf(pattern);
			type = 2;
			if (index == -1) return false;
		}
		
		VehicleItem item = getByCardNo(from);
		if (item == null) return true;
		
		MySQLiteDataSource.getInstance(context).updateNoticeAlert(item.nopol, type, date, body);
		return true;
	}
	
	/**
	 * The body must equal one of the notices exactly, apart from case. Ended maps to 0, SMS to 2
	 * and call to 1, the codes described at VehicleItem.alert. A message older than alertupdate is
	 * recognized but not applied.
	 */
	public boolean updateAlertBySMS(String from, long date, String body, Context context) {
		int alert = -1;
		String notice1 = "Notice: System has ended alert function";
		String notice2 = "Notice: System has entered SMS alert function.";
		String notice3 = "Notice: System has entered call alarm function.";
		if (body.equalsIgnoreCase(notice1)) alert = 0;
		else if (body.equalsIgnoreCase(notice2)) alert = 2;
		else if (body.equalsIgnoreCase(notice3)) alert = 1;
		else return false;

		VehicleItem item = getByCardNo(from);
		if (item == null || (item != null && item.alertupdate > date)) return true;
		
		item.alert = alert;
		item.alertupdate = date;
		MySQLiteDataSource.getInstance(context).updateAlert(item.nopol, alert, date);		
		return true;
	}
	
	/**
	 * A missing key or comma, or a value that does not parse, makes the message count as
	 * recognized but change nothing. The same holds when the vehicle already has a newer
	 * timestamp.
	 */
	public boolean updateBySMS(String from, long date, String body, Context context) {
		int index = body.indexOf("GPS location information");
		if (index == -1) return false;
		
		VehicleItem item = getByCardNo(from);
		if (item == null) return true;
		if (item.timestamp > date) return true;
		
		String latitude = parseSMS(body, "latitude:");
		if (latitude == null) return true;
		String longitude = parseSMS(body, "longitude:");
		if (longitude == null) return true;
		String speed = parseSMS(body, "speed:");
		if (speed == null) return true;
		
		double lat, lng, spd;
		try {
			lat = Double.parseDouble(latitude);
			lng = Double.parseDouble(longitude);
			spd = Double.parseDouble(speed);
		} catch (NumberFormatException e) {
			return true;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		// Packs the message date into the yyyymmdd and hhmmss form that getTimestamp reads back;
		// for example 13:45:07 gives t = 13*10000 + 45*100 + 7 = 134507.
		int d = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
		int t = calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND);
		
		// update item
		item.latitude = lat;
		item.longitude = lng;
		// The address is cleared so that updateAddress looks it up again for the new position.
		item.address = "";
		// speed drops the fraction, while fspeed keeps it.
		item.speed = Double.valueOf(spd).intValue();
		item.fspeed = spd;
		item.info = true;
		item.timestamp = date;
		item.date = String.format("%02d/%02d/%d  %02d:%02d:%02d", 
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.MONTH)+1,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)
		);
    	
		// simpan ke database
		MySQLiteDataSource.getInstance(context).addLocation(item, d, t, body);
		return true;
	}
	
	/**
	 * Returns the text from just after the key up to the next comma, untrimmed; for example
	 * "latitude: -6.2," gives " -6.2", which Double.parseDouble still accepts because it trims
	 * whitespace. It returns null when the key or a following comma is missing.
	 */
	private String parseSMS(String body, String key) {
		String result = null;
		int idx1, idx2;
		idx1 = body.indexOf(key);
		if (idx1 != -1) {
			idx2 = body.indexOf(",", idx1);
			if (idx2 != -1) result = body.substring(idx1 + key.length(), idx2);
		}
		return result;
	}
	
	/**
	 * Sends only when the SIM is ready; any other state returns false without sending. True means
	 * the message was handed to SmsManager, not that it was delivered.
	 */
	public boolean sms(Context context, String destinationNumber, String message) {
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch (simState) {
		    case TelephonyManager.SIM_STATE_READY:
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(international(destinationNumber), null, message, null, null);
				return true;
		    case TelephonyManager.SIM_STATE_ABSENT:
		    case TelephonyManager.SIM_STATE_UNKNOWN:
		    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		    case TelephonyManager.SIM_STATE_PUK_REQUIRED: 
		    default:
		    	return false;
		}
	}
	
	public boolean isSimCardReady(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch (simState) {
		    case TelephonyManager.SIM_STATE_READY:
		    	return true;
		    case TelephonyManager.SIM_STATE_ABSENT:
		    case TelephonyManager.SIM_STATE_UNKNOWN:
		    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		    case TelephonyManager.SIM_STATE_PUK_REQUIRED: 
		    default:
		    	return false;
		}
	}
	
	/**
	 * A number starting with "+" is returned unchanged; otherwise a leading "0" is replaced by
	 * "+62", or "+62" is prefixed. For example, "0812" and "812" both become "+62812".
	 */
	public static String international(String no) {
		if (!no.startsWith("+")) {
			if (no.startsWith("0")) no = "+62" + no.substring(1);
			else no = "+62" + no;
		}
		return no;
	}
	
}
