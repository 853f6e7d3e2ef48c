/*
 * Launches the app in Robolectric on a simulated Wi-Fi network bound to loopback, lets one
 * discovery scan finish, then prints every device the list activity holds and renders its window
 * to a PNG. run() calls wifiOnLoopback before launch, so the network state is in place when the
 * activity is set up. launch then calls waitForScan, which sleeps past the scanner's window and
 * drains the main looper so that whatever was posted there reaches the list before it is read.
 */
package com.brinetix.sender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import core.DeviceScanner;
import model.DeviceInfo;

/**
 * The run of ./start (kept out of `mvn test`): the app from its launcher intent on a phone whose
 * Wi-Fi is 127.0.0.1/8; after the first scan it prints the listed devices and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    /** The phone's Wi-Fi: connected, address 127.0.0.1/8, so discovery broadcasts stay on this machine. */
    public static void wifiOnLoopback(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
        dhcp.netmask = 0x000000ff; // 255.0.0.0
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        // With connected false the active network is null, as on a phone with no network at all;
        // true gives a connected network of type TYPE_WIFI.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!connected ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts DeviceListActivity from the intent and waits for its first scan. */
    public static ActivityController<DeviceListActivity> launch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // scan is already under way when the wait begins.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
        waitForScan();
        return controller;
    }

    static void waitForScan() throws InterruptedException {
        // Sleeps through the whole scan window plus 300 ms, then idle() runs every task queued on
        // the paused main looper; without idle() anything posted there would not reach the list
        // before it is printed.
        Thread.sleep(DeviceScanner.SCAN_WINDOW_MS + 300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        wifiOnLoopback(true);
        Application app = RuntimeEnvironment.getApplication();
        // DeviceListActivity is built with the package's launcher intent, so it starts with the
        // action and categories a launch from the home screen would give.
        ActivityController<DeviceListActivity> controller = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        DeviceListActivity activity = controller.get();
        System.out.println("Listed devices (" + activity.devices.size() + "):");
        for (DeviceInfo device : activity.devices) {
            System.out.println("  " + device.name + "  " + device.ip);
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup(), so the bitmap matches the window; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if no target
        // directory exists there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        // The activity is taken down in lifecycle order so that whatever it started during setup
        // is released.
        controller.pause().stop().destroy();
    }
}
