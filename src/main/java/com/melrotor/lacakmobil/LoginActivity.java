/*
 * Entry screen that either sends the user straight to the vehicle screens or runs a chain of HTTP
 * calls to sign in. Each HttpEngine request names this activity as its HttpInterface, so every
 * reply arrives in onResponse, which dispatches on the path. A login reply fills the shared
 * Session and, by account type, opens the accounting screen or requests /users or /vehicles. A
 * /users reply requests /vehicles for the first user, and a /vehicles reply fills VehicleData and
 * opens the list. Push registration with Google Cloud Messaging follows the /users and /vehicles
 * replies and keeps its id in shared preferences, and any child screen returning ends this
 * activity.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melrotor.lacakmobiloffline.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpInterface {

	private Session session;
	private ListUser users;
	/**
	 * File name passed to loadFromFile and saveToFile for saved credentials, stored as the user
	 * id, a semicolon, then the password.
	 */
	public static final String STORAGE = ".login";
	/**
	 * Set to true in onActivityResult, just before this activity finishes, when a child screen
	 * returns.
	 */
	public static boolean stopInfo;
	public CarIcon icons;
	/**
	 * True when the inflated layout has no view with id isxlarge; this flag decides between the
	 * phone and tablet screens.
	 */
	public static boolean isPhone;
	private VehicleData vehicles;

	private GoogleCloudMessaging gcm;

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Current push registration id, either read from preferences by gcmRegistration or set by
	 * gcm.register on a background thread.
	 */
	private String regid;
	
	/**
	 * Set in initLayaout so that onResume can tell the first resume from later ones.
	 */
	private boolean first;

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume only clears the flag. On any later resume the two identical literals
		// compare equal, so the activity finishes.
		if(this.first){
			this.first = false;
		}else if("tracker-app.example offline".equalsIgnoreCase("tracker-app.example offline")){
			finish();
		}
	}

	@Override
	protected int getLayout() {
		// The two literals differ, so the motor layout is not picked and the choice falls to the
		// SDK level.
		if ("tracker-app.example offline".equalsIgnoreCase("tracker-moto.example")) {
			return R.layout.login_layout_motor;
		}else{
			// Devices older than Honeycomb get the froyo layout.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				return R.layout.login_layout_froyo;
			}else{
				return R.layout.login_layout;
			}
		}
	}

	@Override
	protected void initLayaout() {
		this.first = true;
		this.session = null;
		this.vehicles = null;
		this.users = ListUser.getInstance();
		this.icons = CarIcon.getInstance();

		
		// This must run after the layout is set, because it searches the inflated views.
		isPhone = (findViewById(R.id.isxlarge) == null);

		// Both literals are the same, so this test holds and the screen hands over at once.
		// Tablets open HomeFragmentActivity for a result, and its return ends this activity
		// through onActivityResult; phones start VehicleListActivity.
		if ("tracker-app.example offline".equalsIgnoreCase("tracker-app.example offline")) {
			if (!isPhone) {
				Intent i = new Intent(this, HomeFragmentActivity.class);

				startActivityForResult(i, 0);
			}else{
				Intent i = new Intent(this, VehicleListActivity.class);
				startActivity(i);
			}
		}else{
			Intent am = new Intent(this, AlertService.class);
			startService(am); 

			Button login = (Button) findViewById(R.id.button1);
			login.setOnClickListener(this);
			
			Button lacak = (Button) findViewById(R.id.button2);
			lacak.setOnClickListener(this);
			
			ImageButton about = (ImageButton) findViewById(R.id.imageButton1);
			about.setOnClickListener(this);

			ImageButton contact = (ImageButton) findViewById(R.id.imageButton2);
			contact.setOnClickListener(this);
			
			ImageButton news = (ImageButton) findViewById(R.id.imageButton3);
			news.setOnClickListener(this);
			
	        // Saved credentials are split on the semicolon. With at least two parts the form is
	        // hidden and a login starts with them at once; otherwise the form is shown.
	        String file = loadFromFile(STORAGE);
	        String[] creds = file.split(";");
	        
	        EditText userId = (EditText) findViewById(R.id.editText1);
	        userId.requestFocus();
	        if (creds.length > 1) {
				userId.setText(creds[0]);

				EditText userPass = (EditText) findViewById(R.id.editText2);
				userPass.setText(creds[1]);

				LinearLayout form = (LinearLayout) findViewById(R.id.formHelp);
				form.setVisibility(View.GONE);
				
				LinearLayout formLogin = (LinearLayout) findViewById(R.id.formLogin);
				formLogin.setVisibility(View.GONE);

				login(creds[0], creds[1]);
	        }else{
				LinearLayout form = (LinearLayout) findViewById(R.id.formHelp);
				form.setVisibility(View.VISIBLE);
				
				LinearLayout formLogin = (LinearLayout) findViewById(R.id.formLogin);
				formLogin.setVisibility(View.VISIBLE);
	        	// The .install file stays empty until it is written here, so the welcome alert
	        	// appears only on the first run without saved credentials.
	        	String firstinstall = loadFromFile(".install");
	        	if (firstinstall.length() <= 0) {
					alert("Terima kasih Anda telah memasang aplikasi tracker-app.example v Offline di perangkat Android Anda.\n\nUntuk dapat menggunakan aplikasi ini, sebelumnya Anda harus memasukkan data perangkat GPS Tracker pada kendaraan Anda sehingga Anda dapat memonitor/memantau kendaraan Anda melalui aplikasi ini.\n\nUntuk pemasangan GPS Tracker, silahkan hubungi:\n\nwww.tracker-app.example\nTelp (021) 5550 0100\nWhatsApp 0812 0000 0000\nPIN BB 00000000");
					saveToFile(".install", "1");
	        	}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			login();
			break;
		case R.id.button2:
			// Signs in with a fixed demo account. onResponse decides what to save from the edit
			// fields, not from these values.
			login("lacakmobil", "DEMO_PASSWORD");
			break;
		case R.id.imageButton1:
			this.showAboutUs();
			break;
		case R.id.imageButton2:
			this.showContactUs();
			break;
		case R.id.imageButton3:
			this.getNews();
			break;
		}
	}

	private void getNews() {
		HttpEngine http = new HttpEngine(this, "/whatsnew", this);
		// Sends the build date as d; onResponse shows the message from the reply.
		http.addParam("d", Integer.toString(Setting.BUILD_DATE));
		http.setProgressMessage("Tunggu sedang mengambil data...");
		http.start();
	}

	private void showContactUs() {
		Intent i = new Intent(this, ContactUsActivity.class);
		
		startActivity(i);
	}

	private void showAboutUs() {
		Intent i = new Intent(this, AboutUsActivity.class);
		
		startActivity(i);
	}

	/**
	 * The version is sent as "v " plus versionName, or as an empty string if the package lookup
	 * fails. The reply reaches onResponse under /login and is handled by its final branch.
	 */
	private void login(String userID, String userPassword) {
		String version = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = "v " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		HttpEngine http = new HttpEngine(LoginActivity.this, "/login", LoginActivity.this);
		http.addParam("u", userID);
		http.addParam("p", userPassword);
		http.addParam("v", version);
		http.addParam("d", Integer.toString(Setting.BUILD_DATE));

		http.setProgressMessage("Tunggu sedang melakukan verifikasi...");
		http.start();
	}
	
	private void login() {
		EditText userID = (EditText )findViewById(R.id.editText1);
		// The user id is trimmed, but the password is sent exactly as typed. An empty field gets
		// focus and an alert instead of a request.
		String userId = userID.getText().toString().trim();
		if (userId.length() == 0) {
			userID.requestFocus();
			alert("Silahkan isi user ID Anda");
		}else{
			EditText userPass = (EditText) findViewById(R.id.editText2);
			String userPassword = userPass.getText().toString();
			if (userPassword.length() == 0) {
				userPass.requestFocus();
				alert("Silahkan isi password Anda");
			}else{
				this.login(userId, userPassword);
			}
		}
	}

	/**
	 * Does nothing without Play Services. A stored id that is valid for this app version is sent
	 * to the server directly; otherwise a new id is requested off the main thread.
	 */
	private void gcmRegistration() {
		if (this.checkPlayServices()) {
			this.gcm = GoogleCloudMessaging.getInstance(this);
			this.regid = getRegistrationId(getApplicationContext());

			if (this.regid.length() > 0)
				this.sendRegistrationIdToBackend();
			else
				this.registerInBackground();
		}
	}

	private void sendRegistrationIdToBackend() {
		Session s = Session.getInstance();
		UserData user = s.getData();

		// Reads the login of the Session user, so it must run after onResponse has filled the
		// session. The reply reaches the empty /gcmreg branch.
		HttpEngine http = new HttpEngine("/gcmreg", LoginActivity.this);
		http.addParam("u", user.login);
		http.addParam("i", this.regid);
		http.start();
	}
	
	private void registerInBackground() {
		// Runs gcm.register on a background thread, then sends and stores the id. On IOException
		// nothing is stored, so the next gcmRegistration call tries again; the returned string is
		// always empty.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					regid = gcm.register(SENDER_ID);
					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(getApplicationContext(), regid);
				} catch (IOException ex) {
				}
				return msg;
			}

		}.execute(null, null, null);
	}
	
	/**
	 * Saves the id together with the current versionCode, so getRegistrationId can drop it after
	 * an app update.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = this.getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = this.getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// Returns empty when no id is stored or when the stored version differs from the current
		// one. A missing version reads as Integer.MIN_VALUE, so an id saved without a version
		// counts as outdated.
		if (registrationId.isEmpty()) {
			registrationId = "";
		} else {
			// Check if app was updated; if so, clear the registration ID
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		// Returns 0 if the package lookup fails.
		int i = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			i = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return i;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// The preferences file is named after this class's simple name.
		return this.getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private boolean checkPlayServices() {
		// Only an exact SUCCESS result counts; any other status skips registration.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		return (resultCode == ConnectionResult.SUCCESS);
	}

	/**
	 * Path dispatch: /users and /vehicles continue the login chain, /whatsnew shows a message,
	 * /gcmreg needs nothing, and every other path, /login included, is handled as a login reply.
	 */
	@Override
	public void onResponse(String path, JSONObject json) {
		if (path.equalsIgnoreCase("/users")) {
			try {
				// Parsed users are appended to the shared ListUser list. The /vehicles request
				// uses the first entry's id; when the list is empty, get(0) throws
				// IndexOutOfBoundsException, which is caught here, so no vehicles are requested.
				JSONArray datas = json.getJSONArray("users");
				for (int i = 0; i < datas.length(); i++) {
					UserData data = new UserData(datas.getJSONObject(i));
					this.users.getData().add(data);
				}
				HttpEngine http = new HttpEngine(this, "/vehicles", this);
				http.addParam("s", Integer.toString(this.users.getData().get(0).id));
				http.setProgressMessage("Tunggu sedang mengambil data kendaraan...");
				http.start();
			} catch (JSONException | IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			// Push registration runs after a /users reply even when parsing failed.
			this.gcmRegistration();
		}else if(path.equalsIgnoreCase("/gcmreg")){
		}else if(path.equalsIgnoreCase("/whatsnew")){
			try {
				alert(json.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(path.equalsIgnoreCase("/vehicles")){
			// Stores the session user id in .session, then hands the whole reply to VehicleData
			// before opening the list screen.
			saveToFile(".session", Integer.toString(Session.getInstance().getData().id));
			vehicles = VehicleData.getInstance();
			vehicles.setData(json);
			
			// Tablets open HomeFragmentActivity, and phones before Honeycomb get the froyo list.
			// All three start for a result, so their return ends this activity.
			if (!isPhone) {
				Intent i = new Intent(this, HomeFragmentActivity.class);

				startActivityForResult(i, 0);
			}else{
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB){
					Intent i = new Intent(this, VehicleListFroyoActivity.class);
					startActivityForResult(i, 0);
				}else{
					Intent i = new Intent(this, VehicleListActivity.class);
					startActivityForResult(i, 0);
				}
			}

			this.gcmRegistration();
		}else{
			try {
				// An error reply shows the form again, empties both fields and shows the server
				// message. A reply without an error key throws JSONException, which is only
				// printed, so that reply is handled as a success.
				if(json.getBoolean("error")){
					LinearLayout form = (LinearLayout) findViewById(R.id.formHelp);
					form.setVisibility(View.VISIBLE);
					
					LinearLayout formLogin = (LinearLayout) findViewById(R.id.formLogin);
					formLogin.setVisibility(View.VISIBLE);
					
					String message = json.getString("message");

					this.clear();
					this.alert(message);
					return;
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

	        // Credentials are taken from the edit fields, not from the values that were sent. They
	        // are saved unless the user id equals the demo account name, and initLayaout reads
	        // them back.
	        EditText userID = (EditText) findViewById(R.id.editText1);
			String userId = userID.getText().toString().trim();
			if (!userId.equalsIgnoreCase("lacakmobil")) {
				EditText userPass = (EditText) findViewById(R.id.editText2);
				String userPassword = userPass.getText().toString();
				
				saveToFile(STORAGE, userId + ";" + userPassword);
			}

			try {
				this.session = Session.getInstance();
				this.session.setData(new UserData(json.getJSONObject("session")));
				
				// A reply without an accounting value gets a fixed fallback number.
				if(json.has("accounting"))
					this.session.getData().accounting = json.getString("accounting");
				else
					this.session.getData().accounting = "+6281200000000";

			} catch (JSONException e) {
				e.printStackTrace();
				// Without a session object the chain stops here and no further request is made.
				return;
			}

			// The account type picks the next step: 4 opens AccountingActivity and writes
			// .sessiontype, 2 fetches vehicles for its own id, and any other type fetches users,
			// passing the agent id as a only for type 3.
			if (this.session.getData().type == 4) {
				saveToFile(".sessiontype", "4");
				Intent i = new Intent(this, AccountingActivity.class);
				
				startActivity(i);
			}else if (this.session.getData().type == 2) {
				HttpEngine http = new HttpEngine(this, "/vehicles", this);
				http.addParam("s", Integer.toString(this.session.getData().id));
				http.setProgressMessage("Tunggu sedang mengambil data kendaraan...");
				http.start();
			}else{
				HttpEngine http = new HttpEngine(this, "/users", this);
				if (this.session.getData().type == 3)
					http.addParam("a", Integer.toString(this.session.getData().agentID));
				http.setProgressMessage("Tunggu sedang mengambil data pengguna...");
				http.start();
			}
		}
	}
	
	private void clear() {
        EditText userID = (EditText) findViewById(R.id.editText1);
        userID.setText("");
        
        EditText userPass = (EditText) findViewById(R.id.editText2);
        userPass.setText("");
        
        userID.requestFocus();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child started for a result ends this activity on return, whatever the request or
		// result code.
		stopInfo = true;
		finish();
	}

	@Override
	protected void update(Message msg) {
	}
}
