/*
 * App-wide constants: server addresses, the demo login, user-facing messages, SMS settings and the
 * settings menu entries.
 */
package com.melrotor.lacakmobil;

public class Setting {
	public final static int BUILD_DATE = 20141010;
	public final static String PRODUCT = "tracker.example offline";
	// A run can point the app at another server with the system property tracker.url.
	public final static String BASE_URL = System.getProperty("tracker.url", "https://www.tracker.example");
	/**
	 * Built from BASE_URL when the class loads, so an override of tracker.url changes this URL
	 * too.
	 */
	public final static String JSON_URL = BASE_URL + "/jsonoffline";
	public final static int REFRESH_TIME = 2;
	/**
	 * PaymentInfoAdapter compares logins with this ignoring case and disables payment confirmation
	 * for it.
	 */
	public final static String USER_DEMO = "demouser";
	public final static String USER_PASSWORD = "YOUR_PASSWORD_HERE";
	public final static String ACCOUNTING_SMS ="+6280000000000"; 
	/**
	 * Shown by PhoneNoActivity when the SIM card is not ready.
	 */
	public final static String GSM_NOT_READY_MESSAGE ="Kartu GSM tidak ada atau sinyal GSM sedang diluar jangkaun";
	public final static boolean SEND_SMS = true;
	/**
	 * Paragraphs are joined with double newlines, so each is separated by a blank line.
	 */
	public final static String WELCOME = "Terima kasih Anda telah memasang aplikasi tracker.example v Offline di perangkat Android Anda.\n\n"+
		"Untuk dapat menggunakan aplikasi ini, sebelumnya Anda harus memasukkan data perangkat GPS Tracker pada kendaraan Anda sehingga Anda dapat memonitor/memantau kendaraan Anda melalui aplikasi ini.\n\n"+
		"Untuk pemasangan GPS Tracker, silahkan hubungi:\n\n"+
		"www.tracker.example\n"+
		"Telp (021) 0000 0000\n"+
		"WhatsApp 0800 0000 0000\n"+
		"PIN BB 00000000";

	public enum SettingMenu {
		Menu_AddVehicle, Menu_Backup, Menu_Sync, Menu_About_us, Menu_Geofence, Menu_Speed, Menu_Park, Menu_Expired, Menu_AppSetting, Menu_Info, Menu_Change_Password
	}
}
