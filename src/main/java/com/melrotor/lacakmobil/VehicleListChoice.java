/*
 * Lists the name of every vehicle held by the VehicleData singleton as a single-choice list. The
 * row given in the vIndex extra (default 0) starts checked, and the adapter handles the pick and
 * closes the screen.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.widget.ListView;

import com.melrotor.lacakmobiloffline.R;

import java.util.LinkedList;
import java.util.List;

public class VehicleListChoice extends BaseActivity {

	private VehicleListChoiceAdapter adapter;
	
	@Override
	protected int getLayout() {
		return R.layout.vehiclelistchoice_layout;
	}

	@Override
	protected void initLayaout() {
		VehicleData vdata = VehicleData.getInstance();
		
		List<String> data = new LinkedList<String>();
		// Names are added in data order, so a list position equals the vehicle's index in
		// getData().
		for (int i = 0; i < vdata.getData().size(); i++) {
			VehicleItem item = vdata.getData().get(i);
			data.add(item.name);
		}
		adapter = new VehicleListChoiceAdapter(this, R.layout.vehiclechoice_layout, data);
		adapter.selected = getIntent().getIntExtra("vIndex", 0);
		
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapter);
	}
	
	@Override
	protected void update(Message msg) {
		
	}

}
