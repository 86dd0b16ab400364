/*
 * Shows the vehicle list and polls each vehicle's status one row at a time in a chained loop.
 * getInfo sends a /vinfo request for the row at vIndex, and onResponse stores the reply on that
 * row. After a one-second wait it advances vIndex and calls getInfo again. Once vIndex passes the
 * last row, a two-minute task held in roundWait starts the round again from row 0. The static
 * LoginActivity.stopInfo flag halts the loop while another screen is open, and onActivityResult or
 * onResume starts it again. Users whose type is not 2 get a spinner of users, and choosing one
 * reloads the list through /vehicles, which also restarts polling.
 */
package com.melrotor.lacakmobil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrotor.lacakmobiloffline.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListFroyoActivity extends BaseActivity implements HttpInterface,
		AdapterView.OnItemLongClickListener, View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Rows come from the shared VehicleData list. The field selected holds the tapped row, and
	 * onBackPressed resets it to -1.
	 */
	private VehicleListAdapter adapter;
	/**
	 * Row the poll loop is on. When it reaches adapter.getCount(), getInfo starts the
	 * between-round wait instead of sending a request.
	 */
	private int vIndex;
	/**
	 * Makes the first onItemSelected call do nothing, so only later spinner choices reload the
	 * vehicle list.
	 */
	private boolean first;
	/**
	 * Set when a reply names a vehicle id that no row has. The next getInfo then restarts the
	 * round at row 0.
	 */
	private boolean refresh;
	/**
	 * Pending wait between rounds, or null while a request is in flight. onPause cancels it, and
	 * onResume checks isCancelled to know that a round must be restarted.
	 */
	private AsyncTask<Void, Void, Void> roundWait;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * A cancelled AsyncTask skips onPostExecute, so cancelling here stops the two-minute wait from
	 * restarting the poll loop. onResume then starts a new round.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (roundWait != null) {
			roundWait.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts only a wait that onPause cancelled. If a request was in flight, roundWait is
		// null and the reply to that request keeps the loop going.
		if (roundWait != null && roundWait.isCancelled()) {
			vIndex = 0;
			getInfo();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_setting:
			showSetting();
			break;
		case R.id.action_payment:
			showPaymentInfo();
			break;
		case R.id.action_changepass:
			showChangePassword();
			break;
		case R.id.change_account:
			// hapus preference
			saveToFile(".login", "");
			VehicleData vdata = VehicleData.getInstance();
			vdata.getData().clear();
			Session.getInstance().setData(null);
			
			// berpindah ke login screen
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			super.onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Each screen opened from the menu sets stopInfo first. Polling then pauses until
	 * onActivityResult sees the flag and clears it.
	 */
	private void showSetting() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, SettingActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showPaymentInfo() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, PaymentInfoActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showChangePassword() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected int getLayout() {
		return R.layout.vehiclelistfroyo_layout;
	}

	@Override
	protected void initLayaout() {
		roundWait = null;
		
		first = true;
		refresh = false;

		Session session = Session.getInstance();
		UserData user = session.getData();

		Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);		
		// Type 2 users get no spinner. For every user, the title shows Demo for the lacakmobil
		// login and the user's name otherwise.
		if (user.type == 2)
		{
			spinner1.setVisibility(View.GONE);
			if (user != null && user.login != null)
			{
				setTitle((user.login.equalsIgnoreCase("lacakmobil") ? "Demo" : user.name) + ": List Kendaraan");
			}
		}
		else {
			spinner1.setVisibility(View.VISIBLE);
			List<String> list = new LinkedList<String>();
			ListUser users = ListUser.getInstance();
			for (int i = 0; i < users.getData().size(); i++) {
				UserData data = users.getData().get(i);
				// Falls back to the login when a user's name is empty. Spinner positions follow
				// ListUser order, which onItemSelected relies on.
				list.add(data.name.length() == 0 ? data.login : data.name);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_dropdown_item, list);
			spinner1.setAdapter(adapter);
			spinner1.setOnItemSelectedListener(this);
			
			setTitle((user.login.equalsIgnoreCase("lacakmobil") ? "Demo" : user.name) + ": List Kendaraan");
		}
		
		RelativeLayout layoutFeature = (RelativeLayout) findViewById(R.id.layoutFeature);
		layoutFeature.setVisibility(View.GONE);

		VehicleData vehicles = VehicleData.getInstance();
		adapter = new VehicleListAdapter(this, R.layout.vehicle_layout,
				vehicles.getData());
		ListView listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setAdapter(adapter);
		listView1.setOnItemLongClickListener(this);
		listView1.setOnItemClickListener(this);

		ImageView image_map = (ImageView) findViewById(R.id.image_map);
		image_map.setOnClickListener(this);

		ImageView image_startengine = (ImageView) findViewById(R.id.image_startengine);
		image_startengine.setOnClickListener(this);

		ImageView image_stopengine = (ImageView) findViewById(R.id.image_stopengine);
		image_stopengine.setOnClickListener(this);

		ImageView image_payment = (ImageView) findViewById(R.id.image_payment);
		image_payment.setOnClickListener(this);

		// The hint shows only while the .guide file is empty.
		String guide = loadFromFile(".guide");
		if (guide.length() == 0) {
			Toast.makeText(this,
					"Untuk memilih kendaraan, tekan lama pada kendaraan yang diinginkan",
					Toast.LENGTH_LONG).show();
		}

		// Posting to the list view runs the first poll after layout. It also clears any stopInfo
		// left set by an earlier screen.
		listView1.post(new Runnable() {
			@Override
			public void run() {
				LoginActivity.stopInfo = false;
				vIndex = 0;
				getInfo();
			}
		});
	}

	private void getInfo() {
		// Cleared first so that, while a request is out, onResume sees null and does not start a
		// second loop.
		roundWait = null;
		if (LoginActivity.stopInfo) {
			return;
		}
		
		// A refresh requested by onResponse discards the current position and starts again at row
		// 0.
		if (refresh)
		{
			refresh = false;
	        vIndex = 0;
		}
		
		if (vIndex >= adapter.getCount()) {
			// all vehicles polled: wait two minutes, then start over
			roundWait = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// cancel(true) interrupts this sleep and the exception is only logged.
						// Example: with 3 rows, row 2's reply moves vIndex to 3, and the loop
						// waits here 120000 ms before polling row 0 again.
						Thread.sleep(120000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					vIndex = 0;
					getInfo();
				}
			}.execute();

			return;
		}

		VehicleItem item = adapter.getItem(vIndex);
		// Expired rows get no request. The method recurses straight to the next index, so a run of
		// expired rows is skipped in one call.
		if (item.isExpired) {
			vIndex++;
			getInfo();
			return;
		}

		// The row is marked as updating and redrawn before the request goes out. The reply comes
		// back to onResponse with path /vinfo, and v carries the vehicle id.
		item.updating = true;
		adapter.notifyDataSetChanged();

		HttpEngine engine = new HttpEngine(this, "/vinfo", this);
		engine.addParam("v", Integer.toString(item.id));
		engine.start();
	}

	@Override
	public void onResponse(String path, JSONObject json) {
		// A /vehicles reply comes from the spinner. It replaces both the shared list and the
		// adapter contents, then restarts polling at row 0.
		if (path.equalsIgnoreCase("/vehicles"))
		{
            VehicleData vehicles = VehicleData.getInstance();
            vehicles.getData().clear();
            
            adapter.clear();
            vehicles.setData(json);
            for (int i = 0; i < vehicles.getData().size(); i++){
				adapter.add(vehicles.getData().get(i));
            }
            adapter.notifyDataSetChanged();
            
            LoginActivity.stopInfo = false;
            vIndex = 0;
            getInfo();
			return;
		}

		try {
			boolean expired = json.getBoolean("expired");
			// When vIndex is no longer a valid row, the reply's info.vehicle_id is used to find
			// its row. If no row matches, refresh makes getInfo start over.
			if (vIndex >= adapter.getCount())
			{
				int vid = json.getJSONObject("info").getInt("vehicle_id");
				boolean found = false;
				for (int i=0; i<adapter.getCount(); i++)
				{
					VehicleItem item = adapter.getItem(i);
					if (item.id == vid)
					{
						found = true;
						vIndex = i;
						break;
					}
				}
				if (!found)
				{
					refresh = true;
					getInfo();
					return;
				}
			}
			
			VehicleItem item = adapter.getItem(vIndex);

			// setInfo receives the whole reply whether or not the vehicle is expired. Only live
			// vehicles trigger the icon fetch and the update message.
			item.setInfo(json);
			if (!expired) {
				// The icon URL depends on the image and the direction. For example, image x with
				// direction 3 gives BASE_URL/assets/images/x/car3.png, which is fetched only when
				// CarIcon has no entry for it.
				String url = String.format("%s/assets/images/%s/car%d.png",
						Setting.BASE_URL, item.image, item.direction);
				adapter.notifyDataSetChanged();
				CarIcon icons = CarIcon.getInstance();
				if (!icons.getData().containsKey(url))
					getBitmapFromURL(url);

				// VehicleUpdate carries the row index in arg1. It goes to the handler of currenct,
				// or to MapActivity's handler when currenct is null.
				Message message = new Message();
				message.what = MessageType.VehicleUpdate.ordinal();
				message.arg1 = vIndex;
				if (BaseActivity.currenct != null) 
					currenct.handler.sendMessage(message);
				else
					MapActivity.instance.handler.sendMessage(message);
			}

			// A one-second gap before the next row. This task is not kept in roundWait, so onPause
			// cannot cancel it, and the stopInfo check in getInfo is what halts the loop.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					vIndex++;
					getInfo();
				}
			}.execute();

		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that lacks a field skips its row, so the loop goes on.
			vIndex++;
			getInfo();
		}
	}

	@Override
	protected void update(Message msg) {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A long press and a tap both select the row and open the map.
		onItemClick(parent, view, position, id);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_map:
			showMap();
			break;
		case R.id.image_startengine:
			showResumeEngine();
			break;
		case R.id.image_stopengine:
			showCutOffEngine();
			break;
		case R.id.image_payment:
			showPaymentConfirmation();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.selected = position;
		showMap();
	}

	/**
	 * Screens that act on a vehicle get the selected row as vIndex. Those that set stopInfo pause
	 * polling until onActivityResult.
	 */
	private void showPaymentConfirmation() {
		LoginActivity.stopInfo = true;
		Intent intent = new Intent(this, PaymentConfirmationActivity.class);
		intent.putExtra("vIndex", adapter.selected);
		startActivityForResult(intent, 0);
	}

	/**
	 * Opening the map leaves stopInfo unchanged, so polling keeps running while the map is open.
	 */
	private void showMap() {
		Intent intent = new Intent(this, MapActivity.class);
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

	private void showNavigation() {
		Intent intent = new Intent(this, NavigationActivity.class);
		intent.putExtra("vIndex", adapter.selected);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes are FinishType ordinals. Map and Navigation reopen that screen on the
		// returned selected row, keeping the current selection when the extra is absent. Any other
		// result restarts polling, but only if stopInfo had stopped it.
		if (resultCode == FinishType.Map.ordinal()) {
			int selected = data.getIntExtra("selected", adapter.selected);
			adapter.selected = selected;
			showMap();
		} else if (resultCode == FinishType.Navigation.ordinal()) {
			int selected = data.getIntExtra("selected", adapter.selected);
			adapter.selected = selected;
			showNavigation();
		} else if (LoginActivity.stopInfo) {
			LoginActivity.stopInfo = false;
			adapter.notifyDataSetChanged();
			getInfo();
		}
	}

	@Override
	public void onBackPressed() {
		// Back never leaves this activity. It only clears a selection and hides the feature panel,
		// and with no selection it does nothing.
		if (adapter.selected >= 0) {
			String guide = loadFromFile(".guide");
			if (guide.length() == 0) {
				Toast.makeText(
						this,
						"Untuk memilih kendaraan, tekan lama pada kendaraan yang diinginkan",
						Toast.LENGTH_LONG).show();
			}
			RelativeLayout layoutFeature = (RelativeLayout) findViewById(R.id.layoutFeature);
			layoutFeature.setVisibility(View.GONE);

			adapter.selected = -1;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Downloads the icon on a background thread and stores it in CarIcon under its URL.
	 */
	private void getBitmapFromURL(final String src) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					URL url = new URL(src);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					Bitmap myBitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();
					// decodeStream gives null for data it cannot decode. Nothing is stored then,
					// so a later reply tries the download again.
					if (myBitmap != null) {
						int h = myBitmap.getHeight();
						int w = myBitmap.getWidth();
						int wnew = 64;
						// Scales to 64 px wide and keeps the aspect ratio. For example, 128x96
						// gives 96 / (128 / 64.0) = 48, so the icon becomes 64x48.
						int hnew = (int) (h * 1.0 / (w / (1.0 * wnew)));

						CarIcon icons = CarIcon.getInstance();
						icons.getData().put(
								src,
								Bitmap.createScaledBitmap(myBitmap, wnew, hnew,
										true));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};

		task.execute();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (first)
			first = false;
		else {
			// Polling stops and the pending wait is cancelled before the new user's vehicles are
			// requested. The /vehicles branch of onResponse restarts polling.
			LoginActivity.stopInfo = true;
			if (roundWait != null)
				roundWait.cancel(true);
			
			ListUser users = ListUser.getInstance();
			UserData user = users.getData().get(position);
			
			HttpEngine engine = new HttpEngine(this, "/vehicles", this);
			engine.addParam("s", Integer.toString(user.id));
			engine.setProgressMessage("Tunggu sedang mengambil data kendaraan...");
			engine.start();			
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}
