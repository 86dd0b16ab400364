package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Job 19: the accounting screen lists the confirmations that AlertService fetched. */
public class AccountingActivityTest extends AppTestBase {

	@Test
	public void listsConfirmationsFetchedByTheAlertService() throws Exception {
		// A customer confirms a payment due on 15/11/2030.
		boolean[] sent = { false };
		HttpEngine confirm = new HttpEngine("/contactus", (path, json) -> sent[0] = true);
		confirm.addParam("u", "acc19");
		confirm.addParam("c", "1");
		confirm.addParam("d", "20301115");
		confirm.start();
		waitFor(() -> sent[0]);

		write(".sessiontype", "4");
		Activity screen = Robolectric.buildActivity(AccountingActivity.class).setup().get();
		assertEquals("Tidak ada konfirmasi pembayaran\n", screenText(screen.findViewById(android.R.id.content)));

		ServiceController<AlertService> service = AlertServiceTest.startService();
		AlertServiceTest.tick(service);
		waitFor(() -> screenText(screen.findViewById(android.R.id.content)).contains("acc19\n15/11/2030\n"));
		// The empty text is gone: the screen holds only rows.
		String text = screenText(screen.findViewById(android.R.id.content));
		assertTrue(text, text.startsWith("row 1:\n"));
	}
}
