/*
 * Tests the phone's map screen, reached by tapping a list row. tracker() is shared with other
 * tests: it stores a vehicle and, given a position, leaves an SMS reply in the inbox for the app
 * to read. openMap() builds MapActivity from the intent the list started and keeps its controller
 * in screen, so a test can later pause, stop and destroy it. The tests check the shown vehicle and
 * map, switching vehicles through the picker, and the SMS, call and screen-opening buttons.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 7: the map of the vehicle tapped in the list. */
public class MapActivityTest extends AppTestBase {

	/** A tracker in the database; with a position, its SMS position reply waits in the inbox. */
	static void tracker(String nopol, String sim, String name, String latLng) {
		addVehicle(nopol, name, sim);
		// latLng is given as "lat, lng": "-6.2, 106.8" becomes "latitude:-6.2, longitude:106.8" in
		// the message, followed by a speed of 12.5; the sender is the SIM in international form
		// and the timestamp is fixed.
		if (latLng != null)
			receiveSms(VehicleData.international(sim), 1700000000000L,
					"GPS location information: latitude:" + latLng.replace(", ", ", longitude:") + ", speed:12.5, ");
	}

	/**
	 * Reads a TextView's text as a String; other test classes import it too.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Set by openMap(); buttonsActOnTheShownVehicle uses it to close the screen.
	 */
	private ActivityController<MapActivity> screen;

	private Activity openMap(int row) throws Exception {
		tracker("B 7001 MA", "081270017001", "Avanza", "-6.2, 106.8");
		tracker("B 7002 MA", "081270017002", "Xenia", "-6.3, 106.9");
		Activity list = start();
		shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(row);
		// Cleared once the list is up, so lastSms() sees only SMS sent from the map screen.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Building the map from the list's started intent carries the tapped row into it.
		screen = Robolectric.buildActivity(MapActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		return screen.get();
	}

	@Test
	public void tappedRowShowsItsVehicleAndPickerSwitchesIt() throws Exception {
		Activity map = openMap(0);
		assertEquals("Avanza B 7001 MA", text(map, R.id.textView1));
		assertTrue(screenText(map.findViewById(R.id.map)).contains("camera: -6.2, 106.8 zoom 15\nmarker: Avanza at -6.2, 106.8 [info]"));
		assertTrue(text(map, R.id.textView2).contains("(-6.2, 106.8)"));

		shadowOf(map).clickMenuItem(R.id.action_satellite);
		shadowOf(map).clickMenuItem(R.id.action_vehicle);
		Intent pick = shadowOf(map).getNextStartedActivity();
		Activity choice = launch(pick);
		ListView rows = choice.findViewById(R.id.listView1);
		// Clicking the radio button in row 1 picks the second vehicle; the picker's result is then
		// passed back to the map by hand.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.radioButton1).performClick();
		shadowOf(map).receiveResult(pick, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());

		assertEquals("Xenia B 7002 MA", text(map, R.id.textView1));
		String shown = screenText(map.findViewById(R.id.map));
		// The satellite type chosen before the switch is kept after it.
		assertTrue(shown, shown.startsWith("map: satellite\ncamera: -6.3, 106.9"));
		assertTrue(shown, shown.contains("marker: Xenia at -6.3, 106.9 [info]\ntrack: 1 points"));
	}

	@Test
	public void buttonsActOnTheShownVehicle() throws Exception {
		Activity map = openMap(1);
		map.findViewById(R.id.imageView5).performClick();
		assertEquals("+6281270017002 *locate*", lastSms());
		assertEquals("Permintaan pembaruan lokasi kendaraan telah dikirim", dialogText());
		map.findViewById(R.id.imageView2).performClick();
		assertEquals("+6281270017002 *callin*", lastSms());
		// The call intent is only expected after 500 ms of main-looper time, so the callin SMS
		// goes first and the call starts later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent call = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel: +6281270017002", call.getAction() + " " + call.getDataString());
		map.findViewById(R.id.imageView7).performClick();
		assertEquals("+6281270017002", shadowOf(map).getNextStartedActivity().getStringExtra("simcard"));
		map.findViewById(R.id.imageView6).performClick();
		assertEquals("B 7002 MA", shadowOf(map).getNextStartedActivity().getStringExtra("nopol"));

		// The image button hides both info panels.
		map.findViewById(R.id.imageButton1).performClick();
		assertEquals(View.GONE, map.findViewById(R.id.layoutVehicleInfo).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.layoutInfo).getVisibility());

		// Closing the map ends the position updates that it asked for.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(map.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
	}
}
