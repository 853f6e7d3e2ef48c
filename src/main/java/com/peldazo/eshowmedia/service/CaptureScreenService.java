/*
 * Foreground service that turns the screen-capture consent result into a MediaProjection and hands
 * it to CaptureManager and ScreenRecorder. It then announces the projection with a local
 * ACTION_MEDIA_READY broadcast carrying the address and the consent extras, which MediaService's
 * receiver forwards to CaptureSession. When the projection stops, a delayed message goes to
 * CaptureSession, and onDestroy stops the projection.
 */
package com.peldazo.eshowmedia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import f.ResourceIds;

import i.CaptureSession;

import java.util.Objects;

import app.screen.CaptureManager;
import app.screen.ScreenRecorder;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CaptureScreenService extends Service {
    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;

    public int resultCode;
    public Intent projectionData;
    public String ipAddress ;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        if(mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if(projectionManager != null) {
            projectionManager = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // foreground notification
        startForegroundNotification();
        resultCode = intent.getIntExtra("code", -1);
        projectionData = intent.getParcelableExtra("data");
        ipAddress = intent.getStringExtra("ipaddress");
        projectionManager = (MediaProjectionManager) CaptureScreenService.this.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        // A missing "data" extra throws here instead of passing null to the system.
        mediaProjection = projectionManager.getMediaProjection(resultCode, Objects.requireNonNull(projectionData));
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                // Posts message 16385 to CaptureSession 200 ms after the projection ends, whether
                // the system stopped it or onDestroy did.
                CaptureSession.getInstance().sendMessageDelayed(16385, 200L);
            }
        },null);
        // Both consumers receive the same projection object.
        CaptureManager.getInstance().setProjection(mediaProjection);
        ScreenRecorder.getInstance().setMediaProjection(mediaProjection);
        Intent mediaReadyIntent = new Intent("com.example.eshowpro.ACTION_MEDIA_READY");
        mediaReadyIntent.putExtra("ipaddress",ipAddress);
        // The consent extras are copied into the broadcast alongside the address.
        mediaReadyIntent.putExtras(projectionData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(mediaReadyIntent);
        // Not restarted once killed: it would get no intent, and the consent can't be had again.
        return START_NOT_STICKY;
    }

    public final void startForegroundNotification() {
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
        // Uses the same notification id and channel as MediaService; the media-projection type is
        // what permits capture from this service.
        startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

    }
}
