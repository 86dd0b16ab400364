/*
 * Binds each VehicleItem to a row view for a vehicle list, filling in its name, card number,
 * expiry, date, speed and location text. It also wires row buttons that send SMS commands, place a
 * call, fetch an address, or open the alert and setting screens. Each constructor sets only one of
 * activity and home, and every handler takes its context or host from whichever is non-null. Child
 * views are looked up once per inflated row and cached in a ViewHolder tag. Row highlighting is
 * read on every bind from the public selected index and the selectedIndexs map.
 */
package com.melrotor.lacakmobil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListAdapter extends ArrayAdapter<VehicleItem> {

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated, not on
	 * every bind.
	 */
	static class ViewHolder {

		public TextView vName,vAddress,vCard,vDate,vExpired,vSpeed,vEngine,vStatus;
		public TextView vMasaLayananLabel;
		
		public LinearLayout vLayoutUpdate,vLayoutProgress,vLayoutInfo,vRoot;
		public ImageView vImageEngine,vImageAlert;
		public RelativeLayout vOfflineFeature;
		public ImageView vImageUpdate,vImageCall,vImageSetting;
		
		public LinearLayout vFooter;
		
		public Button vAddressButton;
	}

	private int resource;
	private BaseActivity activity;
	/**
	 * Position of the single highlighted row; both constructors set it to -1, which matches no
	 * position, so no row starts highlighted.
	 */
	public int selected;
	
	private HomeFragmentActivity home;
	
	/**
	 * Positions highlighted alongside selected; only the presence of a key counts, so a stored
	 * false still highlights that row.
	 */
	public SparseArray<Boolean> selectedIndexs;
	
    public VehicleListAdapter(Context context, int resource,List<VehicleItem> data) {
        super(context, resource, data);
        this.resource = resource;
        // The cast throws ClassCastException if the context is not a BaseActivity; home stays
        // null, and the handlers below use that to tell the two modes apart.
        activity = (BaseActivity) context;
        
        selected = -1;
        selectedIndexs = new SparseArray<Boolean>();
        
    }
    
    /**
     * Variant for a HomeFragmentActivity host: the context is stored as home and activity stays
     * null.
     */
    public VehicleListAdapter(Context context, int resource,List<VehicleItem> data, boolean isfragment) {
        super(context, resource, data);
        this.resource = resource;
        home = (HomeFragmentActivity) context;
        
        selected = -1;
        selectedIndexs = new SparseArray<Boolean>();
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled view already carries its ViewHolder, so inflation and view lookups happen
		// only for new rows.
		if(convertView == null) {
			LayoutInflater inflater;
			
			if(home == null)
				inflater = activity.getLayoutInflater();
			else
				inflater = home.getLayoutInflater();
			
			convertView = inflater.inflate(resource, null);
			
			ViewHolder vh = new ViewHolder();
			vh.vName = (TextView) convertView.findViewById(R.id.textView1);
			vh.vAddress = (TextView) convertView.findViewById(R.id.textView2);
			vh.vCard = (TextView) convertView.findViewById(R.id.textView4);
	    	vh.vDate = (TextView) convertView.findViewById(R.id.textView3);
	    	vh.vExpired = (TextView) convertView.findViewById(R.id.textView6);
	    	vh.vSpeed = (TextView) convertView.findViewById(R.id.textView8);
	    	vh.vEngine = (TextView) convertView.findViewById(R.id.textView9);
	    	vh.vStatus = (TextView) convertView.findViewById(R.id.textView10);
	    	
	    	{
				// The literal is compared with itself, so this condition is always true and the
				// GPS status text is always hidden; every comparison of that literal with itself
				// in this method is likewise always true.
				vh.vStatus.setVisibility("cartrack.example offline".equalsIgnoreCase("cartrack.example offline")?View.GONE:View.VISIBLE);
	    	}
	    	
	    	vh.vLayoutUpdate = (LinearLayout) convertView.findViewById(R.id.layoutUpdate);
	    	vh.vLayoutProgress = (LinearLayout) convertView.findViewById(R.id.layoutProgress);
	    	vh.vLayoutInfo = (LinearLayout) convertView.findViewById(R.id.layoutInfo);
	    	vh.vRoot = (LinearLayout) convertView.findViewById(R.id.layoutVehicle);
	    	vh.vImageEngine = (ImageView) convertView.findViewById(R.id.imageView4);
	    	vh.vImageAlert = (ImageView) convertView.findViewById(R.id.imageView7);
	    	vh.vMasaLayananLabel = (TextView) convertView.findViewById(R.id.textView5);
	    	
	    	{
	    		vh.vOfflineFeature = (RelativeLayout) convertView.findViewById(R.id.offlinefeature);
	    		vh.vOfflineFeature.setVisibility("cartrack.example offline".equalsIgnoreCase("cartrack.example offline")?View.VISIBLE:View.GONE);
	    	}
	    	
	    	vh.vImageUpdate = (ImageView) convertView.findViewById(R.id.imageView5);
	    	vh.vImageCall = (ImageView) convertView.findViewById(R.id.imageView2);
	    	vh.vImageSetting = (ImageView) convertView.findViewById(R.id.imageView6);
	    	
	    	{
	    		vh.vFooter = (LinearLayout) convertView.findViewById(R.id.layoutVehicleInfo);
	    		// Sets the footer to 128 raw pixels, because LayoutParams height is in pixels, not
	    		// dp.
	    		if("cartrack.example offline".equalsIgnoreCase("cartrack.example offline")) {
	    			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) vh.vFooter.getLayoutParams();
	    			param.height = 128;
	    			vh.vFooter.setLayoutParams(param);
	    		}
	    	}
	    	
	    	vh.vAddressButton = (Button) convertView.findViewById(R.id.button1);
	    	
	    	convertView.setTag(vh);
		}
		
		VehicleItem item = getItem(position);
		ViewHolder vh = (ViewHolder) convertView.getTag();
		vh.vName.setText(item.name);
		{
			// Appends the plate number to the name, e.g. a name and a plate separated by one
			// space.
			if("cartrack.example offline".equalsIgnoreCase("cartrack.example offline"))
				vh.vName.setText(item.name + " " + item.nopol);
		}
		vh.vCard.setText(item.cardNo);
		vh.vExpired.setText(item.expired);
		{
			vh.vMasaLayananLabel.setVisibility("cartrack.example offline".equalsIgnoreCase("cartrack.example offline")?View.GONE:View.VISIBLE);
		}
		// Captured on each bind: the listeners are replaced every time the row is rebound, so a
		// recycled row's buttons act on the current item's card number.
		final String simcard = item.cardNo;
		vh.vImageUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Context c;
				
				if(activity == null)
					c = home;
				else
					c = activity;
				
				// sms reports whether the message could be sent; true shows the request-sent
				// notice and false shows the GSM-not-ready message.
				if(VehicleData.getInstance().sms(c, simcard, "*locate*")) {
					if(activity != null)
						activity.alert("Permintaan pembaruan lokasi kendaraan telah dikirim");
					else
						home.alert("Permintaan pembaruan lokasi kendaraan telah dikirim");
				}else {
					if(activity != null)
						activity.alert(Setting.GSM_NOT_READY_MESSAGE);
					else
						home.alert(Setting.GSM_NOT_READY_MESSAGE);
				}
				
			}
		});
		vh.vImageAlert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Context c;
				
				if(activity == null)
					c = home;
				else
					c = activity;
				
				Intent intent = new Intent(c, VehicleAlertActivity.class);
				intent.putExtra("simcard", simcard);
				c.startActivity(intent);
				
			}
		});
		vh.vImageCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks the SIM first, so no SMS or call is attempted when it is not ready.
				if(!VehicleData.getInstance().isSimCardReady(activity == null ? home : activity)) {
					
					if(activity == null)
						home.alert(Setting.GSM_NOT_READY_MESSAGE);
					else
						activity.alert(Setting.GSM_NOT_READY_MESSAGE);
					
					return;
				}
				
				Activity c;
				
				if(activity == null)
					c = home;
				else
					c = activity;
				
				// The result of sending the call-in command is not checked; the phone call is
				// posted to run 500 ms later on the view's message queue.
				VehicleData.getInstance().sms(c,simcard,"*callin*");

				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						Context ctx;
						
						if(activity == null)
							ctx = home;
						else
							ctx = activity;
						
						// ACTION_CALL dials directly and needs the CALL_PHONE permission; without
						// it startActivity throws SecurityException.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel: " + simcard));
						ctx.startActivity(intent);
					}
				}, 500);
			}
		});
		
		final String nopol = item.nopol;
		vh.vImageSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Context c;
				
				if(activity == null)
					c = home;
				else
					c = activity;
				
				Intent intent = new Intent(c, VehicleSettingActivity.class);
				intent.putExtra("nopol", nopol);
				
				Activity host;
				
				if(activity == null)
					host = home;
				else
					host = activity;
				
				// Starts the screen for a result on the host activity with request code 0, so that
				// activity's onActivityResult gets the outcome.
				host.startActivityForResult(intent,0);
				
			}
		});
		
		// Address text is visible only for rows with info or an expired service; the branch below
		// turns a hidden address into a prompt to use the position-update menu.
		vh.vAddress.setVisibility(item.info || item.isExpired?View.VISIBLE:View.GONE);
		
		{
			if("cartrack.example offline".equalsIgnoreCase("cartrack.example offline")) {
				
				if(vh.vAddress.getVisibility() == View.GONE) {
					vh.vAddress.setVisibility(View.VISIBLE);
					vh.vAddress.setText("Untuk meng-update info posisi kendaraan, pilih menu Update Posisi");
					
					vh.vAddressButton.setVisibility(View.GONE);
				}else {
					
					// With no resolved address, the row shows raw coordinates and a button that
					// fetches the address.
					if(item.address == null || item.address.length() == 0) {
						vh.vAddress.setText("Koordinat: " + item.latitude + ", " + item.longitude);
						
						vh.vAddressButton.setVisibility(View.VISIBLE);
						// The item is stored in the button tag and read back in onClick, so the
						// request uses whichever item the row holds when the button is clicked.
						vh.vAddressButton.setTag(item);
						vh.vAddressButton.setOnClickListener(new View.OnClickListener() {
							
							private HttpInterface callback = new HttpInterface() {
								
								@Override
								public void onResponse(String path, JSONObject resp) {
									
									try {
										
										// setAddress decides from the response whether stored data
										// changed; only then is the list redrawn, so every visible
										// row rebinds with the updated data.
										if(VehicleData.getInstance().setAddress(resp, activity))
											notifyDataSetChanged();
										
									}catch (JSONException e) {
										
									}
									
								}
							};
							
							@Override
							public void onClick(View v) {
								
								VehicleItem item = (VehicleItem) v.getTag();
								// Sends lat and lng as decimal strings to /getaddress, e.g. a
								// latitude of -6.2 becomes "-6.2".
								HttpEngine engine = activity != null ? new HttpEngine(activity, "/getaddress", callback) : new HttpEngine(home, "/getaddress", callback);
								engine.addParam("lat", Double.toString(item.latitude));
								engine.addParam("lng", Double.toString(item.longitude));
								engine.setProgressMessage("Tunggu sedang mengambil data alamat...");
								engine.setErrorCallback(new HttpErrorInterface() {
									
									@Override
									public void onError(String message) {
										if(activity != null)
											activity.alert("Gagal mengambil data alamat. Cek koneksi internet Anda.");
										else
											home.alert("Gagal mengambil data alamat. Cek koneksi internet Anda.");
									}
								});
								
								// Called last, so the parameters, progress message and error
								// callback are all in place before the request begins.
								engine.start();
								
							}
						});
						
					}else {
						vh.vAddress.setText(item.address + " (" + item.latitude + ", " + item.longitude + ")");
						
						vh.vAddressButton.setVisibility(View.GONE);
					}
				}
				
			}else {
				vh.vAddress.setText(item.isExpired?"Silahkan lakukan pembayaran":item.address);
				vh.vAddressButton.setVisibility(View.GONE);
			}
		}
		
		// The update and info panels follow item.info, and the progress panel follows
		// item.updating.
		vh.vLayoutUpdate.setVisibility(item.info?View.VISIBLE:View.GONE);
		vh.vLayoutProgress.setVisibility(item.updating?View.VISIBLE:View.GONE);
		vh.vLayoutInfo.setVisibility(item.info?View.VISIBLE:View.GONE);
		// The first comparison is false and the second is true, so the whole condition is false
		// and the engine icon and text are always hidden.
		vh.vImageEngine.setVisibility((!"cartrack.example offline".equalsIgnoreCase("motortrack.example") && !"cartrack.example offline".equalsIgnoreCase("cartrack.example offline"))?View.VISIBLE:View.GONE);
		vh.vEngine.setVisibility((!"cartrack.example offline".equalsIgnoreCase("motortrack.example") && !"cartrack.example offline".equalsIgnoreCase("cartrack.example offline"))?View.VISIBLE:View.GONE);
		vh.vDate.setText(item.date);
		
		String speed;
		// Uses the floating-point speed, so 42.5 shows as "42.5 km/jam" and a whole value of 40
		// shows as "40.0 km/jam".
		if("cartrack.example offline".equalsIgnoreCase("cartrack.example offline"))
			speed = Double.toString(item.fspeed);
		else
			speed = Integer.toString(item.speed);
		
		vh.vSpeed.setText(speed + " km/jam");
		vh.vEngine.setText(item.engine);
		vh.vStatus.setText("GPS: " + (item.status?"OK":"NO"));
		
		// Every branch sets the background, because a recycled row would otherwise keep the
		// highlight from the position it showed before.
		Boolean value = selectedIndexs.get(position);
		if(value != null) {
			vh.vRoot.setBackgroundColor(Color.parseColor("#aaaaff"));
		}else{
			
			if(selected == position)
				vh.vRoot.setBackgroundColor(Color.parseColor("#aaaaff"));
			else
				vh.vRoot.setBackgroundDrawable(null);
		}
		
		return convertView;
	}
}
