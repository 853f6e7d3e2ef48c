/*
 * Lets the user pick the FEC level, the capture option and scale to fit, and writes each change
 * straight through CaptureSettings. onCreate initializes CaptureSettings and shows the stored
 * values. It then attaches one radio listener shared by both groups and a separate checkbox
 * listener. The static start() opens the screen from a given context.
 */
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
        // Must run before any getter, because CaptureSettings reads from static preferences that
        // init sets.
        CaptureSettings.init(this);
        final CaptureSettings settings = CaptureSettings.getInstance();
        // each group's buttons stand in the order of their values: 0, 1, ...
        RadioGroup.OnCheckedChangeListener choice = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The stored value is the checked button's position in its group: if the FEC group
                // holds buttons for 0 to 3, checking the third button stores 2.
                int value = group.indexOfChild(group.findViewById(checkedId));
                // Any group other than the FEC group is taken to be the capture option group.
                if (group.getId() == R.id.rg_fec_level) {
                    settings.setFecLevel(value);
                } else {
                    settings.setCaptureOption(value);
                }
            }
        };
        showChoice(R.id.rg_fec_level, settings.getFecLevel(), choice);
        showChoice(R.id.rg_capture_option, settings.getCaptureOption(), choice);
        CheckBox scaleToFit = (CheckBox) findViewById(R.id.cb_scale_to_fit);
        scaleToFit.setChecked(settings.isScaleToFit());
        scaleToFit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setScaleToFit(isChecked);
            }
        });
    }

    /**
     * Checks the button at position value before attaching the listener, so showing the stored
     * value does not write it back. value must be the index of a button that exists in the group.
     */
    public void showChoice(int groupId, int value, RadioGroup.OnCheckedChangeListener listener) {
        RadioGroup group = (RadioGroup) findViewById(groupId);
        ((RadioButton) group.getChildAt(value)).setChecked(true);
        group.setOnCheckedChangeListener(listener);
    }
}
