/*
 * Covers the vehicle list. At start it reads tracker replies waiting in the SMS inbox, applies
 * them to the database and the rows, and removes them, while other messages stay. The Update
 * Posisi menu sends *locate* to the only vehicle or to the long-pressed ones. Each row's icons
 * request a position, set up a call, open the alert history or open the vehicle settings. Without
 * a SIM, each send or call shows the GSM message and does nothing else. GSM and SENT hold the two
 * dialog texts the tests expect.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.time.Duration;

import org.junit.Test;

/** Jobs 2, 5 and 6: the vehicle list at start, "Update Posisi" and the row actions. */
public class VehicleListActivityTest extends AppTestBase {
	static final String GSM = "Kartu GSM tidak ada atau sinyal GSM sedang diluar jangkaun";
	static final String SENT = "Permintaan pembaruan lokasi kendaraan telah dikirim";

	@Test
	public void startAppliesInboxRepliesAndShowsStoredPosition() throws Exception {
		addVehicle("B 2001 A", "Avanza", "+6281100002001");
		addVehicle("B 2002 B", "Xenia", "+6281100002002");
		long t = at(2026, 3, 1, 10, 20, 30);
		// This reply carries the later timestamp, so it is the one kept, even though it sits
		// before the older reply below.
		receiveSms("+6281100002001", t, "GPS location information: latitude:-6.175392,longitude:106.827153,speed:40.5,direction:90");
		receiveSms("+6281100002001", t - 3600000, "GPS location information: latitude:-6.3,longitude:106.9,speed:9.0,direction:0");
		// These two notices set the second vehicle's alert to 2 and its geofence to 5.0.
		receiveSms("+6281100002002", t, "Notice: System has entered SMS alert function.");
		receiveSms("+6281100002002", t, "Notice: The GeoFence is set. Radius is set to 5 km.");
		receiveSms("+6281100002001", t + 1000, "Notice: Vehicle Moving.");
		receiveSms("+6281100002002", t + 2000, "Notice: The geo-fence boundary has been crossed.");
		receiveSms("+6281100002001", t, "Notice: The password change is successful for 123456. The new password is 654321");
		// A message from a number with no vehicle is left alone and stays in the inbox.
		receiveSms("+6285500002999", t, "Halo, apa kabar?");

		VehicleListActivity list = start();

		// With vehicles present at start, no welcome dialog is shown.
		assertNull("no welcome alert", dialogText());
		String rows = rows(list);
		// A row shows the coordinates, the reply's time, the speed in km/jam, and a hint to use
		// Update Posisi.
		assertTrue(rows, rows.contains("Avanza B 2001 A") && rows.contains("-6.175392, 106.827153")
				&& rows.contains("01/03/2026  10:20:30") && rows.contains("40.5 km/jam")
				&& rows.contains("Untuk meng-update info posisi kendaraan, pilih menu Update Posisi"));
		assertEquals("B 2001 A|-6.175392|106.827153", db("SELECT nopol, lat, lng FROM location"));
		assertEquals("2|5.0", db("SELECT alert, geofence FROM vehicle WHERE nopol = 'B 2002 B'"));
		// Each vehicle gets one alert row: type 1 for the moving notice and type 2 for the crossed
		// one.
		assertEquals("B 2001 A|1\nB 2002 B|2", db("SELECT nopol, type FROM alert ORDER BY nopol"));
		assertEquals("654321", file(".password"));
		Cursor inbox = list.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "address" }, null, null, null);
		// The handled tracker replies are deleted from the inbox.
		assertTrue("only the stranger's message stays", inbox.getCount() == 1 && inbox.moveToFirst() && inbox.getString(0).equals("+6285500002999"));

		// The inbox replies are gone by now, so a second start can only show what the first one
		// stored.
		rows = rows(start()); // the position now comes from the database
		assertTrue(rows, rows.contains("-6.175392, 106.827153") && rows.contains("01/03/2026  10:20:30"));
	}

	@Test
	public void updatePositionSendsLocateToTheOnlyVehicle() throws Exception {
		addVehicle("B 5001 A", "Avanza", "+6281100005001");
		VehicleListActivity list = start();

		// With a single vehicle no choice is needed, and *locate* goes straight to its SIM.
		shadowOf(list).clickMenuItem(R.id.action_update);

		assertEquals("+6281100005001 *locate*", lastSms());
		assertEquals(SENT, dialogText());
	}

	@Test
	public void updatePositionWithSeveralGoesToTheLongPressedOnes() throws Exception {
		addVehicle("B 5101 A", "Avanza", "+6281100005101");
		addVehicle("B 5102 B", "Xenia", "+6281100005102");
		addVehicle("B 5103 C", "Innova", "+6281100005103");
		VehicleListActivity list = start();
		ListView listView = list.findViewById(R.id.listView1);

		shadowOf(list).clickMenuItem(R.id.action_update);
		// With several vehicles and none chosen, a dialog explains how to pick them and nothing is
		// sent.
		assertTrue(dialogText().startsWith("Untuk memilih kendaraan tertentu yang akan diupdate posisinya"));
		assertNull(lastSms());

		// Long-pressing row 1 marks that vehicle, so the next update sends only to its SIM.
		listView.getOnItemLongClickListener().onItemLongClick(listView, row(list, 1), 1, 1);
		shadowOf(list).clickMenuItem(R.id.action_update);
		assertEquals("+6281100005102 *locate*", lastSms());
		assertEquals(SENT, dialogText());
	}

	@Test
	public void rowActionsLocateCallAndOpenAlertsAndSettings() throws Exception {
		addVehicle("B 6001 A", "Avanza", "+6281100006001");
		VehicleListActivity list = start();
		View row = row(list, 0);

		// imageView5 requests the vehicle's position by SMS.
		row.findViewById(R.id.imageView5).performClick();
		assertEquals("+6281100006001 *locate*", lastSms());
		assertEquals(SENT, dialogText());

		// imageView2 first sends *callin*; the call itself is not started at once.
		row.findViewById(R.id.imageView2).performClick();
		assertEquals("+6281100006001 *callin*", lastSms());
		assertNull(shadowOf(list).getNextStartedActivity());
		// Advancing the main looper by 600 ms lets the delayed call start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent call = shadowOf(list).getNextStartedActivity();
		// The call dials the vehicle's SIM number.
		assertEquals(Intent.ACTION_CALL + " tel: +6281100006001", call.getAction() + " " + call.getDataString());

		// imageView7 opens the alert history, titled with the vehicle's name and plate.
		row.findViewById(R.id.imageView7).performClick();
		Activity alerts = next(list);
		assertTrue(alerts instanceof VehicleAlertActivity && !alerts.isFinishing());
		assertEquals("Avanza B 6001 A", ((TextView) alerts.findViewById(R.id.textViewTitle)).getText().toString());

		// imageView6 opens VehicleSettingActivity, titled with the plate alone.
		row.findViewById(R.id.imageView6).performClick();
		Activity settings = next(list);
		assertTrue(settings instanceof VehicleSettingActivity);
		assertEquals("B 6001 A", settings.getTitle());
	}

	@Test
	public void withoutSimNothingIsSentNorCalled() throws Exception {
		addVehicle("B 6101 A", "Avanza", "+6281100006101");
		VehicleListActivity list = start();
		// The SIM is removed after the list starts, so only the actions below see it missing.
		noSim();

		shadowOf(list).clickMenuItem(R.id.action_update);
		assertEquals(GSM, dialogText());
		row(list, 0).findViewById(R.id.imageView5).performClick();
		assertEquals(GSM, dialogText());
		row(list, 0).findViewById(R.id.imageView2).performClick();
		assertEquals(GSM, dialogText());
		// Waiting past the call delay shows that no call was queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		assertNull(lastSms());
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
