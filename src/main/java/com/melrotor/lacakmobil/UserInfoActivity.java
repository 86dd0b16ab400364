/*
 * Shows the signed-in user's agent, name, mail and mobile from the Session and lets the last three
 * be edited. Saving checks that each field is non-empty after trimming, then posts the login and
 * the three values to "/saveuser" with this activity as callback. When the reply carries a
 * message, the session user takes the field values and the message is shown with a Finish action.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener, HttpInterface {

	@Override
	protected int getLayout() {
		return R.layout.userinfo_layout;
	}

	@Override
	protected void initLayaout() {
		Session session = Session.getInstance();
		
		TextView labelAgent = (TextView)findViewById(R.id.labelAgent);
		labelAgent.setText(session.getData().agent);
		
		EditText fieldUserName = (EditText)findViewById(R.id.fieldUserName);
		fieldUserName.setText(session.getData().name);
		
		EditText fieldUserMail = (EditText)findViewById(R.id.fieldUserMail);
		fieldUserMail.setText(session.getData().email);
		
		EditText fieldUserMobile = (EditText)findViewById(R.id.fieldUserMobile);
		fieldUserMobile.setText(session.getData().mobile);
		
		Button versionBtn = (Button)findViewById(R.id.versionBtn);
		versionBtn.setOnClickListener(this);
		
		Button btnResume = (Button)findViewById(R.id.btnResume);
		btnResume.setOnClickListener(this);
		// Saving is disabled when the session login equals "lacakmobil", ignoring case.
		btnResume.setEnabled(!session.getData().login.equalsIgnoreCase("lacakmobil"));
	}

	@Override
	protected void update(Message msg) {}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This button only closes the screen, without saving.
		case R.id.versionBtn:
			finish();
			break;
		case R.id.btnResume:
			save();
			break;
		}
	}

	private void save() {
		EditText fieldUserName = (EditText)findViewById(R.id.fieldUserName);
		String username = fieldUserName.getText().toString().trim();
		// Checks run name, mail, mobile and stop at the first empty one, so only one prompt shows;
		// whitespace-only input counts as empty because of the trim.
		if (username.length() == 0) {
			alert("Masukkan nama Anda");
			return;
		}
		
		EditText fieldUserMail = (EditText)findViewById(R.id.fieldUserMail);
		String usermail = fieldUserMail.getText().toString().trim();
		if (usermail.length() == 0) {
			alert("Masukkan alamat email Anda");
			return;
		}
		
		EditText fieldUserMobile = (EditText)findViewById(R.id.fieldUserMobile);
		String usermobile = fieldUserMobile.getText().toString().trim();
		if (usermobile.length() == 0) {
			alert("Masukkan no hp Anda");
			return;
		}
		
		Session session = Session.getInstance();
		HttpEngine http = new HttpEngine(this, "/saveuser", this);
		http.setProgressMessage("Tunggu sedang mengubah informasi Anda...");
		// The login comes from the session, not from a field, so it cannot be changed here.
		http.addParam("u", session.getData().login);
		http.addParam("n", username);
		http.addParam("m", usermail);
		http.addParam("h", usermobile);
		
		http.start();
	}

	@Override
	public void onResponse(String path, JSONObject obj) {
		try {
			// A reply without "message" throws here, before the session is touched, so the old
			// values stay.
			String msg = obj.getString("message");
			// The session shows the saved name, mail and mobile from now on.
			UserData user = Session.getInstance().getData();
			// The fields are read again rather than kept from save, so the session gets whatever
			// they hold when the reply arrives.
			user.name = ((EditText)findViewById(R.id.fieldUserName)).getText().toString().trim();
			user.email = ((EditText)findViewById(R.id.fieldUserMail)).getText().toString().trim();
			user.mobile = ((EditText)findViewById(R.id.fieldUserMobile)).getText().toString().trim();
			alert(msg, DialogAction.Finish);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
