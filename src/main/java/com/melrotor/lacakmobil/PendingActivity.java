/*
 * A routing screen that closes itself at once and only decides what opens next. A user id of 0, or
 * a current activity showing one of the login layouts, leads to LoginActivity; on a phone, a
 * nonzero vid opens PaymentInfoActivity when type is 4 and MapActivity with that vid otherwise;
 * any other case simply finishes.
 */
package com.melrotor.lacakmobil;

import android.content.Intent;
import android.os.Message;

import com.melrotor.lacakmobiloffline.R;

public class PendingActivity extends BaseActivity {

	@Override
	protected int getLayout() {
		return R.layout.pending_layout;
	}

	@Override
	protected void initLayaout() {
		BaseActivity activity = currenct;
		if (activity == null) {
			Session session = Session.getInstance();
			UserData user = session.getData();
			if (user.id == 0) {
				showLogin();
				finish();
			} else {
				finish();
			}
		} else {
			Session session = Session.getInstance();
			UserData user = session.getData();
			if (user.id == 0) {
				showLogin();
				finish();
			} else if (activity.getLayout() == R.layout.login_layout
					|| activity.getLayout() == R.layout.login_layout_froyo
					|| activity.getLayout() == R.layout.login_layout_motor) {
				showLogin();
				finish();
			} else if (LoginActivity.isPhone) {
				Intent myIntent = getIntent();
				// An intent without vid yields 0, which just finishes.
				int vid = myIntent.getIntExtra("vid", 0);
				int type = myIntent.getIntExtra("type", 0);
				if (vid == 0) {
					finish();
				} else if (type == 4) {
					Intent intent = new Intent(this,
							PaymentInfoActivity.class);
					startActivityForResult(intent, 0);
					finish();
				} else {
					Intent intent = new Intent(this, MapActivity.class);
					intent.putExtra("vid", vid);
					startActivityForResult(intent, 0);
					finish();
				}
			} else {
				finish();
			}
		}
	}

	private void showLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void update(Message msg) {
	}

}
