/*
 * Lets the user pick a vehicle from a spinner and edit its speed limit, on top of the reminder
 * switches and tone list inherited from SettingExpiredActivity. selected holds the spinner
 * position of the vehicle whose value is in the edit box. Changing the spinner or pressing back
 * calls save, which sends a changed limit to the server. The spinner lists vehicles in VehicleData
 * order, so a position is also an index into VehicleData.
 */
package com.melrotor.lacakmobil;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.melrotor.lacakmobiloffline.R;

import java.util.List;

import org.json.JSONObject;

public class SettingMaxSpeedAlertActivity extends SettingExpiredActivity implements HttpInterface {

	public static final String STORAGE = "setting.maxspeed";
	public static final String STORAGE_TONE = "setting.maxspeed.tone";
	
	protected int selected;
	
	protected String getStorage() {
		return STORAGE;
	}
	
	protected String getToneStorage() {
		return STORAGE_TONE;
	}
	
	@Override
	protected int getLayout() {
		return R.layout.setting_speed_layout;
	}
	
	@Override
	protected void initLayaout() {
		super.initLayaout();
		// -1 marks that no vehicle has been shown yet, so the first spinner selection has nothing
		// to save.
		selected = -1;
		
		VehicleData vehicles = VehicleData.getInstance();
		List<VehicleItem> list = vehicles.getData();
		String[] items = new String[list.size()];
		for (int i=0;i<list.size();i++) {
			VehicleItem item = list.get(i); 
			items[i] = item.name;
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,items);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner1.setAdapter(dataAdapter);
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Saving must come before the box is refilled and selected moves on, since save
				// reads both to store the old vehicle's value.
				if (selected>=0) save();
				VehicleData vdata = VehicleData.getInstance();
				VehicleItem item = vdata.get(position);
				EditText editText1 = (EditText) findViewById(R.id.editText1);
				editText1.setText(getInitEditText(item));
				selected = position;
			}			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	protected String getInitEditText(VehicleItem item) {
		// Limits of zero or below show as an empty box, and save turns an empty box back into 0.
		return item.maxspeed<=0 ? "" : Integer.toString(item.maxspeed);
	}
	
	@Override
	public void onBackPressed() {
		// Saves the value still in the box, which no spinner change has stored yet. With no
		// vehicle selected there is nothing to save.
		if (selected >= 0) save();
		super.onBackPressed();
	}
	
	protected void save() {
		Session sesion = Session.getInstance();
	    UserData user = sesion.getData();
	    
	    // For user id 0 or the fleetadmin login nothing is sent, and the local value stays
	    // untouched as well.
	    if (user.id == 0 || user.login.equalsIgnoreCase("fleetadmin"))
	    	return;
	    
		EditText editText1 = (EditText) findViewById(R.id.editText1);
		String sspeed = editText1.getText().toString().trim();
		int maxspeed = 0;
		if (sspeed.length()==0) maxspeed = 0;
		else
			maxspeed = Integer.parseInt(sspeed);
		
		VehicleData vdata = VehicleData.getInstance();
		VehicleItem vehicle = vdata.get(selected);
		
		// An unchanged value sends nothing; typing 80 over a stored 60 sets 80 locally and sends
		// p=80 with the user and vehicle ids.
		if (vehicle.maxspeed != maxspeed) {
			vehicle.maxspeed = maxspeed;
			
			HttpEngine engine = new HttpEngine(this,"/maxspeed",this);
			engine.addParam("u", Integer.toString(user.id));
			engine.addParam("v", Integer.toString(vehicle.id));
			engine.addParam("p", Integer.toString(maxspeed));
			engine.start();			
		} 
	}
	

	@Override
	public void onResponse(String path, JSONObject json) {
		
	}
}
