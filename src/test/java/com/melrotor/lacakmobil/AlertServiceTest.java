/*
 * Runs AlertService as the system would and fires its alarm by hand. startService creates and
 * starts it. tick fires the next scheduled alarm, checks that the start it causes names
 * AlertService, and hands that intent to the running instance. The asserts look notifications up
 * by vehicle id times ten plus alert type, and check titles, texts, sounds and the vid each one
 * opens. Files written before the start shape what each tick does.
 */
package com.melrotor.lacakmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melrotor.stubs.TrackerServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 16: AlertService arms the timer, and each tick polls the server into notifications. */
public class AlertServiceTest extends AppTestBase {
	private static final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

	static ShadowAlarmManager alarms() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
	}

	/** The service after its first start, as the system starts it. */
	static ServiceController<AlertService> startService() {
		// No flags and start id 1; tick later passes start id 2 as a second start.
		return Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
	}

	/** Fires the armed alarm and hands the start that it asks for to the running service. */
	static void tick(ServiceController<AlertService> service) {
		// Firing only broadcasts to TimerReceiver; idling the main looper lets its onReceive run
		// and ask for the service start.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AlertService.class.getName(), start.getComponent().getClassName());
		// The requested start is recorded but not run, so its intent goes to the same service
		// instance by hand.
		service.get().onStartCommand(start, 0, 2);
	}

	@Test
	public void tickPostsAlertAndChatOfTheSavedSession() throws Exception {
		// "5" makes the repeat period 5 * 60 * 1000 = 300000 ms, checked just below.
		write("interval", "5");
		write(".session", "1");
		// A custom tone for speed alerts; the speed notification's sound must be this URI.
		write("setting.maxspeed.tone", "content://media/internal/audio/media/7");
		ServiceController<AlertService> service = startService();
		assertEquals(5 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);

		tick(service);
		waitFor(() -> notices.size() == 2);
		// Id 7 * 10 + 3 = 73: vehicle 7, type 3.
		Notification alert = notices.getNotification(7 * 10 + 3);
		assertEquals("Pengingat Kecepatan", shadowOf(alert).getContentTitle());
		assertEquals("Kendaraan 7 melebihi batas kecepatan 80 km/jam", shadowOf(alert).getContentText());
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), alert.sound);
		assertEquals("Tagihan bulan ini sudah tersedia", shadowOf(notices.getNotification(135020)).getContentText());
	}

	@Test
	public void switchesDecideWhichAlertsShowAndRing() throws Exception {
		write(".session", "s16");
		// With these switches the tick below shows no speed alert, and shows the geofence and park
		// alerts without sound.
		write("setting.maxspeed", "0;1;0");
		write("setting.geofence", "1;0");
		write("setting.maxpark", "1;0");
		ServiceController<AlertService> service = startService();
		// No interval file, so the period falls back to Setting.REFRESH_TIME minutes.
		assertEquals(Setting.REFRESH_TIME * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);

		// A server whose fleet holds other alerts for session s16, on the same port.
		File fleet = File.createTempFile("fleet", ".json");
		// Single quotes are turned into double quotes before saving, to make valid JSON.
		Files.write(fleet.toPath(), ("{'vehicles':[],'alerts':{'s16':[{'vehicle':21,'type':3,'content':'cepat'},"
				+ "{'vehicle':21,'type':1,'content':'keluar geofence'},{'vehicle':21,'type':2,'content':'parkir'},"
				+ "{'vehicle':20,'type':2,'content':'parkir lama'}]}}")
				.replace('\'', '"').getBytes());
		TrackerServer other = new TrackerServer(fleet);
		// Only one server can hold the port the app calls, so the shared one is stopped here and
		// restarted in finally.
		server.stop();
		try {
			other.start(port);
			tick(service);
			waitFor(() -> notices.size() == 3);
		} finally {
			other.stop();
			server.start(port);
		}
		assertEquals("keluar geofence", shadowOf(notices.getNotification(21 * 10 + 1)).getContentText());
		assertNull(notices.getNotification(21 * 10 + 1).sound);
		assertEquals("Pengingat Parkir", shadowOf(notices.getNotification(21 * 10 + 2)).getContentTitle());
		assertNull(notices.getNotification(21 * 10 + 2).sound);
		// Vehicle 20's park alert is a notification of its own, and each one opens its own vehicle.
		assertEquals("parkir lama", shadowOf(notices.getNotification(20 * 10 + 2)).getContentText());
		assertEquals(21, opens(notices.getNotification(21 * 10 + 1)));
		assertEquals(20, opens(notices.getNotification(20 * 10 + 2)));
		// Three in all: the type-3 alert for vehicle 21 produced no notification.
		assertEquals(3, notices.size());
	}

	/** The vehicle that tapping the notification opens. */
	private static int opens(Notification notification) {
		// Reads the intent saved inside the PendingIntent; -1 means it carries no vid.
		return shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("vid", -1);
	}
}
