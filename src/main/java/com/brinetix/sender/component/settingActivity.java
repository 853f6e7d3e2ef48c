package com.brinetix.sender.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinetix.sender.R;

import h.CaptureSettings;

/**
 * The settings screen: FEC level, capture option and scale to fit, stored by CaptureSettings as
 * they are changed.
 */
public class settingActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, settingActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        CaptureSettings.init(this);
        final CaptureSettings settings = CaptureSettings.getInstance();
        // each group's buttons stand in the order of their values: 0, 1, ...
        RadioGroup fecGroup = (RadioGroup) findViewById(R.id.rg_fec_level);
        ((RadioButton) fecGroup.getChildAt(settings.getFecLevel())).setChecked(true);
        fecGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settings.setFecLevel(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        RadioGroup optionGroup = (RadioGroup) findViewById(R.id.rg_capture_option);
        ((RadioButton) optionGroup.getChildAt(settings.getCaptureOption())).setChecked(true);
        optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settings.setCaptureOption(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        CheckBox scaleToFit = (CheckBox) findViewById(R.id.cb_scale_to_fit);
        scaleToFit.setChecked(settings.isScaleToFit());
        scaleToFit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setScaleToFit(isChecked);
            }
        });
    }
}
