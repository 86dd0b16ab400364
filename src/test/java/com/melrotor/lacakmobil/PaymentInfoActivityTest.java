/*
 * Tests the payment list and the confirmation form, with vehicles placed straight into VehicleData
 * and a user set on Session. Vehicles whose active date falls within seven days are grouped under
 * that date with a running number, each amount and a total, and a vehicle with a later date is
 * left out. Confirming from the group opens the form with the total, and a submit sends an SMS to
 * the user's accounting number when the sendsms setting is 1. After that the list shows the group
 * as in process, and the second test checks the form's refusals with the setting at 0.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** Job 18: payments due within 7 days, grouped by date, and the confirmation form. */
public class PaymentInfoActivityTest extends AppTestBase {
	private static final String THANKS = "Terima kasih atas konfirmasi";

	/**
	 * Builds a yyyymmdd integer for today plus days; for year Y, month 3, day 5 plus 3 days this
	 * gives Y*10000 + 300 + 8. Calendar carries over month and year ends.
	 */
	private static int inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	private static VehicleItem vehicle(int id, String name, int activedate, int amount) {
		VehicleItem item = new VehicleItem();
		item.id = id;
		item.name = name;
		item.activedate = activedate;
		item.amount = amount;
		// expired is derived from activedate with the item's own method.
		item.expired = item.getExpiredDateLeft(activedate);
		VehicleData.getInstance().getData().add(item);
		return item;
	}

	private static void signIn(String login, String name, String accounting) {
		UserData user = new UserData();
		user.id = 18;
		user.login = login;
		user.name = name;
		user.accounting = accounting;
		Session.getInstance().setData(user);
	}

	private static void submit(Activity form, String amount, String valid, String account) {
		((EditText) form.findViewById(R.id.fieldAmount)).setText(amount);
		((EditText) form.findViewById(R.id.fieldValid)).setText(valid);
		((EditText) form.findViewById(R.id.fieldAccountName)).setText(account);
		form.findViewById(R.id.btnSubmit).performClick();
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void confirmingADateSendsItAndShowsItInProcess() throws Exception {
		signIn("pay18", "Pak Budi", "+628111800018");
		int due = inDays(3);
		vehicle(181, "Avanza B 181", due, 100000);
		vehicle(182, "Xenia B 182", due, 150000);
		vehicle(183, "Jazz B 183", inDays(30), 90000);
		// The date header and the form's text use the adapter's own format, so the test does not
		// hard-code it.
		String date = PaymentInfoAdapter.dateFormat(due);

		Activity info = Robolectric.buildActivity(PaymentInfoActivity.class).setup().get();
		ListView list = info.findViewById(R.id.listView1);
		String rows = screenText(list);
		// The second vehicle has the same date, so row 2 has no header; the total 250,000 is
		// 100,000 plus 150,000.
		assertTrue(rows, rows.startsWith("row 1:\n" + date + "\n1.\nAvanza B 181\nRp. 100,000\nrow 2:\n2.\n"
				+ "Xenia B 182\nRp. 150,000\nTotal Tagihan: \nRp. 250,000\nKonfirmasi\n"));
		assertFalse(rows, rows.contains("Jazz") || rows.contains("Status"));

		// Child 1 is the row that holds the group's confirm button.
		list.getChildAt(1).findViewById(R.id.button1).performClick();
		Activity form = next(info);
		assertEquals("Pak Budi: Konfirmasi Pembayaran", form.getTitle());
		assertEquals("Masa layanan " + date, ((TextView) form.findViewById(R.id.fieldVehicle)).getText());
		assertEquals("Rp. 250,000", ((TextView) form.findViewById(R.id.textView9)).getText());

		// Turns SMS sending on before the submit.
		write("sendsms", "1");
		form.findViewById(R.id.radioMandiri).performClick();
		submit(form, "250000", "V-77", "Budi S");
		waitFor(() -> dialogText() != null && dialogText().startsWith(THANKS));
		assertEquals("+628111800018", sms().getLastSentTextMessageParams().getDestinationAddress());
		String text = sms().getLastSentTextMessageParams().getText();
		// The two vehicle names are joined with an ampersand; the date field is matched loosely as
		// digits and slashes because it depends on today.
		assertTrue(text, text.matches("BAYAR\\|Pak Budi\\|Avanza B 181 &  Xenia B 182\\|Transfer ATM\\|MANDIRI\\|250000\\|"
				+ "[0-9/]+\\|V-77\\|Budi S"));

		// A fresh list, built after the confirmation, still shows the status line.
		Activity again = Robolectric.buildActivity(PaymentInfoActivity.class).setup().get();
		waitFor(() -> screenText(again.findViewById(R.id.listView1)).contains("Status: PEMBAYARAN SEDANG DIPROSES"));
	}

	@Test
	public void formRefusesEmptyFieldsAndSendsNoSmsWhenSwitchedOff() throws Exception {
		signIn("pay18b", "Bu Sari", "+628111800019");
		// total is set by hand because this form is opened directly with vid and vname.
		vehicle(184, "Brio B 184", inDays(2), 120000).total = 120000;
		Activity form = launch(new Intent(RuntimeEnvironment.getApplication(), PaymentConfirmationActivity.class)
				.putExtra("vid", 184).putExtra("vname", "Brio B 184"));
		write("sendsms", "0");
		// Cleared so that the null check at the end proves this form sent nothing.
		sms().clearLastSentTextMessageParams();

		// Each of the first three submits leaves one field blank, and each draws its own refusal:
		// amount, validation number, then account name.
		submit(form, "", "V-1", "Sari");
		assertEquals("Silahkan isi jumlah pembayaran", dialogText());
		submit(form, "120000", "", "Sari");
		assertEquals("Silahkan isi no validasi", dialogText());
		submit(form, "120000", "V-1", "");
		assertEquals("Silahkan isi nama pemilik rekening", dialogText());

		submit(form, "120000", "V-1", "Sari");
		waitFor(() -> dialogText() != null && dialogText().startsWith(THANKS));
		assertNull(sms().getLastSentTextMessageParams());
	}
}
