package com.melrotor.lacakmobil;

import android.widget.Switch;

import com.melrotor.lacakmobiloffline.R;

/**
 * The alert settings screen for geofence (type 1) alerts. It stores its switches and tone under
 * the geofence keys that AlertService reads.
 */
public class SettingGeofenceAlertActivity extends SettingExpiredActivity {

	public static final String STORAGE = "setting.geofence";
	public static final String STORAGE_TONE = "setting.geofence.tone";

	protected String getStorage() {
		return STORAGE;
	}

	protected String getToneStorage() {
		return STORAGE_TONE;
	}

	@Override
	protected void initLayaout() {
		super.initLayaout();
		((Switch) findViewById(R.id.switch1)).setText("Tampilkan pengingat geofence");
	}
}
