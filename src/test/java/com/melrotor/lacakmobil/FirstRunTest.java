/*
 * Covers the first launch on a phone. start() shows a welcome alert, pressing its OK makes the
 * list ask for this phone's number, and the confirmed number drives a download of the backup held
 * by the test server. The second test stores a number and stops the server, so the download fails
 * and the retry and register buttons can be checked. press() follows each alert because button
 * handlers only run once the main looper idles.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the first run asks this phone's number and restores the server's backup for it. */
public class FirstRunTest extends AppTestBase {

	@Test
	public void welcomeAsksPhoneNumberThenRestoresBackup() throws Exception {
		// Seeds the server's backup for the number typed below; v0, n0 and s0 come back as the
		// first vehicle's plate, name and SIM, as the database row asserted at the end shows.
		post("backup", "{o:'081200000301',v0:'B 301 FR',n0:'Avanza',s0:'081200003011'}");
		VehicleListActivity list = openListAndPressOk();
		// The intent is kept so the number screen's result can be handed back to the list by hand
		// with receiveResult.
		Intent asked = shadowOf(list).getNextStartedActivity();
		PhoneNoActivity phone = launch(asked);

		// An empty field is refused first.
		phone.findViewById(R.id.okBtn).performClick();
		assertEquals("Masukkan No Hp Anda", dialogText());
		((EditText) phone.findViewById(R.id.fieldPhoneNo)).setText("081200000301");
		phone.findViewById(R.id.okBtn).performClick();
		assertEquals("No hp Anda adalah 081200000301. Apakah data tersebut benar?", dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(phone.isFinishing());
		// Handing the number screen's result code back to the list is what starts the restore; no
		// data intent is passed.
		shadowOf(list).receiveResult(asked, shadowOf(phone).getResultCode(), null);

		// The restore is asynchronous, so the test waits until VehicleData holds the one restored
		// vehicle.
		waitFor(() -> VehicleData.getInstance().getData().size() == 1);
		assertTrue(screenText(list.findViewById(R.id.listView1)).contains("Avanza B 301 FR"));
		Cursor row = MySQLiteDataSource.getInstance(list).getDatabase().rawQuery("SELECT nopol, nama, msisdn FROM vehicle", null);
		assertTrue(row.moveToFirst());
		// The stored SIM is in international form although the backup held it with a leading 0:
		// 081200003011 becomes +6281200003011.
		assertEquals("B 301 FR Avanza +6281200003011", row.getString(0) + " " + row.getString(1) + " " + row.getString(2));
	}

	@Test
	public void unreachableServerOffersRetryAndRegister() throws Exception {
		// With a number already stored, the list downloads at once; the null check after the retry
		// also shows that no other screen was started.
		write(".phoneno", "081200000303");
		// The finally block restarts the server on the same port, so later tests still reach it.
		server.stop();
		try {
			VehicleListActivity list = openListAndPressOk();
			waitFor(() -> String.valueOf(dialogText()).startsWith("Gagal mengunduh data kendaraan untuk no hp 081200000303"));
			AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Coba Lagi", first.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			assertEquals("Registrasi GPS Tracker", first.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

			press(AlertDialog.BUTTON_POSITIVE); // asks again, and fails again
			// Comparing against first makes sure the retry produced a new alert instead of
			// matching the old one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && String.valueOf(dialogText()).startsWith("Gagal"));
			assertNull(shadowOf(list).getNextStartedActivity());
			press(AlertDialog.BUTTON_NEGATIVE);
			assertEquals(AddVehicleActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.start(port);
		}
	}

	private static VehicleListActivity openListAndPressOk() throws Exception {
		VehicleListActivity list = start();
		press(AlertDialog.BUTTON_NEGATIVE); // OK on the welcome alert
		return list;
	}

	/** Presses a button of the alert on screen; its handler runs on the main looper. */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
