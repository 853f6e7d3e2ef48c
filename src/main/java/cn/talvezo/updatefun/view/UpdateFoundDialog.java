/*
 * Activity that asks the user whether to download a new version, with a title built from
 * UpdateConfig's app name and version name. Confirm stores userChoice 2 and calls
 * UpdateHelper.prepareDownload before closing; cancel stores 1. When reminders are enabled,
 * remindAgain is cleared on cancel and again in onDestroy. Because of this, leaving the screen in
 * any way, including confirm or the back key, clears it.
 */
package cn.talvezo.updatefun.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.updater.UpdateHelper;
import app.updater.UpdaterRes;

import config.UpdateConfig;

public class UpdateFoundDialog extends Activity {
    public TextView confirmButton;
    public TextView cancelButton;
    public TextView titleView;
    public TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UpdaterRes.LayoutRes.update_dialog);
        confirmButton = (TextView) findViewById(UpdaterRes.IdRes.updatedialog_yes);
        cancelButton = (TextView) findViewById(UpdaterRes.IdRes.updatedialog_no);
        titleView = (TextView) findViewById(UpdaterRes.IdRes.title);
        titleView.setText(getResources().getString(UpdaterRes.StringRes.new_version_found) + UpdateConfig.appName + "(" + UpdateConfig.versionName + ")");

        //确定键
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateConfig.userChoice = 2;
                // prepareDownload gets this activity as its context before finish(), while the
                // activity is still alive.
                UpdateHelper.prepareDownload(UpdateFoundDialog.this);
                finish();
            }
        });
        //取消键
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateConfig.userChoice = 1;
                if (UpdateConfig.remindEnabled) {
                    UpdateConfig.remindAgain = false;
                }
                finish();
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UpdateConfig.remindEnabled) {
            UpdateConfig.remindAgain = false;
        }
    }
}
