/*
 * Asks the user for screen-capture consent and, when it is granted, starts CaptureScreenService
 * with the result code, the consent data and the IP of the device passed in the "deviceModel"
 * extra. The request is launched in onCreate through the Activity Result API, whose callback is
 * onProjectionResult. onActivityResult also handles a result under
 * BuildConfig.screenCaptureRequestCode and finishes the activity after any result.
 */
package com.peldazo.eshowmedia.service;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import h.BuildConfig;

import model.DeviceInfo;

public class ServiceActivity extends FragmentActivity {
    public Context context;
    public String tag = "ServiceActivity";
    public DeviceInfo deviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Without a "deviceModel" extra no request is launched, so deviceInfo is set whenever a
        // result can arrive.
        if (getIntent() != null && getIntent().getSerializableExtra("deviceModel") != null) {
            deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceModel");
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // 使用新API来启动意图，并告知 Android 系统准备好后回调 onProjectionResult
            ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onProjectionResult(result)
            );
            // 如果是 Android 14 或更高版本，使用新的API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // createConfigForDefaultDisplay limits the consent dialog to capturing the whole
                // default display.
                MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
                launcher.launch(projectionManager.createScreenCaptureIntent(config));  // Android 14 使用新API
            } else {
                launcher.launch(projectionManager.createScreenCaptureIntent());  // 低版本使用原有方式
            }
        }
    }
    // 定义回调方法处理结果
    public final void onProjectionResult(ActivityResult result) {
        // 如果结果代码为 RESULT_OK
        if (result.getResultCode() == RESULT_OK) {
            // 创建 Intent 并启动服务
            Intent intent = new Intent(this, CaptureScreenService.class);
            intent.putExtra("code", result.getResultCode());
            intent.putExtra("data", result.getData());
            intent.putExtra("ipaddress", deviceInfo.ip);
            // The activity is not finished here; onActivityResult does that.
            startForegroundService(intent);  // 启动服务
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call is what routes launcher results to onProjectionResult; finish then runs
        // for every result, granted or not.
        super.onActivityResult(requestCode, resultCode, data);
        if (BuildConfig.screenCaptureRequestCode == requestCode && RESULT_OK == resultCode) {
            Intent intent = new Intent(context, CaptureScreenService.class);
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            intent.putExtra("ipaddress", deviceInfo.ip);
            startForegroundService(intent);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
