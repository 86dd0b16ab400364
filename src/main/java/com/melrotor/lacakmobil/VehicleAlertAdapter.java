/*
 * Builds each alert row from a recycled or newly inflated view. The row's two text views are
 * cached in a ViewHolder tag, so later binds skip findViewById. getView then writes the formatted
 * date and the description of getItem(position).
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.util.Calendar;

/**
 * Shows the date and text of each stored alert. The context must be a BaseActivity, because the
 * constructor casts it.
 */
public class VehicleAlertAdapter extends ArrayAdapter<VehicleAlert> {
	private BaseActivity activity;
	private int resource;

	static class ViewHolder {
		TextView vDate;
		TextView vDesc;
	}

	public VehicleAlertAdapter(Context context, int resource) {
		super(context, resource);
		this.activity = (BaseActivity) context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// With no parent passed, the layout params of the resource's root are not applied to
			// the row.
			row = inflater.inflate(resource, null);

			ViewHolder holder = new ViewHolder();
			holder.vDate = (TextView) row.findViewById(R.id.textView1);
			holder.vDesc = (TextView) row.findViewById(R.id.textView2);
			row.setTag(holder);
		}

		VehicleAlert data = getItem(position);
		ViewHolder holder = (ViewHolder) row.getTag();

		// data.date is read as epoch milliseconds and shown in the device's default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(data.date);
		// Calendar months count from 0, hence the +1. For example, 5 Jan 2024 10:15:00 prints as
		// "05/01/2024  10:15:00", with two spaces between date and time.
		holder.vDate.setText(String.format("%02d/%02d/%d  %02d:%02d:%02d",
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)));
		holder.vDesc.setText(data.desc);

		return row;
	}
}
