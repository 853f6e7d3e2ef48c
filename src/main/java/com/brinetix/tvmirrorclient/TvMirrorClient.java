/*
 * Lets the user mirror to a server found by broadcast. start() runs DeviceScanner.discover on a
 * worker thread and posts the results to the main thread for choose(). choose() shows a toast when
 * the list is empty, or a chooser dialog otherwise. connect() stores the device in
 * DeviceListActivity.currentDevice and starts the session through RecordOptions, asking for a PIN
 * first when the server reports that it needs one.
 */
package com.brinetix.tvmirrorclient;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brinetix.sender.DeviceListActivity;
import com.brinetix.sender.R;
import com.brinetix.sender.util.PinCodeInputDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import core.DeviceScanner;
import core.RecordOptions;
import mirror.protocol.ServerInfo;
import model.DeviceInfo;
import session.BuildConfig;
import tools.ToastUtil;

/** Finds mirror servers with the discovery query, offers them in a chooser and connects to the one chosen. */
public class TvMirrorClient {
    private final Context context;

    public TvMirrorClient(Context context) {
        this.context = context;
    }

    public void start() {
        new Thread(() -> {
            List<ServerInfo> servers = new ArrayList<>();
            try {
                // Blocks for up to the scan window, so it must stay off the main thread.
                DeviceScanner.discover(context, servers::add);
            } catch (IOException e) {
                // On a failure, servers already found are dropped, so the user sees the no-server
                // toast.
                servers.clear();
            }
            new Handler(Looper.getMainLooper()).post(() -> choose(servers));
        }, "tv-mirror").start();
    }

    private void choose(final List<ServerInfo> servers) {
        if (servers.isEmpty()) {
            ToastUtil.show(context.getString(R.string.no_mirror_server), context);
            return;
        }
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            // Labels line up with servers by index, so the tapped index selects that server.
            names[i] = servers.get(i).name + "  " + servers.get(i).host;
        }
        new AlertDialog.Builder(context).setTitle(R.string.choose_mirror_server)
                .setItems(names, (dialog, which) -> connect(servers.get(which))).show();
    }

    /** Connects like a tapped device; a server that wants a PIN gets it asked for first. */
    private void connect(ServerInfo server) {
        DeviceListActivity.currentDevice = new DeviceInfo(server.host, server.name);
        // Cleared so that a PIN from an earlier connection is not sent in the start message.
        BuildConfig.pinCode = null;
        if (!server.requirePinCode) {
            RecordOptions.getInstance().connect(DeviceListActivity.currentDevice, 6);
            return;
        }
        PinCodeInputDialog pinDialog = new PinCodeInputDialog(context);
        pinDialog.setTitle(context.getString(R.string.get_verfication_code));
        pinDialog.callback = (dialog, pin) -> {
            BuildConfig.pinCode = pin;
            // connect returns at once and does its work on RecordOptions' worker, so returning
            // true closes the dialog before the outcome is known.
            RecordOptions.getInstance().connect(DeviceListActivity.currentDevice, 5);
            return true;
        };
        pinDialog.show();
    }
}
