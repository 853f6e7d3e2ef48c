/*
 * Coordinates an app self-update through static state shared with UpdateStore and UpdateStatus.
 * setConfig must run first, since both start methods do nothing while the auth URL or API version
 * is null. A start records the mode (1 for dialog, 2 for callback) and, when no update is running,
 * builds an instance whose constructor starts a HandleUpdateResult thread. prepareDownload then
 * opens DownLoadDialog or runs a DownloadThread with a progress notification, and stopUpdate
 * interrupts the running threads and clears the flags.
 */
package app.updater;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.talvezo.updatefun.module.DownloadThread;
import cn.talvezo.updatefun.module.HandleUpdateResult;
import cn.talvezo.updatefun.view.DownLoadDialog;

import updatedata.UpdateResult;
import updatedata.UpdateStatus;
import updatedata.UpdateStore;
import updateutil.AppInfoUtil;

public class UpdateHelper {

    /**
     * Replaced on every fresh start, and only ever assigned while holding the UpdateHelper class
     * lock.
     */
    public volatile static UpdateHelper instance = null;

    /**
     * downThread is set only by prepareDownload in mode 2, outThread by each constructor call;
     * stopUpdate interrupts both.
     */
    public static Thread downThread;
    public static Thread outThread;

    public static UpdateCallback updateCallback;
    public static String appTag = "UpdateFunGO";

    /**
     * Constructing starts the result-handling thread at once, and each new instance replaces the
     * previous outThread reference.
     */
    public UpdateHelper(Context context) {

        outThread = new Thread(new HandleUpdateResult(context));
        outThread.start();
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        // Tapping the notification sends an intent for the context's own class; FLAG_IMMUTABLE
        // stops senders from filling in that intent.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                0,
                new Intent(
                        context,
                        context.getClass()
                ),
                PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder notificationBuilder = new Notification.Builder(context);

        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker(context.getResources()
                        .getString(UpdaterRes.StringRes.downloading))
                .setContentTitle(AppInfoUtil.getAppName(context))
                .setContentText(context.getResources().
                        getString(UpdaterRes.StringRes.update_processing))
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis());
        return notificationBuilder;
    }

    public static void setConfig(String authUrl, String apiVersion) {
        UpdateStore.authUrl = authUrl;
        UpdateStore.apiVersion = apiVersion;
    }

    public static void startUpdateWithDialog(Context context) {
        if (UpdateStore.authUrl != null && UpdateStore.apiVersion != null) {
            synchronized (UpdateHelper.class) {
                updateCallback = null;
                // The mode and the cleared callback are written before the running check, so a
                // call during a running update still changes them and only shows the waiting
                // toast.
                UpdateStore.updateMode = 1;

                UpdateStatus.updateRequested = true;
                if (!UpdateStatus.updateRunning) {
                    UpdateStatus.updateRunning = true;
                    instance = new UpdateHelper(context);
                } else {
                    Toast.makeText(context, context.getResources().getString(UpdaterRes.StringRes.update_waiting), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public static void startUpdateWithCallback(Context context, UpdateCallback updateCallback) {
        if (UpdateStore.authUrl != null && UpdateStore.apiVersion != null) {
            synchronized (UpdateHelper.class) {
                // Same flow as the dialog start, but it keeps the given callback and shows the
                // processing toast instead.
                UpdateHelper.updateCallback = updateCallback;
                UpdateStore.updateMode = 2;

                UpdateStatus.updateRequested = true;
                if (!UpdateStatus.updateRunning) {
                    UpdateStatus.updateRunning = true;
                    instance = new UpdateHelper(context);
                } else {
                    Toast.makeText(context, context.getResources().getString(UpdaterRes.StringRes.update_processing), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public static void prepareDownload(Context context) {
        // Nothing happens while no new version is flagged.
        if (UpdateStatus.newVersionFlag == 0) {
            return;
        }
        // E.g. package com.example.app gives com.example.app.apk.
        UpdateStatus.apkFileName = context.getPackageName() + ".apk";
        // 1：弹出下载对话框；2：在通知栏后台下载
        if (UpdateStore.updateMode == 1) {
            Intent downloadIntent = new Intent();
            downloadIntent.setClass(context, DownLoadDialog.class);
            // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; any other
            // non-Activity context starts nothing.
            if (context instanceof Activity) {
                context.startActivity(downloadIntent);
            } else if (context instanceof Service) {
                downloadIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(downloadIntent);
            }

        } else if (UpdateStore.updateMode == 2) {
            Notification.Builder notificationBuilder = createNotificationBuilder(context);
            downThread = new DownloadThread(context, notificationBuilder);
            downThread.start();
        }
    }

    public static void startUpdateMode(Context context, boolean hasDialog) {
        if (hasDialog) {
            UpdateStore.updateMode = 1;
        } else {
            UpdateStore.updateMode = 2;
        }

        prepareDownload(context);
    }

    public static void stopUpdate() {
        // downThread is interrupted only when downloadState is 2 in mode 2, the only mode that
        // creates it.
        if (UpdateStatus.downloadState == 2 && UpdateStore.updateMode == 2) {
            downThread.interrupt();
        }
        if (outThread != null) {
            outThread.interrupt();
        }
        if (UpdateStatus.updateRequested) {
            UpdateStatus.updateRequested = false;
        }
        if (UpdateStatus.updateRunning) {
            UpdateStatus.updateRunning = false;
        }
    }

    /**
     * Stored in the static updateCallback by startUpdateWithCallback and cleared by the dialog
     * start.
     */
    public interface UpdateCallback {
        void onResult(int code, UpdateResult result);
    }

}
