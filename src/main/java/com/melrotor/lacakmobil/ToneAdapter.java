/*
 * Shows ringtone URIs as rows with a title and a radio button, checks the row at the selected
 * index and plays its tone once after setPlay. Rows are reused through a ViewHolder kept in the
 * view's tag, and the playing Ringtone is kept so a newer one can stop it.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

public class ToneAdapter extends ArrayAdapter<Uri> {

	private BaseActivity activity;
	private int resource;
	private int selectedIndex;
	private boolean isplay;
	private Ringtone playing;
	
	public ToneAdapter(Context context, int resource, Uri[] objects) {
		super(context, resource, objects);
		
		// The context must be a BaseActivity, since its layout inflater builds the rows; any other
		// context fails this cast.
		activity = (BaseActivity)context;
		this.resource = resource;
		// -1 leaves every radio button unchecked.
		selectedIndex = -1;
		isplay = false;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(resource, null);
								
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.toneName = (TextView)convertView.findViewById(R.id.textView1);
			viewHolder.toneRadio = (RadioButton)convertView.findViewById(R.id.radioButton1);						
			convertView.setTag(viewHolder);
		}
	
		Uri uri = this.getItem(position);
		// The title comes from a Ringtone looked up each time the row is drawn.
		Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);						
		
		ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		viewHolder.toneName.setText(ringtone.getTitle(activity));
		viewHolder.toneRadio.setChecked(position == selectedIndex);
		
		if (position == selectedIndex && isplay) {
			// The tone chosen before stops, so only one plays.
			if (playing != null) playing.stop();
			playing = ringtone;
			ringtone.play();
			// Clearing the flag means later redraws of the selected row show it without playing it
			// again.
			isplay = false;
		}
		
		return convertView;
	}
	
	public void setPlay() {
		isplay = true;
	}
	
	static class ViewHolder {
		TextView toneName;
		RadioButton toneRadio;
	}
	
}
