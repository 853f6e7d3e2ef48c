/*
 * End-to-end tests of the receiver list screen, DeviceListActivity, against local Receiver
 * instances that answer discovery and control on loopback addresses and write what they are sent
 * to receiverLog. Tests launch the screen through StartRun, then act through its views, dialogs
 * and activity results; connection work runs on a session thread, so settle() sleeps and then
 * drains the main looper before asserting. A connection is checked through the EshowActivity
 * intent the list starts, which carries the DeviceInfo as deviceModel, or through
 * DeviceListActivity.currentDevice.
 */
package com.brinetix.sender;

import static com.brinetix.sender.StartRun.launch;
import static com.brinetix.sender.StartRun.waitForScan;
import static com.brinetix.sender.StartRun.wifiOnLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.xuexiang.xqrcode.ui.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import app.qrcode.QrEncoder;
import core.DeviceScanner;
import core.RecordOptions;
import model.DeviceInfo;
import receiver.Receiver;
import session.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest {
    /**
     * Collects every receiver's log; the PrintStream flushes after each println, so text is
     * readable as soon as it is written.
     */
    private final ByteArrayOutputStream receiverLog = new ByteArrayOutputStream();
    /**
     * Receivers still here at teardown are closed; a test that closes one itself removes it from
     * this list.
     */
    private final List<Receiver> receivers = new ArrayList<>();
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity activity;

    @Before
    public void setUp() {
        wifiOnLoopback(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() throws Exception {
        for (Receiver receiver : receivers) {
            receiver.close();
        }
        if (controller != null) {
            // Tearing the screen down runs its onDestroy, which one test relies on to send
            // stop-mirror-cmd; tests that destroy it themselves null the controller.
            controller.pause().stop().destroy();
        }
    }

    private Receiver receiver(String name, String pin, String address) throws Exception {
        // Each receiver uses the discovery and control ports the app uses, on its own address, and
        // streaming port 47002, which the session test expects back.
        Receiver receiver = new Receiver(name, pin, address, DeviceScanner.DISCOVERY_PORT, RecordOptions.CONTROL_PORT, 47002,
                new PrintStream(receiverLog, true));
        receiver.start();
        receivers.add(receiver);
        return receiver;
    }

    private void open(Intent intent) throws Exception {
        controller = launch(intent);
        activity = controller.get();
    }

    private void tap(int position) {
        // Builds the row view for the position and clicks it, as a user's tap on that receiver
        // would.
        activity.adapter.getView(position, null, activity.deviceListView).performClick();
    }

    /** Waits for the session thread, then runs what it posted. */
    private void settle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DeviceInfo connectedTo() {
        // Takes the next started activity, which must be EshowActivity, and returns the receiver
        // it was started for.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EshowActivity.class.getName(), intent.getComponent().getClassName());
        return (DeviceInfo) intent.getSerializableExtra("deviceModel");
    }

    private void enterPin(String pin) {
        // The PIN prompt is an androidx AlertDialog, unlike the platform dialogs read through
        // ShadowAlertDialog elsewhere.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin_code)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scanListsSortedReceiversDropsSilentOnesAndScansWithoutWifi() throws Exception {
        receiver("living_RECV", null, "127.0.0.1");
        Receiver den = receiver("Den_RECV", null, "127.0.0.2");
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of(new DeviceInfo("127.0.0.2", "Den_RECV"), new DeviceInfo("127.0.0.1", "living_RECV")), activity.devices);

        // A closed receiver stops answering, so the rescan drops it; the scan animation runs until
        // the scan ends.
        den.close();
        activity.scanButton.performClick();
        assertTrue(activity.scanAnimation.isRunning());
        waitForScan();
        assertEquals(List.of(new DeviceInfo("127.0.0.1", "living_RECV")), activity.devices);
        assertFalse(activity.scanAnimation.isRunning());

        // With Wi-Fi reported off a scan still runs: the toast warns about Wi-Fi, yet both
        // receivers, den restarted, are listed.
        wifiOnLoopback(false);
        receivers.remove(den);
        receiver("Den_RECV", null, "127.0.0.2");
        activity.scanButton.performClick();
        waitForScan();
        assertEquals(activity.getString(R.string.wifistatus_text_title), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.devices.size());
    }

    private void overlayPermission(int mode) {
        // Sets the app's overlay permission in AppOpsManager for this process's uid, which the
        // screen is expected to check before connecting.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    @Test
    public void tapWithoutOverlayPermissionConnectsOnReturnFromSettings() throws Exception {
        receiver("living_RECV", null, "127.0.0.1");
        overlayPermission(AppOpsManager.MODE_ERRORED);
        open(new Intent(Intent.ACTION_MAIN));
        // Without the permission the tap is expected to ask first; the dialog's positive button
        // opens the overlay settings for a result.
        tap(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        // the settings screen, where the user grants it, returns a cancelled result
        overlayPermission(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, DeviceListActivity.RESULT_CANCELED, null);
        settle(500);
        // The cancelled result still leads to a connection, since the permission is now granted.
        assertEquals(new DeviceInfo("127.0.0.1", "living_RECV"), connectedTo());
    }

    @Test
    public void sessionSendsHeartbeatsAndEndsFromTheConnectedScreenAndOnDestroy() throws Exception {
        receiver("living_RECV", null, "127.0.0.1");
        open(new Intent(Intent.ACTION_MAIN));
        tap(0);
        settle(500);
        // A tap on a receiver without PIN connects, and the stream port is the receiver's own
        // 47002.
        assertTrue(RecordOptions.getInstance().isConnected());
        assertEquals(47002, RecordOptions.getInstance().getStreamPort());
        EshowActivity eshow = Robolectric.buildActivity(EshowActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Waiting one heartbeat period plus margin must find a heart_beat command in the
        // receiver's log.
        settle(RecordOptions.HEARTBEAT_MS + 500);
        assertTrue(receiverLog.toString().contains("\"cmd\":\"heart_beat\""));
        // Stop on the connected screen finishes it and sends stop-mirror-cmd, ending the session.
        eshow.findViewById(R.id.bn_stop_mirror).performClick();
        assertTrue(eshow.isFinishing());
        settle(300);
        assertTrue(receiverLog.toString().contains("stop-mirror-cmd"));
        assertFalse(RecordOptions.getInstance().isConnected());

        // Second half: connect again, then destroy the list screen, whose destruction alone must
        // send stop-mirror-cmd.
        receiverLog.reset();
        tap(0);
        settle(500);
        controller.pause().stop().destroy();
        controller = null;
        settle(300);
        assertTrue(receiverLog.toString().contains("stop-mirror-cmd"));
    }

    @Test
    public void refusalAndTimeoutShowTheError() throws Exception {
        receiver("living_RECV", null, "127.0.0.1");
        open(new Intent(Intent.ACTION_MAIN));
        // Another client takes the receiver first by sending its own start-mirror-cmd and waiting
        // for a byte of reply; the app's connection is then expected to be refused with a toast
        // naming the receiver.
        try (Socket other = new Socket("127.0.0.1", RecordOptions.CONTROL_PORT)) {
            other.getOutputStream().write("{\"cmd\":\"start-mirror-cmd\",\"cli-id\":\"other\"}\n".getBytes());
            other.getInputStream().read();
            tap(0);
            settle(500);
            assertEquals(activity.getString(R.string.connect_refused, "living_RECV"), ShadowToast.getTextOfLatestToast());
        }
        // A server socket that is bound but never accepts gives no answer, so the connect made
        // directly through RecordOptions is expected to fail within the 600 ms settle with
        // connect_failed naming the address.
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress("127.0.0.3", RecordOptions.CONTROL_PORT));
            RecordOptions.getInstance().init(activity, R.id.icon_id, 300);
            RecordOptions.getInstance().connect(new DeviceInfo("127.0.0.3", "silent"), 6);
            settle(600);
            assertEquals(activity.getString(R.string.connect_failed, "127.0.0.3"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pinReceiverAsksAgainOnWrongPinAndConnectsWithTheRightOne() throws Exception {
        // A receiver that needs PIN 1234: a wrong PIN must leave the session unconnected and ask
        // again, and the right one connects.
        receiver("den_RECV", "1234", "127.0.0.2");
        open(new Intent(Intent.ACTION_MAIN));
        tap(0);
        settle(500);
        enterPin("0000");
        settle(500);
        assertFalse(RecordOptions.getInstance().isConnected());
        enterPin("1234");
        settle(500);
        assertEquals(new DeviceInfo("127.0.0.2", "den_RECV"), connectedTo());
    }

    private void enterIp(String text) {
        activity.ipEnterButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_setting_printer_edit_info_ip)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ipDialogChecksTheTextAndConnectsAsTheLocalReceiverName() throws Exception {
        receiver("living_RECV", null, "127.0.0.1");
        open(new Intent(Intent.ACTION_MAIN));
        // An empty entry and a three-part address each give their own toast, and a valid address
        // connects straight away.
        enterIp("");
        assertEquals(activity.getString(R.string.ip_match_null), ShadowToast.getTextOfLatestToast());
        enterIp("127.0.1");
        assertEquals(activity.getString(R.string.ip_match_rule), ShadowToast.getTextOfLatestToast());
        enterIp("127.0.0.1");
        settle(500);
        // The receiver name for a typed address is expected to be the phone's name plus _RECV,
        // here Build.MODEL since no name is set, as DeviceNameProvider falls back.
        assertEquals(new DeviceInfo("127.0.0.1", android.os.Build.MODEL + "_RECV"), connectedTo());
        // a device name set but empty, as a new string from the settings provider
        Settings.Global.putString(activity.getContentResolver(), Settings.Global.DEVICE_NAME, new String());
        enterIp("127.0.0.1");
        // With the name set to an empty string, the recorded receiver is expected to be named
        // Sample_RECV.
        assertEquals(new DeviceInfo("127.0.0.1", "Sample_RECV"), DeviceListActivity.currentDevice);
    }

    private static String payload(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes());
    }

    /** The camera sees a QR code of the text; the scanner screen's result goes back to the list. */
    private void scanQr(String text) throws Exception {
        // The code is drawn pixel for pixel into a 300 by 300 bitmap and saved as camera.png in
        // the app's files, the picture the camera is taken to see.
        BitMatrix matrix = new QrEncoder().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                picture.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(activity.getFilesDir(), "camera.png").toPath(), png.toByteArray());
        activity.scannerFab.performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The scanner's result code and intent are handed back to the list as its activity result,
        // then posted work runs.
        shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrCodeConnectsAlongItsBranches() throws Exception {
        receiver("living_RECV", null, "127.0.0.1");
        open(new Intent(Intent.ACTION_MAIN));
        // The phone reports Wi-Fi network HomeNet, so a code whose ssid matches connects to its ip
        // directly.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(activity.wifiManager).setConnectionInfo(wifiInfo);
        scanQr(payload("ip=127.0.0.1&dev=living_RECV&ssid=HomeNet&pkey=k1&lanip=127.0.0.9"));
        settle(500);
        assertEquals(new DeviceInfo("127.0.0.1", "living_RECV"), connectedTo());
        // With a different ssid the receiver is picked by name: ESHOW_RECV goes to lanip, a name
        // already in the list goes to that listed address, and any other name goes to its lanip.
        scanQr(payload("ip=127.0.0.7&dev=ESHOW_RECV&ssid=Office&pkey=k1&lanip=127.0.0.9"));
        assertEquals(new DeviceInfo("127.0.0.9", "ESHOW_RECV"), DeviceListActivity.currentDevice);
        scanQr(payload("ip=127.0.0.7&dev=living_RECV&ssid=Office&pkey=k1&lanip=127.0.0.9"));
        assertEquals(new DeviceInfo("127.0.0.1", "living_RECV"), DeviceListActivity.currentDevice);
        scanQr(payload("ip=127.0.0.7&dev=other_RECV&ssid=Office&pkey=k1&lanip=127.0.0.8"));
        assertEquals(new DeviceInfo("127.0.0.8", "other_RECV"), DeviceListActivity.currentDevice);
        // Text that is not Base64 of key=value pairs is refused with the connect_net toast.
        scanQr("not a receiver's code");
        assertEquals(activity.getString(R.string.connect_net), ShadowToast.getTextOfLatestToast());
        // With Wi-Fi off, a code without lanip opens the Wi-Fi settings instead.
        activity.wifiManager.setWifiEnabled(false);
        scanQr(payload("ip=127.0.0.7&dev=other_RECV&ssid=Office&pkey=k1"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        settle(300);
    }

    @Test
    public void deepLinkReadsItsFieldsAndClearsThePin() throws Exception {
        // A PIN left from before must be cleared when a deep link arrives.
        BuildConfig.pinCode = "1234";
        // The bsender link carries the payload in its u parameter, and each field lands in its own
        // activity field.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("bsender://connect?u=" + payload("ip=127.0.0.1&lanip=127.0.0.2&dev=living_RECV&ssid=HomeNet&pkey=k1"))));
        assertEquals(List.of("127.0.0.1", "127.0.0.2", "living_RECV", "HomeNet", "k1"),
                List.of(activity.ip, activity.lanIp, activity.deviceName, activity.ssid, activity.pairKey));
        assertNull(BuildConfig.pinCode);
    }

    @Test
    public void tvMirrorChooserAsksThePinThenConnectsAndSaysWhenNoneIsFound() throws Exception {
        Receiver den = receiver("den_RECV", "1234", "127.0.0.2");
        open(new Intent(Intent.ACTION_MAIN));
        // The TV mirror button scans and then lists found receivers in a chooser; choosing the
        // PIN-protected one asks for the PIN.
        activity.tvMirrorButton.performClick();
        waitForScan();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        enterPin("1234");
        settle(500);
        assertEquals(new DeviceInfo("127.0.0.2", "den_RECV"), connectedTo());
        // With no receiver left, the same button is expected to toast no_mirror_server.
        den.close();
        receivers.clear();
        activity.tvMirrorButton.performClick();
        waitForScan();
        assertEquals(activity.getString(R.string.no_mirror_server), ShadowToast.getTextOfLatestToast());
    }
}
