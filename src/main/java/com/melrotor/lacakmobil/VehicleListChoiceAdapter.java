/*
 * Single-choice adapter over vehicle names: each row is a radio button, checked when its position
 * equals selected. Clicking one returns that position to the calling activity and finishes it.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.melrotor.lacakmobiloffline.R;

import java.util.List;

public class VehicleListChoiceAdapter extends ArrayAdapter<String> implements View.OnClickListener {

	static class ViewHolder {
		public RadioButton vName;
	}
	
	private BaseActivity activity;
	private int resource;
	public int selected;
	
    public VehicleListChoiceAdapter(Context context, int resource, List<String> data) {
        super(context, resource, data);
        activity = (BaseActivity) context;
        this.resource = resource;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(resource, null);
			
			ViewHolder vh = new ViewHolder();
			vh.vName = (RadioButton) convertView.findViewById(R.id.radioButton1);
			// The adapter itself is the click listener; the position stored on the button's tag at
			// every bind lets a recycled button report its current row.
			vh.vName.setOnClickListener(this);
			convertView.setTag(vh);
		}
		
		ViewHolder vh = (ViewHolder) convertView.getTag();
		vh.vName.setText(getItem(position));
		// Set on every bind so a recycled radio button does not keep the checked state of its
		// previous row.
		vh.vName.setChecked(position==selected);
		vh.vName.setTag(position);
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		this.selected = (Integer) v.getTag();
		
		Intent intent = new Intent();
		intent.putExtra("vIndex", selected);
		
		// The result code is FinishType.None's ordinal, and the chosen index travels in the vIndex
		// extra.
		activity.setResult(FinishType.None.ordinal(),intent);
		activity.finish();
	}

}
