/*
 * Drives the tracker registration form end to end. Each test fills the four fields through fill,
 * presses OK, and reads back the dialog, the sent SMS, the database rows and the list. The first
 * test walks from login through the no-backup path to a saved vehicle. The second checks the local
 * refusals in order. The third checks that refusals of the IMEI, whether local, from the server,
 * or from a failed check, send no SMS and store no vehicle.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Job 4: registering a tracker in AddVehicleActivity. */
public class AddVehicleActivityTest extends AppTestBase {

	@Test
	public void firstRunWithoutBackupRegistersTracker() throws Exception {
		// The phone's own number, which the master SMS names with +62 in place of the leading 0.
		write(".phoneno", "081200000401");
		VehicleListActivity list = start();
		// Declines the dialog shown when the list opens; the list then goes on to open the add
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null); // the server keeps no backup
		Intent started = shadowOf(list).getNextStartedActivity();
		AddVehicleActivity add = launch(started);

		// The card number is typed with a leading 0 and expected back as +6281200004011 in both
		// the SMS destination and the stored msisdn.
		fill(add, "B 401 AV", "Xenia", "356000000000401", "081200004011");
		// The screen finishes only once registration completes, so the asserts below read its
		// results.
		waitFor(add::isFinishing);

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+6281200004011 *master*123456*+6281200000401*", sms.getDestinationAddress() + " " + sms.getText());
		Cursor row = MySQLiteDataSource.getInstance(add).getDatabase().rawQuery("SELECT nopol||' '||nama||' '||imei||' '||msisdn FROM vehicle", null);
		assertTrue(row.moveToFirst());
		assertEquals("B 401 AV Xenia 356000000000401 +6281200004011", row.getString(0));
		assertEquals(FinishType.Add.ordinal(), shadowOf(add).getResultCode());
		// The result code is handed to the list by hand, which must then show the name followed by
		// the plate.
		shadowOf(list).receiveResult(started, shadowOf(add).getResultCode(), null);
		assertTrue(screenText(list.findViewById(R.id.listView1)).contains("Xenia B 401 AV"));
	}

	@Test
	public void refusesEmptyFieldsAndNoSim() throws Exception {
		AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
		// An empty plate is the refusal reported here, with the other fields filled.
		fill(add, "", "Xenia", "356000000000402", "0812");
		assertEquals("Masukkan nomor polisi kendaran yang dipasang GPS Tracker", dialogText());
		// A card number of one space is refused as empty.
		fill(add, "B 402 AV", "Xenia", "356000000000402", " ");
		assertEquals("Masukkan no kartu perdana yang dalam GPS Tracker", dialogText());
		// With every field valid, an absent SIM is still refused, with
		// Setting.GSM_NOT_READY_MESSAGE.
		shadowOf(add.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		fill(add, "B 402 AV", "Xenia", "356000000000402", "0812");
		assertEquals(Setting.GSM_NOT_READY_MESSAGE, dialogText());
	}

	@Test
	public void refusesKnownImeiAndServerRefusalOrAbsence() throws Exception {
		// A locally stored vehicle whose ownerLogin holds IMEI 356000000000403, so the first fill
		// below is refused as already registered.
		VehicleItem known = new VehicleItem();
		known.nopol = "B 403 AV";
		known.cardNo = "081200004031";
		known.ownerLogin = "356000000000403";
		MySQLiteDataSource.getInstance(RuntimeEnvironment.getApplication()).addVehicle(known);
		post("checkimei", "{i:'356000000000404'}"); // registered by another phone
		AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();

		fill(add, "B 404 AV", "Xenia", "356000000000403", "081200004041");
		// This refusal shows without waiting, unlike the server answers that follow.
		assertEquals("Kendaraan sudah didaftarkan", dialogText());
		// One digit shorter than the other IMEIs; its answer may arrive later, hence waitFor.
		fill(add, "B 404 AV", "Xenia", "35600000000040", "081200004041");
		waitFor(() -> "IMEI tidak valid".equals(dialogText()));
		fill(add, "B 404 AV", "Xenia", "356000000000404", "081200004041");
		waitFor(() -> "IMEI sudah terdaftar".equals(dialogText()));
		// With the server stopped the IMEI check fails. The finally block restarts it on the same
		// port, since the app keeps calling the address it read once.
		server.stop();
		try {
			fill(add, "B 404 AV", "Xenia", "356000000000405", "081200004041");
			waitFor(() -> String.valueOf(dialogText()).startsWith("Gagal mengecek IMEI GPS Tracker."));
		} finally {
			server.start(port);
		}
		// None of the four attempts sent an SMS or put a vehicle into the in-memory list.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertTrue(VehicleData.getInstance().getData().isEmpty());
	}

	/**
	 * Runs the main looper once after OK, so refusals made at once are on screen before it
	 * returns; server replies still need waitFor.
	 */
	private static void fill(Activity add, String nopol, String name, String imei, String msisdn) {
		((EditText) add.findViewById(R.id.fieldNopol)).setText(nopol);
		((EditText) add.findViewById(R.id.fieldName)).setText(name);
		((EditText) add.findViewById(R.id.fieldimei)).setText(imei);
		((EditText) add.findViewById(R.id.fieldmsisdn)).setText(msisdn);
		add.findViewById(R.id.okBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
