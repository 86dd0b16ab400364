/*
 * Shows the vehicle list screen and routes the user's actions on it to SMS commands, other screens
 * or HTTP requests. In the offline branch, initLayaout fills the shared VehicleData list from the
 * SQLite data source and builds the adapter from that list. The adapter holds two kinds of
 * selection: selected, a single row for the map, engine and payment screens, and selectedIndexs, a
 * set of rows toggled by long press for the SMS locate command. HTTP replies come back through
 * onResponse, keyed by request path. Results from launched screens come back through
 * onActivityResult, keyed by FinishType ordinal. Most handlers use adapter, so initLayaout must
 * have created it first.
 */
package com.melrotor.lacakmobil;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrotor.lacakmobiloffline.R;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends BaseActivity implements HttpInterface,
        AdapterView.OnItemLongClickListener, View.OnClickListener, AdapterView.OnItemClickListener,
        ActionBar.OnNavigationListener
{
    // Application name; this build is the offline variant.
    private static final String APP_NAME = "tracker.example offline";

    /**
     * Built in initLayaout from vdata.getData(). It stays null if initLayaout returns early at the
     * session check. selected holds the one row used for the "vIndex" extra, and onBackPressed
     * resets it to -1. selectedIndexs maps row positions toggled by long press.
     */
    private VehicleListAdapter adapter;
    /**
     * Set by the first back press when no row is selected, so the second press finishes the
     * activity. onPause clears it, so both presses must happen within one visit to the screen.
     */
    private boolean isquit;

    protected int getLayout()
    {
        return R.layout.vehiclelist_layout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // APP_NAME is a fixed constant equal to the compared name, so the offline menu resource is
        // inflated.
        if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
            getMenuInflater().inflate(R.menu.main_offline, menu);
        else
            getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Sends the "*locate*" SMS through VehicleData.sms to each target vehicle's cardNo. With
     * exactly one vehicle, that vehicle is the target and no selection is needed. With several
     * vehicles, only long-pressed rows are targets; for example, a list of 3 with keys {0, 2}
     * selected sends two messages, to items 0 and 2. An empty list does nothing.
     */
    private void updateLocate()
    {
        VehicleData vdata = VehicleData.getInstance();
        List<VehicleItem> list = vdata.getData();
        if (list.size() > 0)
        {
            VehicleItem vitem = null;
            boolean send = false;
            if (list.size() == 1)
            {
                vitem = list.get(0);
                send = vdata.sms(this, vitem.cardNo, "*locate*");
                if (send)
                {
                    alert("Permintaan pembaruan lokasi kendaraan telah dikirim");
                } else
                {
                    alert(Setting.GSM_NOT_READY_MESSAGE);
                }
            } else
            {
                SparseArray<Boolean> selecteds = adapter.selectedIndexs;
                if (selecteds.size() > 0)
                {
                    boolean ok = false;
                    for (int i = 0; i < selecteds.size(); i++)
                    {
                        // keyAt returns the row position stored by onItemLongClick. The bounds
                        // check skips a stored position that is no longer inside the current list.
                        int key = selecteds.keyAt(i);
                        if (key >= 0 && key < list.size())
                        {
                            vitem = list.get(key);
                            ok = vdata.sms(this, vitem.cardNo, "*locate*");
                        }
                    }
                    if (ok)
                    {
                        alert("Permintaan pembaruan lokasi kendaraan telah dikirim");
                    } else
                    {
                        alert(Setting.GSM_NOT_READY_MESSAGE);
                    }
                } else
                {
                    // With several vehicles and no selection, only this prompt is shown and no SMS
                    // is sent.
                    alert("Untuk memilih kendaraan tertentu yang akan diupdate posisinya, silahkan tekan lama pada kendaraan tersebut. Apakah Anda yakin ingin mengupdate semua posisi kendaraan?");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_setting:
                showSetting();
                break;

            case R.id.action_payment:
                showPaymentInfo();
                break;

            // Logging out empties the saved ".login" file, the shared vehicle list and the session
            // user before LoginActivity is started.
            case R.id.change_account:
                saveToFile(".login", "");
                VehicleData vdata = VehicleData.getInstance();
                vdata.getData().clear();
                Session session = Session.getInstance();
                session.setData(null);

                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
                finish();
                // Calling super skips this class's own onBackPressed, so the double-press exit and
                // selection-clearing logic is not run here.
                super.onBackPressed();
                break;

            case R.id.action_update:
                updateLocate();
                break;
        }
        return true;
    }

    /**
     * Every launched screen uses request code 0, so onActivityResult tells them apart only by
     * resultCode.
     */
    private void showSetting()
    {
        LoginActivity.stopInfo = true;
        Intent i = new Intent(this, SettingActivity.class);
        startActivityForResult(i, 0);
    }

    private void showPaymentInfo()
    {
        LoginActivity.stopInfo = true;
        Intent i = new Intent(this, PaymentInfoActivity.class);
        startActivityForResult(i, 0);
    }

    /**
     * Lists every broadcast receiver registered for SMS_RECEIVED and builds one "Receiver: name,
     * priority=n" line per receiver. It posts that text as "param" to "/debug", and the reply is
     * ignored. If no receivers match, an empty param is sent. initLayaout calls it first, on every
     * setup.
     */
    public static void receiverPriority(Activity activity)
    {
        Intent smsRecvIntent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        List<ResolveInfo> lResolve = activity.getPackageManager().queryBroadcastReceivers(smsRecvIntent, 0);
        String param = "";
        for (ResolveInfo resolve : lResolve)
        {
            param += "Receiver: "+resolve.activityInfo.name+", priority="+resolve.priority+"\n";
        }
        // Unlike the other requests, this HttpEngine is created without an activity and without a
        // progress message.
        HttpEngine he = new HttpEngine("/debug", new HttpInterface() {
            @Override
            public void onResponse(final String path, JSONObject jo) {
            }
        });
        he.addParam("param", param);
        he.start();
    }

    @Override
    protected void initLayaout()
    {
        receiverPriority(this);
        isquit = false;

        Session session = Session.getInstance();
        UserData user = session.getData();
        if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
        {
            // The offline branch overwrites the session user with fixed values. The id check is
            // therefore skipped, and type 2 sends setup down the single-user title path.
            user.id = 1;
            user.name = "offline";
            user.type = 2;
        }
        else
        {
            // An id of 0 means there is no session. Returning here leaves adapter null, so later
            // handlers that use it must not run.
            if (user.id == 0)
            {
                alert("Sesi sudah habis. Silahkan login kembali", DialogAction.Finish);
                return;
            }
        }
        // Type 2 gets a plain title. Any other type gets an ActionBar dropdown of the ListUser
        // entries.
        if (user.type == 2)
        {
            if (user.login != null)
            {
                if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
                    setTitle("List Kendaraan");
                else
                    setTitle((user.login.equalsIgnoreCase("lacakmobil")?"Demo":user.name) + ": List Kendaraan");
            }
        } else
        {
            List<String> alist = new LinkedList<String>();
            ListUser lu = ListUser.getInstance();
            for (int i = 0; i < lu.getData().size(); i++)
            {
                UserData data = lu.getData().get(i);
                // Entries are added in ListUser order, so a dropdown position equals the ListUser
                // index that onNavigationItemSelected reads. An entry shows its login when its
                // name is empty.
                alist.add(data.name.length()==0 ? data.login : data.name);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                                    android.R.layout.simple_spinner_dropdown_item, alist);

            ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            // Set action bar list mode navigation callback from current activity.
            actionBar.setListNavigationCallbacks(adapter, this);

            // Set action bar title.
            setTitle(null);
        }

        RelativeLayout layoutFeature = (RelativeLayout) findViewById(R.id.layoutFeature);
        layoutFeature.setVisibility(View.GONE);

        ListView listView1 = (ListView) findViewById(R.id.listView1);
        VehicleData vdata = VehicleData.getInstance();

        if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
        {
            // The database contents replace the shared vehicle list before the adapter is built
            // over it.
            vdata.setData(MySQLiteDataSource.getInstance(this).getDatabase());
            vdata.updateLocation(this);
            vdata.updateBySMS(this);

            // The password is written to the ".password" file only when VehicleData reports one.
            if(vdata.getPassword() != null)
                saveToFile(".password", vdata.getPassword());
        }
        // The row layout is vehicle_layout, and the rows come from the current VehicleData list.
        adapter = new VehicleListAdapter(this, R.layout.vehicle_layout, vdata.getData());

        listView1.setAdapter(this.adapter);
        listView1.setOnItemLongClickListener(this);
        listView1.setOnItemClickListener(this);

        ImageView image_map = (ImageView)findViewById(R.id.image_map);
        image_map.setOnClickListener(this);

        ImageView image_startengine = (ImageView)findViewById(R.id.image_startengine);
        image_startengine.setOnClickListener(this);

        ImageView image_stopengine = (ImageView)findViewById(R.id.image_stopengine);
        image_stopengine.setOnClickListener(this);

        ImageView image_payment = (ImageView)findViewById(R.id.image_payment);
        image_payment.setOnClickListener(this);

        TextView textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setText("");

        if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
        {
            textView1.setVisibility(View.GONE);
        }

        // The long-press hint appears only while ".guide" is empty and at least one vehicle
        // exists. onItemLongClick writes "1" to ".guide", so the hint stops after the first long
        // press.
        if(loadFromFile(".guide").length() == 0)
            if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
                if(VehicleData.getInstance().getData().size() > 0)
                    Toast.makeText(this,
                       "Untuk memilih kendaraan, tekan lama pada kendaraan yang diinginkan", Toast.LENGTH_LONG)
                        .show();

        if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
        {
            // With no vehicles stored, a welcome alert with the Add action is shown.
            if(VehicleData.getInstance().getData().size() == 0)
            {
                String text = "Terima kasih Anda telah memasang aplikasi tracker.example v Offline di perangkat Android Anda.\n\n"+
                        "Untuk dapat menggunakan aplikasi ini, sebelumnya Anda harus memasukkan data perangkat GPS Tracker pada kendaraan Anda sehingga Anda dapat memonitor/memantau kendaraan Anda melalui aplikasi ini.\n\n"+
                        "Untuk pemasangan GPS Tracker, silahkan hubungi:\n\nwww.tracker.example\nTelp (021) 5550 0100\nWhatsApp 0800 0000 0000\n"+
                        "PIN BB 00AA00AA";
                alert(text, DialogAction.Add);
            }
            vdata.updateAddress(this, this);
        }
        else
        {
            final VehicleListActivity activity = this;
            // Posting to the list view's queue starts GPSLastInfoService on the UI thread after
            // initLayaout has returned.
            listView1.post(new Runnable() {
                @Override
                public void run() {
                    Intent service = new Intent(activity, GPSLastInfoService.class);
                    activity.startService(service);
                }
            });
        }
    }

    @Override
    protected  void onResume()
    {
        super.onResume();
        // Redraws the rows from the current vehicle data each time the screen comes back to the
        // foreground, for example after returning from an add or map screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(final String path, final JSONObject jo)
    {
        // Paths are matched ignoring case. For "/getbackup", an empty "vehicles" array opens
        // AddVehicleActivity. Otherwise each entry becomes a VehicleItem that is added both to the
        // shared list and to the database. A JSONException stops the loop at the failing entry,
        // and entries already processed stay added.
        if (path.equalsIgnoreCase("/getbackup")) {
            try {
                JSONArray vehicles = jo.getJSONArray("vehicles");
                if (vehicles.length() == 0) {
                    Intent i = new Intent(this, AddVehicleActivity.class);
                    startActivityForResult(i, 0);
                } else {
                    for (int j = 0; j < vehicles.length(); j++) {
                        JSONObject vjo = vehicles.getJSONObject(j);

                        VehicleItem vitem = new VehicleItem();
                        vitem.cardNo = vjo.getString("sim");
                        vitem.nopol = vjo.getString("nopol");
                        vitem.name = vjo.getString("name");
                        // Restored vehicles always start as not expired, with status true.
                        vitem.isExpired = false;
                        vitem.status = true;
                        vitem.ownerLogin = vjo.getString("owner");

                        VehicleData.getInstance().getData().add(vitem);
                        MySQLiteDataSource ds = MySQLiteDataSource.getInstance(this);
                        ds.addVehicle(vitem);

                        // adapter can be null if initLayaout returned at the session check.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (path.equalsIgnoreCase("/getaddress")) {

            try {
                // The list is redrawn only when setAddress returns true.
                if (VehicleData.getInstance().setAddress(jo, this))
                    adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (path.equalsIgnoreCase("/vehicles")) {

            // Replaces the whole list for the user chosen in the dropdown. The shared list and the
            // adapter are both cleared, the list is refilled from the JSON, and each item is
            // re-added to the adapter. GPSLastInfoService is then started again.
            VehicleData vdata = VehicleData.getInstance();
            vdata.getData().clear();
            adapter.clear();
            vdata.setData(jo);
            for(int i=0;i<vdata.getData().size();i++)
            {
                adapter.add(vdata.getData().get(i));
            }
            adapter.notifyDataSetChanged();

            Intent service = new Intent(this, GPSLastInfoService.class);
            startService(service);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // In the offline branch, a long press toggles the row in selectedIndexs: an absent key is
        // put as true, and a present key is removed. Pressing row 2 twice therefore leaves it
        // unselected. Otherwise the long press acts like a tap.
        if(APP_NAME.equalsIgnoreCase("tracker.example offline"))
        {
            saveToFile(".guide", "1");

            SparseArray<Boolean> selecteds = adapter.selectedIndexs;

            Boolean value = selecteds.get(position);
            if (value == null)
                selecteds.put(position, true);
            else
                selecteds.remove(position);
            adapter.notifyDataSetChanged();
        }
        else
            onItemClick(parent, view, position, id);

        // Returning true consumes the long press, so onItemClick is not also delivered for it.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.image_map:
                showMap();
                break;

            case R.id.image_startengine:
                showResumeEngine();
                break;

            case R.id.image_stopengine:
                showCutOffEngine();
                break;

            case R.id.image_payment:
                showPaymentConfirmation();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap sets the single selection and opens the map, whatever long-press selection exists.
        adapter.selected = position;
        showMap();
    }

    private void showPaymentConfirmation()
    {
        LoginActivity.stopInfo = true;
        Intent i = new Intent(this, PaymentConfirmationActivity.class);
        // The "vIndex" extra carries adapter.selected, which can be -1 after onBackPressed has
        // cleared it.
        i.putExtra("vIndex", adapter.selected);
        startActivityForResult(i, 0);
    }

    private void showMap() {
        Intent i = new Intent(this, MapActivity.class);
        i.putExtra("vIndex", adapter.selected);
        startActivityForResult(i, 0);
    }

    private void showResumeEngine() {
        LoginActivity.stopInfo = true;
        Intent i = new Intent(this, ResumeEngineActivity.class);
        i.putExtra("vIndex", adapter.selected);
        startActivityForResult(i, 0);
    }

    private void showCutOffEngine() {
        LoginActivity.stopInfo = true;
        Intent i = new Intent(this, CutOffEngineActivity.class);
        i.putExtra("vIndex", adapter.selected);
        startActivityForResult(i, 0);
    }

    /**
     * Reached only from onActivityResult when a screen finishes with FinishType.Navigation.
     */
    private void showNavigation() {
        Intent i = new Intent(this, NavigationActivity.class);
        i.putExtra("vIndex", adapter.selected);
        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is compared with FinishType ordinals. For SavePhone, the number saved to
        // ".phoneno" is used to fetch the backup. For Map and Navigation, the returned "selected"
        // extra replaces the selection and falls back to the current selection when the extra is
        // absent. For Add, the list is only redrawn.
        if(resultCode == FinishType.SavePhone.ordinal())
        {
            String no = loadFromFile(".phoneno");
            loadBackup(no);
        }
        else if(resultCode == FinishType.Map.ordinal())
        {
            int selected = data.getIntExtra("selected", adapter.selected);
            adapter.selected = selected;
            showMap();
        }
        else if(resultCode == FinishType.Navigation.ordinal())
        {
            int selected = data.getIntExtra("selected", adapter.selected);
            adapter.selected = selected;
            showNavigation();
        }
        else if(resultCode == FinishType.Add.ordinal())
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed()
    {
        // When a row is selected, the first back press clears the selection, hides the feature
        // panel and resets the list margins to 0. Only with no selection does the double-press
        // exit apply.
        if(adapter.selected >= 0)
        {
            loadFromFile(".guide");
            RelativeLayout layoutFeature = (RelativeLayout) findViewById(R.id.layoutFeature);
            layoutFeature.setVisibility(View.GONE);
            adapter.selected = -1;
            adapter.notifyDataSetChanged();
            ListView listView1 = (ListView) findViewById(R.id.listView1);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)listView1.getLayoutParams();
            mlp.setMargins(0, 0, 0, 0);
            listView1.setLayoutParams(mlp);
        }
        else
        {
            if(isquit)
            {
                finish();
            }
            else
            {
                Toast.makeText(this, "Tekan sekali lagi untuk keluar dari aplikasi", Toast.LENGTH_LONG).show();
                isquit = true;
            }
        }
    }

    @Override
    protected void  onPause ()
    {
        super.onPause();
        isquit = false;
    }

    @Override
    protected void update(Message msg) {
        if(msg.what ==  MessageType.VehicleUpdating.ordinal())
        {
            Calendar calendar = Calendar.getInstance();
            String dateString = String.format("%02d:%02d:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            );
            TextView textView1 = (TextView) findViewById(R.id.textView1);
            textView1.setText("Pengecekan terakhir " + dateString);
            adapter.notifyDataSetChanged();
        }
        else if(msg.what == MessageType.VehicleUpdate.ordinal())
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * itemPosition indexes ListUser directly, matching the order the dropdown was built in. It
     * requests "/vehicles" with s set to that user's id, and the reply is handled by the
     * "/vehicles" branch of onResponse.
     */
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        ListUser lu = ListUser.getInstance();
        UserData user = lu.getData().get(itemPosition);
        HttpEngine httpEngine = new HttpEngine(this, "/vehicles", this);
        httpEngine.addParam("s", Integer.toString(user.id));
        httpEngine.setProgressMessage("Tunggu sedang mengambil data kendaraan...");

        httpEngine.start();
        return false;
    }

    @Override
    protected void addVehicle()
    {
        String no = loadFromFile(".phoneno");

        if(no.length() == 0)
        {
            TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            no = tMgr.getLine1Number();
        }
        if(no == null ||no.length() == 0)
        {
            Intent i = new Intent(this, PhoneNoActivity.class);
            startActivityForResult(i, 0);
        }
        else
        {
            loadBackup(no);
        }
    }

    /**
     * Requests "/getbackup" with o set to the phone number, and the reply goes to onResponse. On
     * error, the alert offers two choices: retry, which calls loadBackup again with the same
     * number, or add, which opens AddVehicleActivity.
     */
    private void loadBackup(final String no)
    {
        HttpEngine he = new HttpEngine(this, "/getbackup", this);
        he.setProgressMessage("Tunggu sedang mengambil data kendaraan dari server");
        he.addParam("o", no);
        he.setErrorCallback(new HttpErrorInterface() {
            @Override
            public void onError(final String error)
            {
                alert("Gagal mengunduh data kendaraan untuk no hp "+no+".\nCek koneksi internet Anda.","Coba Lagi", "Registrasi GPS Tracker", DialogAction.Retry, DialogAction.Add,
                    new AlertInterface() {
                        @Override
                        public void onDismiss(DialogAction action)
                        {
                            switch (action) {
                                case Retry:
                                    loadBackup(no);
                                    break;
                                case Add:
                                    Intent i = new Intent(VehicleListActivity.this, AddVehicleActivity.class);
                                    startActivityForResult(i, 0);
                                    break;
                            }
                        }
                    }
                );
            }
        });
        he.start();
    }
}
