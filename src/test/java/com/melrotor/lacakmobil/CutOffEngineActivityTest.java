/*
 * Stores one vehicle with a position in the database, opens the tablet home screen and drives the
 * cut-off and resume screens from its engine buttons. The cut-off screen first refuses while its
 * disclaimer box is unticked. With the box ticked, each screen waits for the server's confirmation
 * alert, whose text ends with the vehicle id read back from VehicleData.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: engine cut-off and resume need the disclaimer ticked, then post /cutoffengine. */
public class CutOffEngineActivityTest extends AppTestBase {

	@Test
	@Config(qualifiers = "xlarge")
	public void cutOffAndResumeFromTabletHome() throws Exception {
		VehicleItem item = new VehicleItem();
		item.nopol = "B 1401 CE";
		item.name = "Avanza";
		item.cardNo = "081200014011";
		item.ownerLogin = "356000000001401";
		item.latitude = -6.1754;
		item.longitude = 106.8272;
		// The vehicle goes through the database singleton, so start() loads it like any stored
		// vehicle.
		MySQLiteDataSource data = MySQLiteDataSource.getInstance(RuntimeEnvironment.getApplication());
		data.addVehicle(item);
		data.addLocation(item, 20240105, 101500, "sms"); // a position, so the engine buttons show
		Activity home = start();
		// The id is read after start(), because only then does VehicleData hold the loaded
		// vehicle; both confirmation texts share this ending.
		String vehicle = "mesin untuk kendaraan " + VehicleData.getInstance().get(0).id + " telah dikirim";

		home.findViewById(R.id.menumap_stopengine).performClick();
		CutOffEngineActivity cutoff = next(home);
		assertEquals("Avanza", ((TextView) cutoff.findViewById(R.id.textView2)).getText().toString());
		cutoff.findViewById(R.id.button2).performClick();
		// Without the tick the press only shows this refusal and no request is posted.
		assertEquals("Anda harus setuju dengan disclaimer diatas", dialogText());
		((CheckBox) cutoff.findViewById(R.id.checkBox1)).setChecked(true);
		cutoff.findViewById(R.id.button2).performClick();
		waitFor(() -> ("Perintah matikan " + vehicle).equals(dialogText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cutoff.isFinishing());

		// Checked before the click because performClick fires even on a hidden view, so the click
		// alone would not prove the button is shown.
		assertEquals(View.VISIBLE, home.findViewById(R.id.menumap_startengine).getVisibility());
		home.findViewById(R.id.menumap_startengine).performClick();
		Activity resume = next(home);
		// The resume screen's disclaimer is compared against its string resource, so the test does
		// not depend on the wording.
		assertEquals(resume.getString(R.string.resume_disclaimer), ((TextView) resume.findViewById(R.id.textView1)).getText().toString());
		((CheckBox) resume.findViewById(R.id.checkBox1)).setChecked(true);
		resume.findViewById(R.id.button2).performClick();
		waitFor(() -> ("Perintah hidupkan " + vehicle).equals(dialogText()));
	}
}
