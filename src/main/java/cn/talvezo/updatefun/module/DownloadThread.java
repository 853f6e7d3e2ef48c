/*
 * Downloads the update APK from UpdateConfig.downloadUrl on a background thread, writes it into
 * the app's download directory and reports through DownloadHandler messages. run() publishes
 * progress, totalBytes, downloadedBytes and apkFile in static fields. The handler reads those
 * fields when it gets MSG_PROGRESS or MSG_DONE, and uses them to update either a DownLoadDialog
 * (updateMode 1) or a notification (updateMode 2). On MSG_DONE the handler compares the APK's
 * package name with the running app's and then passes the file to ApkInstaller. The handler binds
 * to the Looper of the thread that constructs DownloadThread, so build it on a thread with a
 * Looper, such as the main thread, because its messages touch UI.
 */
package cn.talvezo.updatefun.module;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.updater.UpdaterRes;

import cn.talvezo.updatefun.view.DownLoadDialog;

import config.UpdateConfig;
import updatedata.UpdateStatus;
import updatedata.UpdateStore;

import util.ApkInstaller;
import util.ApkUtils;
import util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadThread extends Thread {

    public static final int MSG_PROGRESS = 1;
    public static final int MSG_DONE = 2;
    public static final int MSG_FAILED = 3;

    /**
     * These are static, so every DownloadThread and handler share one set of values: run() writes
     * them and the handler reads them, then zeroes the byte counts after MSG_DONE.
     */
    public static int progress;
    public static int totalBytes;
    public static int downloadedBytes;

    public DownloadHandler handler;

    /**
     * run() sets this just before writing. checkPackageName and MSG_DONE read it, so they depend
     * on a run() that got an input stream.
     */
    public static File apkFile;

    public Context context;



    /**
     * Use this constructor when progress goes to a DownLoadDialog; the handler gets no
     * notification builder or manager.
     */
    public DownloadThread(Context context) {
        this.context=context;
        handler = new DownloadHandler(context);
    }

    /**
     * Use this constructor when progress goes to a notification; the builder is changed in place
     * on every progress message and posted again.
     */
    public DownloadThread(Context context, Notification.Builder builder) {
        this.context=context;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        handler = new DownloadHandler(context, builder, notificationManager);
    }

    public static File getApkFile() {
        return apkFile;
    }

    public static int getDownloadedBytes() {
        return downloadedBytes;
    }

    public static int getTotalBytes() {
        return totalBytes;
    }

    public static int getProgress() {
        return progress;
    }

    public static void setDownloadedBytes(int downloadedBytes) {
        DownloadThread.downloadedBytes = downloadedBytes;
    }

    public static void setTotalBytes(int totalBytes) {
        DownloadThread.totalBytes = totalBytes;
    }

    public static boolean isPackageValid(Context context) {
        return checkPackageName(context);
    }

    /**
     * 检查包名是否相同
     */
    public static boolean checkPackageName(Context context) {
        // Reads the package name from the APK at apkFile and compares it with the running app's.
        // On a mismatch it shows a toast and returns false, so MSG_DONE skips installing.
        boolean apkFlag = false;
        String apkPackageName = ApkUtils.getApkPackageName(context, apkFile.toString());
        String currentName = context.getPackageName();
        if (apkPackageName.equals(currentName)) {
            apkFlag = true;
        } else {
            Toast.makeText(context, "checkPackageName false", Toast.LENGTH_LONG).show();
        }
        return apkFlag;
    }

    @Override
    public void run() {

        // A null or empty URL ends the thread without sending any message, so neither the dialog
        // nor the notification is told.
        if (UpdateConfig.downloadUrl == null || "".equals(UpdateConfig.downloadUrl)) {
            return;
        }
        URL url = null;
        try {
            url = new URL(UpdateConfig.downloadUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL fails before downloadState changes.
            handler.sendEmptyMessage(MSG_FAILED);
            return;
        }
        // Set to 2 only once the URL parses; every exit path below sets it back to 0.
        UpdateStatus.downloadState = 2;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // getContentLength gives -1 when the server sends no length, and progress below is
            // computed from this value.
            totalBytes = conn.getContentLength();
            inputStream = conn.getInputStream();
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException from getInputStream on a 4xx
            // response. This retry reconnects with redirects turned off and follows the Location
            // header by hand.
            try {
                conn.disconnect();
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.connect();
                // 如果出现301、302的重定向，获取要跳转的地址。
                String location = conn.getHeaderField("Location");
                if (location == null) {
                    // No Location header means the response was not a redirect. The exception is
                    // caught below, which leaves inputStream null so the failure path runs.
                    throw new FileNotFoundException(url.toString());
                }
                // Header values are decoded as ISO-8859-1, so turning those bytes back and
                // decoding them as UTF-8 restores non-ASCII characters in the target URL.
                location = new String(location.getBytes("ISO-8859-1"), "UTF-8");
                //解决重定向地址空格问题。
                location = location.replace(" ", "");

                url = new URL(location);
                conn.disconnect();
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                totalBytes = conn.getContentLength();
                inputStream = conn.getInputStream();
            } catch (IOException e1) {
                // Any failure here leaves inputStream null, and it is reported below.
                e1.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            //获取下载目录，不存在则创建
            File downloadDir = FileUtils.getDownloadDir(context);
            if (!downloadDir.exists())
                downloadDir.mkdir();

            if (inputStream == null) {
                // Not started: a cancel meant for this download is dropped with it.
                UpdateStatus.downloadState = 0;
                UpdateConfig.cancelDownload = false;
                handler.sendEmptyMessage(MSG_FAILED);
                return;
            }
            // The name comes from UpdateStatus.apkFileName; FileOutputStream truncates any
            // existing file with that name.
            apkFile = new File(downloadDir, UpdateStatus.apkFileName);
            FileOutputStream fos = new FileOutputStream(apkFile);
            byte[] buffer = new byte[1024];
            int length;
            int progressMsgInterval = 0;
            downloadedBytes = 0;
            // Each pass reads up to 1024 bytes. A read of -1 adds 0 to the count and ends the
            // loop.
            while (true) {
                length = inputStream.read(buffer);
                downloadedBytes += Math.max(length, 0);
                // For example, 3,072,000 of 6,144,000 bytes gives 0.5 × 100 = 50.
                progress = (int) (((float) downloadedBytes) / ((float) totalBytes) * 100);
                //每读取一次 + 512*1024字节 发送一条Handler进度提示消息。
                if (progressMsgInterval == 512 || downloadedBytes == totalBytes) {
                    handler.sendEmptyMessage(MSG_PROGRESS);
                    progressMsgInterval = 0;
                }
                progressMsgInterval++;

                // MSG_DONE is sent only here, when read reports end of stream.
                if (length <= 0) {
                    handler.sendEmptyMessage(MSG_DONE);
                    break;
                }
                fos.write(buffer, 0, length);
                // Cancel is checked after each write, so at most one more buffer reaches the file
                // after the flag is set.
                if(UpdateConfig.cancelDownload || isInterrupted()){
                    break;
                }
            }
            fos.flush();
            fos.close();
            inputStream.close();
            conn.disconnect();
            UpdateStatus.downloadState = 0;
            // A cancelled or interrupted download sends no message. It clears the byte counts and
            // the cancel flag so the next download starts from zero, and marks the thread
            // interrupted again.
            if(UpdateConfig.cancelDownload || isInterrupted()){
                totalBytes = 0;
                downloadedBytes = 0;
                UpdateConfig.cancelDownload = false;
                this.interrupt();
            }

        } catch (IOException e) {
            // An I/O error while creating the file or reading reports MSG_FAILED; the partial file
            // stays on disk.
            e.printStackTrace();
            UpdateStatus.downloadState = 0;
            UpdateConfig.cancelDownload = false;
            handler.sendEmptyMessage(MSG_FAILED);
        }

    }


    /**
     * Runs on the Looper of the thread that built the DownloadThread and turns the three message
     * codes into UI. It reads the static progress fields, not anything carried in the Message.
     */
    public static class DownloadHandler extends Handler {

        /**
         * Held weakly so a pending message does not keep the dialog or activity alive.
         */
        public WeakReference<Context> contextRef;
        public Notification.Builder notificationBuilder;
        public NotificationManager notificationManager;

        public DownloadHandler(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        public DownloadHandler(Context context, Notification.Builder builder, NotificationManager manager) {
            this.contextRef = new WeakReference<Context>(context);
            this.notificationBuilder = builder;
            this.notificationManager = manager;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            switch (msg.what) {
                case MSG_PROGRESS:
                    // In mode 1 the context is cast to DownLoadDialog, so the thread must have
                    // been built with that activity as its context.
                    if (UpdateStore.updateMode == 1) {
                        DownLoadDialog dialog = (DownLoadDialog) context;
                        //事实上：可以在这里用setProgress() 跟新  你自己的UI界面。
                        dialog.progressBar.setProgress(getProgress());
                        dialog.progressText.setText(progress + "%");
                    } else if (UpdateStore.updateMode == 2) {
                        // setProgress takes max then current, here total and downloaded bytes.
                        // Reusing one notification id makes each update replace the last.
                        notificationBuilder.setProgress(getTotalBytes(), downloadedBytes, false)
                                .setContentText(context.getResources().getString(UpdaterRes.StringRes.download_process)+ progress + "%");
                        notificationManager.notify(1115, notificationBuilder.build());
                    }
                    break;

                case MSG_DONE:
                    if (UpdateStore.updateMode == 1) {
                        DownLoadDialog dialog = (DownLoadDialog) context;
                        dialog.finish();
                    } else if (UpdateStore.updateMode == 2) {
                        //下载完毕，开始安装
                        notificationBuilder.setTicker(context.getResources().getString(UpdaterRes.StringRes.download_done));
                        notificationManager.notify(1115, notificationBuilder.build());
                        // The notification is posted with the done ticker and then cancelled at
                        // once.
                        notificationManager.cancel(1115);
                    }
                    // The counts are reset here on the handler, not in run().
                    setTotalBytes(0);
                    setDownloadedBytes(0);
                    // 1 is the same userChoice value that the cancel button in UpdateFoundDialog
                    // stores.
                    UpdateConfig.userChoice = 1;
                    if (UpdateConfig.remindEnabled) {
                        UpdateConfig.remindAgain = false;
                    }
                    if (isPackageValid(context)) {
                        try {
                            // chmod runs on the handler's thread, and waitFor blocks until the
                            // process ends. A failure is only logged, and installation still goes
                            // ahead.
                            String command = "chmod 755 " + apkFile.toString();
                            Runtime runtime = Runtime.getRuntime();
                            runtime.exec(command).waitFor();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //安装apk
                        ApkInstaller.install(context, apkFile);
                    }
                    break;

                case MSG_FAILED:
                    // Not downloaded: the dialog or the notification ends with the network error.
                    if (UpdateStore.updateMode == 1) {
                        DownLoadDialog dialog = (DownLoadDialog) context;
                        dialog.finish();
                    } else if (UpdateStore.updateMode == 2) {
                        notificationManager.cancel(1115);
                    }
                    // The toast shows for every failure, whatever the mode.
                    Toast.makeText(context, context.getResources().getString(UpdaterRes.StringRes.network_error), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
