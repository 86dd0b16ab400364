/*
 * Turns each SettingItem into a menu row that shows its text and image. Recycled rows are reused
 * through a ViewHolder, so findViewById runs once per created row rather than on every scroll.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<SettingItem> {
	
	private BaseActivity activity;
	private int resource;

	public SettingAdapter(Context context, int resource,
			List<SettingItem> objects) {
		super(context, resource, objects);
		// The context must be a BaseActivity because its layout inflater builds the rows; any
		// other Context fails this cast.
		this.activity = (BaseActivity) context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(resource, null);

			ViewHolder holder = new ViewHolder();
			holder.menuTitle = (TextView) row.findViewById(R.id.textView1);
			holder.menuImage = (ImageView) row.findViewById(R.id.imageView1);

			row.setTag(holder);
		}

		SettingItem item = this.getItem(position);
		// The tag is set whenever a row is created, so a recycled row always carries a holder.
		ViewHolder holder = (ViewHolder) row.getTag();
		holder.menuTitle.setText(item.text);
		holder.menuImage.setImageResource(item.image);

		return row;
	}

	static class ViewHolder {
		TextView menuTitle;
		ImageView menuImage;
	}

}
