/*
 * Reuses the max speed screen for the parking time limit: the labels are replaced after the
 * inherited layout is set up. save and getInitEditText work on the vehicle's maxpark field and the
 * /maxpark request instead of maxspeed. Its own storage keys keep its reminder switches and tone
 * apart from the other screens.
 */
package com.melrotor.lacakmobil;

import android.widget.EditText;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

public class SettingMaxParkAlertActivity extends SettingMaxSpeedAlertActivity {

	public static final String STORAGE = "setting.maxpark";
	public static final String STORAGE_TONE = "setting.maxpark.tone";
	
	protected String getStorage() {
		return STORAGE;
	}
	
	protected String getToneStorage() {
		return STORAGE_TONE;
	}
	
	@Override
	protected void initLayaout() {
		// The inherited setup fills in the views before the labels are overwritten here.
		super.initLayaout();
		
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setText("Tampilkan pengingat batas lama parkir");
		TextView textView4 = (TextView) findViewById(R.id.textView4);
		textView4.setText("Batas Lama Parkir");
		TextView textView5 = (TextView) findViewById(R.id.textView5);
		textView5.setText("menit");
	}
	
	protected void save() {
		Session sesion = Session.getInstance();
	    UserData user = sesion.getData();
	    
	    if (user.id == 0 || user.login.equalsIgnoreCase("fleetadmin"))
	    	return;
	    
		EditText editText1 = (EditText) findViewById(R.id.editText1);
		String spark = editText1.getText().toString().trim();
		int maxpark = 0;
		if (spark.length()==0) maxpark = 0;
		else
			maxpark = Integer.parseInt(spark);
		
		VehicleData vdata = VehicleData.getInstance();
		VehicleItem vehicle = vdata.get(selected);
		
		// A request is sent only when the value changed, and the local field is set before
		// sending, whatever the server replies.
		if (vehicle.maxpark != maxpark) {
			vehicle.maxpark = maxpark;
			
			HttpEngine engine = new HttpEngine(this,"/maxpark",this);
			engine.addParam("u", Integer.toString(user.id));
			engine.addParam("v", Integer.toString(vehicle.id));
			engine.addParam("p", Integer.toString(maxpark));
			engine.start();			
		} 
	}
	
	@Override
	protected String getInitEditText(VehicleItem item) {
		return item.maxpark<=0 ? "" : Integer.toString(item.maxpark);
	}
}
