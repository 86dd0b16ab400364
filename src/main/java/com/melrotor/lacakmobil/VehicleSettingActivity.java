/*
 * Edits one vehicle, found in the shared VehicleData list by the nopol intent extra, and sends
 * changed settings to the vehicle's card number as SMS commands. initLayaout fills the form from
 * the vehicle, and tapping textView6 enables the plate, name and card fields. save stores field
 * edits in the local database. For alert mode and geofence, it sends a command only when the value
 * differs from the one held on the vehicle, then updates the vehicle to match. The activity
 * finishes 100 ms after a successful save.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melrotor.lacakmobiloffline.R;

public class VehicleSettingActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Stays null when no vehicle matches. initLayaout then alerts and returns without wiring any
	 * buttons.
	 */
	private VehicleItem vehicle;
	private ToggleButton toggleButton1;
	private ToggleButton toggleButton2;

	@Override
	protected int getLayout() {
		return R.layout.vehicle_setting;
	}

	@Override
	protected void initLayaout() {
		final String nopol = getIntent().getStringExtra("nopol");

		for (int i = 0; i < VehicleData.getInstance().getData().size(); i++) {
			VehicleItem vi = VehicleData.getInstance().getData().get(i);
			// Matching ignores case, and the first match wins.
			if (vi.nopol.equalsIgnoreCase(nopol)) {
				vehicle = vi;
				break;
			}
		}

		if (vehicle == null) {
			alert("Terjadi kesalahan data");
			return;
		}

		setTitle(nopol);

		Button button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(this);

		Button button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(this);

		Button button3 = (Button) findViewById(R.id.button3);
		button3.setOnClickListener(this);

		toggleButton1 = (ToggleButton) findViewById(R.id.toggleButton1);
		toggleButton2 = (ToggleButton) findViewById(R.id.toggleButton2);

		// the two alert modes are mutually exclusive
		toggleButton1.setChecked(vehicle.alert == 2);
		toggleButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButton1.isChecked())
					toggleButton2.setChecked(false);
			}
		});

		toggleButton2.setChecked(vehicle.alert == 1);
		toggleButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButton2.isChecked())
					toggleButton1.setChecked(false);
			}
		});

		final EditText editText1 = (EditText) findViewById(R.id.editText1);
		// A geofence of 0 shows an empty field. Any other value shows its whole-number part, so
		// 150.7 shows as 150.
		editText1.setText(vehicle.geofence == 0 ? "" : Integer
				.toString(Double.valueOf(vehicle.geofence).intValue()));
		final EditText editText2 = (EditText) findViewById(R.id.editText2);
		editText2.setText(vehicle.nopol);
		final EditText editText3 = (EditText) findViewById(R.id.editText3);
		editText3.setText(vehicle.name);
		final EditText editText4 = (EditText) findViewById(R.id.editText4);
		editText4.setText(vehicle.cardNo);

		TextView textView6 = (TextView) findViewById(R.id.textView6);
		textView6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText2.setEnabled(true);
				editText3.setEnabled(true);
				editText4.setEnabled(true);
			}
		});
	}

	@Override
	protected void update(Message msg) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button2:
			finish();
			break;

		case R.id.button1:
			save();
			break;

		case R.id.button3:
			// The command text includes the saved .phoneno in the form VehicleData.international
			// returns.
			String phoneNo = loadFromFile(".phoneno");
			VehicleData.getInstance().sms(
					this,
					vehicle.cardNo,
					"*master*123456*"
							+ VehicleData.international(phoneNo) + "*");
			break;

		default:
			break;
		}
	}

	private void save() {
		// Nothing is saved or sent unless the SIM card is ready.
		if (!VehicleData.getInstance().isSimCardReady(this)) {
			alert(Setting.GSM_NOT_READY_MESSAGE);
			return;
		}

		EditText editText2 = (EditText) findViewById(R.id.editText2);
		// The text fields are checked and saved only after textView6 has enabled them. Alert mode
		// and geofence are handled either way.
		if (editText2.isEnabled()) {
			String nopol = editText2.getText().toString().trim();
			if (nopol.length() == 0) {
				alert("Masukkan nomor polisi kendaraan Anda");
				return;
			}

			EditText editText3 = (EditText) findViewById(R.id.editText3);
			String name = editText3.getText().toString().trim();
			if (name.length() == 0) {
				alert("Masukkan nama kendaraan Anda");
				return;
			}

			EditText editText4 = (EditText) findViewById(R.id.editText4);
			String cardno = editText4.getText().toString().trim();
			if (cardno.length() == 0) {
				alert("Masukkan nama kendaraan Anda");
				return;
			}

			String oldCardNo = vehicle.cardNo;
			vehicle.nopol = nopol;
			vehicle.name = name;
			vehicle.cardNo = cardno;

			// The record is found by the card number the vehicle had before the edit.
			MySQLiteDataSource.getInstance(this).updateVehicle(oldCardNo, vehicle);

			// The phone command is sent again, to the new number, only when the card number
			// changed (compared ignoring case).
			if (!oldCardNo.equalsIgnoreCase(vehicle.cardNo)) {
				String phoneNo = loadFromFile(".phoneno");
				VehicleData.getInstance().sms(
						this,
						vehicle.cardNo,
						"*master*123456*"
								+ VehicleData
										.international(phoneNo) + "*");
			}
		}

		ToggleButton toggleButton1 = (ToggleButton) findViewById(R.id.toggleButton1);
		// An alert command is sent only when the chosen mode differs from vehicle.alert, which
		// then holds the mode sent.
		if (toggleButton1.isChecked()) {
			if (vehicle.alert != 2) {
				VehicleData.getInstance().sms(this, vehicle.cardNo,
						"*smsalert*");
				vehicle.alert = 2;
			}
		}

		ToggleButton toggleButton2 = (ToggleButton) findViewById(R.id.toggleButton2);
		if (toggleButton2.isChecked()) {
			if (vehicle.alert != 1) {
				VehicleData.getInstance().sms(this, vehicle.cardNo,
						"*callalert*");
				vehicle.alert = 1;
			}
		}

		// With both toggles off, the alertoff command is sent. The toggle listeners keep at most
		// one toggle on.
		if (!toggleButton1.isChecked() && !toggleButton2.isChecked()) {
			if (vehicle.alert != 0) {
				VehicleData.getInstance().sms(this, vehicle.cardNo,
						"*alertoff*");
				vehicle.alert = 0;
			}
		}

		EditText editText1 = (EditText) findViewById(R.id.editText1);
		String sgeofence = editText1.getText().toString().trim();
		double geofence = 0;
		// An empty field means 0. Unparsable text alerts and returns before the fence command, by
		// which point any alert commands have already been sent.
		try {
			if (sgeofence.length() > 0)
				geofence = Double.parseDouble(sgeofence);
		} catch (NumberFormatException e) {
			alert("Radius geofence salah");
			return;
		}

		// Values are compared as doubles, so entering 150 against a stored 150.0 sends nothing. A
		// change sends the double's text, so 150 goes out as *fence*150.0*.
		if (geofence != vehicle.geofence) {
			VehicleData.getInstance().sms(this, vehicle.cardNo,
					"*fence*" + geofence + "*");
			vehicle.geofence = geofence;
		}

		editText1.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 100);
	}
}
