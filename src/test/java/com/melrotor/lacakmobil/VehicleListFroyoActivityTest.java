package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.melrotor.lacakmobiloffline.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 24: the list polls /vinfo for each vehicle in turn and shows the replies. */
public class VehicleListFroyoActivityTest extends AppTestBase {
	private static final String ROW7 = "Monumen Nasional, Jakarta Pusat (-6.1754, 106.8272)\n";
	private static final String ROW8 = "Alun-alun Bandung (-6.9147, 107.6098)\n";

	/** The other variant's account: budi, a type-2 user, with vehicles 7, 8 and the expired 9. */
	private static void signInBudi() {
		UserData user = new UserData();
		user.id = 3;
		user.type = 2;
		user.login = "budi";
		user.name = "Budi";
		Session.getInstance().setData(user);
		vehicle(7, "Avanza", "B 7 AA", false);
		vehicle(8, "Xenia", "D 8 BB", false);
		vehicle(9, "Jazz", "L 9 CC", true);
	}

	private static void vehicle(int id, String name, String nopol, boolean expired) {
		VehicleItem item = new VehicleItem();
		item.id = id;
		item.name = name;
		item.nopol = nopol;
		item.image = "mobil";
		item.isExpired = expired;
		item.expired = expired ? "telah habis" : ">= 1 tahun lagi";
		VehicleData.getInstance().getData().add(item);
	}

	/** Stops the poll loop, and lets the pause it is in end, so that nothing runs on later. */
	@After
	public void stopPolling() throws Exception {
		LoginActivity.stopInfo = true;
		drainBackground();
	}

	/** Waits for the background work queued so far, and hands its results to the screens. */
	static void drainBackground() throws Exception {
		boolean[] drained = { false };
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
		waitFor(() -> drained[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pollsEachActiveVehicleAndShowsItsPosition() throws Exception {
		signInBudi();
		Activity list = Robolectric.buildActivity(VehicleListFroyoActivity.class).setup().get();
		assertEquals("Budi: List Kendaraan", list.getTitle());

		waitFor(() -> screenText(list.findViewById(R.id.listView1)).contains(ROW8));
		String rows = screenText(list.findViewById(R.id.listView1));
		assertTrue(rows, rows.contains("Avanza B 7 AA\n" + ROW7 + "17/12/2026 10:15:00\n42.0 km/jam\n"));
		assertTrue(rows, rows.contains("Xenia D 8 BB\n" + ROW8 + "17/12/2026 09:40:00\n0.0 km/jam\n"));
		// The expired vehicle is not asked for.
		assertTrue(rows, rows.endsWith("Jazz L 9 CC\nKoordinat: 0.0, 0.0\nAlamat\ntelah habis\n"));
	}

	@Test
	public void pollingGoesOnAfterAPauseInTheRoundWait() throws Exception {
		signInBudi();
		ActivityController<VehicleListFroyoActivity> screen = Robolectric.buildActivity(VehicleListFroyoActivity.class).setup();
		waitFor(() -> screenText(screen.get().findViewById(R.id.listView1)).contains(ROW8));
		drainBackground(); // the last pause ends, and the two-minute wait begins

		screen.pause(); // the map opens, say
		VehicleItem first = VehicleData.getInstance().getData().get(0);
		first.date = "";
		screen.resume();
		waitFor(() -> "17/12/2026 10:15:00".equals(first.date));
	}
}
