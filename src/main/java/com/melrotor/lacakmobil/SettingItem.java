package com.melrotor.lacakmobil;

/**
 * One settings row: its title and icon resource.
 */
public class SettingItem {
	public String text;
	public int image;

	public SettingItem(String text, int image) {
		this.text = text;
		this.image = image;
	}
}
