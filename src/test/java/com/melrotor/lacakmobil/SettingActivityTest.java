/*
 * Exercises the settings list reached from the vehicle list's menu. openSetting starts the list,
 * clicks its setting item and launches the activity that was started, and click taps a row by its
 * position. The backup test stores one vehicle locally and backs it up, then checks the server's
 * copy. It then changes that copy and syncs twice, checking VehicleData, the vehicle table and a
 * restarted list. The other test checks that the registration and about rows open their screens.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the settings screen reached from the list's menu. */
public class SettingActivityTest extends AppTestBase {

	@Test
	public void backupThenSyncAddsOnlyNewVehicles() throws Exception {
		// The backup's owner field is this number, a dash, and the vehicle's SIM in international
		// form, as the expected JSON below shows.
		write(".phoneno", "081200001000");
		VehicleItem item = new VehicleItem();
		item.nopol = "B 1001 ST";
		item.name = "Avanza";
		item.cardNo = "081200010011";
		item.ownerLogin = "356000000001001";
		MySQLiteDataSource.getInstance(RuntimeEnvironment.getApplication()).addVehicle(item);
		SettingActivity setting = openSetting();

		click(setting, 1); // Backup
		// Backup runs in the background, and its dialog text is the only sign here that it has
		// finished, so the test polls for it.
		waitFor(() -> "Data kendaraan Anda telah disimpan pada database online".equals(dialogText()));
		// The SIM typed with a leading 0 reaches the server with +62 in place of that 0.
		assertEquals("[{\"nopol\":\"B 1001 ST\",\"name\":\"Avanza\",\"sim\":\"+6281200010011\",\"owner\":\"081200001000-+6281200010011\"}]",
				new JSONObject(post("getbackup", "{o:'081200001000'}")).getJSONArray("vehicles").toString());

		// the server also keeps a vehicle not listed here; the listed one with its SIM as typed
		post("backup", "{o:'081200001000',v0:'B 1001 ST',n0:'Avanza',s0:'081200010011',v1:'B 1002 ST',n1:'Jazz',s1:'081200010021'}");
		click(setting, 2); // Sinkronisasi
		// Sync runs in the background, so the test waits for a second entry; B 1001 ST is already
		// listed and is not added again, which leaves exactly two.
		waitFor(() -> VehicleData.getInstance().getData().size() > 1);
		assertEquals(2, VehicleData.getInstance().getData().size());
		// The new vehicle is appended after the one already listed.
		assertEquals("Jazz", VehicleData.getInstance().get(1).name);
		// The synced vehicle is also written to the vehicle table, not only kept in VehicleData.
		assertEquals(2, MySQLiteDataSource.getInstance(setting).getDatabase().rawQuery("SELECT * FROM vehicle", null).getCount());

		// a later backup lists the vehicles in another order; each synced one is still listed after a restart
		post("backup", "{o:'081200001000',v0:'B 1002 ST',n0:'Jazz',s0:'081200010021',v1:'B 1003 ST',n1:'Ertiga',s1:'081200010031'}");
		click(setting, 2);
		// Only B 1003 ST is new this time, so the wait ends once it makes a third entry.
		waitFor(() -> VehicleData.getInstance().getData().size() > 2);
		// start() launches a fresh list, so these rows come from what the syncs stored, not from
		// the running screen.
		String rows = rows(start());
		assertTrue(rows, rows.contains("Jazz B 1002 ST") && rows.contains("Ertiga B 1003 ST"));
	}

	@Test
	public void registrationAndAboutOpenTheirScreens() throws Exception {
		SettingActivity setting = openSetting();

		click(setting, 0); // Registrasi Alat
		// Row 0 only starts AddVehicleActivity, so the intent is checked without launching it.
		assertEquals(AddVehicleActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		click(setting, 3); // Tentang kami
		// next launches the activity the setting screen started last, here AboutUsActivity.
		AboutUsActivity about = next(setting);
		assertEquals("v 1.0", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
		assertEquals("© 2014 Melrotor. All rights reserved.", ((TextView) about.findViewById(R.id.textView3)).getText().toString());
	}

	private static SettingActivity openSetting() throws Exception {
		Activity list = start();
		shadowOf(list).clickMenuItem(R.id.action_setting);
		return next(list);
	}

	private static void click(Activity setting, int row) {
		ListView list = setting.findViewById(R.id.listView1);
		// performItemClick needs a row view, so the adapter builds a fresh one for that position;
		// row is passed both as the position and as the id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
