/*
 * Lets the user set the polling interval and the sendsms flag, both kept in files through
 * loadFromFile and saveToFile. The switch is saved the moment it changes. The interval is only
 * checked and saved when back is pressed, which is also the only way this screen closes itself. A
 * changed interval restarts AlertService's timer.
 */
package com.melrotor.lacakmobil;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.melrotor.lacakmobiloffline.R;

public class AppSettingActivity extends BaseActivity {
    /**
     * The interval as loaded when the screen opened, compared later to decide whether the timer
     * must restart.
     */
    private int interval;

    @Override
    protected int getLayout() {
        return R.layout.appsetting_layout;
    }

    @Override
    protected void initLayaout() {
        final Session session = Session.getInstance();

        String sinterval = loadFromFile("interval");
        interval = sinterval.length() == 0 ? Setting.REFRESH_TIME : Integer.parseInt(sinterval);
        final EditText fieldInterval = (EditText)findViewById(R.id.fieldInterval);
        fieldInterval.setText(Integer.toString(interval));

        View textView1 = findViewById(R.id.textView1);
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch switch1 = (Switch) findViewById(R.id.switch1);
                // Tapping the label flips the switch; setChecked also fires the change listener
                // below, so the same value gets written twice.
                switch1.setChecked(!switch1.isChecked());
                saveToFile("sendsms", switch1.isChecked() ? "1" : "0");
            }
        });
        String ssendsms = loadFromFile("sendsms");
        Switch switch1 = (Switch) findViewById(R.id.switch1);
        // A missing sendsms file counts as on; this runs before the listener is attached, so
        // loading writes nothing.
        switch1.setChecked(ssendsms.length() == 0 ? true : ssendsms.equalsIgnoreCase("1"));
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveToFile("sendsms", isChecked ? "1" : "0");
            }
        });

        // The interval field is read-only for the login named lacakmobil.
        fieldInterval.setEnabled(!"lacakmobil".equalsIgnoreCase(session.getData().login));
        fieldInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void update(Message msg) {

    }

    @Override
    public void onBackPressed() {
        // Back saves a valid interval and closes the screen; an invalid one is refused and the
        // screen stays open.
        changeInterval();
    }

    private void changeInterval() {
        EditText fieldInterval = (EditText)findViewById(R.id.fieldInterval);
        String sinterval = fieldInterval.getText().toString().trim();
        if (sinterval.length() == 0) {
            alert("Interval waktu tidak boleh kosong");
            return;
        }
        try {
            // Values too large for an int throw NumberFormatException and end in the same alert as
            // non-numbers.
            int interval = Integer.parseInt(sinterval);
            if (interval < 1) {
                alert("Interval waktu harus lebih dari 0");
                return;
            }
            // The trimmed text is saved even when unchanged. Example: opened with 30, entering 30
            // only closes the screen, while entering 60 also restarts the timer.
            saveToFile("interval", sinterval);
            if (interval == this.interval) {
                finish();
            } else {
                finish();
                // restart the alarm timer with the new interval
                Intent intent = new Intent(this, AlertService.class);
                intent.putExtra("restarttimer", true);
                // The restarttimer extra makes AlertService.onStart cancel its TimerReceiver alarm
                // and set a new one.
                startService(intent);
            }
        } catch (NumberFormatException e) {
            alert("Interval waktu salah");
        }
    }
}
