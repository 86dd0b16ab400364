/*
 * Renders due-payment rows from VehicleItem data, where dates are yyyymmdd ints. getView fills a
 * recycled row through a ViewHolder: status line and date header on a group's first row, total and
 * confirm button on its last (total not -1), and an expiry icon. setStatus pushes server
 * confirmation codes into rows by date, and the confirm button hands its row's item to the
 * PaymentInfoInterface callback. dateFormat and isExpiredAlert are static helpers the activity
 * also uses.
 */
package com.melrotor.lacakmobil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class PaymentInfoAdapter extends ArrayAdapter<VehicleItem> {
	private BaseActivity activity;
	private int resource;
	private PaymentInfoInterface callback;

	static class ViewHolder {
		TextView vExpiredDate;
		TextView vName;
		TextView vAmount;
		TextView vTotal;
		TextView vNo;
		ImageView vIcon;
		LinearLayout vlayoutTotal;
		Button vKonfirmasi;
		TextView vStatus;
		LinearLayout vLayoutExpiredDate;
	}

	public PaymentInfoAdapter(Context context, int resource,
			List<VehicleItem> objects, PaymentInfoInterface callback) {
		super(context, resource, objects);
		this.activity = (BaseActivity) context;
		this.resource = resource;
		this.callback = callback;
	}

	/**
	 * Splits yyyymmdd into day, month and year, e.g. 12345678 gives y 1234, m 56, d 78 and
	 * "78/56/1234".
	 */
	public static String dateFormat(int date) {
		int y = date / 10000;
		int m = date % 10000 / 100;
		int d = date % 10000 % 100;
		return String.format("%02d/%02d/%d", d, m, y);
	}

	/**
	 * True when date is at most n days after today, past dates included: now is today plus n days,
	 * and t keeps that calendar's time of day with only day, month and year replaced, so the
	 * compare is by date alone. Months shift by one because Calendar counts them from zero.
	 */
	public static boolean isExpiredAlert(int date, int n) {
		int y = date / 10000;
		int m = date % 10000 / 100;
		int d = date % 10000 % 100;

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, n);
		long now = calendar.getTimeInMillis();

		calendar.set(Calendar.DAY_OF_MONTH, d);
		calendar.set(Calendar.MONTH, m - 1);
		calendar.set(Calendar.YEAR, y);
		long t = calendar.getTimeInMillis();

		return now >= t;
	}

	public void setStatus(int date, int status) {
		for (int i = 0; i < getCount(); i++) {
			VehicleItem item = getItem(i);
			if (item.activedate == date) {
				item.confirmation = status;
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(resource, null);
			ViewHolder holder = new ViewHolder();
			holder.vLayoutExpiredDate = (LinearLayout) convertView
					.findViewById(R.id.layoutExpiredDate);
			holder.vlayoutTotal = (LinearLayout) convertView
					.findViewById(R.id.layouttotal);
			holder.vExpiredDate = (TextView) convertView
					.findViewById(R.id.textView1);
			holder.vIcon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.vName = (TextView) convertView.findViewById(R.id.textView2);
			holder.vAmount = (TextView) convertView.findViewById(R.id.textView3);
			holder.vTotal = (TextView) convertView.findViewById(R.id.textView5);
			holder.vNo = (TextView) convertView.findViewById(R.id.textView6);
			holder.vKonfirmasi = (Button) convertView.findViewById(R.id.button1);
			holder.vStatus = (TextView) convertView.findViewById(R.id.textView7);
			convertView.setTag(holder);
		}
		// Format
		Session session = Session.getInstance();
		UserData user = session.getData();
		VehicleItem item = getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		String status = "-";
		switch (item.confirmation) {
		case 0:
			// Tidak ada informasi
			break;
		case 1:
			status = "PEMBAYARAN SEDANG DIPROSES";
			break;
		case 2:
			status = "PEMBAYARAN TELAH DITERIMA";
			break;
		case 5:
			status = "PEMBAYARAN DITOLAK";
			break;
		}
		holder.vStatus.setText("Status: " + status);
		// The status shows only on a group's first row and only once the server reported a nonzero
		// code.
		holder.vStatus.setVisibility(item.order == 1
				&& item.confirmation != 0 ? View.VISIBLE : View.GONE);
		// Reset because a recycled row may still carry GONE from an earlier position; the grouping
		// check below hides it again where needed.
		holder.vLayoutExpiredDate.setVisibility(View.VISIBLE);
		holder.vExpiredDate.setText(dateFormat(item.activedate));
		holder.vName.setText(item.name);
		holder.vNo.setText(item.order + ".");
		holder.vlayoutTotal.setVisibility(item.total == -1 ? View.GONE
				: View.VISIBLE);
		// The button follows the total, so only the last row of a date group, whose total is not
		// -1, can confirm; it is disabled for the demo login.
		holder.vKonfirmasi.setVisibility(holder.vlayoutTotal.getVisibility());
		holder.vKonfirmasi.setTag(item);
		holder.vKonfirmasi.setEnabled(!user.login
				.equalsIgnoreCase(Setting.USER_DEMO));
		holder.vKonfirmasi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onConfirm((VehicleItem) v.getTag());
			}
		});

		holder.vIcon.setVisibility(View.GONE);
		// Expired takes precedence; otherwise the alert icon appears when the date is at most five
		// days away.
		if (item.isExpired) {
			holder.vIcon.setImageResource(R.drawable.expired);
			holder.vIcon.setVisibility(View.VISIBLE);
		} else if (isExpiredAlert(item.activedate, 5)) {
			holder.vIcon.setImageResource(R.drawable.expired_alert);
			holder.vIcon.setVisibility(View.VISIBLE);
		}
		// Replace expired
		String expired = item.expired.replaceFirst(">=", "Lebih dari");
		expired = Character.toUpperCase(expired.charAt(0))
				+ expired.substring(1);
		// Whole amounts with grouping separators from the default locale, e.g. 1500000 as
		// 1,500,000 in an English locale.
		DecimalFormat formatter = new DecimalFormat("#,##0");
		holder.vAmount.setText("Rp. " + formatter.format(item.amount));
		holder.vTotal.setText("Rp. " + formatter.format(item.total));
		// Grouping
		int prev = position - 1;
		// Rows follow the sorted order, so hiding the date header when the previous row has the
		// same date leaves one header per group.
		if (prev >= 0) {
			VehicleItem item1 = getItem(prev);
			if (item1.activedate == item.activedate) {
				holder.vLayoutExpiredDate.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

}
