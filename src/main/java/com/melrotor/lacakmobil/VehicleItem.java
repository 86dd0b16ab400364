/*
 * Holds one vehicle's account data and latest reported state as public fields, which VehicleData
 * and the data source read and write directly. The JSON constructor fills the account fields and
 * works out expiry from an integer yyyymmdd active date; the empty constructor leaves the defaults
 * for rows that setData fills from the local table. setInfo applies a position reply. getAddress
 * requests an address whose reply is applied by setAddress, which also saves it locally.
 */
package com.melrotor.lacakmobil;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleItem {
	
	public int id;
	public String name;
	public String expired;
	public String cardNo;
	public String nopol;
	public String ownerName;
	public String ownerLogin;
	public boolean isExpired;
	public int activedate;
	public String image;
	public int speed;
	public double fspeed;
	public int direction;
	public int payment;
	public int amount;
	/**
	 * Starts empty, which updateAddress treats as needing a lookup.
	 */
	public String address = ""; 
	public double latitude;
	public double longitude;
	public long timestamp;
	public String date;
	public String engine;
	public int order;
	public boolean status;
	public int maxspeed;
	public int maxpark;
	
	// status
	public boolean updating = false;
	public boolean info;
	
	// status alert sms
	public int total = -1;
	public int confirmation = 0;
	
	// 	Option Alert : 0 (not), 1 (call), 2(sms) 
	public int alert = 1;
	public long alertupdate = 0;
	public double geofence = 0;
	public long geofenceupdate = 0;
	
	/**
	 * today is packed as yyyymmdd so it compares numerically with the active date. A JSONException
	 * stops at the failing key, leaving the later fields at their defaults. A blank user_name
	 * falls back to the login, and a zero vehicle amount falls back to the user amount.
	 */
	public VehicleItem(JSONObject json) {
		try {
			Calendar calendar = Calendar.getInstance();
			int now = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
			
			int active = json.getInt("vehicle_active_date2");
			maxspeed = (int)json.getDouble("vehicle_maxspeed");
			maxpark  = (int)json.getDouble("vehicle_maxparking");
			
			ownerLogin = json.getString("user_login");
			ownerName = json.getString("user_name").trim().length() == 0 ? ownerLogin : json.getString("user_name");
			id = json.getInt("vehicle_id");
			name = json.getString("vehicle_name")+" "+json.getString("vehicle_no");
			cardNo = json.getString("vehicle_card_no");
			image = json.getString("vehicle_image");
			isExpired = active < now;
			direction = 0;
			activedate = json.getInt("vehicle_active_date2");
			
			expired = isExpired ? "telah habis" : getExpiredDateLeft(active);
			info = false;
			updating = false;
			
			payment = json.getInt("user_payment_type");
			amount = (int)json.getDouble("vehicle_payment_amount");
			if (amount == 0) amount = (int)json.getDouble("user_payment_amount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public VehicleItem() {}
	
	/**
	 * Unpacks yyyymmdd by division and remainder and returns it as dd/mm/yyyy.
	 */
	private String getDateFormat(int date) {
		int y = date / 10000;
		int m = (date % 10000) / 100;
		int d = (date % 10000) % 100;
		return String.format("%02d/%02d/%d", d,m,y);
	}
	
	/**
	 * Counts days by moving the calendar forward one day at a time; the lenient Calendar rolls a
	 * day past month end into the next month. The count stops once the packed date reaches
	 * expiredDate. It is then shown in whole 365-day years, else 30-day months, else days; for
	 * example 45 days gives 45 / 30 = 1 month. A date that is not in the future is shown as
	 * dd/mm/yyyy instead.
	 */
	public String getExpiredDateLeft(int expiredDate) {
		try {
			Calendar cal = Calendar.getInstance();
			
			int dnow = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			if (dnow < expiredDate) {
				int left = 0;
				while (true) {
					int date = cal.get(Calendar.DAY_OF_MONTH);

					int dleft = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + date;
					if (dleft >= expiredDate) break;
					
					date++;
					cal.set(Calendar.DAY_OF_MONTH, date);
					left++;
				}
				return left >= 365 ? String.format(">= %d tahun lagi", left/365) : (left >= 30 ? String.format(">= %d bulan lagi", left/30) : String.format("%d hari lagi", left));
			} else {
				return getDateFormat(expiredDate);
			}
		} catch (NumberFormatException e) {
			return getDateFormat(expiredDate);
		}
	}
	
	/**
	 * Stores a "/vinfo" reply. Only a vehicle that is not expired carries position info; it returns
	 * whether this one does.
	 */
	public boolean setInfo(JSONObject json) throws JSONException {
		boolean expired = json.getBoolean("expired");
		isExpired = expired;
		info = !isExpired;
		updating = false;
		if (!expired) {
			JSONObject info = json.getJSONObject("info");
			JSONObject gps = info.getJSONObject("gps");
			JSONObject geo = gps.getJSONObject("georeverse");

			direction = gps.getInt("direction");
			latitude = gps.getDouble("gps_latitude_real");
			longitude = gps.getDouble("gps_longitude_real");
			address = geo.getString("display_name");

			date = gps.getString("gps_time_fmt");
			speed = gps.getInt("gps_speed_fmt");
			fspeed = speed;
			// status is false only for a gps_status of "V" (any case); any other value makes it
			// true.
			status = !gps.getString("gps_status").equalsIgnoreCase("V");

			if (info.has("status1"))
				engine = info.getBoolean("status1") ? "ON" : "OFF";
			else
				engine = "-";
		}
		return !expired;
	}

	/**
	 * Sends the current coordinates; the reply goes to callback, not to this item.
	 */
	public void getAddress(HttpInterface callback) {
		HttpEngine engine = new HttpEngine("/getaddress", callback);
		engine.addParam("lat", Double.toString(latitude));
		engine.addParam("lng", Double.toString(longitude));
		engine.start();
	}
	
	public void setAddress(double lat, double lng, String address, Context context) {
		this.address = address;
		MySQLiteDataSource.getInstance(context).updateAddress(lat, lng, address);
	}
}
