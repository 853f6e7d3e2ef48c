/*
 * End-to-end tests of the update flow and the About screen under Robolectric. serve() starts a
 * local UpdateServer on a free port and points UpdateInfo.updateUrl at it; checkUpdate() taps
 * About's update button and waits for the check thread; updateFound() and download() walk on
 * through UpdateFoundDialog to DownLoadDialog by building each next started activity. Downloads
 * run on their own threads, so waitFor() polls while draining the main looper. Static fields such
 * as UpdateInfo.updateUrl, UpdateConfig.downloadUrl and DownloadThread's counters carry state from
 * one step to the next.
 */
package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import cn.talvezo.updatefun.module.DownloadThread;
import cn.talvezo.updatefun.view.DownLoadDialog;
import cn.talvezo.updatefun.view.UpdateFoundDialog;

import com.brinetix.sender.AboutActivity;
import com.brinetix.sender.DeviceListActivity;
import com.brinetix.sender.R;
import com.brinetix.sender.StartRun;
import com.brinetix.sender.component.settingActivity;
import com.sun.net.httpserver.HttpServer;

import config.UpdateConfig;

import h.CaptureSettings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import update.UpdateInfo;
import updatedata.UpdateStatus;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterJobsTest {

    /**
     * The Robolectric application, whose shadow records started activities and whose strings give
     * the expected messages.
     */
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;

    @After
    public void stopServer() {
        // Stops whichever server the test left running; stop(0) waits no time for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /** An APK holding only a manifest of the given package, built with aapt. */
    File apk(String packageName) throws Exception {
        // The manifest goes into a fresh temporary directory, so each call's APK has its own path.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // versionCode 31 matches the version the tests serve as new.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"31\" android:versionName=\"3.1\"/>");
        File apk = new File(dir, "sender.apk");
        // aapt must be on the PATH and the framework resources at that path; a non-zero exit fails
        // the test at once.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /** A file too big to be downloaded before the test stops it. */
    File bigFile() throws Exception {
        File file = File.createTempFile("big", ".apk");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 256L << 20 is 256 MiB, set as a length without writing data, large enough that the
            // download is still running when the test stops it.
            raf.setLength(256L << 20);
        }
        file.deleteOnExit();
        return file;
    }

    void serve(int versionCode, File apk) throws Exception {
        // Port 0 asks for any free port, and the URL is built from the port the server reports.
        server = UpdateServer.start(0, versionCode, "3.1", apk);
        UpdateInfo.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 2000 times with 5 ms sleeps, about ten seconds plus work, idling the main
        // looper each round so posted callbacks such as dialog finishes run; the last assert fails
        // if the condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    AboutActivity about() {
        return Robolectric.setupActivity(AboutActivity.class);
    }

    /** About's update button: waits for the check's answer on the main thread. */
    void checkUpdate(AboutActivity about) throws Exception {
        // The click starts the check on UpdateHelper.outThread; joining it for up to ten seconds
        // and then idling the main looper lets the posted toast or dialog start run.
        about.findViewById(R.id.update_version).performClick();
        UpdateHelper.outThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    UpdateFoundDialog updateFound(int versionCode, File apk) throws Exception {
        serve(versionCode, apk);
        checkUpdate(about());
        // The check is expected to have started UpdateFoundDialog; nextStarted() takes that intent
        // from the application's queue.
        return Robolectric.buildActivity(UpdateFoundDialog.class, nextStarted()).setup().get();
    }

    DownLoadDialog download(File apk) throws Exception {
        // Confirming the found dialog starts DownLoadDialog, built here from the next started
        // intent.
        updateFound(31, apk).confirmButton.performClick();
        return Robolectric.buildActivity(DownLoadDialog.class, nextStarted()).setup().get();
    }

    /** A download that can't be had closes its dialog with the network error; its close button, tapped after, cancels nothing. */
    void failedDownload(String address) throws Exception {
        // The address goes into UpdateConfig.downloadUrl before the dialog is created, where the
        // test expects the dialog to take it from.
        UpdateConfig.downloadUrl = address;
        // Resetting toasts makes the network-error check see only this download's message.
        ShadowToast.reset();
        DownLoadDialog dialog = Robolectric.setupActivity(DownLoadDialog.class);
        waitFor(dialog::isFinishing);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // Tapping close after the dialog has finished must not throw, and a later download in the
        // same test still has to complete.
        dialog.findViewById(UpdaterRes.IdRes.downloaddialog_close).performClick();
    }

    @Test
    public void settingsMenuOpensAboutShowingTheVersion() throws Exception {
        StartRun.wifiOnLoopback(true);
        DeviceListActivity host = StartRun.launch(new Intent(Intent.ACTION_MAIN)).get();
        host.findViewById(R.id.bn_setting_id).performClick();
        // The settings popup's only item has id 0; triggering it is expected to start
        // AboutActivity from the host.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("V3.0_sw", ((TextView) about.findViewById(R.id.tv_version_text)).getText().toString());
    }

    @Test
    public void updateCheckTellsLatestVersionOrNetworkError() throws Exception {
        // Served code 30 is expected to count as no newer version, while 31 in the other tests
        // counts as newer.
        serve(30, apk("com.brinetix.sender"));
        AboutActivity about = about();
        checkUpdate(about);
        assertEquals(app.getString(R.string.has_lastest_version), ShadowToast.getTextOfLatestToast());
        server.stop(0);
        // Nulling the field keeps stopServer() from stopping it again.
        server = null;
        checkUpdate(about);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        UpdateFoundDialog dialog = updateFound(31, apk("com.brinetix.sender"));
        // The title joins the new-version string with the app label and the served version name.
        assertEquals(app.getString(R.string.new_version_found) + "Screen Sender(3.1)", dialog.titleView.getText().toString());
        // Cancel closes the dialog and starts nothing, so no download begins.
        dialog.cancelButton.performClick();
        assertTrue(dialog.isFinishing());
        assertNull(nextStarted());

        // "Update now" with the file missing, the address malformed or the server gone: the next download still completes
        updateFound(31, apk("com.brinetix.sender")).confirmButton.performClick();
        // Confirming stored the real download address in UpdateConfig.downloadUrl; it is kept to
        // try again after the server stops, and the started DownLoadDialog intent is discarded.
        String url = UpdateConfig.downloadUrl;
        nextStarted();
        failedDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk");
        failedDownload("http//127.0.0.1/sender.apk");
        server.stop(0);
        failedDownload(url);
        // download() serves a fresh APK, and this download must still reach the install screen, so
        // the failures left nothing blocking it.
        DownLoadDialog download = download(apk("com.brinetix.sender"));
        waitFor(download::isFinishing);
        Intent install = nextStarted();
        // The install intent must view a content URI of the app's FileProvider authority, as
        // ApkInstaller builds it.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getString(R.string.updatefun_provider_file_authorities), install.getData().getAuthority());
    }

    @Test
    public void apkOfAnotherPackageIsRefused() throws Exception {
        // The served APK names another package, so after download the package check refuses it
        // with a toast and no installer starts.
        DownLoadDialog download = download(apk("com.example.other"));
        waitFor(download::isFinishing);
        assertEquals("checkPackageName false", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void closeButtonStopsTheDownload() throws Exception {
        File big = bigFile();
        DownLoadDialog download = download(big);
        // Waiting for some bytes makes the close tap interrupt a running download, not one yet to
        // start.
        waitFor(() -> DownloadThread.downloadedBytes > 0);
        download.findViewById(UpdaterRes.IdRes.downloaddialog_close).performClick();
        // downloadState returns to 0 when DownloadThread stops; the partial file must be shorter
        // than the source and nothing is installed.
        waitFor(() -> UpdateStatus.downloadState == 0);
        assertTrue(DownloadThread.getApkFile().length() < big.length());
        assertNull(nextStarted());
    }

    @Test
    public void backgroundDownloadReportsAndStops() throws Exception {
        File big = bigFile();
        serve(31, big);
        // Starts at -2 so the wait below passes only once the callback has set 1.
        AtomicInteger code = new AtomicInteger(-2);
        UpdateHelper.setConfig(UpdateInfo.updateUrl, UpdateInfo.updateKey);
        UpdateHelper.startUpdateWithCallback(app, (result, info) -> code.set(result));
        waitFor(() -> code.get() == 1);
        // 1 << 20 bytes is 1 MiB; past that the progress notification with id 1115 is expected to
        // show a positive progress.
        waitFor(() -> DownloadThread.downloadedBytes > 1 << 20);
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1115);
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // stopUpdate() must end the download thread within the ten-second join, leaving a partial
        // file.
        UpdateHelper.stopUpdate();
        UpdateHelper.downThread.join(10000);
        assertFalse(UpdateHelper.downThread.isAlive());
        assertTrue(DownloadThread.getApkFile().length() < big.length());
    }

    @Test
    public void fiveTapsOnTheVersionOpenSettingsThatAreStored() {
        AboutActivity about = about();
        // Five taps on the version text are expected to close About and start the settings screen.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.tv_version_text).performClick();
        }
        assertTrue(about.isFinishing());
        settingActivity settings = Robolectric.buildActivity(settingActivity.class, nextStarted()).setup().get();
        settings.findViewById(R.id.rb_fec_3).performClick();
        settings.findViewById(R.id.rb_capture_low).performClick();
        settings.findViewById(R.id.cb_scale_to_fit).performClick();
        // Each tapped control is expected to store its choice at once in CaptureSettings: FEC
        // level 3, capture option 0 for low, scale-to-fit on.
        assertEquals(3, CaptureSettings.getInstance().getFecLevel());
        assertEquals(0, CaptureSettings.getInstance().getCaptureOption());
        assertTrue(CaptureSettings.getInstance().isScaleToFit());
    }
}
