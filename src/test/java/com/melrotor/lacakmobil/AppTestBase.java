package com.melrotor.lacakmobil;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;
import com.melrotor.stubs.SmsStore;
import com.melrotor.stubs.TrackerServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as its host does: the tracking-server stand-in on 127.0.0.1 (one for the whole
 * run, since Setting reads its address once), the SMS-store stand-in, and the app's
 * process-wide state cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static TrackerServer server;
	protected static int port;

	@Before
	public void startHost() throws Exception {
		if (server == null) {
			server = new TrackerServer(new File("stubs/fleet.json"));
			port = server.start(0);
			System.setProperty("tracker.url", server.baseUrl());
		}
		reset(VehicleData.class, "instance");
		reset(MySQLiteDataSource.class, "dataSource");
		reset(Session.class, "instance");
		reset(ListUser.class, "instance");
		reset(CarIcon.class, "instance");
		reset(PaymentConfirmationList.class, "instance");
		BaseActivity.currenct = null;
		MapActivity.instance = null;
		HomeFragmentActivity.instance = null;
		HomeFragmentActivity.handler = null;
		LoginActivity.stopInfo = false;
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private static void reset(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static VehicleItem addVehicle(String nopol, String name, String cardNo) {
		VehicleItem item = new VehicleItem();
		item.nopol = nopol;
		item.name = name;
		item.cardNo = cardNo;
		item.ownerLogin = "imei" + cardNo;
		MySQLiteDataSource.getInstance(RuntimeEnvironment.getApplication()).addVehicle(item);
		return item;
	}

	/** Starts the app from its launcher and returns the screen that it opens. */
	protected static <T extends Activity> T start() throws Exception {
		return next(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	protected static long at(int year, int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis();
	}

	/** The row as laid out on screen (the call's delayed part needs it attached). */
	protected static View row(Activity list, int index) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) list.findViewById(R.id.listView1)).getChildAt(index);
	}

	protected static String rows(Activity activity) {
		return screenText(activity.findViewById(R.id.listView1));
	}

	/** "<destination> <text>" of the last SMS sent, or null. */
	protected static String lastSms() {
		var sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms == null ? null : sms.getDestinationAddress() + " " + sms.getText();
	}

	/** A query's rows, columns joined by "|", rows by "\n". */
	protected static String db(String sql) {
		Cursor c = MySQLiteDataSource.getInstance(RuntimeEnvironment.getApplication()).getDatabase().rawQuery(sql, null);
		StringBuilder text = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				text.append(i > 0 ? "|" : c.isFirst() ? "" : "\n")
						.append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? Double.toString(c.getDouble(i)) : c.getString(i));
		c.close();
		return text.toString();
	}

	/** A file the app saved in its private files, or null. */
	protected static String file(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
	}

	/** Saves a file in the app's private files, as its screens do. */
	protected static void write(String name, String content) throws Exception {
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
			out.write(content.getBytes());
		}
	}

	protected static void noSim() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
	}

	/** What the tracking-server stand-in answers to a request the test makes itself. */
	protected static String post(String path, String json) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/jsonoffline/" + path + "/").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(json.getBytes());
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Puts a received message into the phone's SMS inbox. */
	protected static void receiveSms(String from, long date, String body) {
		ContentValues values = new ContentValues();
		values.put("address", from);
		values.put("date", date);
		values.put("body", body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	/**
	 * Delivers an incoming SMS as the phone does: one GSM 7-bit PDU per part, all from one
	 * sender, in an ordered SMS_RECEIVED broadcast. The date is in whole seconds.
	 */
	protected static void deliverSms(String from, long date, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, date, parts[i]);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus);
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] pdu(String from, long date, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no service centre address
		out.write(0x04); // SMS-DELIVER
		String digits = from.replace("+", "");
		out.write(digits.length());
		out.write(0x91); // international number
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | low);
		}
		out.write(0); // protocol
		out.write(0); // GSM 7-bit alphabet
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		time.setTimeInMillis(date);
		int[] fields = { time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0 };
		for (int field : fields)
			out.write((field % 10) << 4 | field / 10);
		out.write(text.length());
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			int septet = text.charAt(i) & 0x7f;
			int bit = i * 7;
			packed[bit / 8] |= (byte) (septet << (bit % 8));
			if (bit % 8 > 1)
				packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
		}
		out.write(packed, 0, packed.length);
		return out.toByteArray();
	}

	/** Creates, starts and shows the activity that the intent names. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) throws Exception {
		assertNotNull("no activity was started", intent);
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launches the activity that the given one started last. */
	protected static <T extends Activity> T next(Activity activity) throws Exception {
		return launch(shadowOf(activity).getNextStartedActivity());
	}

	/** Runs the main looper until the condition holds, as the app's background replies arrive. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The message of the dialog on screen, or null. */
	protected static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	/** The visible text of a screen, a line per view; list rows are each shown whole. */
	protected static String screenText(View view) {
		StringBuilder text = new StringBuilder();
		appendText(view, text);
		return text.toString();
	}

	private static void appendText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				text.append("row ").append(i + 1).append(":\n");
				appendText(list.getAdapter().getView(i, null, list), text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				appendText(group.getChildAt(i), text);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
	}
}
