/*
 * Starts the launcher once with the default phone configuration and once with the xlarge
 * qualifier, and checks which screen opens, its title and the welcome alert. The two tests differ
 * only in the qualifier, which decides between the list and the home screen.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 1: the launcher opens the phone's vehicle list or the tablet's home screen. */
public class LoginActivityTest extends AppTestBase {

	@Test
	public void phoneOpensVehicleListWithWelcome() throws Exception {
		// start() gives back the screen the launcher moved to, which is checked by type below.
		Activity list = start();

		assertTrue(list instanceof VehicleListActivity);
		assertEquals("List Kendaraan", list.getTitle());
		assertTrue(dialogText().startsWith("Terima kasih Anda telah memasang"));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletOpensHomeWithWelcome() throws Exception {
		Activity home = start();

		assertTrue(home instanceof HomeFragmentActivity);
		assertEquals("GPS Tracker Portable", home.getTitle());
		assertTrue(dialogText().startsWith("Terima kasih Anda telah memasang"));
	}
}
