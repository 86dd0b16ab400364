package com.melrotor.lacakmobil;

import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide singleton; getData() returns the live list of users that the login fills.
 */
public class ListUser {
	private static ListUser instance;
	private List<UserData> list;

	private ListUser() {
		list = new LinkedList<UserData>();
	}

	public static ListUser getInstance() {
		if (instance == null)
			instance = new ListUser();
		return instance;
	}

	public List<UserData> getData() {
		return list;
	}
}
