/*
 * Checks the four alert-setting screens, each of which saves its three switches to its own file as
 * semicolon-separated 0 or 1 values in the order switch1;switch2;switch3. The first test clicks
 * switches on each screen, reads the file back, and checks that the list below is shown only while
 * switch2 is on. The second test writes a file first and checks that the screen starts with those
 * states.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import com.melrotor.lacakmobiloffline.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 17: the alert screens' switches, each kept in its own file (no ringtones under Robolectric). */
public class SettingAlertTest extends AppTestBase {

	@Test
	public void eachScreenSavesItsSwitchesAndHidesTonesWithTheToneSwitch() throws Exception {
		VehicleItem car = new VehicleItem();
		car.name = "Avanza B 1701 SA";
		// Added before any screen is built, since the speed and park screens list vehicles when
		// they start.
		VehicleData.getInstance().getData().add(car); // the speed and park screens list vehicles
		List<Class<? extends Activity>> screens = List.of(SettingExpiredActivity.class, SettingGeofenceAlertActivity.class,
				SettingMaxSpeedAlertActivity.class, SettingMaxParkAlertActivity.class);
		String[] files = { "setting.expired", "setting.geofence", "setting.maxspeed", "setting.maxpark" };
		// screens and files are matched by index, so the two lists must keep the same order.
		for (int i = 0; i < files.length; i++) {
			Activity a = Robolectric.buildActivity(screens.get(i)).setup().get();
			// From the defaults (switch1 on, switch2 on, switch3 off), these two clicks flip the
			// first and third fields, which gives 0;1;1.
			a.findViewById(R.id.switch1).performClick();
			a.findViewById(R.id.switch3).performClick();
			assertEquals(files[i], "0;1;1", file(files[i]));
			// switch2 is still on, so the list stays visible.
			assertEquals(View.VISIBLE, a.findViewById(R.id.listView1).getVisibility());
			a.findViewById(R.id.switch2).performClick();
			// Clicking switch2 changes only the middle field, from 1 to 0.
			assertEquals(files[i], "0;0;1", file(files[i]));
			// With switch2 off the list is gone, not just invisible.
			assertEquals(View.GONE, a.findViewById(R.id.listView1).getVisibility());
		}
	}

	@Test
	public void savedSwitchesAreShownAgain() throws Exception {
		// Written before the screen starts, so the screen must read it at setup: 1;0;1 means
		// switch1 on, switch2 off, switch3 on.
		write("setting.geofence", "1;0;1");
		Activity a = Robolectric.buildActivity(SettingGeofenceAlertActivity.class).setup().get();
		assertEquals("Tampilkan pengingat geofence", ((Switch) a.findViewById(R.id.switch1)).getText().toString());
		assertTrue(((Switch) a.findViewById(R.id.switch1)).isChecked());
		assertFalse(((Switch) a.findViewById(R.id.switch2)).isChecked());
		assertTrue(((Switch) a.findViewById(R.id.switch3)).isChecked());
		// switch2 is off from the file, so the list starts hidden without any click.
		assertEquals(View.GONE, a.findViewById(R.id.listView1).getVisibility());
	}
}
