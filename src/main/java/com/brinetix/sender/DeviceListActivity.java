/*
 * Lists receiver devices reported by DeviceScanner and connects to one through RecordOptions,
 * chosen by tapping a row, typing an IP address, or scanning a code whose decoded text carries ip,
 * dev, ssid, pkey and lanip values. onCreate hands BuildConfig two inner listener objects:
 * DeviceSearchCallbacks keeps the shared devices list in step with scan events, and
 * ConnectCallbacks opens EshowActivity on success or asks for a PIN. Every connect path first sets
 * the static currentDevice, which the overlay-permission retry, onConnected and the PIN retry read
 * later. List edits are posted through handler, which onCreate creates on the main thread, so the
 * adapter and its list are only touched there.
 */
package com.brinetix.sender;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import wifi.WifiConnectivity;

import com.brinetix.sender.util.PinCodeInputDialog;
import com.brinetix.tvmirrorclient.TvMirrorClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.xuexiang.xqrcode.ui.CaptureActivity;

import core.DeviceScanner;
import core.RecordOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listener.OnConnectListener;
import listener.OnSearchListener;

import model.DeviceInfo;

import network.NetworkHelper;

import session.BuildConfig;

import tools.DeviceComparator;
import tools.DeviceNameProvider;
import tools.PopupManager;
import tools.ToastUtil;
import tools.UrlParser;

import ui.StatusBarUtil;

import update.UpdateInfo;

public class DeviceListActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Request code for the overlay-permission settings screen opened by openOverlaySettings;
     * onActivityResult matches it to retry the pending connect.
     */
    private static final int REQUEST_PERMISSION_FOR_WRITE_SETTINGS = 102;
    /**
     * Used for the RECORD_AUDIO request; when that is granted, onRequestPermissionsResult goes on
     * to ask for BLUETOOTH_CONNECT on API 31 and up.
     */
    private static final int REQUEST_PERMISSION_FOR_WIFI_SENDER = 104;
    private static final int REQUEST_PERMISSION_FOR_BLUETOOTH_CONNECT = 105;
    /**
     * Second argument to RecordOptions.connect on every connect path except the PIN retry in
     * ConnectCallbacks, which passes 5.
     */
    private static final byte PSR = 6;
    public String tag = "DeviceListActivity";
    public Context context;
    public ImageView scanButton;
    public FloatingActionButton scannerFab;
    public ImageView settingButton;
    public ListView deviceListView;
    /**
     * Backing list for DeviceAdapter, created in the adapter's constructor, so it stays null until
     * initViews has built the adapter.
     */
    public ArrayList<DeviceInfo> devices;
    public TvMirrorClient tvMirrorClient;
    public String ssid;
    public String deviceName;
    public String ip;
    public String pairKey;
    public String lanIp;
    public Handler handler;
    public DeviceAdapter adapter;
    public WifiManager wifiManager;
    /**
     * Static, so it outlives this activity instance; onCreate and onNewIntent also pass it to
     * EshowActivity when a connection is already active.
     */
    public static DeviceInfo currentDevice;
    public AnimationDrawable scanAnimation;
    public ImageView ipEnterButton;
    public ImageView tvMirrorButton;

    /**
     * Accepts a dotted quad in two stages: a length bound and regex search first, then a split
     * into exactly four parts, each parsed and checked to lie in 0..255.
     */
    public boolean isValidIp(String ip) {
        if (ip.length() < 7 || ip.length() > 15 || "".equals(ip)) {
            return false;
        }
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pat = Pattern.compile(rexp);
        Matcher mat = pat.matcher(ip);
        boolean ipAddress = mat.find();
        if (!ipAddress) {
            return false;
        }
        String[] addressArray = ip.split("\\.");
        if (addressArray.length != 4) {
            return false;
        }
        try {
            for (String strAddress : addressArray) {
                if (Integer.parseInt(strAddress) < 0 || Integer.parseInt(strAddress) > 255) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * The result of this settings screen arrives in onActivityResult under
     * REQUEST_PERMISSION_FOR_WRITE_SETTINGS, where canDrawOverlays is checked again.
     */
    public final void openOverlaySettings() {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_FOR_WRITE_SETTINGS);
    }

    /**
     * scanAnimation is set only when the scan button is pressed, so before any scan this does
     * nothing; otherwise it shows the first frame and halts the loop.
     */
    public void stopScanAnimation() {
        if (scanAnimation != null) {
            scanAnimation.selectDrawable(0);
            scanAnimation.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the overlay settings screen, which gives no result, this retries the
        // connect to currentDevice once the permission is granted.
        if (requestCode == REQUEST_PERMISSION_FOR_WRITE_SETTINGS) {
            if (canDrawOverlays(this)) {
                RecordOptions.getInstance().connect(currentDevice, PSR);
            }
        } else if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                handleCaptureResult(data);
            }
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bn_setting_id) {

            PopupManager.getInstance().show(view, this);
        } else if (id == R.id.bn_scan_id) {
            // The scan still starts when Wi-Fi is not connected; the toast only warns.
            if (!NetworkHelper.getInstance().isWifiConnected(this)) {
                ToastUtil.show(getResources().getString(R.string.wifistatus_text_title), this);

            }
            // The scan button's background must be an AnimationDrawable; it loops until the
            // 5-second timer below, onDevicesUpdated or clearDeviceList calls stopScanAnimation.
            scanAnimation = (AnimationDrawable) scanButton.getBackground();
            scanAnimation.setOneShot(false);
            scanAnimation.start();
            DeviceScanner.getInstance().startScan();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanAnimation();
                }
            }, 5000);


        } else if (id == R.id.iv_ip_enter) {
            LayoutInflater inflater = LayoutInflater.from(DeviceListActivity.this);
            View ipView = inflater.inflate(R.layout.ip_view, null);
            final EditText ipEdit = (EditText) ipView.findViewById(R.id.et_setting_printer_edit_info_ip);
            ipEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            AlertDialog ipDialog = new AlertDialog.Builder(DeviceListActivity.this).setTitle(getResources().getString(R.string.enter_ip_address)).setView(ipView).setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String ipText = String.valueOf(ipEdit.getText());
                    if (TextUtils.isEmpty(ipText)) {
                        String nullMessage = getResources().getString(R.string.ip_match_null);
                        ToastUtil.show(nullMessage, DeviceListActivity.this);
                    } else {
                        int dotCount = countOccurrences(ipText, ".");
                        if (dotCount != 3) {
                            String ruleMessage = getResources().getString(R.string.ip_match_rule);
                            ToastUtil.show(ruleMessage, DeviceListActivity.this);
                        } else {
                            String localName = DeviceNameProvider.getDeviceName(context);
                            String suffix = "_RECV";
                            // The receiver name is this device's own name plus _RECV, or
                            // Sample_RECV when that name is empty.
                            String receiverName = !localName.isEmpty() ? localName.concat(suffix) : "Sample_RECV";
                            DeviceListActivity.currentDevice = new DeviceInfo(ipText, receiverName);
                            // Clears the PIN from any earlier attempt, then connects directly,
                            // without the overlay check that the row and scanned-code paths run.
                            BuildConfig.pinCode = null;
                            RecordOptions.getInstance().connect(DeviceListActivity.currentDevice, PSR);
                        }
                    }

                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            // Outside taps do not dismiss the dialog, so only its two buttons close it.
            ipDialog.setCanceledOnTouchOutside(false);
            ipDialog.show();
            // The buttons exist only after show(), so the colours are set afterwards.
            ipDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.head_color));
            ipDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.head_color));
        } else if (id == R.id.iv_tv_mirror) {
            // tvMirrorClient is created at the end of initViews, which runs in onCreate before
            // this button can be clicked.
            tvMirrorClient.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_view);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.head_color), 0);
        context = this;
        handler = new Handler();

        // RecordOptions is set up before initViews and before any connect path can call it.
        RecordOptions.getInstance().init(this, R.id.icon_id, 10000);
        initViews();

        BuildConfig.setDeviceName(DeviceNameProvider.getDeviceName(context));
        // Both listener classes are inner classes, so their callbacks reach this instance's list,
        // adapter, handler and context.
        ConnectCallbacks connectCallbacks = new ConnectCallbacks();
        BuildConfig.setConnectListener(connectCallbacks);
        DeviceSearchCallbacks searchCallbacks = new DeviceSearchCallbacks();
        BuildConfig.setSearchListener(searchCallbacks);
        BuildConfig.init(this);
        //Android12: need permission to set bluetooth name
        int ver = Build.VERSION.SDK_INT;
        // Permissions are asked one at a time: RECORD_AUDIO first, and BLUETOOTH_CONNECT on API
        // 31+ here only when audio is already granted, otherwise from onRequestPermissionsResult
        // after the audio grant.
        if (ContextCompat.checkSelfPermission(context
                , Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_FOR_WIFI_SENDER);
        } else if (ver >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context
                    , Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSION_FOR_BLUETOOTH_CONNECT);
            }
        }

        // Read even while BLUETOOTH_CONNECT may still be pending; getLocalBluetoothName then
        // returns the placeholder sender, and the real name is set again when the grant arrives.
        String bluetoothName = getLocalBluetoothName();
        BuildConfig.setBluetoothName(bluetoothName);
        handleIntentData();
        // When RecordOptions already reports a connection, EshowActivity opens at once with the
        // static currentDevice, which may have been set by an earlier instance of this activity.
        boolean startHolder = RecordOptions.getInstance().isConnected();
        if (startHolder) {
            Intent holderIntent = new Intent(this, EshowActivity.class);
            holderIntent.putExtra("deviceModel", currentDevice);
            startActivity(holderIntent);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases BuildConfig; the next onCreate sets its listeners and calls init
        // again.
        BuildConfig.stop();
        BuildConfig.release();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntentData reads getIntent(), which would otherwise still return the intent that
        // first launched the activity.
        setIntent(intent);
        handleIntentData();
        boolean startHolder = RecordOptions.getInstance().isConnected();
        if (startHolder) {
            Intent holderIntent = new Intent(this, EshowActivity.class);
            holderIntent.putExtra("deviceModel", currentDevice);
            startActivity(holderIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_FOR_WIFI_SENDER) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            REQUEST_PERMISSION_FOR_BLUETOOTH_CONNECT);
                }
            }
        } else if (requestCode == REQUEST_PERMISSION_FOR_BLUETOOTH_CONNECT) {

            // Only after this grant can the real adapter name be read, so the placeholder set in
            // onCreate is replaced here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String bluetoothName = getLocalBluetoothName();
                BuildConfig.setBluetoothName(bluetoothName);
            }
        }
    }

    /**
     * Handles a link whose scheme equals UpdateInfo.scheme: its u query parameter is decoded by
     * UrlParser and split into the ip, lanip, dev, ssid and pkey fields. Unlike handleScannedUrl
     * it only stores these values and clears the PIN when any one is present; it starts no
     * connect.
     */
    public final void handleIntentData() {
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        final Uri uri = intent.getData();

        if (uri != null) {
            scheme = uri.getScheme();
            if (UpdateInfo.scheme.equals(scheme)) {
                final String ut = uri.getQueryParameter("u");
                String dataInfo = UrlParser.decode(ut);
                ip = UrlParser.getValue(dataInfo, "ip");
                lanIp = UrlParser.getValue(dataInfo, "lanip");
                deviceName = UrlParser.getValue(dataInfo, "dev");
                ssid = UrlParser.getValue(dataInfo, "ssid");
                pairKey = UrlParser.getValue(dataInfo, "pkey");
                if (ip != null || deviceName != null || ssid != null || pairKey != null) {
                    BuildConfig.pinCode = null;
                }
            }
        }
    }


    public static int countOccurrences(String src, String sub) {
        int count = 0, fromIndex = 0;
        while ((fromIndex = src.indexOf(sub, fromIndex)) != -1) {
            count++;
            fromIndex += sub.length();
        }
        return count;
    }

    /**
     * Connects only when overlay drawing is allowed; otherwise shows a non-cancellable dialog
     * whose button opens the settings screen, after which onActivityResult retries with
     * currentDevice. Both callers pass currentDevice, which is what makes that retry reach the
     * same device.
     */
    public final void connectWithOverlayCheck(DeviceInfo deviceInfo) {
        if (canDrawOverlays(this)) {
            RecordOptions.getInstance().connect(deviceInfo, PSR);
        } else {
            final AlertDialog permissionDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.open_window_permissions)).setMessage(getResources().getString(R.string.permission_content)).setPositiveButton(getResources().getString(R.string.open), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openOverlaySettings();
                }
            }).setCancelable(false).create();
            permissionDialog.show();
            permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.head_color));
        }

    }

    /**
     * Checks whether the overlay window permission is granted.
     */

    public boolean canDrawOverlays(Context context) {
        // Above API 29 the raw app-op mode is read, and a missing service, a SecurityException or
        // any mode other than MODE_ALLOWED counts as not granted; older versions use
        // Settings.canDrawOverlays.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return false;
            }
            try {
                return appOpsManager.unsafeCheckOpRaw(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            return Settings.canDrawOverlays(context);
        }
    }


    public void clearDeviceList() {
        // Posted to handler like the other list edits, so callers such as onClear may run on any
        // thread; the null check covers a list not yet created.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (devices != null)
                    devices.clear();
                adapter.notifyDataSetChanged();
                stopScanAnimation();
            }
        });
    }

    /**
     * Connects only when ip, dev, ssid and pkey are all present and Wi-Fi is on; with Wi-Fi off it
     * opens the Wi-Fi settings screen instead. The target is chosen in order: ip when already on
     * the named ssid; for the name ESHOW_RECV, a valid lanIp; otherwise a listed device with that
     * name, then a valid lanIp. With no match and no valid lanIp nothing happens and no message is
     * shown.
     */
    public final void handleScannedUrl(String dataInfo) {
        ip = UrlParser.getValue(dataInfo, "ip");
        deviceName = UrlParser.getValue(dataInfo, "dev");
        ssid = UrlParser.getValue(dataInfo, "ssid");
        pairKey = UrlParser.getValue(dataInfo, "pkey");
        lanIp = UrlParser.getValue(dataInfo, "lanip");
        // If any of the four values is missing, the method returns with no connect and no message.
        if (ip != null && deviceName != null && ssid != null && pairKey != null) {
            BuildConfig.pinCode = null;
            if (wifiManager.isWifiEnabled()) {
                WifiConnectivity connectivity = WifiConnectivity.getInstance(getApplicationContext());
                // Example: when the current network is the scanned ssid, the scanned ip is used as
                // given, without isValidIp.
                if (connectivity.isConnectedTo(ssid)) {
                    currentDevice = new DeviceInfo(ip, deviceName);
                    connectWithOverlayCheck(currentDevice);
                } else if (deviceName.equals("ESHOW_RECV")) {
                    if (lanIp != null && isValidIp(lanIp)) {
                        currentDevice = new DeviceInfo(lanIp, deviceName);
                        connectWithOverlayCheck(currentDevice);
                    }

                } else {
                    // findDeviceByName walks the scan results, so this branch can only succeed
                    // after a scan has listed the receiver.
                    currentDevice = findDeviceByName(deviceName);
                    if (currentDevice != null) {
                        connectWithOverlayCheck(currentDevice);
                    } else {
                        if (lanIp != null && isValidIp(lanIp)) {
                            currentDevice = new DeviceInfo(lanIp, deviceName);
                            connectWithOverlayCheck(currentDevice);
                        }
                    }

                }
            } else {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds a new DeviceInfo from the last entry whose name equals name, or returns null when none
     * match or the list is empty.
     */
    public final DeviceInfo findDeviceByName(String name) {
        DeviceInfo deviceInfo = null;
        for (DeviceInfo device : devices) {
            if (device.name.equals(name)) {
                deviceInfo = new DeviceInfo(device.ip, device.name);
            }
        }
        return deviceInfo;
    }

    /**
     * Returns the placeholder sender without BLUETOOTH_CONNECT on API 31+, an empty string when
     * there is no adapter or name, and otherwise the adapter name cut to fit 20 bytes.
     */
    public final String getLocalBluetoothName() {
        String name;
        int ver = Build.VERSION.SDK_INT;
        if (ver >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            name = "sender";
        } else {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return "";
            }
            name = bluetoothAdapter.getName();
            if (name == null) {
                return "";
            }
        }
        // Trim the name to at most 20 bytes
        int len = 20;

        if (name.length() < len) {
            len = name.length();
        }
        // Drops one char at a time from at most 20 chars until the default-charset bytes fit. A
        // 10-char name of 3-byte UTF-8 characters (30 bytes) gives 27, 24, 21, then 18 at 6 chars
        // and stops. The loop never cuts below 5 chars, and a name shorter than 5 is returned
        // unchanged.
        for (; len > 4; len--) {
            name = name.substring(0, len);
            if (name.getBytes().length <= 20)
                break;
        }

        return name;
    }

    /**
     * Reads the scanner's extras: null data or extras return silently, only result_type 1 is
     * handled, and a failed decode shows the connect_net toast instead of connecting.
     */
    public final void handleCaptureResult(Intent data) {
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        if (bundle.getInt("result_type") == 1) {
            String result = bundle.getString("result_data");
            String dataInfo = UrlParser.decode(result);
            if (dataInfo == null) {
                Toast.makeText(context, getResources().
                        getString(R.string.connect_net), Toast.LENGTH_LONG).show();
            } else {
                handleScannedUrl(dataInfo);
            }
        }
    }

    /**
     * Must run after setContentView, since it looks up views; building the adapter also creates
     * the devices list, and a first scan starts without waiting for the user.
     */
    public final void initViews() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        settingButton = (ImageView) findViewById(R.id.bn_setting_id);
        settingButton.setOnClickListener(this);
        scanButton = (ImageView) findViewById(R.id.bn_scan_id);
        scanButton.setOnClickListener(this);
        ipEnterButton = (ImageView) findViewById(R.id.iv_ip_enter);
        ipEnterButton.setOnClickListener(this);
        tvMirrorButton = (ImageView) findViewById(R.id.iv_tv_mirror);
        tvMirrorButton.setOnClickListener(this);
        tvMirrorButton.setVisibility(View.VISIBLE);
        deviceListView = (ListView) findViewById(R.id.main_display_list);
        adapter = new DeviceAdapter();
        deviceListView.setAdapter(adapter);
        scannerFab = (FloatingActionButton) findViewById(R.id.fab_scanner);
        scannerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(DeviceListActivity.this, CaptureActivity.class), 111);
            }
        });
        // The Wi-Fi dialog cannot be cancelled by back or outside taps; its only button opens the
        // Wi-Fi settings screen.
        if (!wifiManager.isWifiEnabled()) {
            final AlertDialog wifiDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.open_window_wifi_configure)).setMessage(getResources().getString(R.string.wifi_configure_content)).setPositiveButton(getResources().getString(R.string.open), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }).setCancelable(false).create();
            wifiDialog.show();
            wifiDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.head_color));
        }
        DeviceScanner.getInstance().startScan();
        tvMirrorClient = new TvMirrorClient(this);
    }

    /**
     * Each callback that edits the list posts its change to handler, so devices and the adapter
     * are changed on one thread in arrival order.
     */
    public class DeviceSearchCallbacks implements OnSearchListener {
        public DeviceSearchCallbacks() {

        }

        @Override
        public void onDevicesUpdated(final HashSet<DeviceInfo> val) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the whole list with the reported set, then re-sorts, since a
                    // HashSet carries no order.
                    devices.clear();
                    devices.addAll(val);
                    Collections.sort(devices, new DeviceComparator(0));
                    adapter.notifyDataSetChanged();
                    stopScanAnimation();
                }
            });
        }

        @Override
        public void onDeviceFound(final DeviceInfo val) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Duplicates are skipped by List.contains, which uses DeviceInfo.equals; a new
                    // device is inserted and the list re-sorted.
                    if (devices.contains(val)) {
                        return;
                    } else {
                        devices.add(val);
                        Collections.sort(devices, new DeviceComparator(0));
                        adapter.notifyDataSetChanged();

                    }
                }
            });
        }

        @Override
        public void onDevicesRemoved(HashSet<DeviceInfo> removed) {
            // The set is copied before posting, so the posted task works on its own list whatever
            // the caller later does with the set; an empty set posts nothing.
            final ArrayList<DeviceInfo> removedList = new ArrayList<>(removed);
            if (removed.size() <= 0) {
                return;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        devices.removeAll(removedList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onMessage(String message) {
            // Unlike the other callbacks this is not posted to handler; the toast is shown on the
            // calling thread.
            ToastUtil.show(message, context);
        }

        @Override
        public void onClear() {
            clearDeviceList();
        }
    }


    public class ConnectCallbacks implements OnConnectListener {
        public ConnectCallbacks() {
        }

        @Override
        public void onError(String message) {
            Context toastContext = DeviceListActivity.this.context;
            ToastUtil.show(message, toastContext);
        }


        @Override
        public void onConnected() {

            // currentDevice goes in as the deviceModel extra, so every connect path sets it before
            // calling connect.
            Intent intent = new Intent(DeviceListActivity.this.context, EshowActivity.class);
            intent.putExtra("deviceModel", DeviceListActivity.currentDevice);
            DeviceListActivity.this.context.startActivity(intent);
        }

        @Override
        public void onPinRequired() {
            Context dialogContext = DeviceListActivity.this.context;
            PinCodeInputDialog pinCodeInputDialog = new PinCodeInputDialog(dialogContext);
            String title = getResources().getString(R.string.get_verfication_code);
            pinCodeInputDialog.setTitle(title);
            PinCodeInputDialog.OnPinListener onPinListener = new PinCodeInputDialog.OnPinListener(){

                @Override
                public boolean onPinEntered(androidx.appcompat.app.AlertDialog dialog, String mCurrentPin){
                    BuildConfig.pinCode = mCurrentPin;
                    RecordOptions.getInstance().connect(DeviceListActivity.currentDevice, 5);
                    return true;
                }

            };
            pinCodeInputDialog.callback = onPinListener;
            pinCodeInputDialog.show();
        }


    }

    /**
     * Adapts the devices list to rows; its constructor creates that list, so getCount and getItem
     * rely on it existing from then on.
     */
    public class DeviceAdapter extends BaseAdapter {
        public DeviceAdapter() {
            devices = new ArrayList<>();
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View itemView;
            // A new row is inflated and its holder stored in the tag only when there is no view to
            // recycle; a recycled row reuses both.
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = View.inflate(DeviceListActivity.this, R.layout.device_item, null);
                holder.ipText = itemView.findViewById(R.id.ip_string_id);
                holder.nameText = itemView.findViewById(R.id.name_string_id);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }

            holder.ipText.setText(((DeviceInfo) getItem(position)).ip);
            holder.nameText.setText(((DeviceInfo) getItem(position)).name);
            // A fresh listener is set on every bind, so a recycled row connects to the device now
            // at its position, not the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Clears any earlier PIN and records the tapped device before the overlay
                    // check, so the settings retry and later callbacks use it.
                    BuildConfig.pinCode = null;
                    DeviceListActivity.currentDevice = (DeviceInfo) getItem(position);
                    connectWithOverlayCheck(DeviceListActivity.currentDevice);
                }
            });
            return itemView;
        }
    }

    /**
     * Keeps a row's two TextViews in its view tag, so a recycled row is rebound without looking
     * them up again.
     */
    public class ViewHolder {
        public TextView nameText;
        public TextView ipText;

        public ViewHolder() {
        }
    }

}
