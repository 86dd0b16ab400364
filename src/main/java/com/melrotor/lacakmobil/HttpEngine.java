package com.melrotor.lacakmobil;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpEngine is helper for client when post and get data from server.
 * 
 */

@SuppressLint("DefaultLocale")
public class HttpEngine {
	private BaseActivity activity;
	private HomeFragmentActivity homeActivity;
	private String path;
	private HttpInterface callback;
	private HttpErrorInterface errorCallback;
	private JSONObject params;
	private String message;
	private ProgressDialog progress;
	private String sresponse;
	private boolean error;

	/**
	 * Construct the HttpEngine with underlying path and callback from
	 * controller.
	 * 
	 * @param path
	 *            underlying path from the service.
	 * @param callback
	 *            callback interface when response is successfully.
	 */
	public HttpEngine(String path, HttpInterface callback) {
		this.path = path;
		this.callback = callback;

		this.progress = null;
		this.sresponse = null;
		this.error = false;
		this.message = null;
		this.errorCallback = null;
		this.params = new JSONObject();
	}

	/**
	 * Construct the HttpEngine like the other constructor. But this HttpEngine
	 * can show a progress dialog.
	 * 
	 * @param activity
	 *            context of the dialog.
	 * @param path
	 *            underlying path from the service.
	 * @param callback
	 *            callback interface when response is successfully.
	 */
	public HttpEngine(BaseActivity activity, String path, HttpInterface callback) {
		this.activity = activity;
		this.path = path;
		this.callback = callback;

		this.progress = null;
		this.sresponse = null;
		this.error = false;
		this.message = null;
		this.errorCallback = null;
		this.params = new JSONObject();
	}

	/**
	 * This HttpEngine is same like the other HttpEngine constructor, but it
	 * will be used by HomeFragmentActivity context.
	 * 
	 * @param activity
	 *            context of the dialog.
	 * @param path
	 *            underlying path from the service.
	 * @param callback
	 *            callback interface when response is successfully.
	 */
	public HttpEngine(HomeFragmentActivity activity, String path,
			HttpInterface callback) {
		this.homeActivity = activity;
		this.path = path;
		this.callback = callback;

		this.progress = null;
		this.sresponse = null;
		this.error = false;
		this.message = null;
		this.errorCallback = null;
		this.params = new JSONObject();
	}

	/**
	 * Set text to show on the progress.
	 * 
	 * @param message
	 *            text of the progress.
	 */
	public void setProgressMessage(String message) {
		this.message = message;
	}

	/**
	 * Set error callback to handle if the http is error.
	 * 
	 * @param callback
	 *            callback interface when query is error.It will send error
	 *            message.
	 */
	public void setErrorCallback(HttpErrorInterface callback) {
		this.errorCallback = callback;
	}

	/**
	 * Set JSON Post data argument.
	 * 
	 * @param key
	 *            JSON key.
	 * @param val
	 *            JSON value.
	 */
	public void addParam(String key, String val) {
		try {
			this.params.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start asynchronous post query with data on this object.
	 */
	public void start() {
		new AsyncTask<Void, Void, Void>() {
			private String errormessage = "";

			@Override
			protected void onPreExecute() {
				showProgress();
			}

			@Override
			protected Void doInBackground(Void... arg) {
				String url = String.format("%s%s/", Setting.JSON_URL,
						path);
				HttpPost request = new HttpPost(url);

				request.addHeader("Content-Type", "application/json");
				try {
					request.setEntity(new StringEntity(params.toString()));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				DefaultHttpClient httpClient = new DefaultHttpClient();

				try {
					HttpResponse response = httpClient.execute(request);

					InputStream in = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));

					HttpEngine.this.sresponse = "";
					String line;
					while ((line = reader.readLine()) != null) {
						HttpEngine.this.sresponse += line;
					}
					reader.close();
				} catch (ClientProtocolException e) {
					HttpEngine.this.error = true;
					errormessage = e.getMessage();
				} catch (IOException e) {
					HttpEngine.this.error = true;
					errormessage = e.getMessage();
				}
				httpClient.getConnectionManager().shutdown();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				closeProgress();
				
				if (HttpEngine.this.error) {
					if (HttpEngine.this.errorCallback != null) {
						HttpEngine.this.errorCallback.onError(errormessage);
					} else {
						alert("Koneksi terputus. Cek koneksi internet Anda.");
					}
				} else {
					try {
						JSONObject json = new JSONObject(
								HttpEngine.this.sresponse);

						HttpEngine.this.callback.onResponse(
								HttpEngine.this.path, json);
					} catch (JSONException e) {
						alert("Koneksi terputus. Cek koneksi internet Anda.");
					}
				}
			}
		}.execute();
	}

	private void showProgress() {
		if (this.activity == null && this.homeActivity == null) {
			return;
		}

		if (this.message == null) {
			return;
		}

		if (this.activity != null)
			if (!this.activity.visible)
				return;

		this.progress = new ProgressDialog(this.activity == null ? this.homeActivity : this.activity);
		this.progress.setTitle(null);
		this.progress.setMessage(this.message);
		this.progress.setCancelable(false);
		this.progress.setIndeterminate(true);
		this.progress.show();
	}

	private void alert(String message) {
		if (this.activity == null && this.homeActivity == null) {
			return;
		}

		if (this.activity == null)
			this.homeActivity.alert(message);
		else
			this.activity.alert(message);
	}

	private void closeProgress() {
		if (this.progress == null) {
			return;
		}

		if (!this.progress.isShowing()) {
			this.progress = null;
			return;
		}

		try {
			this.progress.cancel();
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		} finally {
			this.progress = null;
		}
	}
	
	public static Bitmap getBitmapFromURL(String path) {
		try {
			String surl = String.format("%s%s/", Setting.BASE_URL, path);
			URL url = new URL(surl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
	
			InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        
	        if(myBitmap == null)
	        	return null;
	        
	        // Scale to a width of 64 pixels, keeping the aspect ratio.
	        int h = myBitmap.getHeight();
	        int w = myBitmap.getWidth();
	        int wnew = 64;
	        int hnew = (int) (h*1.0/(w/(wnew*1.0)));
	        
	        Bitmap myResizedBitmap = Bitmap.createScaledBitmap(myBitmap, wnew, hnew, true);	        
	        
	        return myResizedBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
