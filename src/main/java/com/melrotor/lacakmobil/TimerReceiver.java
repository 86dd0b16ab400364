/*
 * Schedules and cancels the alarm through one PendingIntent aimed at this receiver, so cancelAlarm
 * removes what setAlarm armed; each delivery to onReceive only asks for an AlertService start.
 */
package com.melrotor.lacakmobil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Repeating alarm that starts AlertService on each tick. The period is the "interval" file in
 * minutes, as AppSettingActivity saves it, or Setting.REFRESH_TIME when there is none.
 */
public class TimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, AlertService.class));
	}

	public void setAlarm(Context context) {
		int interval = Setting.REFRESH_TIME;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("interval")));
			interval = Integer.parseInt(reader.readLine().trim());
			reader.close();
		} catch (IOException e) {
		}

		// Minutes become milliseconds in long arithmetic: an interval of 5 gives 5 * 60 * 1000 =
		// 300000 ms. The first tick comes one period from now, not at once.
		long period = interval * 60 * 1000L;
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, getIntent(context));
	}

	public void cancelAlarm(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(getIntent(context));
	}

	/**
	 * Each call uses the same request code, intent and flags, so setAlarm and cancelAlarm get
	 * matching PendingIntents and the cancel reaches the armed alarm.
	 */
	private PendingIntent getIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, TimerReceiver.class), 0);
	}
}
