package com.melrotor.lacakmobil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base class for the activities in the application.
 * 
 */
public abstract class BaseActivity extends Activity {
	public static BaseActivity currenct;
	public boolean visible;

	public BaseHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		this.handler = new BaseHandler(this);

		initLayaout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.currenct = this;
		this.visible = true;
	}

	@Override
	protected void onPause() {
		this.visible = false;
		super.onPause();
	}

	/**
	 * Set layout of this activity.
	 * 
	 * @return Resource layout
	 */
	abstract protected int getLayout();

	/**
	 * Initialize every controller in this activity.
	 */
	abstract protected void initLayaout();

	/**
	 * Handles a message delivered by the handler.
	 * 
	 * @param msg
	 */
	abstract protected void update(Message msg);

	/**
	 * Show alert to the screen with custom button text and action for both
	 * positive and negative button.
	 * 
	 * @param message
	 *            message of the alert dialog.
	 * @param positiveText
	 *            text of the positive button.
	 * @param negativeText
	 *            text of the negative button.
	 * @param positiveAction
	 *            justification of the positive button.
	 * @param negativeAction
	 *            justification of the negative button.
	 * @param callback
	 *            callback interface when one of button was clicked. It will
	 *            send the justification of the clicked button.
	 */
	public void alert(String message, String positiveText, String negativeText,
			DialogAction positiveAction, DialogAction negativeAction,
			final AlertInterface callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(negativeText,
				new DialogInterface.OnClickListener() {
					private DialogAction action;

					public DialogInterface.OnClickListener setData(
							DialogAction action) {
						this.action = action;
						return this;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onDismiss(this.action);
					}
				}.setData(negativeAction));
		builder.setPositiveButton(positiveText,
				new DialogInterface.OnClickListener() {
					private DialogAction action;

					public DialogInterface.OnClickListener setData(
							DialogAction action) {
						this.action = action;
						return this;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onDismiss(this.action);
					}
				}.setData(positiveAction));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Show alert to screen with custom justification after dismissed the
	 * dialog.
	 * 
	 * @param message
	 *            message of the alert.
	 * @param action
	 *            justification after the alert is dismissed.
	 */
	public void alert(String message, DialogAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					private DialogAction action;

					public DialogInterface.OnClickListener setData(
							DialogAction action) {
						this.action = action;
						return this;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (this.action) {
						case Finish:
							dialog.dismiss();
							finish();
							break;
						case Add:
							addVehicle();
							dialog.dismiss();
							break;
						default:
							dialog.dismiss();
							break;
						}
					}
				}.setData(action));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Redirect user to AddVehicle layout.
	 */
	protected void addVehicle() {
		Intent intent = new Intent(this, AddVehicleActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Show confirm alert dialog.
	 * 
	 * @param message
	 *            message of confirmation.
	 * @param action
	 *            justification of the dialog.
	 */
	public void confirm(String message, DialogAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					private DialogAction action;

					public DialogInterface.OnClickListener setData(
							DialogAction action) {
						this.action = action;
						return this;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (this.action == DialogAction.Finish) {
							VehicleData vdata = VehicleData.getInstance();
							vdata.getData().clear();
							Session.getInstance().setData(null);
						}
						finish();
					}
				}.setData(action));
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					private DialogAction action;

					public DialogInterface.OnClickListener setData(
							DialogAction action) {
						this.action = action;
						return this;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}.setData(action));
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Show alert dialog.
	 * 
	 * @param message
	 *            message of alert dialog.
	 */
	public void alert(String message) {
		alert(message, DialogAction.None);
	}

	/**
	 * Save a message to the file.
	 * 
	 * @param filename
	 *            filename to save.
	 * @param content
	 *            message of the saved file.
	 */
	protected void saveToFile(String filename, String content) {
		try {
			FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Load a message from the file.
	 * 
	 * @param filename
	 *            filename to load.
	 * @return the text of the loaded file, or empty string when load is failed
	 *         or exception when reading file.
	 */
	protected String loadFromFile(String filename) {
		File file = getFileStreamPath(filename);
		if (!file.exists())
			return "";

		try {
			byte[] buf = new byte[1024];
			FileInputStream fis = openFileInput(filename);

			int size = fis.read(buf);
			fis.close();
			if (size <= 0)
				return "";
			if (size >= 1024)
				return "";

			return new String(buf, 0, size);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (StringIndexOutOfBoundsException e) {
		}

		return "";
	}

	/**
	 * Get all notification ringtones of the device.
	 * 
	 * @return array of ringtone Uris, or null when there is none.
	 */
	public Uri[] getRingTones() {

		RingtoneManager ringtoneMgr = new RingtoneManager(this);

		ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);

		Cursor alarmsCursor = ringtoneMgr.getCursor();
		int alarmsCount = alarmsCursor.getCount();

		Uri[] alarms = null;
		if (alarmsCount == 0 && !alarmsCursor.moveToFirst()) {
			alarms = null;
		} else {

			alarms = new Uri[alarmsCount];
			while (!alarmsCursor.isAfterLast() && alarmsCursor.moveToNext()) {
				int currentPosition = alarmsCursor.getPosition();
				Uri uri = ringtoneMgr.getRingtoneUri(currentPosition);
				alarms[currentPosition] = uri;
			}

			alarmsCursor.close();
		}

		return alarms;
	}
}
