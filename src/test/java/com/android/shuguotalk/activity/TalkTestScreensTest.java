/*
 * Reaches the hidden test screens through the about screen and checks TestMqttActivity's timed
 * send end to end. A second MQTT connection, opened through TalkStandIn.phone for user 1001,
 * receives what the app sends to that user. The send is driven by an AlarmManager alarm: the test
 * picks it out of the scheduled alarms, fires it by hand, then idles the main looper so the
 * resulting work runs. Stopping afterwards must report the interval in milliseconds and a count of
 * one message.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.test.TestActivity;
import com.android.shuguotalk.activity.test.TestMqttActivity;

import org.fusesource.mqtt.client.BlockingConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The test screens: five taps on the about screen's logo open TestActivity, whose MQTT item opens
 * TestMqttActivity; started, it sends the user an IM on its timer until it is stopped, and counts them.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkTestScreensTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /** An SGMmiTimer alarm's number (its action ends with it), -1 for another alarm. */
    private static int timerId(ShadowAlarmManager.ScheduledAlarm alarm) {
        // An alarm without a PendingIntent has no action, so it maps to -1 like any alarm outside
        // the timer prefix.
        String action = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getAction();
        // The number is the text after the last dot, e.g. an action ending in MMI_TIMER.7 gives 7.
        return action != null && action.startsWith("com.android.shuguotalk_mqtt.MMI_TIMER.")
                ? Integer.parseInt(action.substring(action.lastIndexOf('.') + 1)) : -1;
    }

    @Test
    public void mqttTestSendsOnItsTimer() throws Exception {
        // Opened before the app logs in, so this connection already exists when any send happens.
        BlockingConnection ownPhone = TalkStandIn.phone("1001");

        MainActivity main = GroupTalk.login();
        TalkLists.menu(main, R.id.more_btn, R.id.popup_aboutus);
        AboutUsActivity about = TalkStandIn.next(AboutUsActivity.class);
        // The about screen's logo is clicked exactly five times to open TestActivity.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.joyCity_logo_iv).performClick();
        }
        TestActivity tools = TalkStandIn.next(TestActivity.class);
        tools.findViewById(R.id.mqtt_test).performClick();
        TestMqttActivity test = TalkStandIn.next(TestMqttActivity.class);

        ((EditText) test.findViewById(R.id.frequency)).setText("2");
        TextView start = test.findViewById(R.id.start_end_btn);
        start.performClick();
        assertEquals("停止", start.getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // Among all scheduled alarms the one with the highest timer number wins; other alarms
        // score -1 and lose to any timer, and the first alarm seen is taken unconditionally.
        ShadowAlarmManager.ScheduledAlarm timer = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (timer == null || timerId(a) > timerId(timer)) {
                timer = a;  // the test's timer is the last SGMmiTimer registered
            }
        }
        alarms.fireAlarm(timer);
        // Firing the alarm only posts its intent; idling the main looper runs it, so the send
        // actually happens.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject im;
        // Each receive waits at most 15 seconds; messages whose data type does not start with
        // "mqtt" are skipped.
        do {  // the topic is the user's: other messages to him may come first
            im = new JSONObject(new String(ownPhone.receive(15, TimeUnit.SECONDS).getPayload(), StandardCharsets.UTF_8));
        } while (!im.getJSONObject("data").optString("type").startsWith("mqtt"));
        ownPhone.disconnect();
        assertEquals("im_one2one", im.getString("subtype"));
        // The first send carries the number 1 in its data type, matching the count of one in the
        // info text after stopping.
        assertEquals("mqtt测试:第1次", im.getJSONObject("data").getString("type"));

        // A second click on the same button stops the test, and the info text then sums up
        // interval and count.
        start.performClick();
        String info = ((TextView) test.findViewById(R.id.info)).getText().toString();
        assertTrue(info, info.contains("发送频率：2000ms") && info.contains("共发送消息：1次"));
        assertEquals("开始", start.getText().toString());
    }
}
