/*
 * Declares the callback used to hand a vehicle and a database cursor onward.
 */
package com.melrotor.lacakmobil;

import android.database.Cursor;

public interface MySQLiteInterface {

	void updateLocation(VehicleItem item, Cursor c);

}
