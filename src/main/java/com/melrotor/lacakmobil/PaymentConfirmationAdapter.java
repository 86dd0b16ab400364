/*
 * Binds PaymentConfirmation items to list rows: the login goes to textView1, and the expiry,
 * formatted by PaymentInfoAdapter.dateFormat, goes to textView3. The constructor casts the context
 * to BaseActivity, so any other context throws ClassCastException. Inflated rows keep a ViewHolder
 * in their tag, and recycled rows reuse it.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

public class PaymentConfirmationAdapter extends ArrayAdapter<PaymentConfirmation> {
	private BaseActivity activity;
	private int resource;
	
	static class ViewHolder {
		TextView vLogin;
		TextView vExpired;
	}
	
	public PaymentConfirmationAdapter(Context context, int resource) {
		super(context, resource);
		this.activity = (BaseActivity) context;
		this.resource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A new row is inflated only when none can be recycled; its looked-up views are cached in
		// the tag.
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(resource, null);
			
			ViewHolder holder = new ViewHolder();
			holder.vLogin = (TextView) row.findViewById(R.id.textView1);
			holder.vExpired = (TextView) row.findViewById(R.id.textView3);
			row.setTag(holder);
		}
		
		PaymentConfirmation data = getItem(position);
		ViewHolder holder = (ViewHolder) row.getTag();
		
		holder.vLogin.setText(data.login); 
		holder.vExpired.setText(PaymentInfoAdapter.dateFormat(data.expired));
		
		return row;
	}

}
