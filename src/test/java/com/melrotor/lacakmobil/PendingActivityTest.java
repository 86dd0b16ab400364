/*
 * Drives PendingActivity, the screen a tapped notification starts, with a vehicle id and a notice
 * type, and checks which screen it leads to, if any. tap puts both values into the intent as
 * extras, runs the activity through setup and requires it to be finishing at once. openList
 * registers two trackers and starts the list first. Without that step the same tap leads to
 * LoginActivity instead. Each test then reads which activity was started, or none.
 */
package com.melrotor.lacakmobil;

import static com.melrotor.lacakmobil.HomeFragmentActivityTest.started;
import static com.melrotor.lacakmobil.MapActivityTest.text;
import static com.melrotor.lacakmobil.MapActivityTest.tracker;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 20: a tapped notification opens the map, payment info or login, or closes. */
public class PendingActivityTest extends AppTestBase {

	private static Activity tap(int vid, int type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PendingActivity.class).putExtra("vid", vid);
		Activity pending = Robolectric.buildActivity(PendingActivity.class, i.putExtra("type", type)).setup().get();
		// Every outcome, whether another screen opens or not, must leave PendingActivity
		// finishing, so this one assertion covers the tap in each test.
		assertTrue(pending.isFinishing());
		return pending;
	}

	private static Activity openList() throws Exception {
		tracker("B 2001 PD", "081220012001", "Avanza", "-6.2, 106.8");
		tracker("B 2002 PD", "081220022002", "Xenia", "-6.3, 106.9");
		return start();
	}

	@Test
	public void vehicleNoticeOpensItsMap() throws Exception {
		openList();
		// The map opened for vid 2 with type 1 is titled with that vehicle's name and plate, the
		// Xenia registered second in openList.
		assertEquals("Xenia B 2002 PD", text(next(tap(2, 1)), R.id.textView1));
	}

	@Test
	public void paymentNoticeOpensPaymentInfoNoVehicleOrNoSessionNot() throws Exception {
		// No list has been started yet, so the same tap that opens the map later leads to
		// LoginActivity here.
		assertEquals("LoginActivity -1", started(tap(2, 1)));
		openList();
		// Type 4 is the payment notice, which opens PaymentInfoActivity rather than the map.
		assertEquals("PaymentInfoActivity -1", started(tap(2, 4)));
		// Vid 0 matches no vehicle, so nothing is started.
		assertNull(started(tap(0, 1)));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletScreenJustCloses() throws Exception {
		openList();
		// Under the xlarge qualifier, HomeFragmentActivity's change-password screen is opened
		// first; a tap after that only closes.
		shadowOf(HomeFragmentActivity.instance).clickMenuItem(R.id.action_changepass);
		next(HomeFragmentActivity.instance);
		assertNull(started(tap(2, 1)));
	}
}
