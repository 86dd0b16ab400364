/*
 * Collects a name, email, mobile number, address and message, stopping with an alert at the first
 * empty field. The values are joined into one "<br />key=value" string and posted to "/contactus"
 * as user "guest", with a subject built from the app name. The server's "message" is then shown,
 * and the activity finishes when the user presses OK.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrotor.lacakmobiloffline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener,
		HttpInterface {

	@Override
	protected int getLayout() {
		return R.layout.contactusdemo_layout;
	}

	@Override
	protected void initLayaout() {
		Button versionBtn = (Button) findViewById(R.id.versionBtn);
		versionBtn.setOnClickListener(this);

		Button btnResume = (Button) findViewById(R.id.btnResume);
		btnResume.setOnClickListener(this);
	}

	@Override
	protected void update(Message msg) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.versionBtn:
			finish();
			break;
		case R.id.btnResume:
			save();
			break;
		}
	}

	private void save() {
		String message = "";
		
		EditText fieldName = (EditText) findViewById(R.id.fieldName);
		String name = fieldName.getText().toString();
		if (name.length() == 0) {
			alert("Masukkan nama Anda");
			return;
		}
		// Every piece except the mail one starts with a space. For example, name "A" and email "b"
		// give " <br />name=A<br />mail=b". The values are inserted as typed, without escaping.
		message += String.format(" <br />name=%s", name);

		EditText fieldEmail = (EditText) findViewById(R.id.fieldEmail);
		String email = fieldEmail.getText().toString();
		if (email.length() == 0) {
			alert("Masukkan email Anda");
			return;
		}
		message += String.format("<br />mail=%s", email);

		EditText fieldMobile = (EditText) findViewById(R.id.fieldMobile);
		String mobile = fieldMobile.getText().toString();
		if (mobile.length() == 0) {
			alert("Masukkan no Hp Anda");
			return;
		}
		message += String.format(" <br />mobile=%s", mobile);

		EditText fieldAddress = (EditText) findViewById(R.id.fieldAddress);
		String address = fieldAddress.getText().toString();
		if (address.length() == 0) {
			alert("Masukkan alamat Anda");
			return;
		}
		message += String.format(" <br />address=%s", address);

		EditText fieldMessage = (EditText) findViewById(R.id.fieldMessage);
		String msg = fieldMessage.getText().toString();
		if (msg.length() == 0) {
			alert("Masukkan pesan Anda");
			return;
		}
		message += String.format(" <br />message=%s", msg);

		// If app_name were "X", the subject would be "[X Android Application] Prospek".
		String subject = String.format(
				"[%s Android Application] Prospek",
				getResources().getString(R.string.app_name));
		
		HttpEngine http = new HttpEngine(this, "/contactus", this);
		http.setProgressMessage("Tunggu sedang mengirim pesan...");
		http.addParam("u", "guest");
		http.addParam("m", message);
		http.addParam("s", subject);
		// A fixed reply text is sent as parameter "t" together with the message and subject.
		http.addParam("t", "Terima kasih. Kami akan memproses pesan Anda secepatnya.");
		http.start();
	}

	/**
	 * Any reply with a "message" key finishes the activity after OK, even if the server reports an
	 * error. A missing key only prints a stack trace.
	 */
	@Override
	public void onResponse(String path, JSONObject json) {
		try {
			alert(json.getString("message"), DialogAction.Finish);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
