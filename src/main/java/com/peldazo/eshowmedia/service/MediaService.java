/*
 * Long-running foreground service that keeps the app context, loads capture settings into the
 * static h.BuildConfig fields, and registers CaptureSession and a stop callback as listeners. One
 * receiver handles the local broadcasts (media ready, language change) and the system ones (screen
 * off, connectivity). Media ready goes to CaptureSession.onMediaReady, screen off sends a message
 * while capturing, and a lost network is reported to each registered listener. Configuration
 * changes forward orientation changes during capture and rebroadcast language changes.
 */
package com.peldazo.eshowmedia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import f.ResourceIds;

import h.BuildConfig;
import h.CaptureSettings;

import i.CaptureSession;

import j.StatusListener;

import o.NetworkState;

public class MediaService extends Service {
    public int orientation = 0;
    public String language;
    public static Context appContext;
    public static MediaService instance;

    public static Context getContext() {
        // Returns the context passed to start(), or the static instance when none was passed.
        return appContext == null ? instance : appContext;
    }

    public static void start(Context context) {
        // appContext must be set here because onCreate reads it; if the service is started any
        // other way, it is null there.
        appContext = context;
        Intent intent = new Intent(appContext, MediaService.class);
        // startForegroundService obliges the service to call startForeground shortly afterwards,
        // which onCreate does.
        appContext.startForegroundService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.eshowpro.ACTION_MEDIA_READY");
        intentFilter.addAction("com.example.eshowpro.ACTION_SYSTEM_LANGUAGE_CHANGE");
        // The same receiver object is registered both locally and with the system; onDestroy
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        IntentFilter systemFilter = new IntentFilter(); //添加广播过滤
        systemFilter.addAction(Intent.ACTION_SCREEN_OFF);  //监听锁屏
        systemFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, systemFilter);

        // Language and orientation are recorded at creation so onConfigurationChanged can detect
        // changes.
        language = appContext.getResources().getConfiguration().getLocales().get(0).getLanguage();
        orientation = appContext.getResources().getConfiguration().orientation;
        startForegroundNotification();
        CaptureSettings.init(this);
        // Must follow CaptureSettings.init, since it reads the settings instance.
        loadCaptureConfig();
        BuildConfig.getStatusListeners().add(CaptureSession.getInstance());
        BuildConfig.serviceListeners.add(session.BuildConfig::stop);
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Screen off matters only during capture: message 8195 is posted at once, and then
            // BuildConfig.onScreenOff runs.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (!CaptureSession.getInstance().isCapturing()) {
                    return;
                }
                CaptureSession.getInstance().sendMessageDelayed(8195, 0L);
                BuildConfig.onScreenOff();
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                for (StatusListener callback : BuildConfig.getStatusListeners()) {
                    // Listeners are told only when the network is not both available and
                    // connected, and nothing is sent when it returns. The check is repeated for
                    // each listener.
                    if (NetworkState.getInstance().isNetworkAvailable(context) && NetworkState.getInstance().isConnected()) {
                        continue;
                    }
                    callback.onNetworkLost();
                }
                for (j.ServiceListener callback : BuildConfig.serviceListeners) {
                    if (NetworkState.getInstance().isNetworkAvailable(context) && NetworkState.getInstance().isConnected()) {
                        continue;
                    }
                    callback.onNetworkUnavailable();
                }

            } else if (intent.getAction().equals("com.example.eshowpro.ACTION_MEDIA_READY")) {
                String ipAddress = intent.getStringExtra("ipaddress");
                CaptureSession.getInstance().onMediaReady(context, ipAddress, intent);
            } else if (intent.getAction().equals("com.example.eshowpro.ACTION_SYSTEM_LANGUAGE_CHANGE")) {

            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        CaptureSession.getInstance().destroy();
        BuildConfig.clearState();
        BuildConfig.resetConfig();
        BuildConfig.releaseAll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 获取当前屏幕的方向
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            if (CaptureSession.getInstance().isCapturing()) {
                CaptureSession.getInstance().onOrientationChanged();
            }
        }
        if (!language.equals(newConfig.locale.getLanguage())) {
            Intent intent = new Intent("com.example.eshowpro.ACTION_SYSTEM_LANGUAGE_CHANGE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public final void loadCaptureConfig() {
        // 加载应用相关配置管理
        int fecLevel = CaptureSettings.getInstance().getFecLevel();
        // Level 0 turns presets off, and levels 1 and 3 copy row 0 or row 2 of fecPresets; any
        // other level, such as 2, leaves the FEC fields as they were. In each row, the first pair
        // is used for addresses ending in ".1" and the second pair for others, as
        // SwScreenRecorder.initFec reads them.
        switch (fecLevel) {
            case 0:
                BuildConfig.fecPresetEnabled = false;
                break;
            case 1:
                BuildConfig.fecPresetEnabled = true;
                BuildConfig.dotOneFecFirst = BuildConfig.fecPresets[0][0];
                BuildConfig.dotOneFecSecond = BuildConfig.fecPresets[0][1];
                BuildConfig.fecFirst = BuildConfig.fecPresets[0][2];
                BuildConfig.fecSecond = BuildConfig.fecPresets[0][3];
                break;
            case 3:
                BuildConfig.fecPresetEnabled = true;
                BuildConfig.dotOneFecFirst = BuildConfig.fecPresets[2][0];
                BuildConfig.dotOneFecSecond = BuildConfig.fecPresets[2][1];
                BuildConfig.fecFirst = BuildConfig.fecPresets[2][2];
                BuildConfig.fecSecond = BuildConfig.fecPresets[2][3];
                break;
        }

        BuildConfig.captureOption = CaptureSettings.getInstance().getCaptureOption();
        // scaleToFit is read by SwScreenRecorder.updateCaptureSize when it sizes the capture.
        BuildConfig.scaleToFit = CaptureSettings.getInstance().isScaleToFit();
    }

    public void startForegroundNotification() {
        // Uses the same channel ID as CaptureScreenService; creating an existing channel again
        // does not add a second one.
        String CHANNEL_ID = "com.appname.notification.channel";
        String CHANNEL_NAME = getString(ResourceIds.StringIds.app_name);

        NotificationChannel chan = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder
                .setLargeIcon(CaptureSession.getInstance().getLargeIcon())
                .setContentText(getResources().getString(ResourceIds.StringIds.Eshow_is_running))
                .setAutoCancel(true)
                .setOngoing(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(chan);
        // Uses the connected-device type, because the projection is held by CaptureScreenService
        // rather than by this service.
        startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
