/*
 * Builds the settings menu as a list of SettingItem rows shown through SettingAdapter, and sends
 * each tapped row to a screen or a server call. The row position is turned into a
 * Setting.SettingMenu value, so the order of rows added in initLayaout has to line up with that
 * enum. Backup and sync both read the phone number saved in ".phoneno" and send it to the server
 * through HttpEngine, with this activity as the callback. onResponse then tells the two replies
 * apart by path, and a sync reply merges server vehicles into VehicleData and the SQLite store.
 */
package com.melrotor.lacakmobil;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melrotor.lacakmobiloffline.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpInterface {

	@Override
	protected int getLayout() {
		return R.layout.setting_layout;
	}

	@Override
	protected void initLayaout() {
		// LinkedList keeps insertion order, which is the order the rows appear in and the position
		// later handed to onItemClick.
		List<SettingItem> settings = new LinkedList<SettingItem>();

		// The offline build only offers local vehicle management menus
		if (! "app.example offline".equalsIgnoreCase("app.example offline")) {
			settings.add(new SettingItem("Pengaturan Area Geofence",R.drawable.geofence));
			settings.add(new SettingItem("Pengaturan Batas Kecepatan Kendaraan",R.drawable.maxspeed));
			settings.add(new SettingItem("Pengaturan Batas Lama Berhenti Kendaraan",R.drawable.park));
			settings.add(new SettingItem("Pengaturan Pengingat Masa Berlaku Layanan",R.drawable.timer));
			settings.add(new SettingItem("Ubah Password",R.drawable.changepass));
			settings.add(new SettingItem("Info Akun", R.drawable.man));
		} else {
			settings.add(new SettingItem("Registrasi Alat", R.drawable.appsetting));
			settings.add(new SettingItem("Backup",
					android.R.drawable.ic_menu_share));
			settings.add(new SettingItem("Sinkronisasi data kendaraan",
					android.R.drawable.ic_menu_rotate));
		}
		// Added after both branches, so "Tentang kami" is always the last row.
		settings.add(new SettingItem("Tentang kami",R.drawable.aboutus));

		SettingAdapter adapter = new SettingAdapter(this,R.layout.setting_item_layout, settings);
		ListView listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setAdapter(adapter);
		listView1.setOnItemClickListener(this);
	}

	@Override
	protected void update(Message msg) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the enum's declaration order directly; a row position past the end
		// of the enum throws ArrayIndexOutOfBoundsException, and an enum value with no case here
		// does nothing.
		switch (Setting.SettingMenu.values()[position]) {
		case Menu_AddVehicle:
			Intent intent = new Intent(this,AddVehicleActivity.class);
			startActivity(intent);
			break;
		case Menu_Backup:
			backup();
			break;
		case Menu_Sync:
			sync();
			break;
		case Menu_About_us:
			showAboutUs();
			break;
		case Menu_Geofence:
			showGeofenceAlert();
			break;
		case Menu_Speed:
			showMaxSpeedAlert();
			break;
		case Menu_Park:
			showMaxParkAlert();
			break;
		case Menu_Expired:
			showExpiredAlert();
			break;
		case Menu_AppSetting:
			showAppSetting();
			break;
		case Menu_Info:
			showInfo();
			break;
		case Menu_Change_Password:
			showChangePassword();
			break;
		}
	}
	
	private void sync() {
		String phoneNo = loadFromFile(".phoneno");
		// With no saved phone number there is no owner to send, so no request is made and the tap
		// has no visible effect.
		if (phoneNo.length()==0) return;
		
		HttpEngine engine = new HttpEngine(this,"/getbackup",this);
		engine.addParam("o", phoneNo);
		engine.setProgressMessage("Tunggu sedang mengambil data dari server...");
		engine.start();		
	}

	private void backup() {
		String phoneNo = loadFromFile(".phoneno");
		if (phoneNo.length()==0) return;
		
		HttpEngine engine = new HttpEngine(this,"/backup",this);
		engine.addParam("o", phoneNo);
		
		// Each vehicle becomes three numbered parameters that share its index; with two vehicles
		// the request carries o, v0, n0, s0, v1, n1, s1.
		for (int i = 0; i< VehicleData.getInstance().getData().size(); i++) {
			VehicleItem v = VehicleData.getInstance().get(i);
			engine.addParam("v"+i, v.nopol);
			engine.addParam("n"+i, v.name);
			engine.addParam("s"+i, v.cardNo);
		}
		
		engine.setProgressMessage("Tunggu sedang menyimpan data...");
		engine.start();
	}

	private void showGeofenceAlert() {
		// stopInfo is set before each account setting screen is opened; showAboutUs and
		// showAppSetting leave it unchanged.
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, SettingGeofenceAlertActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showMaxSpeedAlert() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, SettingMaxSpeedAlertActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showMaxParkAlert() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, SettingMaxParkAlertActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showExpiredAlert() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, SettingExpiredActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showChangePassword() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showAboutUs() {
		Intent intent = new Intent(this, AboutUsActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showInfo() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, UserInfoActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showAppSetting() {
		Intent intent = new Intent(this, AppSettingActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onResponse(String path, JSONObject json) {
		// Any path other than /getbackup is treated as the reply to backup.
		if (path.equalsIgnoreCase("/getbackup")) {
			try {
				JSONArray array = json.getJSONArray("vehicles");
				// An empty server list means there is nothing to restore, so the user is sent
				// straight to adding a vehicle.
				if (array.length()==0) {
					Intent intent = new Intent(this,AddVehicleActivity.class);
					startActivityForResult(intent,0);
				}
				else
					for (int i=0;i<array.length();i++) {
						JSONObject obj = array.getJSONObject(i);
						
						// Vehicles are matched by card number after VehicleData.international, so
						// a vehicle already held locally is skipped instead of added twice.
						VehicleItem olditem = VehicleData.getInstance().getByCardNo(VehicleData.international(obj.getString("sim")));
						if (olditem == null) {
							VehicleItem item = new VehicleItem();
							item.cardNo = obj.getString("sim");
							item.nopol = obj.getString("nopol");
							item.name = obj.getString("name");
							item.isExpired = false;
							item.status = true;
							item.ownerLogin = obj.getString("owner");
							
							// The new item goes into both the in-memory list and the database, so
							// the two stay in step.
							VehicleData.getInstance().getData().add(item);
							MySQLiteDataSource.getInstance(this).addVehicle(item);
						}
					}
					
			} catch (JSONException e) {
				// A malformed element ends the loop, and vehicles added before it stay added.
				e.printStackTrace();
			}
		}
		else {
			alert("Data kendaraan Anda telah disimpan pada database online");
		}
	};	
}
