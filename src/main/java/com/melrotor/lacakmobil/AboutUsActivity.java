package com.melrotor.lacakmobil;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.widget.TextView;

import com.melrotor.lacakmobiloffline.R;

public class AboutUsActivity extends BaseActivity {

    @Override
    protected int getLayout() {
        return R.layout.about_layout;
    }

    @Override
    protected void initLayaout() {
        // Stays empty if the package lookup fails, so the version label then shows nothing.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "v " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView textView2 = (TextView)findViewById(R.id.textView2);
        textView2.setText(version);

        TextView textView3 = (TextView)findViewById(R.id.textView3);
        if ("vehicle-tracker.example offline".equalsIgnoreCase("bike-tracker.example")) {
            textView3.setText(R.string.copyright_lacakmotor);
        } else {
            textView3.setText(R.string.copyright);
        }
    }

    @Override
    protected void update(Message msg) {

    }
}
