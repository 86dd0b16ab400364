/*
 * Asks for the user's own phone number and stores it; the SIM must be ready first, and an empty
 * entry only prompts again. A confirmation dialog echoes the number, and only its Ok action writes
 * it to ".phoneno", returns FinishType.SavePhone as the result and closes.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrotor.lacakmobiloffline.R;

public class PhoneNoActivity extends BaseActivity {

	@Override
	protected int getLayout() {
		return R.layout.phoneno_layout;
	}

	@Override
	protected void initLayaout() {
		Button okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		VehicleData vdata = VehicleData.getInstance();
		if (!vdata.isSimCardReady(this)) {
			alert(Setting.GSM_NOT_READY_MESSAGE);
		} else {
			// Check data
			final EditText fieldPhoneNo = (EditText) findViewById(R.id.fieldPhoneNo);
			String phoneNo = fieldPhoneNo.getText().toString().trim();
			if (phoneNo.length() == 0) {
				alert("Masukkan No Hp Anda");
			} else {
				alert("No hp Anda adalah "+phoneNo+". Apakah data tersebut benar?", "Ok",
						"Cancel", DialogAction.Add, DialogAction.None,
						new AlertInterface() {
							@Override
							public void onDismiss(DialogAction action) {
								switch (action) {
								case Add: {
									// The field is read again when the dialog closes, so the saved
									// text is what it holds at that moment, trimmed.
									EditText fieldPhoneNo = (EditText) findViewById(R.id.fieldPhoneNo);
									String phoneNo = fieldPhoneNo.getText()
											.toString().trim();
									saveToFile(".phoneno",
											phoneNo);
									setResult(FinishType.SavePhone.ordinal());
									finish();
									break;
								}
								}
							}
						});
			}
		}
	}

	@Override
	protected void update(Message msg) {
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(
				this,
				"Untuk menggunakan aplikasi GPS Tracker Portable, Anda harus mengisi no hp",
				Toast.LENGTH_SHORT).show();
	}

}
