/*
 * Lists vehicles whose active date is at most seven days ahead or already past, ordered by that
 * date and grouped so each date carries one total and one confirm button, and keeps their payment
 * confirmation statuses current. initLayaout builds the list and adapter and sends the first
 * "/paymentconfirm" request. Each reply applies statuses through the adapter and, while the screen
 * is visible, arms a one-shot three-minute timer whose message makes update send the request
 * again, so polling is a chain. onPause and onConfirm cancel the timer, and onResume starts it
 * again when none is set.
 */
package com.melrotor.lacakmobil;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrotor.lacakmobiloffline.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfoActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PaymentInfoInterface, HttpInterface {
	private PaymentInfoAdapter adapter;
	/**
	 * Null whenever no check is pending; onResume uses that to decide whether to start one.
	 */
	private Timer timer;

	@Override
	protected int getLayout() {
		return R.layout.paymentinfo_layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (timer == null) {
			refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The refresh stops while the screen is away; onResume starts it again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void initLayaout() {
		VehicleData vdata = VehicleData.getInstance();
		List<VehicleItem> list = vdata.getData();
		List<VehicleItem> listbyexpired = new LinkedList<VehicleItem>();
		// Sorting by expired
		int i;
		for (i = 0; i < list.size(); i++) {
			VehicleItem item = list.get(i);
			// Insertion sort: each due vehicle goes before the first kept item with a later date,
			// so equal dates stay in input order; dates 30, 10, 30 end up as 10, 30, 30.
			if (PaymentInfoAdapter.isExpiredAlert(item.activedate, 7)) {
				boolean found = false;
				for (int j = 0; j < listbyexpired.size(); j++) {
					VehicleItem item1 = listbyexpired.get(j);
					if (item.activedate < item1.activedate) {
						listbyexpired.add(j, item);
						found = true;
						break;
					}
				}
				if (!found) {
					listbyexpired.add(item);
				}
			}
		}
		// grouping by expired date
		for (i = 0; i < listbyexpired.size(); i++) {
			VehicleItem item = listbyexpired.get(i);
			if (i == 0) {
				item.total = item.amount;
				item.order = 1;
			} else {
				VehicleItem prevItem = listbyexpired.get(i - 1);
				// Within a run of equal dates the total accumulates and each earlier row's total
				// becomes -1, which the adapter reads as "hide total and button"; amounts 100 and
				// 200 on one date give totals -1 and 300 with order 1 and 2.
				if (item.activedate == prevItem.activedate) {
					item.total = item.amount + prevItem.total;
					prevItem.total = -1;
					item.order = prevItem.order + 1;
				} else {
					item.total = item.amount;
					item.order = 1;
				}
			}
		}
		// Create adapter
		adapter = new PaymentInfoAdapter(this, R.layout.payment_item_layout,
				listbyexpired, this);
		ListView listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setAdapter(adapter);
		listView1.setOnItemClickListener(this);
		listView1.setVisibility(listbyexpired.size() == 0 ? View.GONE
				: View.VISIBLE);
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setVisibility(listbyexpired.size() > 0 ? View.GONE
				: View.VISIBLE);
		// Get payment confirmation
		HttpEngine engine = new HttpEngine("/paymentconfirm", this);
		engine.addParam("u", Session.getInstance().getData().login);
		engine.start();
	}

	@Override
	protected void update(Message msg) {
		if (msg.what == MessageType.VehicleUpdate.ordinal()) {
			VehicleData vdata = VehicleData.getInstance();
			// Only the date and expiry fields are copied into the matching row; its place in the
			// sort and the group totals stay as initLayaout built them.
			VehicleItem item = vdata.get(msg.arg1);
			// Update list
			for (int i = 0; i < adapter.getCount(); i++) {
				VehicleItem item1 = adapter.getItem(i);
				if (item1.id == item.id) {
					item1.activedate = item.activedate;
					item1.isExpired = item.isExpired;
					item1.expired = item.expired;
					adapter.notifyDataSetChanged();
				}
			}
		} else if (msg.what == MessageType.ConfirmationCheck.ordinal()) {
			// Get payment confirmation
			HttpEngine engine = new HttpEngine("/paymentconfirm", this);
			engine.addParam("u", Session.getInstance().getData().login);
			engine.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Toast.makeText(this,
				"Untuk konfirmasi pembayaran, tekan tombol konfirmasi di bawah Total Tagihan",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConfirm(VehicleItem item) {
		String vname = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			VehicleItem item1 = adapter.getItem(i);
			// Collects the names of every row sharing the clicked date, joined by " &  ", so the
			// confirmation screen names the whole group.
			if (item1.activedate == item.activedate) {
				if (vname.length() > 0)
					vname += " &  ";
				vname += item1.name;
			}
		}
		// No check runs while the confirmation screen is open; onResume starts a new one on
		// return.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Intent intent = new Intent(this, PaymentConfirmationActivity.class);
		intent.putExtra("vid", item.id);
		intent.putExtra("vname", vname);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onResponse(String path, JSONObject json) {
		if (path.equalsIgnoreCase("/paymentconfirm")) {
			try {
				JSONArray arr = json.getJSONArray("confirm");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					int date = obj.getInt("payment_confirmation_date");
					int status = obj.getInt("payment_confirmation_status");
					adapter.setStatus(date, status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Refresh while the screen is shown; onResume starts it otherwise.
			if (visible)
				refresh();
		}
	}

	private void refresh() {
		// Cancels any pending timer so at most one check is scheduled.
		if (timer != null) {
			timer.cancel();
		}
		// Start refresh
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = MessageType.ConfirmationCheck.ordinal();
				handler.sendMessage(message);
			}
		}, 3 * 60 * 1000);
	}
}
