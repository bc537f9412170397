/*
 * Test menu with a single MQTT test entry that opens TestMqttActivity. The activity itself is the
 * click listener handed to that entry.
 */
package com.android.shuguotalk.activity.test;

import android.os.Bundle;
import android.view.View;

import com.android.shuguotalk.R;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.SettingItemView;

public class TestActivity extends BaseActivity implements View.OnClickListener {

    SettingItemView mqtt_test;
    private void initUI() {
        mqtt_test =  (SettingItemView)findViewById(R.id.mqtt_test);

        // Passing this as the listener routes the item's clicks to onClick below, which matches
        // them by view id.
        mqtt_test.setIconTextItem(R.string.str_test_mqtt, "", true, true, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mqtt_test) {
            Navigator.startActivityOfClass(this, TestMqttActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_test);
        initUI();
        setTitleStr("Test Activity");
    }

}
