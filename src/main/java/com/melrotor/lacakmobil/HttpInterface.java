package com.melrotor.lacakmobil;

import org.json.JSONObject;

/**
 * Callback run with the server's reply to a request made through HttpEngine.
 */
public interface HttpInterface {
	void onResponse(String path, JSONObject json);
}
