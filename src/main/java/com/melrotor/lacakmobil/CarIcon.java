package com.melrotor.lacakmobil;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton; getData() returns the live map of car icons keyed by their URL.
 */
public class CarIcon {
	private static CarIcon instance;
	private Map<String, Bitmap> icons;

	private CarIcon() {
		icons = new HashMap<String, Bitmap>();
	}

	public static CarIcon getInstance() {
		if (instance == null)
			instance = new CarIcon();
		return instance;
	}

	public Map<String, Bitmap> getData() {
		return icons;
	}
}
