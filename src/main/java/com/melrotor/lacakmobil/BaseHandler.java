package com.melrotor.lacakmobil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each message to the update(Message) of the screen that made it.
 */
public class BaseHandler extends Handler {
	private BaseActivity activity;
	private MapActivity map;

	public BaseHandler(BaseActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	public BaseHandler(MapActivity map) {
		super(Looper.getMainLooper());
		this.map = map;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity != null)
			activity.update(msg);
		else
			map.update(msg);
	}
}
