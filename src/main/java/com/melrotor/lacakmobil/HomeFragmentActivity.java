/*
 * Runs the main tracking screen: a vehicle list, a Google map with a marker per drawn vehicle, a
 * marker for the device's own position and a blue trail for the selected vehicle. onCreate fills
 * the shared VehicleData singleton (from the local database in the offline variant), binds it to
 * the list adapter, draws each vehicle and starts location updates. Later changes arrive as
 * HttpInterface replies, messages passed to update, location fixes, and list, spinner or marker
 * selections. All of these end in updateMap with the adapter's selected index, and the points list
 * and path polyline are reset whenever the selected vehicle changes.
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
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrotor.lacakmobiloffline.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for markers, camera, list rows, spinner, buttons, HTTP replies
 * and location, so every callback below reads and writes the same fields.
 */
@SuppressLint("UseSparseArrays") public class HomeFragmentActivity extends FragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, AdapterView.OnItemClickListener, HttpInterface, View.OnClickListener, AdapterView.OnItemSelectedListener, LocationListener {
	/**
	 * Assigned once by initGoogleMap; updateMap adds all markers and the trail polyline to it.
	 */
	private GoogleMap map;
	/**
	 * Applied only when the map is first set up; the map-type menu items change the map directly
	 * and leave this field as it is.
	 */
	private int mapType;
	/**
	 * Zoom level used when updateMap centers on the selected vehicle; onCameraChange keeps it in
	 * step with the user's own zooming, truncated to an int.
	 */
	private int zoom;
	/**
	 * Keyed by vehicle id rather than list position, so redrawing a vehicle finds and replaces its
	 * one existing marker.
	 */
	private HashMap<Integer, Marker> markers;
	
	/**
	 * adapter.selected holds the index into the VehicleData list of the highlighted vehicle, or -1
	 * when there is none.
	 */
	private VehicleListAdapter adapter;
	/**
	 * Armed by the first back press and cleared in onPause; a second press while it is set closes
	 * the screen.
	 */
	private boolean isquit;
	/**
	 * Trail of the selected vehicle in arrival order; updateMap skips a position equal to the last
	 * one stored.
	 */
	private List<LatLng> points;
	private Polyline path;
	/**
	 * Time in milliseconds of the last own-position fix that was applied; -1 makes the very first
	 * fix pass the 30 second check.
	 */
	private long lastupdate;
	/**
	 * Both statics are replaced with this instance in onCreate, so outside code reaching them gets
	 * the most recently created screen.
	 */
	public static HomeHandler handler;
	public static HomeFragmentActivity instance;
	
	/**
	 * A position of exactly 0,0 is treated as no fix yet, and updateMap then draws no own marker.
	 */
	private double myLatitude;
	private double myLongitude;
	private Marker myMarker;
	/**
	 * Icon for the own-position marker, loaded once in onCreate and reused on every redraw.
	 */
	private BitmapDescriptor me;
	
	/**
	 * Starts true so changeUser can swallow the spinner's automatic first selection.
	 */
	private boolean first;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);
		isquit = false;
		first = true;
		myMarker = null;
		myLongitude = myLatitude = 0;
		// Created before any other setup so that messages sent to the handler during startup
		// already reach this screen.
		handler = new HomeHandler(this);
		instance = this;
		me = BitmapDescriptorFactory.fromResource(R.drawable.me);
		Session session = Session.getInstance();
		// installation variant check; this build is the offline variant
		if (Setting.PRODUCT.equalsIgnoreCase("tracker.example offline")) {
			findViewById(R.id.textViewLastCheck).setVisibility(View.GONE);
			findViewById(R.id.buttonFeature).setVisibility(View.GONE);
			// The offline variant forces a fixed local user of type 2, and type 2 hides the user
			// picker just below.
			UserData user = session.getData();
			user.id = 1;
			user.name = "offline";
			user.type = 2;
		}
		LinearLayout layoutUser = (LinearLayout) findViewById(R.id.layoutUser);
		layoutUser.setVisibility(session.getData().type == 2 ? View.GONE : View.VISIBLE);
		if (session.getData().type != 2) {
			List<String> list = new LinkedList<String>();
			ListUser users = ListUser.getInstance();
			for (int i = 0; i < users.getData().size(); i++) {
				UserData data = users.getData().get(i);
				// Uses the login when the name is empty; spinner positions match ListUser indices
				// one for one, which changeUser relies on when it looks up the chosen user.
				list.add(data.name.length() == 0 ? data.login : data.name);
			}
			ArrayAdapter<String> adapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
			Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
			spinner1.setAdapter(adapter);
			spinner1.setOnItemSelectedListener(this);
		}
		// Setting.PRODUCT is this offline build, so the vehicle list always comes from the local
		// database. Location and SMS updates are applied before the adapter binds to it.
		if (Setting.PRODUCT.equalsIgnoreCase("tracker.example offline")) {
			VehicleData.getInstance().setData(MySQLiteDataSource.getInstance(this).getDatabase());
			VehicleData.getInstance().updateLocation(this);
			VehicleData.getInstance().updateBySMS(this);
			// The password is written to the private ".password" file only when VehicleData holds
			// one.
			if (VehicleData.getInstance().getPassword() != null) {
				saveToFile(".password", VehicleData.getInstance().getPassword());
			}
		}
		VehicleData vehicles = VehicleData.getInstance();
		adapter = new VehicleListAdapter(this, R.layout.vehicle_layout, vehicles.getData(), true);
		ListView listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setAdapter(adapter);
		listView1.setOnItemClickListener(this);
		// Selects the first vehicle by default, or -1 for an empty list, which updateMap treats as
		// no vehicle.
		adapter.selected = vehicles.getData().size() > 0 ? 0 : -1;
		
		final HomeFragmentActivity activity = this;
		// For this offline build the negated comparison is always false, so this posted runnable never
		// starts the service here. Posting only defers the check until after onCreate returns.
		listView1.post(new Runnable() {
			@Override
			public void run() {
				if (!Setting.PRODUCT.equalsIgnoreCase("tracker.example offline")) {
					Intent service = new Intent(activity, GPSLastInfoService.class);
					activity.startService(service);
				}
			}
		});
		// Per-screen drawing state is reset here, before the map is obtained and the first
		// vehicles are drawn.
		lastupdate = -1;
		markers = new HashMap<Integer, Marker>();
		mapType = GoogleMap.MAP_TYPE_NORMAL;
		zoom = 15;
		points = new LinkedList<LatLng>();
		path = null;
		// The map has to be obtained before the drawing loop below, which adds markers to it.
		initGoogleMap();
		// Every vehicle gets a marker, but only index 0, the selected one, moves the camera and
		// starts a trail.
		for (int i = 0; i < vehicles.getData().size(); i++) {
			updateMap(i);
		}
		UserData user = session.getData();
		setTitle(Setting.PRODUCT.equalsIgnoreCase("tracker.example offline") ? "GPS Tracker Portable" : (user.login.equalsIgnoreCase("lacakmobil") ? "Demo" : user.name));
		ImageView menumap_startengine = (ImageView) findViewById(R.id.menumap_startengine);
		menumap_startengine.setOnClickListener(this);
		ImageView menumap_stopengine = (ImageView) findViewById(R.id.menumap_stopengine);
		menumap_stopengine.setOnClickListener(this);
		ImageView menumap_payment = (ImageView) findViewById(R.id.menumap_payment);
		menumap_payment.setOnClickListener(this);
		// The payment button is wired up but hidden, so onClick never receives it from this
		// screen.
		menumap_payment.setVisibility(View.GONE);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Tries the last GPS fix first and the network fix as fallback; because the drawing loop
		// has already run, a position found here only appears on the next updateMap call.
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastKnownLocation != null) {
			myLatitude = lastKnownLocation.getLatitude();
			myLongitude = lastKnownLocation.getLongitude();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} else {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastKnownLocation != null) {
				myLatitude = lastKnownLocation.getLatitude();
				myLongitude = lastKnownLocation.getLongitude();
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
		// A missing or empty ".guide" file counts as the hint not yet shown, so the long-press tip
		// is displayed when vehicles exist.
		String guide = loadFromFile(".guide");
		if (guide.length() == 0 && Setting.PRODUCT.equalsIgnoreCase("tracker.example offline") && VehicleData.getInstance().getData().size() > 0) {
			Toast.makeText(this, "Untuk memilih kendaraan, tekan lama pada kendaraan yang diinginkan", Toast.LENGTH_LONG).show();
		}
		if (Setting.PRODUCT.equalsIgnoreCase("tracker.example offline")) {
			// With no vehicles stored, the welcome alert uses the Add action, so pressing OK runs
			// addVehicle to fetch or register vehicles.
			if (VehicleData.getInstance().getData().size() == 0) {
				alert("Terima kasih Anda telah memasang aplikasi tracker.example v Offline di perangkat Android Anda.\n\n" + 
									"Untuk dapat menggunakan aplikasi ini, sebelumnya Anda harus memasukkan data perangkat GPS Tracker pada kendaraan Anda " + 
									"sehingga Anda dapat memonitor/memantau kendaraan Anda melalui aplikasi ini.\n\n" +
									"Untuk pemasangan GPS Tracker, silahkan hubungi:\n\n" +
									"www.tracker.example\n" +
									"Telp (021) 555 0100\n" +
									"WhatsApp 0800 0000 0000\n" +
									"PIN BB 00000000", DialogAction.Add);
			}
			VehicleData.getInstance().updateAddress(this, this);
		}
	}
	/**
	 * Reads a small private file with one read into a 1024-byte buffer, decoding it with the
	 * platform's default charset. Returns "" when the file is missing, empty or unreadable, or
	 * when the read fills the whole buffer, so callers test length() == 0 and never get null. For
	 * example, a 12-byte ".phoneno" file returns those 12 characters, while a 1024-byte file
	 * returns "".
	 */
	private String loadFromFile(String filename) {
		File file = getFileStreamPath(filename); 
		if (!file.exists()) return "";
		try {
			byte[] buf = new byte[1024];
			FileInputStream fis = openFileInput(filename);
			int size = fis.read(buf);
			fis.close();
			if (size <= 0) return "";
			if (size >= 1024) return "";
			return new String(buf, 0, size);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (StringIndexOutOfBoundsException e) {
		}
		return "";
	}
	/**
	 * Switches to another user's vehicles: it clears the list, trail and every marker, redraws
	 * only the own marker, then asks "/vehicles" for the vehicles of ListUser entry index. The
	 * reply refills the list in onResponse.
	 */
	private void changeUser(int index) {
		// the spinner fires once on setup; skip that first selection
		if (first) {
			first = false;
			return;
		}
		adapter.clear();
		adapter.notifyDataSetChanged();
		if (path != null) {
			path.remove();
			path = null;
		}
		points.clear();
		for (Map.Entry<Integer, Marker> entry : markers.entrySet()) {
			Marker marker = entry.getValue();
			marker.remove();
		}
		markers.clear();
		
		// Index -1 makes updateMap refresh only the own-position marker, because no vehicle is
		// left to draw.
		updateMap(-1);
		ListUser users = ListUser.getInstance();
		UserData user = users.getData().get(index);
		HttpEngine engine = new HttpEngine(this, "/vehicles", this);
		// Parameter "s" carries the chosen user's id as a decimal string.
		engine.addParam("s", Integer.toString(user.id));
		engine.setProgressMessage("Tunggu sedang mengambil data kendaraan...");
		engine.start();		
	}
	/**
	 * Does nothing once map is set; the listeners and map type are attached only when the fragment
	 * actually returns a map.
	 */
	private void initGoogleMap() {
		if (map == null) {
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			map = fragment.getMap();
			if (map != null) {
				map.setOnMarkerClickListener(this);
				map.setMapType(mapType);
				map.setOnCameraChangeListener(this);
			}
		}
	}
	/**
	 * Maps the tapped marker back to its vehicle id and then to its list index, making that
	 * vehicle the selection with a fresh trail. The own-position marker is not stored in markers,
	 * so tapping it changes nothing. Returning false lets the map also run its default marker
	 * handling.
	 */
	public boolean onMarkerClick(Marker marker) {
		VehicleData vehicles = VehicleData.getInstance();
		for (Map.Entry<Integer, Marker> entry : markers.entrySet()) {
			// Ids are map keys, so at most one entry matches and the search stops there.
			if (marker.equals(entry.getValue())) {
				int vid = entry.getKey();
				points.clear();
				for (int i = 0; i < vehicles.getData().size(); i++) {
					VehicleItem item = vehicles.getData().get(i);
					if (item.id == vid) {						
						if (path != null) {
							path.remove();
							path = null;
						}
						points.clear();
						adapter.selected = i;
						updateMap(adapter.selected);
						break;
					}					
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * Redraws the own-position marker, then, for a valid index, that vehicle's marker. For the
	 * selected index it also centers the camera at the current zoom and extends and redraws the
	 * trail; other indices only get their marker replaced. Index -1 refreshes the own marker
	 * alone.
	 */
	private void updateMap(int index) {
		VehicleData vehicles = VehicleData.getInstance();
		// update pos user
		if (myLatitude != 0 || myLongitude != 0) {
			LatLng latLng = new LatLng(myLatitude, myLongitude);
			// The previous own marker is removed first, so the map never shows two of them.
			if (myMarker != null) {
				myMarker.remove();
			}
			MarkerOptions opt = new MarkerOptions().position(latLng).title("me");
			opt.icon(me);
			opt.anchor(0.5f, 0.5f);
			myMarker = map.addMarker(opt);
		}
		// update pos mobil
		if (index != -1) {
			if (vehicles.getData() == null) return;
			// An index outside the list is ignored, for example index 0 when the list has just
			// been emptied.
			if (index >= vehicles.getData().size()) return;
			VehicleItem item = vehicles.getData().get(index);
			
			ImageView menumap_startengine = (ImageView) findViewById(R.id.menumap_startengine);
			ImageView menumap_stopengine = (ImageView) findViewById(R.id.menumap_stopengine);
			// Only the selected vehicle sets the engine buttons: hidden without info or when
			// expired.
			if (index == adapter.selected) {
				menumap_startengine.setVisibility(item.info && !item.isExpired ? View.VISIBLE : View.GONE);
				menumap_stopengine.setVisibility(item.info && !item.isExpired ? View.VISIBLE : View.GONE);
			}
			// Vehicles without info or that are expired return here, so their existing marker is
			// left as it was.
			if (!item.info || item.isExpired) {
				return;
			}

			// Dropping the old marker before adding the new one keeps exactly one marker per
			// vehicle id.
			if (markers.containsKey(item.id)) {
				Marker marker = markers.get(item.id);
				marker.remove();
				markers.remove(item.id);
			}			
			LatLng coord = new LatLng(item.latitude, item.longitude);
			MarkerOptions opt = new MarkerOptions().position(coord).title(item.name);
			
			// The URL is used here only as a lookup key into CarIcon's cache; with image "x" and
			// direction 3 the key ends in "/assets/images/x/car3.png". A key that is missing or
			// maps to null leaves the map's default marker icon.
			String url = String.format("%s/assets/images/%s/car%d.png", Setting.BASE_URL, item.image, item.direction);
			CarIcon icons = CarIcon.getInstance();
			if (icons.getData().containsKey(url)) {
				Bitmap bitmap = icons.getData().get(url);
				if (bitmap != null) {
					BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
					opt.icon(icon);
					opt.anchor(0.5f, 0.5f);
				}
			}
			Marker marker = map.addMarker(opt);
			// Markers of vehicles that are not selected are stored and finished here, without a
			// camera move or trail update.
			if (index != adapter.selected) {
				markers.put(item.id, marker);
				return;
			}
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, zoom));
			// Positions are only added when they differ from the last one: with points [A], a
			// repeat of A leaves [A] and a new B gives [A, B].
			if (points.size() == 0) {
				points.add(coord);
			} else {
				LatLng point = points.get(points.size() - 1);
				if (point.latitude != coord.latitude || point.longitude != coord.longitude) {
					points.add(coord);
				}
			}
		
			if (path == null) {
				// The polyline starts with the same point twice and is replaced by setPoints
				// below, so only the points list decides its shape.
				PolylineOptions popt = new PolylineOptions().add(coord).add(coord).color(Color.BLUE);			
				path = map.addPolyline(popt);
				path.setGeodesic(true);
			}
			
			path.setPoints(points);
			// The info window opens only on the selected vehicle's marker.
			marker.showInfoWindow();
			markers.put(item.id, marker);		
		}		
	}

	public void onCameraChange(CameraPosition position) {
		// Until a vehicle marker exists the camera is still on its initial view, so its zoom is
		// not copied; otherwise the first centering on a vehicle would use that level instead of
		// 15.
		if (markers.size() == 0) return;
		zoom = (int) position.zoom;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the row already selected does nothing; any other row resets the trail so it
		// starts again from that vehicle.
		if (adapter.selected != position) {
			adapter.selected = position;
			adapter.notifyDataSetChanged();
			
			if (path != null) {
				path.remove();
				path = null;
			}
			points.clear();
			updateMap(adapter.selected);
		}
	}
	/**
	 * One-button alert that is cancelable, so dismissing it with back skips the action; only
	 * Finish closes the screen and only Add starts addVehicle.
	 */
	public void alert(String message, final DialogAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (action) {
				case None: dialog.dismiss(); break;
				case Finish: dialog.dismiss(); finish(); break;
				case Add: addVehicle(); break;
				case Retry: dialog.dismiss(); break;
				}
			}
		});
		 
		AlertDialog dialog = builder.create();
		dialog.show();		
	}
	/**
	 * Takes the phone number from ".phoneno", then from the SIM line number; if both are empty it
	 * opens PhoneNoActivity, and onActivityResult later reads ".phoneno" again and calls
	 * loadBackup.
	 */
	private void addVehicle() {
		String phoneNo = loadFromFile(".phoneno");
		if (phoneNo.length() == 0) {
			TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNo = tMgr.getLine1Number();
		}
		if (phoneNo == null || phoneNo.length() == 0) {
			Intent intent = new Intent(this, PhoneNoActivity.class);
			startActivityForResult(intent, 0);
			return;
		}
		loadBackup(phoneNo);
	}
	/**
	 * Sends the number as "o" to "/getbackup", whose reply is handled in onResponse. On failure a
	 * non-cancelable dialog offers Retry, which calls loadBackup again with the same number, or
	 * Add, which opens AddVehicleActivity.
	 */
	private void loadBackup(final String no) {
		HttpEngine engine = new HttpEngine(this, "/getbackup", this);
		engine.setProgressMessage("Tunggu sedang mengambil data kendaraan dari server");
		engine.addParam("o", no);
		engine.setErrorCallback(new HttpErrorInterface() {
			@Override
			public void onError(String message) {
				alert("Gagal mengunduh data kendaraan untuk no hp " + no + "." + "\nCek koneksi internet Anda.", "Coba Lagi", "Registrasi GPS Tracker", DialogAction.Retry, DialogAction.Add, new AlertInterface() {
					@Override
					public void onDismiss(DialogAction action) {
						switch (action) {
						case Retry: loadBackup(no); break;
						case Add: {
							Intent intent = new Intent(HomeFragmentActivity.this, AddVehicleActivity.class);
							startActivityForResult(intent, 0);
						}
						default: break;
						}
					}
				});
			}
		});
		engine.start();		
	}
	public void alert(String message) {
		alert(message, DialogAction.None);
	}
	/**
	 * Non-cancelable, so the user must press a button; each button hands its own DialogAction to
	 * callback.onDismiss, and the dialog does nothing beyond that.
	 */
	public void alert(String message, String positiveButton, String negativeButton, final DialogAction positiveAction, final DialogAction negativeAction, final AlertInterface callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onDismiss(negativeAction);
			}
		});
		builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onDismiss(positiveAction);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();		
	}
	

	@Override
	public void onResponse(String path, JSONObject json) {
		if(path.equalsIgnoreCase("/getbackup")) {
			try {
				JSONArray array = json.getJSONArray("vehicles");
				// An empty backup leaves nothing to restore, so the user is sent to add a vehicle
				// by hand.
				if (array.length() == 0) {
					Intent intent = new Intent(this, AddVehicleActivity.class);
					startActivityForResult(intent, 0);					
				} else {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						// Each entry becomes a VehicleItem marked not expired with status true,
						// stored both in memory and in the local database. A missing key makes
						// getString throw, and the catch ends the loop, leaving the items already
						// added in both places.
						VehicleItem item = new VehicleItem();
						item.cardNo = obj.getString("sim");
						item.nopol = obj.getString("nopol");
						item.name = obj.getString("name");
						
						item.isExpired = false;
						item.status = true;
						item.ownerLogin = obj.getString("owner");

						VehicleData.getInstance().getData().add(item);
						MySQLiteDataSource.getInstance(this).addVehicle(item);
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (path.equalsIgnoreCase("/vehicles")) {
			VehicleData vehicles = VehicleData.getInstance();
			// setData parses the reply, then every vehicle is added to the adapter, the first is
			// selected and drawn, and GPSLastInfoService is started.
			vehicles.setData(json);
			
			for (int i = 0; i < vehicles.getData().size(); i++) {
				VehicleItem item = vehicles.getData().get(i);
				adapter.add(item);
			} 
			adapter.selected = vehicles.getData().size() > 0 ? 0 : -1;
			updateMap(adapter.selected);
			adapter.notifyDataSetChanged();
			Intent service = new Intent(this, GPSLastInfoService.class);
			startService(service);					
		} else if (path.equalsIgnoreCase("/getaddress")) {
			try {
				// The list is redrawn only when setAddress reports that something changed.
				if (VehicleData.getInstance().setAddress(json, this)) adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menumap_startengine: showResumeEngine(); break;
		case R.id.menumap_stopengine: showCutOffEngine(); break;
		case R.id.menumap_payment: showPaymentConfirmation(); break;
		}
	}
	
	private void showPaymentConfirmation() {
		// Sets LoginActivity.stopInfo before opening the screen; vIndex is the selected list
		// index, which is -1 when the list is empty.
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, PaymentConfirmationActivity.class);
		intent.putExtra("vIndex", adapter.selected);
		startActivityForResult(intent, 0);		
	}
	private void showResumeEngine() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, ResumeEngineActivity.class);
		intent.putExtra("vIndex", adapter.selected);
		startActivityForResult(intent, 0);		
	}
	private void showCutOffEngine() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, CutOffEngineActivity.class);
		intent.putExtra("vIndex", adapter.selected);
		startActivityForResult(intent, 0);		
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the offline build, so the offline menu is always inflated.
		getMenuInflater().inflate(Setting.PRODUCT.equalsIgnoreCase("tracker.example offline") ? R.menu.home_offline : R.menu.home, menu);
		return true;
	}
	private void showGeofenceAlert() {
		Intent intent = new Intent(this, SettingGeofenceAlertActivity.class);
		startActivityForResult(intent, 0);		
	}
	private void showSpeedAlert() {
		Intent intent = new Intent(this, SettingMaxSpeedAlertActivity.class);
		startActivityForResult(intent, 0);		
	}
	private void showParkAlert() {
		Intent intent = new Intent(this, SettingMaxParkAlertActivity.class);
		startActivityForResult(intent, 0);		
	}
	
	private void showExpiredAlert() {
		Intent intent = new Intent(this, SettingExpiredActivity.class);
		startActivityForResult(intent, 0);		
	}
	private void showPaymentInfo() {
		Intent intent = new Intent(this, PaymentInfoActivity.class);
		startActivityForResult(intent, 0);		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// These items change the map directly and do not update mapType.
		case R.id.action_road: map.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
		case R.id.action_terrain: map.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
		case R.id.action_satellite: map.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
		case R.id.action_hybrid: map.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
		case R.id.action_setting: showSetting(); break;
		case R.id.action_setting_geofence: showGeofenceAlert(); break;
		case R.id.action_setting_speed: showSpeedAlert(); break;
		case R.id.action_setting_park: showParkAlert(); break;
		case R.id.action_setting_expired: showExpiredAlert(); break;
		case R.id.action_payment: showPaymentInfo(); break;
		case R.id.action_info: showInfo(); break;
		case R.id.action_changepass: showChangePassword(); break;
		case R.id.action_changeaccount: {
			// Writing an empty ".login" clears the stored login, and the vehicles and session are
			// emptied before returning to LoginActivity.
			saveToFile(".login", "");
			
			VehicleData vdata = VehicleData.getInstance();
			vdata.getData().clear();
			Session.getInstance().setData(null);			
			
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			super.onBackPressed();
			}
			break;
		case R.id.action_about: showAboutUs(); break;

		}
		return true;
	}
	private void showSetting() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
	/**
	 * MODE_PRIVATE replaces any earlier content, and the text is encoded in the default charset;
	 * write errors are swallowed, so a failed save leaves no trace for the caller.
	 */
	public void	saveToFile(String filename, String content) {
		try {
			FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	private void showAboutUs() {
		Intent intent = new Intent(this, AboutUsActivity.class);
		startActivityForResult(intent, 0);		
	}
	private void showChangePassword() {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivityForResult(intent, 0);		
	}	
	private void showInfo() {
		Intent intent = new Intent(this, UserInfoActivity.class);
		startActivityForResult(intent, 0);		
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked: the SavePhone ordinal from any started screen reloads
		// the number from ".phoneno" and retries the backup download.
		if (resultCode == FinishType.SavePhone.ordinal()) {
			String phoneNo = loadFromFile(".phoneno");
			loadBackup(phoneNo);
		}
	}
	
	public void confirm(String message, final DialogAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The Finish action also empties the vehicle list and session before closing; any
				// other action just closes the screen.
				if (action == DialogAction.Finish) {
					VehicleData vdata = VehicleData.getInstance();
					vdata.getData().clear();
					Session.getInstance().setData(null);
				}
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		 
		AlertDialog dialog = builder.create();
		dialog.show();	
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		changeUser(position);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The position updates asked for when the screen was set up end with it.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}
	@Override
	public void onLocationChanged(Location location) {
		// Ignores fixes equal to the stored position and applies a new one at most every 30
		// seconds; a change that comes sooner is dropped, not queued. Integer division makes 29999
		// ms count as 29 seconds, so that fix is rejected, while 30000 ms passes. The stored
		// position changes only when a fix is accepted.
		if (myLatitude != location.getLatitude() ||
				myLongitude != location.getLongitude()) {
			Calendar calendar = Calendar.getInstance();
			long t = calendar.getTimeInMillis();
			// refresh the map at most every 30 seconds
			if ((t - lastupdate) / 1000 >= 30) {
				lastupdate = t;
				myLatitude = location.getLatitude();
				myLongitude = location.getLongitude();
				updateMap(adapter.selected);
			}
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
	public void onBackPressed() {
		// The first press only warns and arms isquit; because onPause clears the flag, leaving and
		// returning to the screen needs two presses again.
		if (isquit) finish();
		else {
			Toast.makeText(this, "Tekan sekali lagi untuk keluar dari aplikasi", Toast.LENGTH_LONG).show();
			isquit = true;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		isquit = false;
	}

	public void update(Message message) {
		// VehicleUpdate refreshes both list and map, VehicleUpdating stamps the check time and
		// refreshes only the list, and VehicleCar redraws only the map; any other message is
		// ignored.
		if (message.what == MessageType.VehicleUpdate.ordinal()) {
			adapter.notifyDataSetChanged();
			updateMap(adapter.selected);
		} else if (message.what == MessageType.VehicleUpdating.ordinal()) {
			setLastCheck();
			adapter.notifyDataSetChanged();
		} else if (message.what == MessageType.VehicleCar.ordinal()) {
			updateMap(adapter.selected);
		}
		
	}		
	private void setLastCheck() {
		Calendar calendar = Calendar.getInstance();
		// Uses the 24-hour clock with two-digit fields, so 9:05:07 in the morning shows as
		// "09:05:07".
		String time = String.format("%02d:%02d:%02d", 
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
		TextView textViewLastCheck = (TextView) findViewById(R.id.textViewLastCheck);
		textViewLastCheck.setText("Pengecekan terakhir " + time);		
	}
}
