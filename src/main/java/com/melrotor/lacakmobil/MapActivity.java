/*
 * Shows a map of tracked vehicles. onCreate works out which vehicle is selected from the launching
 * intent, sets up the map, and calls update for every entry in the shared VehicleData list. update
 * draws each vehicle's marker and, for the selected one, centres the camera, extends a blue trail
 * and fills the info panels. The device's own position comes from LocationManager and is redrawn
 * as its own marker through the same update call, at most once every 30 seconds. Marker clicks,
 * the vehicle list and other child screens change vIndex and reset the trail, and update then
 * redraws the new selection.
 */
package com.melrotor.lacakmobil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Map screen that keeps the selected vehicle's index, a marker per vehicle id and a trail polyline
 * in sync with VehicleData, and that reacts to map, location, click and message events.
 */
@SuppressLint("HandlerLeak")
public class MapActivity extends FragmentActivity implements OnClickListener, OnMarkerClickListener, OnCameraChangeListener, LocationListener {

	/**
	 * Created in onCreate only after the maps check succeeds, so it stays null when the device
	 * cannot show maps.
	 */
	public BaseHandler handler;
	/**
	 * Points at the most recently created MapActivity, so code without a reference to this screen
	 * can reach it.
	 */
	public static MapActivity instance;

	/**
	 * Whether the lower panels are expanded; starts true and is flipped by changeInfo.
	 */
	private boolean show;
	/**
	 * vIndex is a position in VehicleData's list, not a vehicle id; zoom is the whole-number
	 * camera zoom reused each time the selected vehicle is recentred.
	 */
	private int vIndex, mapType, zoom;
	private GoogleMap map;
	private Marker myMarker;
	/**
	 * Device position; update treats 0,0 as unknown and draws no own-position marker for it.
	 */
	private double myLatitude, myLongitude;
	private Polyline path;
	/**
	 * Positions of the selected vehicle that differ from the one before them, fed to path; cleared
	 * whenever the selection changes.
	 */
	private List<LatLng> points;
	private BitmapDescriptor me;
	/**
	 * Vehicle markers keyed by vehicle id, so a redraw can remove a vehicle's old marker before
	 * adding the new one.
	 */
	private HashMap<Integer, Marker> markers;

	/**
	 * Replaces the app-private file with the string's bytes in the platform default charset; open
	 * and write errors are caught and ignored, so callers get no sign of failure.
	 */
	protected void saveToFile(String filename, String data) {
		FileOutputStream outputStream;
		try {
			outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(data.getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		// The result is compared with ConnectionResult codes; anything but SUCCESS shows a message
		// whose OK button closes the screen.
		int result = MapsInitializer.initialize(this.getApplicationContext());

		if (result != ConnectionResult.SUCCESS) {
			alert("Hp Anda tidak mendukung peta.", DialogAction.Finish);
			return;
		}

		handler = new BaseHandler(this);
		// Clears the shared BaseActivity reference and publishes this screen through the static
		// instance field before any vehicle data is read.
		BaseActivity.currenct = null;
		MapActivity.instance = this;

		myMarker = null;
		myLatitude = myLongitude = 0;
		me = BitmapDescriptorFactory.fromResource(R.drawable.me);
		markers = new HashMap<Integer, Marker>();
		mapType = GoogleMap.MAP_TYPE_NORMAL;
		zoom = 15;
		// A linked list because points are only ever appended or cleared.
		points = new LinkedList<LatLng>();
		path = null;
		// Must run before the vehicle loop below, because update draws on map.
		initGoogleMap();
		show = true;

		Intent i = getIntent();
		VehicleData vd = VehicleData.getInstance();

		// A "vid" extra is a vehicle id and is searched for in the list; if no vehicle has that
		// id, the selection stays at index 0. Without it, the "vIndex" extra gives the position
		// directly, defaulting to 0.
		if (i.hasExtra("vid")) {
			vIndex = 0;

			int vid = i.getIntExtra("vid", 0);

			if (vd.getData() != null) {
				List<VehicleItem> vehicles = vd.getData();
				int size = vehicles.size();

				for (int j = 0; j < size; j++) {
					VehicleItem vehicle = vehicles.get(j);

					if (vehicle.id == vid) {
						vIndex = j;
						break;
					}
				}
			}
		}
		else {
			vIndex = i.getIntExtra("vIndex", 0);
		}

		// With no vehicle list there is nothing to draw, so the user is told and the screen closes
		// on OK.
		if (vd.getData() == null) {
			alert("Pengambilan data peta tidak berhasil. Silahkan diulangi lagi", DialogAction.Finish);
			return;
		}

		// An index past the end of the list falls through to the error dialog at the bottom.
		if (vIndex < vd.getData().size()) {
			VehicleItem vehicle = vd.getData().get(vIndex);

			if (vehicle != null) {
				TextView textView = (TextView) findViewById(R.id.textView1);
				textView.setText(vehicle.name + " " + vehicle.nopol);

				LinearLayout layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
				layoutProgress.setVisibility(View.GONE);
			}

			Session s = Session.getInstance();
			UserData u = s.getData();
			Button button = (Button) findViewById(R.id.button1);
			button.setVisibility(View.GONE);

			// Both literals are the same, so this branch always runs: it sets the plain title and
			// hides the engine, update, info and feature views.
			if ("lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline")) {
				this.setTitle("Peta Kendaraan");
				View ll = findViewById(R.id.textView5);
				ll.setVisibility(View.GONE);

				ll = findViewById(R.id.imageView4);
				ll.setVisibility(View.GONE);

				TextView v = (TextView) findViewById(R.id.textView2);
				v.setText("Untuk meng-update info posisi kendaraan, pilih tombol Refresh");

				ll = findViewById(R.id.layoutUpdate);
				ll.setVisibility(View.GONE);

				ll = findViewById(R.id.layoutInfo);
				ll.setVisibility(View.GONE);

				ll = findViewById(R.id.layoutFeature);
				ll.setVisibility(View.GONE);
			}
			else {
				MapActivity.this.setTitle((u.login.equalsIgnoreCase("lacakmobil") ? "Demo" : vehicle.ownerName) + ": Peta Kendaraan");
			}

			ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton1);
			// Visible for the same reason; this button toggles the panels through changeInfo.
			imageButton.setVisibility("lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline") ? View.VISIBLE : View.GONE);
			imageButton.setOnClickListener(this);
			ImageView imageView = (ImageView) findViewById(R.id.menumap_startengine);
			imageView.setOnClickListener(this);
			imageView = (ImageView) findViewById(R.id.menumap_stopengine);
			imageView.setOnClickListener(this);
			imageView = (ImageView) findViewById(R.id.menumap_payment);
			imageView.setOnClickListener(this);
			// The payment icon gets a listener but is hidden, so it cannot be tapped here.
			imageView.setVisibility(View.GONE);

			// initGoogleMap leaves map null when the fragment returns no map, and update would
			// fail without one.
			if (map == null) {
				alert("Pengambilan data peta tidak berhasil. Silahkan diulangi lagi", DialogAction.Finish);
				return;
			}

			int size = vd.getData().size();

			// Draws every vehicle. Only the entry at vIndex moves the camera and fills the panels;
			// the others only get markers.
			for (int j = 0; j < size; j++) {
				update(j);
			}

			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// GPS is preferred. If it has a last fix, only GPS updates are requested; otherwise
			// the network fix is used if present and both providers are requested. A minimum time
			// and distance of 0 ask for every update, and onLocationChanged does the throttling.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (location != null) {
				myLatitude = location.getLatitude();
				myLongitude = location.getLongitude();
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			else {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (location != null) {
					myLatitude = location.getLatitude();
					myLongitude = location.getLongitude();
				}

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}

			// Shows the check time on first display.
			setLastCheck();

			LinearLayout vehicleInfo = (LinearLayout) findViewById(R.id.layoutVehicleInfo);

			if ("lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline")) {
				LayoutParams p = (LayoutParams) vehicleInfo.getLayoutParams();
				// The height is in pixels, since LayoutParams takes raw pixel values.
				p.height = 128;
				vehicleInfo.setLayoutParams(p);

				imageView = (ImageView) findViewById(R.id.imageView5);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						VehicleData vehicles = VehicleData.getInstance();
						VehicleItem item = vehicles.getData().get(vIndex);

						// sms reports whether the locate command could be sent, and the dialog
						// text follows that result.
						if (vehicles.sms(MapActivity.this, item.cardNo, "*locate*")) {
							alert("Permintaan pembaruan lokasi kendaraan telah dikirim", DialogAction.None);
						}
						else {
							alert(Setting.GSM_NOT_READY_MESSAGE, DialogAction.None);
						}
					}
				});

				imageView = (ImageView) findViewById(R.id.imageView2);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final VehicleData vehicles = VehicleData.getInstance();

						if (!vehicles.isSimCardReady(MapActivity.this)) {
							alert(Setting.GSM_NOT_READY_MESSAGE, DialogAction.None);
							return;
						}

						final VehicleItem item = vehicles.getData().get(vIndex);

						// The call-in command is sent first and the phone call to the vehicle's
						// card number starts 500 ms later, on the view's handler.
						vehicles.sms(MapActivity.this, item.cardNo, "*callin*");
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(Intent.ACTION_CALL);
								i.setData(Uri.parse("tel: " + item.cardNo));
								startActivity(i);
							}
						}, 500);
					}
				});

				imageView = (ImageView) findViewById(R.id.imageView7);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						VehicleData vehicles = VehicleData.getInstance();
						VehicleItem item = vehicles.getData().get(vIndex);
						Intent i = new Intent(MapActivity.this, VehicleAlertActivity.class);
						i.putExtra("simcard", item.cardNo);
						startActivity(i);
					}
				});

				imageView = (ImageView) findViewById(R.id.imageView6);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						VehicleData vd = VehicleData.getInstance();
						VehicleItem item = vd.getData().get(vIndex);
						Intent i = new Intent(MapActivity.this, VehicleSettingActivity.class);
						i.putExtra("nopol", item.nopol);
						// Started for a result, so returning from settings passes through
						// onActivityResult, which rebuilds the trail.
						MapActivity.this.startActivityForResult(i, 0);
					}
				});
			}
		}
		else {
			// Reached when vIndex is not below the list size, for example a "vIndex" extra of 5
			// with three vehicles.
			alert("Pengambilan data peta tidak berhasil. Silahkan diulangi lagi", DialogAction.Finish);
		}
	}

	private void initGoogleMap() {
		// Only fetches the map once; later calls keep the existing map and listeners.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			if (map != null) {
				map.setOnMarkerClickListener(this);
				map.setMapType(mapType);
				map.setOnCameraChangeListener(this);
			}
		}
	}

	private void update(int index) {
		// Redraws the own-position marker on every call, whatever the index, so location changes
		// can reuse this method.
		if (this.myLatitude != 0 || this.myLongitude != 0) {
			LatLng newPosition = new LatLng(this.myLatitude, this.myLongitude);

			if (this.myMarker != null) {
				this.myMarker.remove();
			}

			MarkerOptions mo = new MarkerOptions()
					.position(newPosition)
					.title("me");
			mo.icon(this.me);
			mo.anchor(0.5f, 0.5f);
			this.myMarker = this.map.addMarker(mo);
		}

		VehicleData vd = VehicleData.getInstance();

		// A stale index after the list has shrunk is ignored rather than read out of range.
		if (vd.getData() == null || index >= vd.getData().size()) {
			return;
		}

		VehicleItem item = vd.getData().get(index);

		// Name, card number and expiry are shown for the selected vehicle even when it has no
		// position info.
		if (index == vIndex) {
			TextView textView = (TextView) findViewById(R.id.textView1);

			if ("lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline")) {
				textView.setText(item.name + " " + item.nopol);
			}
			else {
				textView.setText(item.name);
			}

			textView = (TextView) findViewById(R.id.textView4);
			textView.setText(item.cardNo);

			textView = (TextView) findViewById(R.id.textView6);
			textView.setText(item.expired);
		}

		// Vehicles without position info get no marker, and a selected one gets no camera move or
		// panel refresh.
		if (!item.info) {
			return;
		}

		// Removes the previous marker for this vehicle so each id has at most one marker on the
		// map.
		if (this.markers.containsKey(item.id)) {
			Marker marker = this.markers.get(item.id);
			marker.remove();
			this.markers.remove(item.id);
		}

		LatLng newPosition = new LatLng(item.latitude, item.longitude);
		MarkerOptions mo;

		mo = new MarkerOptions()
				.position(newPosition)
				.title(item.name);

		// The cache key is built from the image set and direction, so each heading has its own
		// icon; with no cached bitmap the marker keeps the default pin and anchor.
		String url = String.format("%s/assets/images/%s/car%d.png",
				Setting.BASE_URL, item.image, item.direction);
		CarIcon carIcon = CarIcon.getInstance();
		if (carIcon.getData().containsKey(url)) {
			Bitmap b = carIcon.getData().get(url);
			if (b != null) {
				BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(b);
				if (bd != null) {
					mo.icon(bd);
					mo.anchor(0.5f, 0.5f);
				}
			}
		}

		Marker marker = this.map.addMarker(mo);

		// Markers for vehicles other than the selected one are stored and nothing else changes.
		if (index != vIndex) {
			this.markers.put(item.id, marker);
			return;
		}

		// Recentres on the selected vehicle at the zoom last seen in onCameraChange, 15 at start.
		this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(newPosition, this.zoom));
		// A position is added only if it differs from the last one. For example, with points A and
		// B, a new B is skipped and a new C gives A, B, C.
		if (this.points.size() == 0) {
			this.points.add(newPosition);
		}
		else {
			LatLng last = this.points.get(this.points.size() - 1);
			if (last.latitude != newPosition.latitude || last.longitude != newPosition.longitude) {
				this.points.add(newPosition);
			}
		}
		if (this.path == null) {
			// The polyline starts with the same point twice and is replaced at once by setPoints
			// below.
			PolylineOptions po = new PolylineOptions()
					.add(newPosition)
					.add(newPosition)
					.color(Color.BLUE);
			this.path = map.addPolyline(po);
			this.path.setGeodesic(true);
		}
		// The whole list is pushed each time, so the line always matches points.
		this.path.setPoints(this.points);

		marker.showInfoWindow();
		this.markers.put(item.id, marker);

		// Reads the same selected entry again to drive the panel visibility below.
		item = vd.getData().get(vIndex);
		LinearLayout ll = (LinearLayout) findViewById(R.id.layoutProgress);
		ll.setVisibility(item.updating ? View.VISIBLE : View.GONE);

		ll = (LinearLayout) findViewById(R.id.layoutUpdate);
		ll.setVisibility(item.info ? View.VISIBLE : View.GONE);

		ll = (LinearLayout) findViewById(R.id.layoutInfo);
		ll.setVisibility(item.info ? View.VISIBLE : View.GONE);

		View v = findViewById(R.id.map);
		v.setVisibility(item.info ? View.VISIBLE : View.GONE);

		TextView textView = (TextView) findViewById(R.id.textView2);
		textView.setVisibility(item.info ? View.VISIBLE : View.GONE);
		Button button = (Button) findViewById(R.id.button1);

		// With no address the text shows bare coordinates; otherwise it shows the address followed
		// by the coordinates. The button is hidden in both cases.
		if (item.address == null || item.address.length() == 0) {
			textView.setText("Koordinat: " + Double.toString(item.latitude) + ", " + Double.toString(item.longitude));
			button.setVisibility(View.GONE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		else {
			textView.setText(item.address +
					" (" + Double.toString(item.latitude) + ", " + Double.toString(item.longitude) + ")");
			button.setVisibility(View.GONE);
		}

		TextView datetime = (TextView) findViewById(R.id.textView3);
		datetime.setText(item.date);
		TextView status = (TextView) findViewById(R.id.textView10);
		status.setText("GPS : " + item.status);

		if ("lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline")) {
			status.setVisibility(View.GONE);
			View gone = findViewById(R.id.textView5);
			gone.setVisibility(View.GONE);
			gone = findViewById(R.id.layoutFeature);
			gone.setVisibility(View.GONE);
		}

		// The literals match, so the speed shown is the fractional fspeed, not the integer speed.
		String speedVehicle = "lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline") ?
				Double.toString(item.fspeed) :
				Integer.toString(item.speed);

		TextView speed = (TextView) findViewById(R.id.textView8);
		speed.setText(speedVehicle + " km/jam");
		TextView engine = (TextView) findViewById(R.id.textView9);
		engine.setText(item.engine);
		// These literals differ, so the engine text is always visible.
		engine.setVisibility("lacak-mobil.com offline".equalsIgnoreCase("lacak-motor.com") ? View.GONE : View.VISIBLE);
		ImageView enginev = (ImageView) findViewById(R.id.imageView4);
		// The second comparison is true, so the engine icon is always hidden.
		enginev.setVisibility("lacak-mobil.com offline".equalsIgnoreCase("lacak-motor.com") ||
				"lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline") ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton1:
			changeInfo();
			break;
		case R.id.menumap_startengine:
			showResumeEngine();
			break;
		case R.id.menumap_stopengine:
			showCutOffEngine();
			break;
		case R.id.menumap_payment:
			showPaymentConfirmation();
		default:
			break;
		}
	}

	private void showPaymentConfirmation() {
		// Every child screen started from here sets this flag, and onActivityResult clears it on
		// return.
		LoginActivity.stopInfo = true;
		Intent i = new Intent(this, PaymentConfirmationActivity.class);
		i.putExtra("vIndex", vIndex);
		startActivityForResult(i, 0);
	}

	private void showResumeEngine() {
		LoginActivity.stopInfo = true;
		Intent i = new Intent(this, ResumeEngineActivity.class);
		i.putExtra("vIndex", vIndex);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is cleared before the null check, so it is reset even when the child returns no
		// data.
		LoginActivity.stopInfo = false;
		if (data == null) {
			return;
		}

		// The old trail belongs to the previous selection, so it is removed and the points cleared
		// before update draws the vehicle the child returned.
		if (this.path != null) {
			this.path.remove();
			this.path = null;
		}

		if (this.points != null) {
			this.points.clear();
			// Keeps the current selection when the result carries no "vIndex" extra.
			this.vIndex = data.getIntExtra("vIndex", this.vIndex);
			this.update(this.vIndex);
		}
	}

	private void showCutOffEngine() {
		LoginActivity.stopInfo = true;
		Intent i = new Intent(this, CutOffEngineActivity.class);
		i.putExtra("vIndex", vIndex);
		startActivityForResult(i, 0);
	}

	private void changeInfo() {
		// Toggles the shared flag that every visibility below reads.
		show = !show;
		VehicleData vd = VehicleData.getInstance();
		VehicleItem vehicle = vd.getData().get(vIndex);
		LinearLayout layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
		LinearLayout layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);

		if ("lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline")) {
			// Update and info panels open only if the vehicle also has position info, matching
			// update.
			layoutUpdate.setVisibility(show && vehicle.info ? View.VISIBLE : View.GONE);
			layoutInfo.setVisibility(show && vehicle.info ? View.VISIBLE : View.GONE);
		}
		else {
			layoutUpdate.setVisibility(show ? View.VISIBLE : View.GONE);
			layoutInfo.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		LinearLayout layoutVehicleInfo = (LinearLayout) findViewById(R.id.layoutVehicleInfo);
		layoutVehicleInfo.setVisibility(show ? View.VISIBLE : View.GONE);

		if (!"lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline")) {
			RelativeLayout layoutFeature = (RelativeLayout) findViewById(R.id.layoutFeature);
			layoutFeature.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		TextView textView = (TextView) findViewById(R.id.textView2);
		textView.setVisibility(show ? View.VISIBLE : View.GONE);

		ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton1);
		// The arrow shows which way the next tap will move the panels.
		imageButton.setImageResource(show ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float);
	}

	public void update(Message msg) {
		// Message codes are MessageType ordinals. VehicleUpdating only refreshes the check time,
		// and VehicleUpdate redraws the vehicle at index arg1.
		if (msg.what == MessageType.VehicleUpdating.ordinal()) {
			setLastCheck();
		}
		else if (msg.what == MessageType.VehicleUpdate.ordinal()) {
			update(msg.arg1);
		}
	}

	private void setLastCheck() {
		Calendar calendar = Calendar.getInstance();
		// Local 24-hour time with two-digit fields, for example 09:05:07.
		String time = String.format("%02d:%02d:%02d",
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
		TextView textViewLastCheck = (TextView) findViewById(R.id.textViewLastCheck);
		textViewLastCheck.setVisibility(View.VISIBLE);
		textViewLastCheck.setText("Pengecekan terakhir " + time);

		// The literals match, so the label is filled in and then hidden again.
		if ("lacak-mobil.com offline".equalsIgnoreCase("lacak-mobil.com offline")) {
			textViewLastCheck.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		VehicleData vd = VehicleData.getInstance();
		// The marker is looked up by value among the vehicle markers; the own-position marker is
		// not in the map, so tapping it changes nothing.
		for (Map.Entry<Integer, Marker> pairs : this.markers.entrySet()) {
			if (marker.equals(pairs.getValue())) {
				Integer id = pairs.getKey();

				// The trail is cleared even if the id is no longer in the vehicle list.
				this.points.clear();

				int size = vd.getData().size();

				for (int i = 0; i < size; i++) {
					VehicleItem vehicle = vd.getData().get(i);
					if (vehicle.id == id) {
						if (this.path != null) {
							this.path.remove();
							this.path = null;
						}
						this.points.clear();
						this.vIndex = i;
						this.update(this.vIndex);
						break;
					}
				}
				break;
			}
		}
		// Returning false lets the map also run its default marker behaviour, centring and opening
		// the info window.
		return false;
	}

	@Override
	public void onCameraChange(CameraPosition camera) {
		// Zoom changes are ignored until at least one vehicle marker exists.
		if (this.markers.size() == 0) {
			return;
		}

		// Truncated, so a camera zoom of 15.7 is saved as 15.
		this.zoom = (int) camera.zoom;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mapmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_road:
			this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case R.id.action_terrain:
			this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		case R.id.action_satellite:
			this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case R.id.action_hybrid:
			this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case R.id.action_vehicle:
			this.showVehicleList();
			break;
		}
		// Returning false after handling lets other menu handlers also see the item.
		return false;
	}

	private void showVehicleList() {
		Intent i = new Intent(this, VehicleListChoice.class);
		i.putExtra("vIndex", vIndex);
		startActivityForResult(i, 0);
	}

	/**
	 * The only button is the negative one, labelled OK; with Finish it closes the screen,
	 * otherwise it just dismisses the dialog.
	 */
	public void alert(String descrption, final DialogAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(descrption);
		builder.setCancelable(true);
		builder.setNegativeButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (action) {
						case Finish:
							dialog.dismiss();
							MapActivity.this.finish();
							break;
						default:
							dialog.dismiss();
							break;
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Time in milliseconds of the last location that was accepted; 0 at start, so the first real
	 * change always passes.
	 */
	private long lastupdate;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The position updates asked for when the screen was set up end with it.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// An identical fix is skipped so the marker is not redrawn needlessly.
		if (this.myLatitude == location.getLatitude() &&
				this.myLongitude == location.getLongitude()) {
			return;
		}

		Calendar cal = Calendar.getInstance();
		long timestamp = cal.getTimeInMillis();

		// Whole seconds since the last accepted fix. A gap of 29,999 ms gives 29 and is dropped;
		// 30,000 ms gives 30 and is accepted.
		if ((timestamp - this.lastupdate) / 1000 < 30) {
			return;
		}

		this.lastupdate = timestamp;

		this.myLatitude = location.getLatitude();
		this.myLongitude = location.getLongitude();

		// Redraws the own-position marker and refreshes the selected vehicle through the same path
		// as a vehicle update.
		this.update(this.vIndex);
	}

	/**
	 * Provider state changes need no handling; requests keep their registration until onDestroy
	 * removes it.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
