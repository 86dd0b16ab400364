/*
 * Drives the tablet's change-password screen. open() stores two trackers, starts the home screen
 * and reaches the password screen through its menu, and submit() fills both fields and presses the
 * button. One test checks that matching passwords end in an SMS to the last tracker's number, in
 * international form, and that the screen closes. The other checks three refusals and that no SMS
 * goes out.
 */
package com.melrotor.lacakmobil;

import static com.melrotor.lacakmobil.MapActivityTest.tracker;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 13: the tablet menu's password change, sent to every tracker. */
@Config(qualifiers = "xlarge")
public class ChangePasswordActivityTest extends AppTestBase {

	/**
	 * Returns the same screen, so a call can be chained onto open() or repeated on one screen, as
	 * the refusal test does.
	 */
	private static Activity submit(Activity screen, String password, String confirm) {
		((EditText) screen.findViewById(R.id.fieldNewsPassword)).setText(password);
		((EditText) screen.findViewById(R.id.fieldConfirmPassword)).setText(confirm);
		screen.findViewById(R.id.btnResume).performClick();
		return screen;
	}

	private static Activity open() throws Exception {
		tracker("B 1301 CP", "081213011301", "Avanza", null);
		tracker("B 1302 CP", "081213021302", "Xenia", null);
		Activity home = start();
		shadowOf(home).clickMenuItem(R.id.action_changepass);
		// Clears the SMS recorder once the home screen is up, so a later lastSms() sees only what
		// the password screen sends; a null there means nothing was sent.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		return next(home);
	}

	@Test
	public void matchingPasswordIsSentToEveryTracker() throws Exception {
		Activity screen = submit(open(), "rahasia13", "rahasia13");
		// The recorder keeps the last message only: the loop reached the last tracker.
		assertEquals("+6281213021302 *password*rahasia13*", lastSms());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mismatchEmptyOrNoSimSendsNothing() throws Exception {
		Activity screen = submit(open(), "rahasia13", "rahasia31");
		assertEquals("Ulangi password yang baru dengan benar", dialogText());
		submit(screen, "", "");
		assertEquals("Masukkan password yang baru", dialogText());
		// With the SIM marked absent, even matching passwords are refused, which keeps the SIM
		// check apart from the two field checks before it.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		submit(screen, "rahasia13", "rahasia13");
		assertEquals("Kartu GSM tidak ada atau sinyal GSM sedang diluar jangkaun", dialogText());
		assertNull(lastSms());
		assertFalse(screen.isFinishing());
	}
}
