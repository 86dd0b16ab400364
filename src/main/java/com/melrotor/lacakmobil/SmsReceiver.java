/*
 * Groups the parts of a received SMS batch by sender and gives each group, with its first part's
 * timestamp, to VehicleData's parsers until one accepts it, then aborts the broadcast. A position
 * update notifies each open screen through its handler and starts an address lookup with this
 * receiver as callback, so the reply arrives later in onResponse. That reply updates the address
 * of vehicles at the returned coordinates and notifies the screens again. An accepted password is
 * written through the first open screen's saveToFile.
 */
package com.melrotor.lacakmobil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming SMS. Consecutive parts from one sender are joined into one body, then offered
 * to the VehicleData parsers in order: position, password, alert, geofence, notice. It also handles the
 * address lookup reply.
 */
public class SmsReceiver extends BroadcastReceiver implements HttpInterface {
	/**
	 * Kept from the last onReceive so that onResponse, which runs after the lookup returns, can
	 * pass a context to setAddress.
	 */
	private Context context = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
	        Bundle bundle = intent.getExtras();           
	        if (bundle != null) { 
	        	Object[] pdus = (Object[]) bundle.get("pdus");
	        	SmsMessage[] msgs = new SmsMessage[pdus.length];
	         
	        	// Parts from one sender are joined until the sender changes. For parts A1 and A2
	        	// from X, then B1 from Y, X's body "A1A2" is handled when B1 arrives, and Y's body
	        	// "B1" is handled after the loop.
	        	String lastfrom = "";
	        	long date = 0;
	        	String body = "";
	        	for (int i=0; i<msgs.length; i++){
	        		msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);        
	            
	        		String from = msgs[i].getOriginatingAddress(); 
	        		
                    // Any part whose sender matches a vehicle's card number in international form
                    // aborts the broadcast, even if no parser later accepts the text.
                    for (int j=0; j<VehicleData.getInstance().getData().size(); j++) {
                        VehicleItem item = VehicleData.getInstance().getData().get(j);
                        if (from.equalsIgnoreCase(VehicleData.international(item.cardNo))) {
                            abortBroadcast();
                        }
                    }

	        		if (lastfrom.length() == 0) {
	        			body = msgs[i].getMessageBody();
	        			// The group keeps the timestamp of its first part; later parts only add
	        			// text.
	        			date = msgs[i].getTimestampMillis();
	        			lastfrom = from;
	        		} else if (lastfrom.equalsIgnoreCase(from)) {
	        			body += msgs[i].getMessageBody();
	        		} else {
	        			// Parsers are tried in this order and the first that returns true wins, so
	        			// a body goes to at most one of them.
	        			if (VehicleData.getInstance().updateBySMS(lastfrom, date, body, context)) {
		           			 abortBroadcast();

		           			 // Only a sender that is a known vehicle gets screen updates and an
		           			 // address request; -1 means no match.
		           			 int idx = VehicleData.getInstance().getIndexByCardNo(lastfrom);
		           			 if (idx != -1) {
		           				sendMessage(idx);
		           				VehicleData.getInstance().updateAddress(this, context);
		           			 }
		           		 } else if (VehicleData.getInstance().getIndexByCardNo(lastfrom) != -1 && VehicleData.getInstance().updatePasswordBySMS(body)) {
		           			 abortBroadcast();
		           			 
		           			 if (VehicleData.getInstance().getPassword() != null)
		           				 saveToFile(".password", VehicleData.getInstance().getPassword());
		           		 } else if (VehicleData.getInstance().updateAlertBySMS(lastfrom, date, body, context)) {
	       					 abortBroadcast();	   
	           			 } else if (VehicleData.getInstance().updateGeofencetBySMS(lastfrom, date, body, context)) {
	       					 abortBroadcast();
	           			 } else if (VehicleData.getInstance().updateNoticeAlert(lastfrom, date, body, context)) {
	       					 abortBroadcast();
	           			 }
	        			lastfrom = from;
	        			body = msgs[i].getMessageBody();
	        			date = msgs[i].getTimestampMillis();
	        		}
	        	 	        	 
	            }
	        	
	        	// Handles the group still open after the loop, which is the only group when every
	        	// part came from one sender.
	        	if (VehicleData.getInstance().updateBySMS(lastfrom, date, body, context)) {
         			 abortBroadcast();
         			 
         			 int idx = VehicleData.getInstance().getIndexByCardNo(lastfrom);
         			 if (idx != -1) {
         				sendMessage(idx);
         				VehicleData.getInstance().updateAddress(this, context);
         			 }
         			 return;
         		 }
	        	if (VehicleData.getInstance().getIndexByCardNo(lastfrom) != -1 && VehicleData.getInstance().updatePasswordBySMS(body)) {
         			 abortBroadcast();
         			 
         			 // When the parser accepts a body but no password is set, the checks go on to
         			 // the alert, geofence and notice parsers.
         			 if (VehicleData.getInstance().getPassword() != null) {
         				 saveToFile(".password", VehicleData.getInstance().getPassword());
         				 return;
         			 }
         		 }
	        	if (VehicleData.getInstance().updateAlertBySMS(lastfrom, date, body, context)) {
 					 abortBroadcast();
 					 return;
         		 }
	        	if (VehicleData.getInstance().updateGeofencetBySMS(lastfrom, date, body, context)) {
 					 abortBroadcast();
 					 return;
         		 }
	        	if (VehicleData.getInstance().updateNoticeAlert(lastfrom, date, body, context)) {
 					 abortBroadcast();
         		 }
	        	
	         }
		}	
	}
    /**
     * Only the first open screen in this order writes the file; when none is open, nothing is
     * saved.
     */
    private void saveToFile(String filename, String data) {
        if (HomeFragmentActivity.instance != null) {
            HomeFragmentActivity.instance.saveToFile(filename, data);
        } else if (BaseActivity.currenct != null) {
            BaseActivity.currenct.saveToFile(filename, data);
        } else if (MapActivity.instance != null) {
            MapActivity.instance.saveToFile(filename, data);
        }

    }
	
	/**
	 * Each screen's handler gets its own Message, because one Message cannot sit in two queues;
	 * arg1 carries the vehicle index.
	 */
	private void sendMessage(int idx) {
		if (HomeFragmentActivity.handler != null) {
			Message msg = new Message();
			msg.what = MessageType.VehicleUpdate.ordinal();
			msg.arg1 = idx;
			
			HomeFragmentActivity.handler.sendMessage(msg);
		}
		
		if (BaseActivity.currenct != null) {
			if (BaseActivity.currenct.handler != null) {
				Message msg = new Message();
				msg.what = MessageType.VehicleUpdate.ordinal();
				msg.arg1 = idx;
			
				BaseActivity.currenct.handler.sendMessage(msg);
			}
		}
		
		if (MapActivity.instance != null) {
			if (MapActivity.instance.handler != null) {
				Message msg = new Message();
				msg.what = MessageType.VehicleUpdate.ordinal();
				msg.arg1 = idx;
			
				MapActivity.instance.handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onResponse(String path, JSONObject obj) {
		try {
			// Only the address lookup reply is handled; other paths and an empty address are
			// ignored.
			if (path.equalsIgnoreCase("/getaddress")) {
				String address = obj.getString("address");
				if (address.length() != 0) {
					double latitude = obj.getDouble("lat");
					double longitude = obj.getDouble("lng");
				
					List<VehicleItem> data = VehicleData.getInstance().getData();
					for (int i=0; i<data.size(); i++) {
						VehicleItem item = data.get(i);
						// Vehicles are matched by exact equality of stored and returned
						// coordinates, and only a changed address is saved and sent to the
						// screens.
						if (item.latitude == latitude && item.longitude == longitude) {
							if (!item.address.equalsIgnoreCase(address)) {
								item.setAddress(latitude, longitude, address, context);
								sendMessage(i);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
