/*
 * Shows a disclaimer for the vehicle picked by the "vIndex" intent extra, which defaults to 0.
 * Before sending, the user must tick the agreement box. The request posts the session login, the
 * vehicle id and a status to "/cutoffengine". getDisclaimer and getStatus are protected hooks
 * returning the cutoff disclaimer and 0, so a subclass can reuse this screen with another text and
 * status.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CutOffEngineActivity extends BaseActivity implements View.OnClickListener, HttpInterface {
	
	VehicleItem vehicle;
	
	@Override
	protected int getLayout() {
		return R.layout.cutoff_layout;
	}

	@Override
	protected void initLayaout() {
		VehicleData vehicles = VehicleData.getInstance();
		int vIndex = getIntent().getIntExtra("vIndex", 0);
		this.vehicle = vehicles.get(vIndex);
		
		// With no vehicle, the method returns before any listener is attached. Both buttons then
		// do nothing, and the alert does not close the screen.
		if(this.vehicle == null) {
			alert("Session telah habis, silahkan relogin kembali");
			return;
		}
		
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setText(vehicle.name);
		
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(this);

		Button button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(this);
		
		Session session = Session.getInstance();
		// As on other screens, sending is disabled for the login "lacakmobil", ignoring case.
		button2.setEnabled(!session.getData().login.equalsIgnoreCase("lacakmobil"));
		
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setText(getDisclaimer());
	}

	protected int getDisclaimer() {
		return R.string.cutoff_disclaimer;
	}

	@Override
	protected void update(Message msg) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			finish();
			break;
		case R.id.button2:
			save();
			break;
		}
	}

	private void save() {
		CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		if (!checkBox1.isChecked()) {
			alert("Anda harus setuju dengan disclaimer diatas");
			return;
		}

		Session session = Session.getInstance();
		
		HttpEngine http = new HttpEngine(this, "/cutoffengine", this);
		http.setProgressMessage("Tunggu sedang mengirim data...");
		http.addParam("u", session.getData().login);
		// The id and status are sent as decimal strings; for example, status 0 becomes "0".
		http.addParam("v", Integer.toString(vehicle.id));
		http.addParam("s", Integer.toString(getStatus()));
		http.start();
	}

	protected int getStatus() {
		return 0;
	}

	@Override
	public void onResponse(String path, JSONObject json) {
		try {
			alert(json.getString("message"), DialogAction.Finish);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
