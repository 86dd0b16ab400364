/*
 * Checks the screen where the signed-in user edits their own name, email and mobile number. open
 * puts a user into Session before building the screen, and save types the three fields and presses
 * the save button. A valid save posts the fields to the server, whose users map is read by login
 * through SettingLimitTest.told. The server's message appears in a dialog, and closing that dialog
 * ends the screen. An empty field shows a prompt instead and posts nothing.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21: the user's own details, checked and posted to /saveuser. */
public class UserInfoActivityTest extends AppTestBase {

	private static Activity open(String login) {
		UserData user = new UserData();
		user.login = login;
		user.name = "Dewi";
		user.email = "dewi@example.com";
		user.mobile = "08122100021";
		user.agent = "Agen Jaya";
		// The screen fills its fields from this session user when it starts.
		Session.getInstance().setData(user);
		return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	private static void save(Activity screen, String name, String mail, String mobile) {
		((EditText) screen.findViewById(R.id.fieldUserName)).setText(name);
		((EditText) screen.findViewById(R.id.fieldUserMail)).setText(mail);
		((EditText) screen.findViewById(R.id.fieldUserMobile)).setText(mobile);
		screen.findViewById(R.id.btnResume).performClick();
	}

	@Test
	public void savesEditedDetailsAndShowsTheServersMessage() throws Exception {
		Activity screen = open("user21");
		// The agent appears only as a label; a save sends just the three fields below.
		assertEquals("Agen Jaya", ((TextView) screen.findViewById(R.id.labelAgent)).getText());
		assertEquals("dewi@example.com", ((TextView) screen.findViewById(R.id.fieldUserMail)).getText().toString());

		// The name is typed with spaces around it, and the stored value below has none, so it is
		// trimmed before posting.
		save(screen, " Dewi Lestari ", "dewi@example.com", "08122100099");
		waitFor(() -> "Data Anda telah disimpan".equals(dialogText()));
		// The server keeps the details as an array in the order name, email, mobile.
		assertArrayEquals(new String[] { "Dewi Lestari", "dewi@example.com", "08122100099" },
				(String[]) SettingLimitTest.told("users", "user21"));
		// Pressing the negative button closes the message, and idling the main looper runs its
		// handler, which finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyFieldsAreRefused() throws Exception {
		Activity screen = open("user21b");

		// A name of only spaces counts as empty, so the trim happens before the check.
		save(screen, "  ", "dewi@example.com", "0812");
		assertEquals("Masukkan nama Anda", dialogText());
		// Each empty field gets its own prompt.
		save(screen, "Dewi", "", "0812");
		assertEquals("Masukkan alamat email Anda", dialogText());
		save(screen, "Dewi", "dewi@example.com", "");
		assertEquals("Masukkan no hp Anda", dialogText());
		// None of the refused saves reached the server.
		assertNull(SettingLimitTest.told("users", "user21b"));
	}
}
