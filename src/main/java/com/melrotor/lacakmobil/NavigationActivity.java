/*
 * Shows one vehicle's details and a Google Maps route, in a WebView, from the phone's GPS position
 * to that vehicle. The vehicle is chosen by the "vIndex" extra, an index into VehicleData's shared
 * list. initLayaout wires the click listeners, takes the phone position from the last GPS fix and
 * registers for GPS updates, then calls update. update refreshes the text and panel visibility and
 * calls reloadWeb. update runs again when update(Message) receives this vehicle's index or a
 * launched screen returns data, and onLocationChanged also drives reloadWeb. Launching the
 * payment, engine or vehicle-list screens sets LoginActivity.stopInfo until a result comes back.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.util.Calendar;
import java.util.Locale;

public class NavigationActivity extends BaseActivity implements
		LocationListener, View.OnClickListener {
	/**
	 * Position in VehicleData.getInstance().getData(); get() throws if it is out of range, and
	 * onActivityResult may replace it.
	 */
	private int vIndex;
	/**
	 * Vehicle coordinates last taken by reloadWeb, compared with the vehicle's current ones to
	 * detect a move.
	 */
	private double vehicleLatitude;
	private double vehicleLongitude;
	private double myLatitude;
	private double myLongitude;
	private long lastupdate;
	/**
	 * True while the info panels are expanded; changeInfo flips it, starting from true.
	 */
	private boolean show;

	@Override
	protected int getLayout() {
		return R.layout.navigation_layout;
	}

	@Override
	protected void initLayaout() {
		// -1 means "no position yet"; reloadWeb loads nothing until the phone position
		// (myLatitude/myLongitude) is set.
		vehicleLatitude = vehicleLongitude = myLatitude = myLongitude = -1;
		lastupdate = 0;
		show = true;

		// Without the extra the first vehicle, index 0, is shown.
		vIndex = getIntent().getIntExtra("vIndex", 0);

		VehicleData vdata = VehicleData.getInstance();
		VehicleItem vehicle = vdata.getData().get(vIndex);

		Session session = Session.getInstance();
		UserData user = session.getData();
		// The login "lacakmobil" shows "Demo" instead of the owner, giving the title "Demo:
		// Navigasi".
		String login = user.login.equalsIgnoreCase("lacakmobil") ? "Demo"
				: vehicle.ownerName;

		String text = String.format("%s: Navigasi", login);
		setTitle(text);

		ImageButton button = (ImageButton) findViewById(R.id.imageButton1);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);

		ImageView menu = (ImageView) findViewById(R.id.menunav_map);
		menu.setOnClickListener(this);

		menu = (ImageView) findViewById(R.id.menunav_startengine);
		menu.setOnClickListener(this);

		menu = (ImageView) findViewById(R.id.menunav_stopengine);
		menu.setOnClickListener(this);

		menu = (ImageView) findViewById(R.id.menunav_payment);
		menu.setOnClickListener(this);

		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A cached fix lets the map load at once; if there is none, the map waits for the first
		// onLocationChanged.
		Location location = manager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
		}
		// Zero minimum time and distance request every fix; onLocationChanged drops fixes whose
		// position has not changed.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		WebView webView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		// The maps page is loaded with JavaScript, so this is set before update() can call
		// loadUrl.
		settings.setJavaScriptEnabled(true);

		update();

		RelativeLayout layoutFeature = (RelativeLayout) findViewById(R.id.layoutFeature);
		// The engine and payment feature bar appears only when LoginActivity.isPhone is set.
		layoutFeature.setVisibility(LoginActivity.isPhone ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Re-reads the vehicle on each call, so the views follow whatever the shared VehicleData now
	 * holds.
	 */
	private void update() {
		VehicleData vdata = VehicleData.getInstance();
		VehicleItem vehicle = vdata.getData().get(vIndex);

		TextView fieldName = (TextView) findViewById(R.id.textView1);
		fieldName.setText(vehicle.name);

		TextView field = (TextView) findViewById(R.id.textView4);
		field.setText(vehicle.cardNo);

		field = (TextView) findViewById(R.id.textView6);
		field.setText(vehicle.expired);

		LinearLayout layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		// The progress row is visible only while vehicle.updating is true.
		layoutProgress.setVisibility(vehicle.updating ? View.VISIBLE
				: View.GONE);

		LinearLayout layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
		// These panels, the map and the address follow vehicle.info rather than show, so a refresh
		// can reopen panels that changeInfo collapsed.
		layoutUpdate.setVisibility(vehicle.info ? View.VISIBLE : View.GONE);

		LinearLayout layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);
		layoutInfo.setVisibility(vehicle.info ? View.VISIBLE : View.GONE);

		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.setVisibility(vehicle.info ? View.VISIBLE : View.GONE);

		field = (TextView) findViewById(R.id.textView2);
		field.setVisibility(vehicle.info ? View.VISIBLE : View.GONE);

		field = (TextView) findViewById(R.id.textView2);
		field.setText(vehicle.address);

		field = (TextView) findViewById(R.id.textView3);
		field.setText(vehicle.date);

		field = (TextView) findViewById(R.id.textView10);
		field.setText("GPS : " + vehicle.status);

		field = (TextView) findViewById(R.id.textView8);
		field.setText(vehicle.speed + " km/jam");

		field = (TextView) findViewById(R.id.textView9);
		field.setText(vehicle.engine);

		reloadWeb();
	}

	private void reloadWeb() {
		// Both coordinates must have left the -1 start value, meaning a phone fix has arrived.
		if (myLatitude != -1 && myLongitude != -1) {
			VehicleData vdata = VehicleData.getInstance();
			VehicleItem vehicle = vdata.getData().get(vIndex);
			// Reloads only when the vehicle moved; vehicleLatitude/vehicleLongitude are stored before
			// the time check, so a move that returns early is not retried until the vehicle moves
			// again.
			if (vehicleLatitude != vehicle.latitude || vehicleLongitude != vehicle.longitude) {
				vehicleLatitude = vehicle.latitude;
				vehicleLongitude = vehicle.longitude;

				Calendar calendar = Calendar.getInstance();
				long ts = calendar.getTimeInMillis();
				long diff = ts - lastupdate;
				if (lastupdate > 0 && diff < 60000)
					return;

				// saddr is the phone, daddr the vehicle; %f prints six decimals with a point in
				// any locale, e.g. -6.2 becomes -6.200000.
				String url = String
						.format(Locale.US, "https://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&z=10&t=m&view=map",
								myLatitude, myLongitude, vehicle.latitude,
								vehicle.longitude);
				WebView webView = (WebView) findViewById(R.id.webView1);
				webView.loadUrl(url);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The position updates asked for when the screen was set up end with it.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// An identical fix does not reload the page.
		if (myLatitude != location.getLatitude()
				|| myLongitude != location.getLongitude()) {
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
			reloadWeb();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void update(Message msg) {
		// arg1 carries the index of the vehicle that changed; messages for other vehicles are
		// ignored.
		if (vIndex == msg.arg1)
			update();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton1:
			changeInfo();
			break;
		case R.id.menunav_map:
			showMap();
			break;
		case R.id.menunav_payment:
			showPaymentConfirmation();
			break;
		case R.id.menunav_startengine:
			showResumeEngine();
			break;
		case R.id.menunav_stopengine:
			showCutOffEngine();
			break;
		default:
			break;
		}
	}

	private void showMap() {
		Intent data = new Intent();
		data.putExtra("selected", vIndex);
		// The caller receives FinishType.Map's ordinal as the result code and the vehicle index
		// under "selected".
		setResult(FinishType.Map.ordinal(), data);
		finish();
	}

	private void showPaymentConfirmation() {
		// The flag stays set while the child screen is open and is cleared by onActivityResult.
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, PaymentConfirmationActivity.class);
		intent.putExtra("vIndex", vIndex);
		startActivityForResult(intent, 0);
	}

	private void showResumeEngine() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, ResumeEngineActivity.class);
		intent.putExtra("vIndex", vIndex);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every return clears the flag, but only a result carrying data refreshes. Its "vIndex"
		// extra can switch the vehicle, for example after a choice in VehicleListChoice.
		LoginActivity.stopInfo = false;
		if (data != null) {
			vIndex = data.getIntExtra("vIndex", vIndex);
			update();
		}
	}

	private void showCutOffEngine() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, CutOffEngineActivity.class);
		intent.putExtra("vIndex", vIndex);
		startActivityForResult(intent, 0);
	}

	private void changeInfo() {
		// Applies the flipped flag to every panel; the feature bar stays hidden on non-phones
		// whatever the flag is.
		show = !show;

		LinearLayout layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
		layoutUpdate.setVisibility(show ? View.VISIBLE : View.GONE);

		LinearLayout layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);
		layoutInfo.setVisibility(show ? View.VISIBLE : View.GONE);

		LinearLayout layoutVehicleInfo = (LinearLayout) findViewById(R.id.layoutVehicleInfo);
		layoutVehicleInfo.setVisibility(show ? View.VISIBLE : View.GONE);

		RelativeLayout layoutFeature = (RelativeLayout) findViewById(R.id.layoutFeature);
		layoutFeature.setVisibility(show ? View.VISIBLE : View.GONE);

		if (!LoginActivity.isPhone)
			layoutFeature.setVisibility(View.GONE);

		TextView field = (TextView) findViewById(R.id.textView2);
		field.setVisibility(show ? View.VISIBLE : View.GONE);

		ImageButton button = (ImageButton) findViewById(R.id.imageButton1);
		// The button shows a down arrow while expanded and an up arrow while collapsed.
		button.setImageResource(show ? android.R.drawable.arrow_down_float
				: android.R.drawable.arrow_up_float);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.navigationmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_vehicle:
			showVehicleList();
			break;
		}
		return false;
	}

	private void showVehicleList() {
		// The chosen vehicle comes back through onActivityResult.
		Intent intent = new Intent(this, VehicleListChoice.class);
		intent.putExtra("vIndex", vIndex);
		startActivityForResult(intent, 0);
	}

}
