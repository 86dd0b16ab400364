/*
 * Tests the contact form by filling its five fields in FIELDS order through send() and pressing
 * the button. A full form waits for the server's thank-you alert, presses that alert's negative
 * button and expects the screen to close. Each blank field in turn must bring up its own refusal.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 22: the contact form, checked and posted to /contactus. */
public class ContactUsActivityTest extends AppTestBase {
	/**
	 * Order matters: send() writes values[i] into FIELDS[i], so callers pass name, email, mobile,
	 * address and message in this order, and fewer than five values would make the loop throw.
	 */
	private static final int[] FIELDS = { R.id.fieldName, R.id.fieldEmail, R.id.fieldMobile, R.id.fieldAddress,
			R.id.fieldMessage };

	private static void send(Activity screen, String... values) {
		for (int i = 0; i < FIELDS.length; i++)
			((EditText) screen.findViewById(FIELDS[i])).setText(values[i]);
		screen.findViewById(R.id.btnResume).performClick();
	}

	@Test
	public void sendsTheMessageAndShowsTheServersReply() throws Exception {
		Activity screen = Robolectric.buildActivity(ContactUsActivity.class).setup().get();

		send(screen, "Joko", "joko@example.com", "08122200022", "Jl. Merdeka 22", "Minta info harga");
		// The post completes asynchronously, so waitFor polls until the reply alert appears
		// instead of asserting at once.
		waitFor(() -> "Terima kasih. Kami akan memproses pesan Anda secepatnya.".equals(dialogText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the button's handler, which is what finishes the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachEmptyFieldIsRefused() throws Exception {
		Activity screen = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		String[] values = { "Joko", "joko@example.com", "0812", "Jl. Merdeka", "Halo" };
		String[] refusals = { "Masukkan nama Anda", "Masukkan email Anda", "Masukkan no Hp Anda",
				"Masukkan alamat Anda", "Masukkan pesan Anda" };
		for (int i = 0; i < values.length; i++) {
			// Cloning leaves values intact, so each round blanks exactly one field; at i = 2 only
			// the mobile field is empty and the third refusal is expected.
			String[] missing = values.clone();
			missing[i] = "";
			send(screen, missing);
			assertEquals(refusals[i], dialogText());
		}
	}
}
