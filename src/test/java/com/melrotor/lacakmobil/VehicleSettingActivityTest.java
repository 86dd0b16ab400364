/*
 * Robolectric tests of the vehicle settings screen. Each test makes vehicles through the shared
 * test base and opens the screen in one of two ways: from a list row's icon, or directly with an
 * Intent that carries the plate as "nopol". It then fills fields, flips toggles and presses save.
 * Last, it checks the last SMS sent and the vehicle table. The tests expect a command only for a
 * setting that changed, both numbers of a master command in the +62 form, earlier tracker replies
 * setting how the screen opens, and a dialog with nothing saved or sent when a check fails.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.melrotor.lacakmobiloffline.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the vehicle settings screen. */
public class VehicleSettingActivityTest extends AppTestBase {

	/**
	 * Opens the screen without going through the list; setup() takes the activity through create,
	 * start and resume, so its views can be found at once.
	 */
	private static Activity settings(String nopol) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleSettingActivity.class).putExtra("nopol", nopol);
		return Robolectric.buildActivity(VehicleSettingActivity.class, intent).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	@Test
	public void editSavesVehicleAndSendsMasterForChangedCard() throws Exception {
		addVehicle("B 8001 A", "Avanza", "081100008001"); // card typed as 08..., as at registration
		write(".phoneno", "081200008000");
		VehicleListActivity list = start();
		// Opens the screen as a user would, by tapping the first row's icon, instead of through
		// settings().
		row(list, 0).findViewById(R.id.imageView6).performClick();
		Activity screen = next(list);

		click(screen, R.id.textView6); // "Ubah data kendaraan"
		type(screen, R.id.editText2, "B 8002 C");
		type(screen, R.id.editText3, "Innova");
		type(screen, R.id.editText4, "081100008002");
		click(screen, R.id.button1);

		// The card typed as 081100008002 goes out as +6281100008002, with the leading 0 made +62.
		// The owner number 081200008000 from .phoneno appears in the command in the same form.
		assertEquals("+6281100008002 *master*123456*+6281200008000*", lastSms());
		// Runs 200 ms of queued main-thread work; only after that is the screen expected to be
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(screen.isFinishing());
		assertEquals("B 8002 C|Innova|+6281100008002", db("SELECT nopol, nama, msisdn FROM vehicle"));
		String rows = rows(start());
		assertTrue(rows, rows.contains("Innova B 8002 C") && rows.contains("+6281100008002"));

		// Clears the recorded SMS, so a null lastSms below means this second save sent nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		screen = settings("B 8002 C");
		click(screen, R.id.textView6);
		type(screen, R.id.editText2, "B 8003 D");
		click(screen, R.id.button1);
		assertNull("same card, no master command", lastSms());
		assertEquals("B 8003 D|Innova|+6281100008002", db("SELECT nopol, nama, msisdn FROM vehicle"));
	}

	@Test
	public void commandsGoOnlyForWhatChanged() throws Exception {
		addVehicle("B 8101 A", "Avanza", "+6281100008101");
		addVehicle("B 8102 B", "Xenia", "+6281100008102");
		// Only the second vehicle has an ended-alert reply. The first has none, so its toggle
		// starts unchecked and one click turns SMS alert on.
		receiveSms("+6281100008102", at(2026, 4, 2, 8, 0, 0), "Notice: System has ended alert function");
		start();

		Activity screen = settings("B 8101 A");
		click(screen, R.id.toggleButton1);
		click(screen, R.id.button1);
		assertEquals("+6281100008101 *smsalert*", lastSms());

		screen = settings("B 8101 A"); // shows the mode just sent
		assertTrue(((ToggleButton) screen.findViewById(R.id.toggleButton1)).isChecked());
		// Clicking the now checked toggle turns SMS alert off, which goes out as *alertoff*.
		click(screen, R.id.toggleButton1);
		click(screen, R.id.button1);
		assertEquals("+6281100008101 *alertoff*", lastSms());

		screen = settings("B 8102 B");
		click(screen, R.id.toggleButton2);
		click(screen, R.id.button1);
		assertEquals("+6281100008102 *callalert*", lastSms());

		screen = settings("B 8102 B");
		// The radius typed as 7 goes out as 7.0, so the text is read as a number before it is
		// written into the command.
		type(screen, R.id.editText1, "7");
		click(screen, R.id.button1);
		assertEquals("+6281100008102 *fence*7.0*", lastSms());

		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// A fresh screen saved with no edits must send nothing.
		click(settings("B 8102 B"), R.id.button1);
		assertNull("nothing changed, nothing sent", lastSms());

		// The owner number is changed after the earlier screens, and the master button must use
		// the new one: 081200008199 goes out as +6281200008199.
		write(".phoneno", "081200008199");
		click(settings("B 8101 A"), R.id.button3); // "No Master"
		assertEquals("+6281100008101 *master*123456*+6281200008199*", lastSms());
	}

	@Test
	public void trackerRepliesAreShownAfterARestart() throws Exception {
		addVehicle("B 8301 A", "Avanza", "+6281100008301");
		receiveSms("+6281100008301", at(2026, 4, 2, 8, 0, 0), "GPS location information: latitude:-6.2, longitude:106.8, speed:12.5, ");
		receiveSms("+6281100008301", at(2026, 4, 2, 8, 5, 0), "Notice: System has entered SMS alert function.");
		receiveSms("+6281100008301", at(2026, 4, 2, 8, 6, 0), "Notice: The GeoFence is set. Radius is set to 5 km.");
		start();
		start(); // the replies are gone from the inbox now, and only the database holds them

		Activity screen = settings("B 8301 A");
		// The SMS alert reply leaves toggle 1 checked, and the 5 km geofence reply fills the
		// radius as 5, not 5.0.
		assertTrue(((ToggleButton) screen.findViewById(R.id.toggleButton1)).isChecked());
		assertEquals("5", ((EditText) screen.findViewById(R.id.editText1)).getText().toString());
	}

	@Test
	public void saveRefusedWithoutPlateOrSim() throws Exception {
		addVehicle("B 8201 A", "Avanza", "+6281100008201");
		start();
		Activity screen = settings("B 8201 A");
		click(screen, R.id.textView6);

		// The refusals are checked in turn on one screen. The earlier field is fixed first each
		// time, so each dialog names the next failing check: plate, then radius, then SIM.
		type(screen, R.id.editText2, "");
		click(screen, R.id.button1);
		assertEquals("Masukkan nomor polisi kendaraan Anda", dialogText());

		type(screen, R.id.editText2, "B 8201 A");
		// A lone dot is not a number, so the radius is refused.
		type(screen, R.id.editText1, ".");
		click(screen, R.id.button1);
		assertEquals("Radius geofence salah", dialogText());

		noSim();
		type(screen, R.id.editText2, "B 8202 B");
		type(screen, R.id.editText1, "9");
		click(screen, R.id.button1);
		assertEquals(Setting.GSM_NOT_READY_MESSAGE, dialogText());

		// None of the three refused saves sent an SMS or changed the stored plate.
		assertNull(lastSms());
		assertEquals("B 8201 A", db("SELECT nopol FROM vehicle"));
	}
}
