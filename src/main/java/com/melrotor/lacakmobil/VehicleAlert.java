/*
 * Plain holder for one alert: type, date, nopol and description.
 */
package com.melrotor.lacakmobil;

public class VehicleAlert {
	public int type;
	public long date;
	public String nopol;
	public String desc;
}
