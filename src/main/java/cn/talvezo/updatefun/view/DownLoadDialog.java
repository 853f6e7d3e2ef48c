/*
 * Shows the download progress screen. On each creation it starts a DownloadThread that is given
 * this activity and reaches the progress bar and count text through its public fields. The close
 * button records whether to cancel in UpdateConfig.cancelDownload and finishes the activity.
 */
package cn.talvezo.updatefun.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.updater.UpdaterRes;

import cn.talvezo.updatefun.module.DownloadThread;

import config.UpdateConfig;
import updatedata.UpdateStatus;

/**
 * Shows the progress of the APK download, which DownloadThread updates; the close button cancels
 * the download while it runs.
 */
public class DownLoadDialog extends Activity {
    public ProgressBar progressBar;
    public TextView progressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UpdaterRes.LayoutRes.download_dialog);
        progressBar = (ProgressBar) findViewById(UpdaterRes.IdRes.downloaddialog_progress);
        progressText = (TextView) findViewById(UpdaterRes.IdRes.downloaddialog_count);
        findViewById(UpdaterRes.IdRes.downloaddialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is true only when downloadState is 2; closing in any other state writes
                // false, which clears a cancel left over from before.
                UpdateConfig.cancelDownload = UpdateStatus.downloadState == 2;
                finish();
            }
        });
        // A new thread is started on every creation, so recreating the activity starts another
        // download thread.
        new DownloadThread(this).start();
    }
}
