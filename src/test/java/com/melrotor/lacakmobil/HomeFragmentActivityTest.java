/*
 * Exercises the tablet home screen, where a vehicle list sits beside a map that screenText renders
 * as text. Trackers are created with MapActivityTest.tracker before start(), so their SMS position
 * replies are already waiting. Selecting a row recentres the map and sets the vehicle that the
 * engine buttons and screens act on. started() reads each launched screen's class and vIndex, and
 * the last test checks that closing home removes its location listener.
 */
package com.melrotor.lacakmobil;

import static com.melrotor.lacakmobil.MapActivityTest.tracker;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.melrotor.lacakmobiloffline.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: the tablet's home screen, list beside the map. */
@Config(qualifiers = "xlarge")
public class HomeFragmentActivityTest extends AppTestBase {

	/**
	 * Pops the next started intent and formats it as short class name plus vIndex, or -1 when that
	 * extra is absent. An intent for the cut-off screen with vIndex 1 gives "CutOffEngineActivity
	 * 1". Returns null when nothing was started, and each call consumes one intent.
	 */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// The greedy ".*\\." removes everything up to the last dot of the class name.
		return i == null ? null : i.getComponent().getClassName().replaceFirst(".*\\.", "") + " " + i.getIntExtra("vIndex", -1);
	}

	@Test
	public void listMovesMapAndMenuAndEngineButtonsOpenTheirScreens() throws Exception {
		tracker("B 1201 HM", "081212011201", "Avanza", "-6.2, 106.8");
		tracker("B 1202 HM", "081212021202", "Xenia", "-6.4, 107.1");
		Activity home = start();
		View map = home.findViewById(R.id.map);
		assertTrue(screenText(home.findViewById(R.id.listView1)).contains("Xenia B 1202 HM"));
		// Before any tap, the first vehicle is shown and the camera is centred on it at zoom 15.
		assertTrue(screenText(map).contains("camera: -6.2, 106.8 zoom 15\nmarker: Avanza at -6.2, 106.8 [info]"));

		// Row 1 is the second tracker; after this tap, vIndex 1 appears in the engine screens'
		// intents.
		shadowOf((ListView) home.findViewById(R.id.listView1)).performItemClick(1);
		shadowOf(home).clickMenuItem(R.id.action_hybrid);
		String shown = screenText(map);
		assertTrue(shown, shown.startsWith("map: hybrid\ncamera: -6.4, 107.1"));
		assertTrue(shown, shown.contains("marker: Xenia at -6.4, 107.1 [info]\ntrack: 1 points"));

		home.findViewById(R.id.menumap_stopengine).performClick();
		assertEquals("CutOffEngineActivity 1", started(home));
		home.findViewById(R.id.menumap_startengine).performClick();
		assertEquals("ResumeEngineActivity 1", started(home));
		shadowOf(home).clickMenuItem(R.id.action_setting);
		// Menu screens not tied to a vehicle carry no vIndex, hence -1.
		assertEquals("SettingActivity -1", started(home));
		shadowOf(home).clickMenuItem(R.id.action_changepass);
		assertEquals("ChangePasswordActivity -1", started(home));
		shadowOf(home).clickMenuItem(R.id.action_about);
		assertEquals("AboutUsActivity -1", started(home));
	}

	@Test
	public void rowsGetTheirAddressAndCallButtonCalls() throws Exception {
		tracker("B 1205 HM", "081212051205", "Avanza", "-7.2458, 112.7378");
		Activity home;
		server.stop(); // offline at start, so the row keeps its address button
		// Only start() and the first address request run with the server down; the finally block
		// restarts it on the same port before the retry.
		try {
			home = start();
			row(home, 0).findViewById(R.id.button1).performClick();
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// The last shown dialog is the progress dialog opened by the address request.
			assertEquals("Tunggu sedang mengambil data alamat...", shadowOf((ProgressDialog) shown.get(shown.size() - 1)).getMessage());
			waitFor(() -> "Gagal mengambil data alamat. Cek koneksi internet Anda.".equals(dialogText()));
		} finally {
			server.start(port);
		}
		// With the server back, the same button now fetches the address and the row text changes.
		row(home, 0).findViewById(R.id.button1).performClick();
		waitFor(() -> screenText(row(home, 0)).contains("Tugu Pahlawan, Surabaya (-7.2458, 112.7378)"));

		row(home, 0).findViewById(R.id.imageView2).performClick();
		// The call button sends a callin SMS to the tracker's international number.
		assertEquals("+6281212051205 *callin*", lastSms());
	}

	@Test
	public void engineButtonsFollowTheSelectedVehicle() throws Exception {
		tracker("B 1203 HM", "081212031203", "Ertiga", "-6.5, 106.5");
		// This tracker has no position, so selecting it hides both engine buttons, while the first
		// vehicle, which has one, shows them.
		tracker("B 1204 HM", "081212041204", "Jazz", null);
		Activity home = start();
		assertEquals(View.VISIBLE, home.findViewById(R.id.menumap_stopengine).getVisibility());
		shadowOf((ListView) home.findViewById(R.id.listView1)).performItemClick(1);
		assertEquals(View.GONE, home.findViewById(R.id.menumap_stopengine).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.menumap_startengine).getVisibility());
	}

	@Test
	public void closedHomeStopsAskingForPositions() throws Exception {
		ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		LocationManager gps = home.get().getSystemService(LocationManager.class);
		// setup() alone is enough to register a location listener.
		assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		home.pause().stop().destroy();
		// After destroy, no location listener remains.
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
	}
}
