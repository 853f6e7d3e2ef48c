/*
 * Runs the update check off the main thread and hands its outcome to the main thread. run() sends
 * the installed versionCode and UpdateStore.apiVersion to UpdateStore.authUrl and reads the whole
 * JSON reply into an UpdateResult. It records in UpdateStatus and UpdateConfig whether a newer
 * version exists and what it is, then posts handleResult with the result, or with null on failure.
 * handleResult clears UpdateStatus.updateRunning and branches on UpdateStore.updateMode.
 */
package cn.talvezo.updatefun.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.updater.UpdateHelper;
import app.updater.UpdaterRes;

import cn.talvezo.updatefun.view.UpdateFoundDialog;

import config.UpdateConfig;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import updatedata.UpdateResult;
import updatedata.UpdateStatus;
import updatedata.UpdateStore;
import updateutil.AppInfoUtil;

/**
 * Asks the update server whether a newer version exists, then, on the main thread, opens
 * UpdateFoundDialog or shows a toast (mode 1), or starts the background download and calls the
 * callback (mode 2). The callback's code is 1 for a new version, 0 for none, -1 on a network error.
 */
public class HandleUpdateResult implements Runnable {

    /**
     * Used for the package lookup, resources, toast and activity start; it may be an Activity or
     * any other Context.
     */
    public Context context;

    public HandleUpdateResult(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        UpdateResult result = null;
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // apiVersion is URL-encoded because it is free text; versionCode is an int and needs
            // no encoding.
            URL url = new URL(UpdateStore.authUrl + "?apiVersion=" + URLEncoder.encode(UpdateStore.apiVersion, "UTF-8")
                    + "&versionCode=" + versionCode);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10 s, so a silent server ends in a SocketTimeoutException, which
            // the catch below treats as a network error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                // The "\\A" delimiter makes the first token the whole stream, so the entire body
                // is parsed as one JSON object. versionCode, versionName and downloadUrl are
                // required (getInt and getString throw when they are absent); title, changelog and
                // fileSize default to empty or 0.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                result = new UpdateResult();
                result.versionCode = json.getInt("versionCode");
                result.setVersionName(json.getString("versionName"));
                result.setTitle(json.optString("title"));
                result.setChangelog(json.optString("changelog"));
                result.setDownloadUrl(json.getString("downloadUrl"));
                result.fileSize = json.optLong("fileSize");
            } finally {
                // Runs even when parsing throws, so the connection is always released.
                conn.disconnect();
            }
            // Counts as newer only when strictly greater: server 13 against installed 12 gives 1,
            // and 12 against 12 gives 0.
            UpdateStatus.newVersionFlag = result.versionCode > versionCode ? 1 : 0;
            UpdateConfig.appName = AppInfoUtil.getAppName(context);
            UpdateConfig.versionName = result.versionName;
            UpdateConfig.downloadUrl = result.downloadUrl;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, even one after result was filled, is reported as no result, so
            // handleResult maps it to code -1.
            result = null;
        }
        final UpdateResult answer = result;
        // Posting to the main looper lets handleResult show a toast or start an activity, which
        // cannot be done from this background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleResult(answer);
            }
        });
    }

    public void handleResult(UpdateResult result) {
        // Cleared first, for every mode, so a later check can run.
        UpdateStatus.updateRunning = false;
        // newVersionFlag is read only when the request succeeded, because a failure does not
        // update it.
        int code = result == null ? -1 : UpdateStatus.newVersionFlag;
        if (UpdateStore.updateMode == 1) {
            if (code == 1) {
                Intent intent = new Intent(context, UpdateFoundDialog.class);
                if (!(context instanceof Activity)) {
                    // Starting an activity from a non-Activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                Toast.makeText(context, context.getResources().getString(code == 0
                        ? UpdaterRes.StringRes.has_lastest_version : UpdaterRes.StringRes.network_error), Toast.LENGTH_LONG).show();
            }
        } else if (UpdateStore.updateMode == 2) {
            if (code == 1) {
                // The download is prepared before the callback runs, so a callback that receives
                // code 1 finds it already started.
                UpdateHelper.prepareDownload(context);
            }
            if (UpdateHelper.updateCallback != null) {
                UpdateHelper.updateCallback.onResult(code, result);
            }
        }
    }
}
