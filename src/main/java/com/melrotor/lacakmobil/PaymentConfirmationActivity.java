/*
 * Runs the payment-confirmation form for one vehicle. initLayaout selects the vehicle by the
 * "vIndex" extra, or by matching a "vid" extra against VehicleItem.id. It shows the service period
 * and total, keeps the account-info field unchanged and disables submit for the demo login.
 * onClick checks the form, joins its values into a message and sends it through HttpEngine to
 * "/contactus". It then sends the same values as a pipe-separated SMS to the session's accounting
 * number when the "sendsms" file enables it. onResponse shows the server's "message" and finishes.
 */
package com.melrotor.lacakmobil;

import android.content.Intent;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmationActivity extends BaseActivity implements
		android.view.View.OnClickListener, HttpInterface {
	/**
	 * Taken from the "vname" extra and empty when that is absent; it appears in both the message
	 * and the SMS.
	 */
	private String vname = "";
	private VehicleItem vehicle;
	/**
	 * Copied from vehicle.activedate and sent as parameter "d".
	 */
	private int jatuhtempo;

	@Override
	protected int getLayout() {
		return R.layout.payment_layout;
	}

	@Override
	protected void initLayaout() {
		Session session = Session.getInstance();
		UserData user = session.getData();
		String owner = user.login.equalsIgnoreCase("lacakmobil") ?
				"Demo" : user.name;
		String text = String.format("%s: Konfirmasi Pembayaran", owner);
		setTitle(text);
		
		Intent intent = getIntent();
		int i = intent.getIntExtra("vIndex", 0);
		if (intent.hasExtra("vname"))
			vname = intent.getStringExtra("vname");
		
		VehicleData vdata = VehicleData.getInstance();
		
		// A "vid" extra overrides "vIndex". If vid 42 sits at position 3, i becomes 3; if no id
		// matches, i stays 0.
		if (intent.hasExtra("vid")) {
			i = 0;
			int vid = intent.getIntExtra("vid", 0);
			if (vdata.getData() != null) {
				List<VehicleItem> vdatalist = vdata.getData();
				for (int j=0; j<vdatalist.size(); j++)
					if (vdatalist.get(j).id == vid) {
						i = j; break;
					}
			}
		}
		
		// Needs a non-null, non-empty vehicle list that contains index i.
		vehicle = vdata.getData().get(i);
		
		// the account info field is read-only: any edit is reverted
		EditText field = (EditText) findViewById(R.id.editText1);
		// The field's text is captured once, here, and the watcher restores it after any edit.
		final String accountinfo = field.getText().toString();
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditText field = (EditText) findViewById(R.id.editText1);
				// The listener is detached during setText, because setText would otherwise fire
				// onTextChanged again and loop.
				field.removeTextChangedListener(this);
		        field.setText(accountinfo); 
		    	field.addTextChangedListener(this);
		    	field.setCursorVisible(true);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}        
		});  
		
		jatuhtempo = vehicle.activedate;

		TextView vwid = (TextView) findViewById(R.id.fieldVehicle);
		vwid.setText("Masa layanan " + PaymentInfoAdapter.dateFormat(vehicle.activedate));
		
		vwid = (TextView) findViewById(R.id.textView9);
		DecimalFormat formatter = new DecimalFormat("#,##0");
		// The pattern groups thousands and drops decimals, so 150000 shows as "150,000" where a
		// comma is the locale's grouping separator.
		vwid.setText("Rp. " + formatter.format(vehicle.total));
		
        Button btn = (Button) findViewById(R.id.btnSubmit);
        btn.setOnClickListener(this);
		// The demo login can view the form but cannot submit it.
		btn.setEnabled(!user.login.equalsIgnoreCase("lacakmobil"));
	}

	@Override
	public void onClick(View v) {
    	String text;
    	
    	EditText field = (EditText) findViewById(R.id.fieldAmount);
    	String amount = field.getText().toString();
    	// Checks run in order: amount, then validation number, then account name. The first empty
    	// one stops with an alert, and only the first two also take focus.
    	if (amount.length() == 0) {
			alert("Silahkan isi jumlah pembayaran");
    		field.requestFocus();
    		return;
    	}
    	
    	String method;
    	field = (EditText) findViewById(R.id.fieldValid);
    	String validno = field.getText().toString();
    	if (validno.length() == 0) {
			alert("Silahkan isi no validasi");
    		field.requestFocus();
    		return;
    	}

    	field = (EditText) findViewById(R.id.fieldAccountName);
    	String accountName = field.getText().toString();
    	if (accountName.length() == 0) {
			alert("Silahkan isi nama pemilik rekening");
    		return;
    	}

    	Spinner spinner = (Spinner) findViewById(R.id.fieldMethod);
    	method = (String) spinner.getSelectedItem();

    	String accountInfo;
    	RadioGroup group = (RadioGroup) findViewById(R.id.fieldDestAccount);
    	// Any state other than radioBCA being checked, including no selection, sends "MANDIRI".
    	if (group.getCheckedRadioButtonId() == R.id.radioBCA)
    		accountInfo = "BCA";
    	else
    		accountInfo = "MANDIRI";
   	
    	DatePicker picker = (DatePicker) findViewById(R.id.fieldDate);
    	// DatePicker months count from 0, hence the +1: day 5 with month index 0 gives "05/01/"
    	// followed by the year.
    	String sdate = String.format("%02d/%02d/%d",
    			picker.getDayOfMonth(), picker.getMonth() + 1, picker.getYear());

    	Session session = Session.getInstance();
    	// Builds key=value pairs joined by commas, in a fixed order.
    	text = "";
    	text += "user=" + session.getData().name;
    	text += ",nama vehicle=" + vname;
    	text += ",total tagihan=" + vehicle.total;
    	text += ",metode pembayaran=" + method;
    	text += ",rekening bank tujuan=" + accountInfo;
    	text += ",jumlah pembayaran=" + amount;
        text += ",tanggal pembayaran=" + sdate;
        text += ",kode validasi=" + validno;
        text += ",nama pengirim=" + accountName;
        
    	String subject = String.format("[%s Android] Konfirmasi Pembayaran Abodemen untuk %s",
    			getResources().getString(R.string.app_name), vehicle.name);
    	
    	// This activity is the HttpInterface, so the reply arrives in onResponse with this path.
    	HttpEngine http = new HttpEngine(this, "/contactus", this);
    	http.setProgressMessage("Tunggu sedang mengirim konfirmasi...");
    	http.addParam("u", session.getData().login);
		http.addParam("c", "1");
    	http.addParam("s", subject);
    	http.addParam("m", text);
    	http.addParam("d", Integer.toString(jatuhtempo));
    	http.addParam("t", "Terima kasih atas konfirmasi pembayarannya. Kami akan segera memprosesnya.");

    	// The SMS part below does not depend on onResponse.
    	http.start();
    	
   		String smsText = String.format("BAYAR|%s|%s|%s|%s|%s|%s|%s|%s",
   				session.getData().name, vname,
   				method, accountInfo,
   				amount, sdate, validno, accountName);
    	// An empty file or "0", trimmed and compared without case, disables the SMS; any other
    	// content enables it.
    	String sendSms = loadFromFile("sendsms").trim();
    	if (sendSms.length() != 0 && !sendSms.equalsIgnoreCase("0")) {
    		try {
    			SmsManager smgr = SmsManager.getDefault();
    			// Any exception from sending is caught and dropped, so the click handler still
    			// returns normally.
    			smgr.sendTextMessage(session.getData().accounting, null, smsText, null, null);
    		} catch (Exception e) {
    		}
    	}
	}

	@Override
	public void onResponse(String path, JSONObject object) {
		try {
			// A reply without "message" throws JSONException, which is only printed, and the
			// screen stays open.
			alert(object.getString("message"), DialogAction.Finish);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void update(Message msg) {
	}
}
