/*
 * Shows and saves the reminder options: three switches for showing the reminder, playing a tone
 * and vibrating, plus a list of tones to pick from. The switches are stored together as one
 * "notify;tone;vibrate" string of 1s and 0s, and the chosen tone as a URI string. Both are kept
 * under the keys returned by getStorage and getToneStorage. Subclasses override those two methods
 * to reuse the same screen logic under their own keys.
 */
package com.melrotor.lacakmobil;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.melrotor.lacakmobiloffline.R;

public class SettingExpiredActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	public static final String STORAGE = "setting.expired";
	public static final String STORAGE_TONE = "setting.expired.tone";

	private ToneAdapter adapter;
	
	@Override
	protected int getLayout() {
		return R.layout.expired_layout;
	}
	
	protected String getStorage() {
		return STORAGE;
	}
	
	protected String getToneStorage() {
		return STORAGE_TONE;
	}

	@Override
	protected void initLayaout() {
		String[] settings = loadFromFile(getStorage()).split(";");

		boolean isnotify = true;
		// Missing or empty fields keep the defaults of reminder on, tone on and vibrate off, so a
		// fresh install reads as "1;1;0".
		if (settings.length > 0 && settings[0].length() > 0) {
			if (Integer.parseInt(settings[0]) == 1)
				isnotify = true;
			else
				isnotify = false;
		}

		boolean istone = true;
		if (settings.length > 1 && settings[1].length() > 0) {
			if (Integer.parseInt(settings[1]) == 1)
				istone = true;
			else
				istone = false;
		}

		boolean isvibrate = false;
		if (settings.length > 2 && settings[2].length() > 0) {
			if (Integer.parseInt(settings[2]) == 1)
				isvibrate = true;
			else
				isvibrate = false;
		}

		// The system notification tone is the default choice until a tone URI has been saved.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_NOTIFICATION);
		String path = loadFromFile(getToneStorage());
		if (path.length() > 0)
			uri = Uri.parse(path);

		Switch switch1 = (Switch) findViewById(R.id.switch1);
		switch1.setChecked(isnotify);
		// Listeners are attached after setChecked, so loading the stored state does not call save.
		switch1.setOnCheckedChangeListener(this);

		Switch switch2 = (Switch) findViewById(R.id.switch2);
		switch2.setChecked(istone);
		switch2.setOnCheckedChangeListener(this);

		setToneListVisibility(istone);

		Switch switch3 = (Switch) findViewById(R.id.switch3);
		switch3.setChecked(isvibrate);
		switch3.setOnCheckedChangeListener(this);

		Uri[] tones = getRingTones();
		if (tones != null) {
			adapter = new ToneAdapter(this, R.layout.tone_item_layout, tones);
			// Tones are matched by URI path, ignoring case, and the first match is marked; with no
			// match nothing is selected.
			for (int i = 0; i < tones.length; i++)
				if (uri != null && uri.getPath() != null
						&& uri.getPath().equalsIgnoreCase(tones[i].getPath())) {
					adapter.setSelectedIndex(i);
					break;
				}

			ListView listView1 = (ListView) findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(this);
		}
	}

	@Override
	protected void update(Message msg) {
	}

	private void setToneListVisibility(boolean isChecked) {
		ListView listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switch1:
			save(0, isChecked ? 1 : 0);
			break;
		case R.id.switch2:
			save(1, isChecked ? 1 : 0);
			this.setToneListVisibility(isChecked);
			break;
		case R.id.switch3:
			save(2, isChecked ? 1 : 0);
			break;
		}
	}

	private void save(int index, int value) {
		// All three fields are rewritten each time, using the new value at index and the stored
		// values for the rest; stored "1;0;1" with save(2, 0) gives "1;0;0".
		String[] settings = loadFromFile(getStorage()).split(";");
		int notify = 1;
		if (index == 0)
			notify = value;
		else
			try {
				// With empty storage, split yields one empty string, so parsing fails and notify
				// keeps 1; save(1, 0) then writes "1;0;0".
				notify = Integer.parseInt(settings[0]);
			} catch (NumberFormatException ex) {

			}

		int tone = 1;
		if (index == 1)
			tone = value;
		else if (settings.length > 1)
			try {
				tone = Integer.parseInt(settings[1]);
			} catch (NumberFormatException ex) {
			}

		int vibrate = 0;
		if (index == 2)
			vibrate = value;
		else if (settings.length > 2)
			try {
				vibrate = Integer.parseInt(settings[2]);
			} catch (NumberFormatException ex) {
			}

		saveToFile(getStorage(), notify + ";" + tone + ";" + vibrate);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Uri uri = adapter.getItem(position);
		saveToFile(getToneStorage(), uri.toString());

		adapter.setPlay();
		adapter.setSelectedIndex(position);

		// The list is redrawn so the new selection shows.
		adapter.notifyDataSetChanged();
	}

}
