/*
 * Checks the alert history screen opened from a vehicle's row. Two notices for the first vehicle
 * and one for the second are received before the list starts. The screen must show only the first
 * vehicle's notices, newest first, each as a timestamp line followed by the notice text. The
 * intent that opened the screen is kept and launched again to show that the filter boxes, saved in
 * .alertfilter, are restored.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;

/** Job 9: a vehicle's alert history and its two filter boxes. */
public class VehicleAlertActivityTest extends AppTestBase {
	private static final String MOVING = "Notice: Vehicle Moving.";
	private static final String CROSSED = "Notice: The geo-fence boundary has been crossed.";

	@Test
	public void listsNoticesFilteredByTheSavedBoxes() throws Exception {
		addVehicle("B 9001 A", "Avanza", "+6281100009001");
		receiveSms("+6281100009001", at(2026, 5, 3, 7, 15, 0), MOVING);
		receiveSms("+6281100009001", at(2026, 5, 3, 9, 45, 0), CROSSED);
		addVehicle("B 9002 B", "Xenia", "+6281100009002");
		receiveSms("+6281100009002", at(2026, 5, 3, 8, 0, 0), CROSSED);
		VehicleListActivity list = start();
		row(list, 0).findViewById(R.id.imageView7).performClick();
		// peek leaves the intent queued for next to launch, and keeps a copy so the screen can be
		// opened again below.
		Intent intent = shadowOf(list).peekNextStartedActivity();
		Activity screen = next(list);
		// Each row shows the date as day/month/year, two spaces, then the time, and the notice on
		// the next line.
		String moving = "03/05/2026  07:15:00\n" + MOVING + "\n";

		assertEquals("newest first, this vehicle's only", "row 1:\n03/05/2026  09:45:00\n" + CROSSED + "\nrow 2:\n" + moving,
				rows(screen));
		// Unchecking box 2 hides the crossed-boundary notice, which leaves only the moving one.
		screen.findViewById(R.id.checkBox2).performClick();
		assertEquals("row 1:\n" + moving, rows(screen));
		// The file stores box1;box2, with 1 for checked and 0 for unchecked.
		assertEquals("1;0", file(".alertfilter"));

		// A fresh launch reads the file back and restores both boxes and the filtered list.
		screen = launch(intent);
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBox1)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBox2)).isChecked());
		assertEquals("row 1:\n" + moving, rows(screen));
	}
}
