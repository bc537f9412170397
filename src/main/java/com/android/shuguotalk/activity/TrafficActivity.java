/*
 * Shows how long the app has run since start-up and how much network data it has used, in three
 * setting rows. setupView splits the time since the application start into days, hours and
 * minutes, and gives the bytes used since start-up next to the current total.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.view.SettingItemView;

public class TrafficActivity extends BaseActivity {
    private static final String TAG = "TrafficActivity";
    private SettingItemView mTrifficInfoTimeView = null;
    private SettingItemView mTrifficInfoContent = null;
    private SettingItemView triffic_total_content = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_traffic);
        setupView();
        setTitleStr(getString(R.string.title_activity_traffic));
    }

    protected void setupView() {
        mTrifficInfoTimeView = (SettingItemView) findViewById(R.id.triffic_time);
        mTrifficInfoContent = (SettingItemView) findViewById(R.id.triffic_content);
        triffic_total_content = (SettingItemView) findViewById(R.id.triffic_total_content);

        // 初始化
        mTrifficInfoTimeView.setIconTextItem(R.string.traffic_time, "", true, false, null);
        mTrifficInfoContent.setIconTextItem(R.string.traffic_using, "", true, false, null);
        triffic_total_content.setIconTextItem(R.string.traffic_using_total, "", true, false, null);
        // 计算当前时间到软件启动时间的时间差，并做界面设置
        long current = System.currentTimeMillis();
        long myStartTime = TalkApplication.getInstance().getStartTime();
        long secondStel = current - myStartTime;
        // Days, hours and minutes are peeled off in turn; for example 90,061,000 ms gives 1 day,
        // then 3,661,000 ms left gives 1 hour, then 61,000 ms gives 1 minute, and the leftover
        // seconds are dropped.
        int dayStel = (int) secondStel / (24 * 60 * 60 * 1000);
        int hourStel = (int) (secondStel - dayStel * 1000 * 60 * 60 * 24) / (60 * 60 * 1000);
        int minuteStel = (int) (secondStel - dayStel * 1000 * 60 * 60 * 24 - hourStel
                * 1000 * 60 * 60) / (60 * 1000);
        String strSteTime = "";
        // Zero parts are left out of the text, and if all three are zero the text falls back to a
        // fixed 0-minute string.
        if ((dayStel) != 0) {
            strSteTime = dayStel + "\u5929" + " ";
        }
        if ((hourStel) != 0) {
            strSteTime = strSteTime + hourStel + "\u5c0f\u65f6" + " ";
        }
        if ((minuteStel) != 0) {
            strSteTime = strSteTime + minuteStel + "\u5206\u949f";
        }
        if (TextUtils.isEmpty(strSteTime)) {
            strSteTime = "0\u5206\u949f";
        }
        mTrifficInfoTimeView.setSummary(strSteTime);
        long initDataByte = AppUtil.getTrafficBytes();
        long old = TalkApplication.getInstance().getInitDataBytes();
        // Bytes used since start-up are the current count minus the count the application stored
        // at launch.
        long mobileTx = initDataByte - old;
        MLog.i(TAG, "initDataByte = " + initDataByte + ",old=" + old + ",mobileTx=" + mobileTx);
        // A negative difference is shown as 0; any other value is formatted as it stands.
        String strSteInitData = AppUtil.formatFileSize((mobileTx < 0 ? 0 : 1) == 0 ? 0 : mobileTx);
        mTrifficInfoContent.setSummary(strSteInitData);
        triffic_total_content.setSummary(AppUtil.formatFileSize(initDataByte));
    }

}
