/*
 * Drives the settings screen through its interval field and SMS switch. Saved files are read back
 * with file, and started services through the application shadow. The interval is saved on back
 * press. A changed interval starts AlertService with restarttimer set, an unchanged one starts
 * nothing, and bad input keeps the screen open with a dialog and no file.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the check interval and the SMS switch. */
public class AppSettingActivityTest extends AppTestBase {

	/** Types the interval and presses back, which saves it. */
	private static Activity type(String interval) {
		Activity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		((EditText) a.findViewById(R.id.fieldInterval)).setText(interval);
		a.onBackPressed();
		return a;
	}

	@Test
	public void newIntervalIsSavedAndRestartsTheTimer() throws Exception {
		Activity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		// One click on the switch writes "0" to sendsms at once, with no back press.
		a.findViewById(R.id.switch1).performClick();
		assertEquals("0", file("sendsms"));
		// Typing "15" passes through "1", which neither saves nor closes the screen.
		((EditText) a.findViewById(R.id.fieldInterval)).setText("1");
		assertNull(file("interval"));
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.fieldInterval)).setText("15");
		a.onBackPressed();
		assertEquals("15", file("interval"));
		assertTrue(a.isFinishing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AlertService.class.getName(), service.getComponent().getClassName());
		// The extra marks this start as a timer restart.
		assertTrue(service.getBooleanExtra("restarttimer", false));
	}

	@Test
	public void unchangedIntervalDoesNotRestartTheTimer() throws Exception {
		// The typed value equals the saved one, so back closes the screen and no service is
		// started.
		write("interval", "7");
		assertTrue(type("7").isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void emptyZeroAndNonNumbersAreRefused() throws Exception {
		// Each pair holds the input and the dialog text expected for it; "1x" shows that
		// non-numbers get their own message.
		String[][] cases = { { "", "Interval waktu tidak boleh kosong" }, { "0", "Interval waktu harus lebih dari 0" },
				{ "1x", "Interval waktu salah" } };
		for (String[] c : cases) {
			Activity a = type(c[0]);
			assertEquals(c[1], dialogText());
			// Each case uses a fresh screen, and each time the file stays absent and the screen
			// stays open.
			assertNull(file("interval"));
			assertFalse(a.isFinishing());
		}
	}
}
