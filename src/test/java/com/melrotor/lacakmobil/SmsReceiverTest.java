/*
 * Delivers SMS broadcasts from tracker numbers while the vehicle list is open, then checks the
 * database, the list and the saved files. A position reply goes into the location table and the
 * shown row. Notices change a vehicle's alert mode and geofence, add alert rows or save a new
 * password. otherApp registers a priority-0 receiver for the same broadcast, and its list shows
 * whether the app let a message go on to other apps. Messages from a number with no vehicle change
 * nothing and are passed on.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 11: tracker replies as they arrive. */
public class SmsReceiverTest extends AppTestBase {

	/** An entry per SMS broadcast that reaches another app's receiver, ranked after SmsReceiver. */
	private static List<String> otherApp() {
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority 0 ranks this receiver after the app's own in the ordered SMS broadcast, so a
		// broadcast the app aborts never reaches it.
		filter.setPriority(0);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add("sms");
			}
		}, filter, Context.RECEIVER_EXPORTED);
		return heard;
	}

	@Test
	public void positionReplyUpdatesVehicleDatabaseAndOpenList() throws Exception {
		addVehicle("B 1101 A", "Avanza", "+6281100011001");
		VehicleListActivity list = start();
		List<String> other = otherApp();

		// This reply arrives in two message parts that are split inside the latitude; the stored
		// -6.200123 shows the parts are joined before parsing.
		deliverSms("+6281100011001", at(2026, 6, 5, 14, 30, 15),
				"GPS location information: latitude:-6.2001", "23,longitude:106.8165,speed:12.5,direction:0");
		// This reply is delivered second but has the earlier timestamp, so the location row keeps
		// the first reply's position.
		deliverSms("+6281100011001", at(2026, 6, 5, 14, 0, 0), "GPS location information: latitude:-6.3,longitude:106.9,speed:1.0,direction:0");

		assertEquals("B 1101 A|-6.200123|106.8165|12.5", db("SELECT nopol, lat, lng, speed FROM location"));
		String shown = ((TextView) row(list, 0).findViewById(R.id.textView2)).getText().toString();
		assertTrue(shown, shown.contains("-6.200123, 106.8165"));
		// A reply from a registered tracker is withheld from other apps.
		assertTrue("withheld from other apps", other.isEmpty());
	}

	@Test
	public void noticesChangeVehicleAndDatabase() throws Exception {
		addVehicle("B 1102 A", "Avanza", "+6281100011002");
		start();
		String from = "+6281100011002";
		long t = at(2026, 6, 6, 9, 0, 0);

		// Entering SMS alert function sets the vehicle's alert to 2; the geofence notice sets 4
		// km, which is stored as 4.0.
		deliverSms(from, t, "Notice: System has entered SMS alert function.");
		deliverSms(from, t, "Notice: The GeoFence is set. Radius is set to 4 km.");
		// The moving and crossed notices each add one alert row, type 1 and type 2, at their own
		// message times.
		deliverSms(from, t + 1000, "Notice: Vehicle Moving.");
		deliverSms(from, t + 2000, "Notice: The geo-fence boundary has been crossed.");
		// The password-change notice saves the new password to the .password file.
		deliverSms(from, t, "Notice: The password change is successful for 123456. The new password is 778899");

		VehicleItem vehicle = VehicleData.getInstance().getByCardNo(from);
		assertEquals("2 4.0", vehicle.alert + " " + vehicle.geofence);
		assertEquals("2|4.0", db("SELECT alert, geofence FROM vehicle"));
		assertEquals("1|" + (t + 1000) + "\n2|" + (t + 2000), db("SELECT type, time FROM alert ORDER BY type"));
		assertEquals("778899", file(".password"));
	}

	@Test
	public void unknownNumberChangesNothing() throws Exception {
		addVehicle("B 1103 A", "Avanza", "+6281100011003");
		start();

		// Sent before otherApp is registered, so only the second message can be counted below.
		deliverSms("+6285500011999", at(2026, 6, 7, 9, 0, 0),
				"GPS location information: latitude:-6.3,longitude:106.9,speed:1.0,direction:0");
		List<String> other = otherApp();
		deliverSms("+6285500011999", at(2026, 6, 7, 9, 1, 0),
				"Notice: The password change is successful for 123456. The new password is 111111");

		// No location row is written, and the vehicle's info flag stays false.
		assertEquals("", db("SELECT * FROM location"));
		assertFalse(VehicleData.getInstance().getData().get(0).info);
		assertNull(file(".password"));
		// Exactly one broadcast, the unknown number's second message, reaches the other receiver.
		assertEquals("not withheld", 1, other.size());
	}
}
