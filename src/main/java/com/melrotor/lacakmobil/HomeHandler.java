/*
 * Binds the Handler to the main looper, so update(Message) runs on the UI thread whichever thread
 * sends the message.
 */
package com.melrotor.lacakmobil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each message to HomeFragmentActivity.update(Message).
 */
public class HomeHandler extends Handler {
	private HomeFragmentActivity activity;

	public HomeHandler(HomeFragmentActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.update(msg);
	}
}
