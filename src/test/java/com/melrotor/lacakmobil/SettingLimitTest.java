/*
 * Checks that the max-speed and max-park screens post the limit typed for a vehicle when the user
 * leaves it. Leaving means either moving the spinner to another vehicle or pressing back. vehicle
 * adds a VehicleItem to the shared VehicleData and open puts a user into Session before building a
 * screen. told reads by reflection what the server object from AppTestBase recorded in one of its
 * maps, under keys such as maxspeed:171. Each test waits for that record, then checks that the
 * vehicle's own field changed too.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 17, the limits: the speed and park screens post a changed limit per vehicle. */
public class SettingLimitTest extends AppTestBase {

	private static VehicleItem vehicle(int id, int maxspeed, int maxpark) {
		VehicleItem item = new VehicleItem();
		item.id = id;
		item.name = "Mobil " + id;
		item.maxspeed = maxspeed;
		item.maxpark = maxpark;
		// The vehicle must be in VehicleData before the screen is built, since the screen lists
		// vehicles when it starts.
		VehicleData.getInstance().getData().add(item);
		return item;
	}

	private static Activity open(Class<? extends Activity> screen, int userId) {
		UserData user = new UserData();
		user.id = userId;
		user.login = "user" + userId;
		Session.getInstance().setData(user);
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** What the server stand-in was last told under the key in one of its maps, or null. */
	static Object told(String map, String key) {
		try {
			// The map is looked up by field name, so a misspelt name fails the test with an
			// AssertionError instead of quietly returning null.
			Field field = server.getClass().getDeclaredField(map);
			field.setAccessible(true);
			// Reading while holding the server's monitor keeps this get from overlapping any write
			// that synchronizes on the same object.
			synchronized (server) {
				return ((Map<?, ?>) field.get(server)).get(key);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static EditText box(Activity screen) {
		return screen.findViewById(R.id.editText1);
	}

	private static void choose(Activity screen, int position) {
		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(position);
		// The spinner's selection listener runs through the main looper, so idling it makes the
		// change take effect before choose returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void speedLimitPostedWhenSpinnerMovesAndOnBack() throws Exception {
		VehicleItem first = vehicle(171, 80, 0);
		VehicleItem second = vehicle(172, 0, 0);
		Activity screen = open(SettingMaxSpeedAlertActivity.class, 17);
		// The box starts with the first vehicle's saved limit of 80.
		assertEquals("80", box(screen).getText().toString());

		box(screen).setText("100");
		// Moving to vehicle 172 posts the 100 typed for 171 and then shows 172's limit; a limit of
		// 0 appears as an empty box.
		choose(screen, 1);
		// The post happens in the background, so the test waits until the server holds the value.
		waitFor(() -> told("limits", "maxspeed:171") != null);
		assertEquals(100, told("limits", "maxspeed:171"));
		assertEquals(100, first.maxspeed);
		assertEquals("", box(screen).getText().toString());

		box(screen).setText("60");
		// Back posts the box for the vehicle currently chosen, which is 172.
		screen.onBackPressed();
		waitFor(() -> told("limits", "maxspeed:172") != null);
		assertEquals(60, told("limits", "maxspeed:172"));
		assertEquals(60, second.maxspeed);
	}

	@Test
	public void parkLimitClearedIsZeroAndUnchangedPostsNothing() throws Exception {
		// With no vehicle to choose, back closes the screen and posts nothing.
		Activity empty = open(SettingMaxParkAlertActivity.class, 18);
		empty.onBackPressed();
		// With no vehicle to choose, back still finishes the screen.
		assertTrue(empty.isFinishing());

		VehicleItem first = vehicle(173, 0, 30);
		VehicleItem second = vehicle(174, 0, 20);
		Activity screen = open(SettingMaxParkAlertActivity.class, 18);
		assertEquals("Batas Lama Parkir", ((TextView) screen.findViewById(R.id.textView4)).getText());
		assertEquals("30", box(screen).getText().toString());

		choose(screen, 1);
		// The box is cleared only after the spinner has moved to 174, so 173's value of 30 is left
		// as it was.
		box(screen).setText("");
		screen.onBackPressed();
		// Requests go out one after another, so one for 173 would have been answered first.
		waitFor(() -> told("limits", "maxpark:174") != null);
		// An empty box is posted as 0.
		assertEquals(0, told("limits", "maxpark:174"));
		assertEquals(0, second.maxpark);
		assertNull(told("limits", "maxpark:173"));
		// Vehicle 173's limit stays at 30 in memory as well.
		assertEquals(30, first.maxpark);
	}
}
