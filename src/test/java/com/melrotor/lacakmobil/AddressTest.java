/*
 * Checks that looked-up addresses reach both the location table and the row on screen. The first
 * test stores a vehicle with a known position and opens the list offline to see the failure
 * dialog. It then restarts the server and presses again. The second delivers a position SMS and
 * waits for its address. storedAddress reads the location table directly, so each wait ends only
 * once the address has been saved.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The address lookups: the row's address button (job 6) and an incoming position SMS (job 11). */
public class AddressTest extends AppTestBase {

	@Test
	public void addressButtonLooksUpAndKeepsAddress() throws Exception {
		VehicleItem item = addVehicle("B 601 AD", "Avanza", "081200006011");
		item.latitude = -7.2458;
		item.longitude = 112.7378;
		// A location row with coordinates only, so the row first shows them with the address
		// button visible.
		MySQLiteDataSource.getInstance(RuntimeEnvironment.getApplication()).addLocation(item, 20240105, 101500, "sms");
		Activity list;
		View button;
		server.stop(); // offline at start, so the list's own lookup fails too
		try {
			list = start();
			View row = row(list, 0);
			assertTrue(screenText(row).contains("Koordinat: -7.2458, 112.7378"));
			button = row.findViewById(R.id.button1);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			waitFor(() -> "Gagal mengambil data alamat. Cek koneksi internet Anda.".equals(dialogText()));
		} finally {
			server.start(port);
		}

		button.performClick();
		waitFor(() -> "Tugu Pahlawan, Surabaya".equals(storedAddress("B 601 AD")));
		// The row is fetched again because the list redraws on the reply, and the earlier View may
		// no longer be the one shown.
		View row = row(list, 0); // the row on screen, redrawn on the reply
		assertTrue(screenText(row).contains("Tugu Pahlawan, Surabaya (-7.2458, 112.7378)"));
		// Once an address is known, the button is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void positionSmsGetsItsAddress() throws Exception {
		addVehicle("B 1101 AD", "Avanza", "081200011011");
		ListView rows = start().findViewById(R.id.listView1);

		// The date is cut to whole seconds, as deliverSms requires.
		deliverSms("+6281200011011", System.currentTimeMillis() / 1000 * 1000,
				"GPS location information: latitude:-6.9025, longitude:107.6188, speed:12.5, course:90,");

		waitFor(() -> "Gedung Sate, Bandung".equals(storedAddress("B 1101 AD")));
		// The in-memory VehicleItem gets the address too, not just the database.
		assertEquals("Gedung Sate, Bandung", VehicleData.getInstance().getData().get(0).address);
		assertTrue(screenText(rows).contains("Gedung Sate, Bandung (-6.9025, 107.6188)"));
	}

	private static String storedAddress(String nopol) {
		Cursor row = MySQLiteDataSource.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.rawQuery("SELECT address FROM location WHERE nopol = ?", new String[] { nopol });
		String address = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		return address;
	}
}
