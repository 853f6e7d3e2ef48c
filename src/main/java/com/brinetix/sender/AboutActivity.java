/*
 * Shows the installed version name, adds "_sw" when the build flag is off, and offers an update
 * check. It also hides a route into the settings screen.
 */
package com.brinetix.sender;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.brinetix.sender.component.settingActivity;

import config.BuildConfig;

import ui.StatusBarUtil;

import updatedata.UpdateStore;

import app.updater.UpdateHelper;

import update.UpdateInfo;

public class AboutActivity extends FragmentActivity  {

    public Context context;
    /**
     * Keeps its value between taps and goes back to 0 only when it reaches 5, so the taps need not
     * be quick or in a row.
     */
    public int clickCount=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        TextView versionTextView =(TextView)findViewById(R.id.tv_version_text);
        // Kept in a field so the anonymous click listener can pass it to settingActivity.start.
        context = this;

        StatusBarUtil.setColor(this,ContextCompat.getColor(this,R.color.head_color),0);
        PackageInfo packageInfo;
        try {
            // If the package lookup throws, the exception is printed and the version text is left
            // as the layout set it.
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            StringBuilder versionString  = new StringBuilder("V");
            versionString.append(packageInfo.versionName);
            // For example, versionName 1.2.0 becomes V1.2.0 on a hardware build and V1.2.0_sw
            // otherwise.
            if(!BuildConfig.HW_BUILD) {
                versionString.append("_sw");
            }
            versionTextView.setText(versionString.toString());
        }catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.update_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both store fields are set on every tap, before the update dialog starts.
                UpdateStore.authUrl = UpdateInfo.updateUrl;
                UpdateStore.apiVersion = UpdateInfo.updateKey;
                UpdateHelper.startUpdateWithDialog(AboutActivity.this);
            }
        });
        // five taps on the version text open the settings screen
        findViewById(R.id.tv_version_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount ++;
                if(clickCount >= 5){
                    clickCount= 0;
                    settingActivity.start(context);
                    // Closing this screen means Back from settings does not return here.
                    finish();
                }
            }
        });
    }
}
