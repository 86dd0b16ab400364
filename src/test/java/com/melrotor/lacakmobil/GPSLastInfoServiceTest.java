/*
 * Adds vehicles straight into VehicleData, starts GPSLastInfoService and waits for the fields it
 * fills from the server's replies and for the car icons it downloads into CarIcon.
 * LoginActivity.stopInfo gates the polling. The second test holds it true, then clears it, and
 * advances the main looper by REFRESH_TIME minutes to see a second round. The @After method sets
 * the flag and drains background work so that a loop does not outlive its test.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 25: GPSLastInfoService polls /vinfo for each vehicle, stores the replies and fetches icons. */
public class GPSLastInfoServiceTest extends AppTestBase {
	/**
	 * Icon keys are BASE_URL plus this path plus a number and .png; the first test expects the 90
	 * and 180 entries.
	 */
	private static final String ICONS = "/assets/images/mobil/car";

	/**
	 * Adds the item to the shared list the service reads; nopol is set to an empty string and
	 * image names the icon set.
	 */
	private static VehicleItem vehicle(int id, String name) {
		VehicleItem item = new VehicleItem();
		item.id = id;
		item.name = name;
		item.nopol = "";
		item.image = "mobil";
		VehicleData.getInstance().getData().add(item);
		return item;
	}

	private static void startService() {
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(GPSLastInfoService.class).create().startCommand(0, 1);
	}

	@After
	public void stopPolling() throws Exception {
		// Sets the flag that holds the service back, as the second test shows, before background
		// work is drained.
		LoginActivity.stopInfo = true;
		VehicleListFroyoActivityTest.drainBackground();
	}

	@Test
	public void storesEachReplyAndFetchesTheCarIcons() throws Exception {
		Activity list = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
		// The account's vehicles, as the other variant loads them.
		VehicleItem car7 = vehicle(7, "Avanza");
		VehicleItem car8 = vehicle(8, "Xenia");
		VehicleItem car9 = vehicle(9, "Jazz");
		Map<String, Bitmap> icons = CarIcon.getInstance().getData();

		startService();
		// car9 being marked expired is taken as the sign that the last vehicle was handled; two
		// icons are expected for the three vehicles.
		waitFor(() -> car9.isExpired && icons.size() == 2);
		assertTrue(((TextView) list.findViewById(R.id.textView1)).getText().toString()
				.matches("Pengecekan terakhir \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(-6.1754, car7.latitude, 0);
		assertEquals(106.8272, car7.longitude, 0);
		assertEquals("Monumen Nasional, Jakarta Pusat", car7.address);
		assertEquals(42, car7.speed);
		assertEquals("ON", car7.engine);
		assertEquals("Alun-alun Bandung", car8.address);
		assertEquals("OFF", car8.engine);
		assertFalse(car8.status || car8.updating || car9.info);
		assertEquals(64, icons.get(Setting.BASE_URL + ICONS + "90.png").getWidth());
		assertTrue(icons.containsKey(Setting.BASE_URL + ICONS + "180.png"));
		// The list redraws after the service updates, so its row text is polled too.
		waitFor(() -> screenText(list.findViewById(R.id.listView1))
				.contains("Avanza \nMonumen Nasional, Jakarta Pusat (-6.1754, 106.8272)\n17/12/2026 10:15:00\n42.0 km/jam\n"));
	}

	@Test
	public void waitsWhileStoppedAndPollsAgainEachRound() throws Exception {
		VehicleItem car7 = vehicle(7, "Avanza");
		LoginActivity.stopInfo = true;
		startService();
		// Five seconds of main-looper time pass while stopped, and no info may arrive in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		VehicleListFroyoActivityTest.drainBackground();
		assertFalse(car7.info);

		LoginActivity.stopInfo = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> car7.info);

		// Clearing the address makes the next round visible, since only a new reply can restore
		// it.
		car7.address = "";
		VehicleListFroyoActivityTest.drainBackground();
		// REFRESH_TIME is treated as minutes here; advancing that long is expected to start the
		// next round.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Setting.REFRESH_TIME));
		waitFor(() -> car7.address.equals("Monumen Nasional, Jakarta Pusat"));
	}
}
