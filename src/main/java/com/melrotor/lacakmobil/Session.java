package com.melrotor.lacakmobil;

/**
 * Process-wide singleton holding the signed-in user. With no user set, getData() gives an empty
 * UserData, so callers can read its fields at once.
 */
public class Session {
	private static Session instance;
	private UserData data;

	private Session() {
	}

	public static Session getInstance() {
		if (instance == null)
			instance = new Session();
		return instance;
	}

	public UserData getData() {
		if (data == null)
			data = new UserData();
		return data;
	}

	public void setData(UserData data) {
		this.data = data;
	}
}
