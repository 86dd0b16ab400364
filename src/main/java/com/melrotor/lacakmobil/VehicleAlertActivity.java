/*
 * Lists the stored alerts of the vehicle whose card number comes in the "simcard" extra, and
 * closes at once when the extra is missing or no vehicle matches. Two checkboxes choose moving and
 * geofence alerts; their state is kept in ".alertfilter" as two flags joined by ";", such as
 * "1;0". Every toggle writes the file and reloads the list from MySQLiteDataSource by the
 * vehicle's nopol, showing an empty text when no rows come back.
 */
package com.melrotor.lacakmobil;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.util.List;

public class VehicleAlertActivity extends BaseActivity {
	private VehicleItem vehicle;
	private VehicleAlertAdapter adapter;
	
	@Override
	protected int getLayout() {
		return R.layout.vehicle_alert;
	}

	@Override
	protected void initLayaout() {
		Intent intent = getIntent();
        if (!intent.hasExtra("simcard")) {
            finish();
            return;
        }

        String cardNo = intent.getStringExtra("simcard");

        vehicle = VehicleData.getInstance().getByCardNo(cardNo);
        if  (vehicle == null) {
            finish();
            return;
        }

        setTitle("GPS Alert");

        TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        textViewTitle.setText(vehicle.name + " " + vehicle.nopol);

        adapter = new VehicleAlertAdapter(this, R.layout.vehicle_alert_item);

        ListView listView = (ListView)findViewById(R.id.listView1);
        listView.setAdapter(adapter);

		String filter = loadFromFile(".alertfilter");
    	
		// An empty filter turns both kinds on. For "0;1" moving is off and geofence on; for a
		// single "1" geofence is off because the second flag is absent.
		String[] fil = filter.split(";");
		boolean movingfil = false;
		if (filter.length() == 0 || (fil.length > 0 && fil[0].equalsIgnoreCase("1")))
			movingfil = true;
		
		boolean geofencefil = false;
		if (filter.length() == 0 || (fil.length > 1 && fil[1].equalsIgnoreCase("1")))
			geofencefil = true;
		
    	// The saved state is set before the listeners are attached, so restoring it writes nothing
    	// back to the file.
    	CheckBox checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
    	checkBox1.setChecked(movingfil);
    	checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveToFile();
			}
		});
    	CheckBox checkBox2 = (CheckBox)findViewById(R.id.checkBox2);
    	checkBox2.setChecked(geofencefil);
    	checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveToFile();
			}
		});
    	
        // Runs last because the query reads the checkboxes just set.
        loadData();
	}

	@Override
	protected void update(Message msg) {}
	
	private void loadData() {
		CheckBox checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
    	CheckBox checkBox2 = (CheckBox)findViewById(R.id.checkBox2);
        List<VehicleAlert> list = MySQLiteDataSource.getInstance(this).getNoticeAlert(vehicle.nopol, checkBox1.isChecked(), checkBox2.isChecked());
        if (list.size() > 0) {
        	findViewById(R.id.listView1).setVisibility(View.VISIBLE);
        	findViewById(R.id.textViewEmtpy).setVisibility(View.GONE);        	
        } else {
        	findViewById(R.id.listView1).setVisibility(View.GONE);
        	TextView textViewEmtpy = (TextView)findViewById(R.id.textViewEmtpy);
        	textViewEmtpy.setVisibility(View.VISIBLE);
        	// With both boxes unchecked, the last text, about geofence, is shown.
        	if (checkBox1.isChecked() && checkBox2.isChecked())
        		textViewEmtpy.setText("Tidak ada pengingat yang dikirim GPS");
        	else if (checkBox1.isChecked())
        		textViewEmtpy.setText("Tidak ada pengingat pergerakan yang dikirim GPS");
        	else
        		textViewEmtpy.setText("Tidak ada pengingat geofence yang dikirim GPS");        	
        }

        // The adapter is cleared first, so each reload replaces the rows rather than adding to
        // them.
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
	}
	
	private void saveToFile() {
    	CheckBox checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
    	// With both boxes checked this builds "1;1", which initLayaout reads back as both on.
    	String filter = checkBox1.isChecked() ? "1" : "0";
    	filter += ";";
    	CheckBox checkBox2 = (CheckBox)findViewById(R.id.checkBox2);	
    	filter += checkBox2.isChecked() ? "1" : "0";
    	
    	saveToFile(".alertfilter", filter);
    	
        loadData();
    }
	
}
