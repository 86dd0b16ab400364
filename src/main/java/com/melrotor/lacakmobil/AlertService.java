/*
 * Runs as a sticky background service that polls the server for alerts. The first start creates a
 * TimerReceiver and sets its alarm. A start carrying the restarttimer extra cancels that alarm and
 * sets a new one. Any other start makes one HTTP request: /paymentapproval for session type 4,
 * otherwise /gcmread with the stored session id. onResponse turns payment confirmations into a
 * refreshed PaymentConfirmationList plus a ConfirmationCheck message to whichever screen has a
 * handler, and turns alerts and chat messages into notifications. Per-type notification, tone and
 * vibration choices are read from small files in the app's private storage.
 */
package com.melrotor.lacakmobil;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.melrotor.lacakmobiloffline.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends Service implements HttpInterface {
    private NotificationManager notificationManager;
    private TimerReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY asks the system to recreate the service if it is killed, so polling can
        // resume.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (receiver == null) {
            receiver = new TimerReceiver();
            receiver.setAlarm(this);
        } else if (intent.hasExtra("restarttimer") && intent.getBooleanExtra("restarttimer", false)) {
            receiver.cancelAlarm(getApplicationContext());
            receiver = new TimerReceiver();
            receiver.setAlarm(this);
        } else {
            String sessiontype = loadFromFile(".sessiontype");
            if (sessiontype.length() > 0 && sessiontype.equalsIgnoreCase("4")) {
                HttpEngine engine = new HttpEngine("/paymentapproval", this);
                engine.start();
            } else {
                String sessionid = loadFromFile(".session");
                // Without a stored session id, a non-payment session makes no request at all.
                if (sessionid.length() == 0) {
                    return;
                }
                HttpEngine engine = new HttpEngine("/gcmread", this);
                engine.addParam("u", sessionid);
                engine.start();
            }
        }
    }

    /**
     * Reads the file with a single read into a 1024-byte buffer. A missing file, an empty one, any
     * I/O error, or a read that fills all 1024 bytes gives an empty string, so only contents under
     * 1024 bytes are returned, decoded with the platform default charset.
     */
    private String loadFromFile(String filename) {
        String result = "";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return result;
        }
        try {
            byte[] buf = new byte[1024];
            FileInputStream fis = openFileInput(filename);

            int size = fis.read(buf);
            fis.close();
            if (size <= 0)
                return result;
            if (size < 1024) {
                result = new String(buf, 0, size);
            }
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } catch (StringIndexOutOfBoundsException sioe) {}
        return result;
    }

    /**
     * Types 1 to 4 have their own setting and tone files; any other type keeps the defaults:
     * shown, with tone, no vibration.
     */
    private void sendNotification(int notifyID, int type, int vid, String msg) {
        boolean isnotify = true;
        boolean istone = true, isvibrate = false;
        String setting = "";
        switch (type) {
            case 1:
                setting = loadFromFile("setting.geofence");
                break;
            case 2:
                setting = loadFromFile("setting.maxpark");
                break;
            case 3:
                setting = loadFromFile("setting.maxspeed");
                break;
            case 4:
                setting = loadFromFile("setting.expired");
                break;
        }
        // setting format: notify;tone;vibrate
        if (setting.length() > 0) {
            // Example: "1;0;1" posts the notification without sound but vibrates, "0" returns
            // before anything is posted, and "1" keeps the default tone and no vibration.
            String[] settings = setting.split(";");
            if (settings[0].length() > 0) {
                isnotify = Integer.parseInt(settings[0]) != 0;
            }
            // Muting a type stops here, before the notification manager is touched.
            if (!isnotify)
                return;
            if (settings.length > 1 && settings[1].length() > 0) {
                istone = Integer.parseInt(settings[1]) != 0;
            }
            if (settings.length > 2 && settings[2].length() > 0) {
                isvibrate = Integer.parseInt(settings[2]) != 0;
            }
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, PendingActivity.class);
        intent.putExtra("vid", vid);
        intent.putExtra("type", type);
        // The notification id is the request code, so each vehicle and type keeps its own
        // PendingIntent with its own vid and type extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getTitle(type);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_lacakmobil)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        // Payment reminders (type 4) stay in the shade after they are tapped; all other types are
        // removed on tap.
        mBuilder.setAutoCancel(type != 4);
        if (istone) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String path = "";
            switch (type) {
                case 1:
                    path = loadFromFile("setting.geofence.tone");
                    break;
                case 2:
                    path = loadFromFile("setting.maxpark.tone");
                    break;
                case 3:
                    path = loadFromFile("setting.maxspeed.tone");
                    break;
                case 4:
                    path = loadFromFile("setting.expired.tone");
                    break;
            }
            // A tone file holds a URI string for the sound; with none, the default notification
            // sound is used.
            if (path.length() > 0) {
                defaultSoundUri = Uri.parse(path);
            }
            mBuilder.setSound(defaultSoundUri);
        }
        if (isvibrate) {
            // Vibration happens directly through the Vibrator for one second when the notification
            // is posted, not as part of the notification itself.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000L);
        }

        notificationManager.notify(notifyID, mBuilder.build());
    }

    @Override
    public void onResponse(String path, JSONObject json) {
        if (path.equalsIgnoreCase("/paymentapproval")) {
            try {
                PaymentConfirmationList.getInstance().clear();
                // The list was cleared first, so it holds only this reply's confirmations; a JSON
                // error partway through leaves it partly filled and sends no message.
                JSONArray arr = json.getJSONArray("confirm");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    PaymentConfirmation confirmation = new PaymentConfirmation();
                    confirmation.login = obj.getString("payment_confirmation_login");
                    confirmation.expired = obj.getInt("payment_confirmation_date");
                    PaymentConfirmationList.getInstance().add(confirmation);
                }
                // ConfirmationCheck is the message AccountingActivity's update handler reacts to
                // by rebuilding its list.
                Message message = new Message();
                message.what = MessageType.ConfirmationCheck.ordinal();
                send(message);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (path.equalsIgnoreCase("/gcmread")) {
            try {
                JSONArray arr = json.getJSONArray("alert");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    // With vehicle 37 and type 2, the notification id below is 37 * 10 + 2 = 372.
                    int vid = object.getInt("alert_vehicle");
                    int type = object.getInt("alert_type");
                    String content = object.getString("alert_content");
                    // The id vid * 10 + type makes a new alert replace the last one for that
                    // vehicle and type only.
                    sendNotification(vid * 10 + type, type, vid, content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Chats are parsed in their own try block, so a reply missing the alert array still
            // delivers its chat messages.
            try {
                JSONArray arr = json.getJSONArray("chat");
                for (int i = 0; i < arr.length(); i++) {
                    String message = arr.getString(i);
                    sendNotification(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers to only the first handler found, checked in the order home screen, current
     * BaseActivity, map screen; when none exists the message is dropped.
     */
    private void send(Message message) {
        if (HomeFragmentActivity.handler != null) {
            HomeFragmentActivity.handler.sendMessage(message);
        } else if (BaseActivity.currenct != null && BaseActivity.currenct.handler != null) {
            BaseActivity.currenct.handler.sendMessage(message);
        } else if (MapActivity.instance != null && MapActivity.instance.handler != null) {
            MapActivity.instance.handler.sendMessage(message);
        }
    }

    /**
     * Types 2, 3 and 4 have their own titles; type 1 and any unknown type get the geofence title.
     */
    private String getTitle(int type) {
        String s;
        switch (type) {
            case 2:
                s = "Pengingat Parkir";
                break;
            case 3:
                s = "Pengingat Kecepatan";
                break;
            case 4:
                s = "Pengingat Pembayaran Abodemen";
                break;
            default:
                s = "Pengingat Geofence";
                break;
        }
        return s;
    }

    /**
     * Chat notifications ignore the per-type settings, always use the default sound and carry no
     * tap action.
     */
    private void sendNotification(String msg) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_lacakmobil)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(defaultSoundUri);

        // The fixed id means each chat notification replaces the previous one, so of several chats
        // in one reply only the last stays visible.
        notificationManager.notify(135020, mBuilder.build());
    }

}
