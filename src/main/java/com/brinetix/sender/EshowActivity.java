/*
 * Displays which receiver is being mirrored to and launches ServiceActivity with the same
 * DeviceInfo. The stop button tears down the capture, then the control session.
 */
package com.brinetix.sender;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.peldazo.eshowmedia.service.ServiceActivity;

import i.CaptureSession;

import model.DeviceInfo;
import session.BuildConfig;

/** The connected screen: shows the receiver of the session; its button ends the capture and the session and closes. */
public class EshowActivity extends FragmentActivity {
    public DeviceInfo deviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshow);
        // Expects a DeviceInfo under "deviceModel"; both the label and the ServiceActivity launch
        // use it.
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceModel");
        TextView deviceText = findViewById(R.id.tv_eshow_device);
        deviceText.setText(getString(R.string.mirroring_to, deviceInfo.name, deviceInfo.ip));
        findViewById(R.id.bn_stop_mirror).setOnClickListener(view -> {
            // The capture is reset and its service stopped first, then the control session is
            // stopped, then the screen closes.
            CaptureSession.getInstance().destroy();
            BuildConfig.stop();
            finish();
        });
        // Runs on every creation and passes the same "deviceModel" extra on.
        startActivity(new Intent(this, ServiceActivity.class).putExtra("deviceModel", deviceInfo));
    }
}
