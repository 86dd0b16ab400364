/*
 * Lets the user change a password in one of two ways, chosen by Setting.PRODUCT. For the
 * "tracker.example offline" product, the old-password field is hidden, and saving texts the new
 * password to the card number of every vehicle in VehicleData before closing. For any other
 * product, saving posts the old password, the new password and the session login to "/changepass"
 * through HttpEngine, and onResponse handles the JSON reply. Saving is blocked when the SIM is not
 * ready, when the new password is empty, or when the confirmation differs.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrotor.lacakmobiloffline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener, HttpInterface {

	@Override
	protected int getLayout() {
		return R.layout.changepassword_layout;
	}

	@Override
	protected void initLayaout() {
		
		// The product is compared ignoring case. Hiding the old-password field here is why save()
		// skips its empty check for the same product.
		if(Setting.PRODUCT.equalsIgnoreCase("tracker.example offline")) {
			View title = findViewById(R.id.fieldVehicleTitle);
			title.setVisibility(View.GONE);
			
			View oldpassword = findViewById(R.id.fieldOldPassword);
			oldpassword.setVisibility(View.GONE);
		}
		
		Button versionBtn = (Button) findViewById(R.id.versionBtn);
		versionBtn.setOnClickListener(this);

		Button btnResume = (Button) findViewById(R.id.btnResume);
		btnResume.setOnClickListener(this);
		
		Session session = Session.getInstance();
		// Session data must already be set or this line throws. The save button is disabled for
		// the login "lacakmobil", compared ignoring case.
		btnResume.setEnabled(!session.getData().login.equalsIgnoreCase("lacakmobil"));		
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
		// The SIM check runs before any field is read, so an unready SIM hides every validation
		// message.
		if(!VehicleData.getInstance().isSimCardReady(this)) {
			alert(Setting.GSM_NOT_READY_MESSAGE);
			return;
		}
		
		EditText fieldOldPassword = (EditText) findViewById(R.id.fieldOldPassword);
		String oldpassword = fieldOldPassword.getText().toString();
		if (oldpassword.length() == 0) {
			// An empty old password is rejected only when the product is not the offline one,
			// whose field is hidden.
			if(!Setting.PRODUCT.equalsIgnoreCase("tracker.example offline")) {
				alert("Masukkan password sebelumnya");
				return;
			}
		}

		EditText fieldNewsPassword = (EditText) findViewById(R.id.fieldNewsPassword);
		String newpassword = fieldNewsPassword.getText().toString();
		if (newpassword.length() == 0) {
			alert("Masukkan password yang baru");
			return;
		}

		EditText fieldConfirmPassword = (EditText) findViewById(R.id.fieldConfirmPassword);
		String confirmpassword = fieldConfirmPassword.getText().toString();
		// The comparison is exact and case-sensitive, so "Abc" against "abc" is rejected.
		if (!confirmpassword.equals(newpassword)) {
			alert("Ulangi password yang baru dengan benar");
			return;
		}

		// There is one SMS per vehicle, in the form "*password*<new>*"; for example, "abc" becomes
		// "*password*abc*". The activity finishes without waiting for replies, and with zero
		// vehicles it finishes having sent nothing.
		if(Setting.PRODUCT.equalsIgnoreCase("tracker.example offline")) {
			VehicleData vdata = VehicleData.getInstance();			
			for(int i=0; i<vdata.getData().size(); i++) {
				VehicleItem item = vdata.getData().get(i);
				
				VehicleData.getInstance().sms(this, item.cardNo, String.format("*password*%s*", confirmpassword));
			}
			
			finish();
			
			return;
		}
		
		Session session = Session.getInstance();
		
		HttpEngine http = new HttpEngine(this, "/changepass", this);
		http.setProgressMessage("Tunggu sedang mengubah password...");
		http.addParam("o", oldpassword);
		http.addParam("n", newpassword);
		http.addParam("u", session.getData().login);
		http.start();
	}

	/**
	 * When "error" is true, all three fields are cleared and a plain alert keeps the screen open.
	 * Otherwise, the Finish alert closes the activity once OK is pressed. A missing key only
	 * prints a stack trace, and no dialog appears.
	 */
	@Override
	public void onResponse(String path, JSONObject json) {
		try {
			boolean error = json.getBoolean("error");
			if (error) {
				EditText fieldOldPassword = (EditText) findViewById(R.id.fieldOldPassword);
				fieldOldPassword.setText("");

				EditText fieldNewsPassword = (EditText) findViewById(R.id.fieldNewsPassword);
				fieldNewsPassword.setText("");

				EditText fieldConfirmPassword = (EditText) findViewById(R.id.fieldConfirmPassword);
				fieldConfirmPassword.setText("");

				alert(json.getString("message"));
			} else {
				alert(json.getString("message"), DialogAction.Finish);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
