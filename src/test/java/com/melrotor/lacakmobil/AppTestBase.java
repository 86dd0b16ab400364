package com.melrotor.lacakmobil;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melrotor.stubs.SmsStore;
import com.melrotor.stubs.TrackerServer;

import java.io.File;
import java.lang.reflect.Field;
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
	}

	private static void reset(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Puts a received message into the phone's SMS inbox. */
	protected static void receiveSms(String from, long date, String body) {
		ContentValues values = new ContentValues();
		values.put("address", from);
		values.put("date", date);
		values.put("body", body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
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
