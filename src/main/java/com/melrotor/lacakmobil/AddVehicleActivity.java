/*
 * Registers a new GPS tracker. save() checks that a SIM card is ready, validates the plate, type,
 * IMEI and card number fields, rejects an IMEI the local SQLite store already has, and then asks
 * the server at /checkimei about the IMEI. When onResponse gets a reply with no error flag,
 * addVehicle stores the vehicle in memory and in SQLite, texts the tracker's card and closes with
 * a FinishType.Add result. The form values sit in fields because the response arrives later and
 * addVehicle reads them then. While no vehicle is registered, the cancel button is hidden and back
 * does not close the screen.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrotor.lacakmobiloffline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddVehicleActivity extends BaseActivity implements View.OnClickListener,
        HttpInterface {
    private Button okButton, cancelBtn;
    private String nopol, name, imei, msisdn;

    @Override
    protected int getLayout() {
        return R.layout.addvehicle_layout;
    }

    @Override
    protected void initLayaout() {
        VehicleData vehicles = VehicleData.getInstance();
        cancelBtn = (Button)findViewById(R.id.cancelBtn);
        // Hidden when the vehicle list is empty, so a first-time user cannot skip registration.
        cancelBtn.setVisibility(vehicles.getData().size() == 0 ? View.GONE : View.VISIBLE);
        cancelBtn.setOnClickListener(this);
        okButton = (Button)findViewById(R.id.okBtn);
        okButton.setOnClickListener(this);
    }

    @Override
    protected void update(Message msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelBtn:
                finish();
                break;
            case R.id.okBtn:
                save();
                break;
        }
    }

    private void save() {
        if (!VehicleData.getInstance().isSimCardReady(this)) {
            alert(Setting.GSM_NOT_READY_MESSAGE);
            return;
        }
        EditText fieldNopol = (EditText)findViewById(R.id.fieldNopol);
        nopol = fieldNopol.getText().toString().trim();
        if (nopol.length() <= 0) {
            alert("Masukkan nomor polisi kendaran yang dipasang GPS Tracker");
            return;
        }
        EditText fieldName = (EditText)findViewById(R.id.fieldName);
        name = fieldName.getText().toString().trim();
        if (name.length() <= 0) {
            alert("Masukkan jenis kendaran yang dipasang GPS Tracker");
            return;
        }
        EditText fieldimei = (EditText)findViewById(R.id.fieldimei);
        imei = fieldimei.getText().toString().trim();
        if (imei.length() <= 0) {
            alert("Masukkan IMEI Nomor Kartu Perdana");
            return;
        }
        // A false result from isEmpty is treated as an existing registration for this IMEI and
        // stops the save.
        boolean isempty = MySQLiteDataSource.getInstance(this).isEmpty(imei);
        if (!isempty) {
            alert("Kendaraan sudah didaftarkan");
            return;
        }
        // The card number is checked after the duplicate lookup, so a duplicate IMEI is reported
        // even if this field is blank.
        EditText fieldmsisdn = (EditText)findViewById(R.id.fieldmsisdn);
        msisdn = fieldmsisdn.getText().toString().trim();
        if (msisdn.length() <= 0) {
            alert("Masukkan no kartu perdana yang dalam GPS Tracker");
            return;
        }
        HttpEngine engine = new HttpEngine(this, "/checkimei", this);
        engine.setProgressMessage("Tunggu sedang mengecek data IMEI...");
        // Any network failure ends with an alert and nothing is stored; the vehicle is only added
        // from onResponse.
        engine.setErrorCallback(new HttpErrorInterface() {
            @Override
            public void onError(String message) {
                alert("Gagal mengecek IMEI GPS Tracker. \nUntuk registrasi GPS Tracker, hp Anda harus terkoneksi dengan internet");
            }
        });
        engine.addParam("i", imei);
        engine.start();
    }

    private void addVehicle(String msisdn, String phoneNo) {
        VehicleItem item = new VehicleItem();
        item.cardNo = msisdn;
        item.nopol = nopol;
        item.name = name;
        item.isExpired = false;
        item.status = true;
        item.ownerLogin = imei;
        VehicleData.getInstance().getData().add(item);
        MySQLiteDataSource.getInstance(this).addVehicle(item);
        Toast.makeText(this, "Untuk memilih kendaraan, tekan lama pada kendaraan yang diinginkan", Toast.LENGTH_LONG).show();
        // register this phone as the tracker's master number
        VehicleData.getInstance().sms(this, msisdn, "*master*123456*" + VehicleData.international(phoneNo) + "*");
        // The FinishType.Add ordinal as result code tells the calling screen that a vehicle was
        // added.
        setResult(FinishType.Add.ordinal());
        finish();
    }

    @Override
    public void onResponse(String path, JSONObject json) {
        if (path.equalsIgnoreCase("/checkimei")) {
            try {
                boolean error = json.getBoolean("error");
                if (error) {
                    alert(json.getString("message"));
                } else {
                    // The phone number comes from the .phoneno file and is turned into
                    // international form before it goes into the master SMS.
                    String phoneNo = loadFromFile(".phoneno");
                    addVehicle(msisdn, phoneNo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (VehicleData.getInstance().getData().size() <= 0) {
            Toast.makeText(this, "Untuk menggunakan aplikasi GPS Tracker Portable, Anda harus "
                    + "mendaftarkan alat GPS Tracker", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }
}
