package com.melrotor.lacakmobil;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls "/vinfo" for each listed vehicle in turn, one request at a time, and stores each reply on
 * its item. A round starts again every Setting.REFRESH_TIME minutes. While LoginActivity.stopInfo
 * is set, polling waits.
 */
public class GPSLastInfoService extends Service implements HttpInterface {
	private Handler timer;
	private int vIndex;

	private final Runnable round = new Runnable() {
		@Override
		public void run() {
			vIndex = 0;
			send(MessageType.VehicleUpdating.ordinal(), 0);
			getInfo();
		}
	};

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			getInfo();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later starts leave the running round alone.
		if (timer == null) {
			timer = new Handler(Looper.getMainLooper());
			round.run();
		}
		return START_STICKY;
	}

	private void getInfo() {
		if (LoginActivity.stopInfo) {
			timer.postDelayed(poll, 1000);
			return;
		}

		List<VehicleItem> list = VehicleData.getInstance().getData();
		if (vIndex >= list.size()) {
			timer.postDelayed(round, Setting.REFRESH_TIME * 60 * 1000L);
			return;
		}

		VehicleItem item = list.get(vIndex);
		item.updating = true;

		HttpEngine engine = new HttpEngine("/vinfo", this);
		engine.addParam("v", Integer.toString(item.id));
		engine.setErrorCallback(new HttpErrorInterface() {
			@Override
			public void onError(String message) {
				next();
			}
		});
		engine.start();
	}

	private void next() {
		vIndex++;
		getInfo();
	}

	@Override
	public void onResponse(String path, JSONObject json) {
		List<VehicleItem> list = VehicleData.getInstance().getData();
		// The list may have been cleared while the request was out.
		if (vIndex < list.size()) {
			VehicleItem item = list.get(vIndex);
			item.updating = false;
			try {
				if (item.setInfo(json))
					getIcon(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			send(MessageType.VehicleUpdate.ordinal(), vIndex);
		}
		next();
	}

	/**
	 * Fetches the item's car icon into CarIcon, under the URL the map screens look it up by,
	 * unless it is there already.
	 */
	private void getIcon(VehicleItem item) {
		final String path = String.format("/assets/images/%s/car%d.png", item.image, item.direction);
		final String url = Setting.BASE_URL + path;
		if (CarIcon.getInstance().getData().containsKey(url))
			return;

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return HttpEngine.getBitmapFromURL(path);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					CarIcon.getInstance().getData().put(url, bitmap);
					send(MessageType.VehicleCar.ordinal(), 0);
				}
			}
		}.execute();
	}

	/**
	 * Tells every open screen, as SmsReceiver does; arg1 carries the vehicle index.
	 */
	private void send(int what, int index) {
		Handler[] handlers = {
				HomeFragmentActivity.handler,
				BaseActivity.currenct == null ? null : BaseActivity.currenct.handler,
				MapActivity.instance == null ? null : MapActivity.instance.handler };
		for (Handler handler : handlers)
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(what, index, 0));
	}
}
