/*
 * Checks the traffic screen reached from the settings: how long the talk module has run, the
 * traffic since the start and the total. A Robolectric shadow answers TrafficStats' per-uid
 * counters from two static fields the test raises after login. Worked through: 1.5 MB counted
 * before the start, plus 1 MB received afterwards, must show as 1.0 MB since the start and 2.5 MB
 * in all.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.net.TrafficStats;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.view.SettingItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The traffic screen, from the talk settings: how long the talk module runs, the app's traffic
 * since it started and in all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficActivityTest.DeviceTraffic.class)
public class TrafficActivityTest {

    /** The device's traffic counters of the app's uid (Robolectric's report none): 1.5 MB before the start. */
    @Implements(TrafficStats.class)
    public static class DeviceTraffic {
        /**
         * 1 MB received plus 0.5 MB sent make the 1.5 MB counted before the start; the fields are
         * static so the test body can change what the shadow returns.
         */
        static long received = 1024 * 1024;
        static long sent = 512 * 1024;

        /**
         * Both methods ignore the uid and return the same counters for any uid.
         */
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent;
        }
    }

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    private static String summary(TrafficActivity traffic, int id) {
        return ((SettingItemView) traffic.findViewById(id)).getSummary();
    }

    @Test
    public void upTimeAndTraffic() throws Exception {
        SettingActivity settings = SettingActivityTest.open(TalkStandIn.login("90001", "talk123"));
        // Raised only after login, so this 1 MB is the traffic since the start: 1.0 MB, and 1.5 +
        // 1.0 gives 2.5 MB in all.
        DeviceTraffic.received += 1024 * 1024;
        settings.findViewById(R.id.triffic_info).performClick();
        TrafficActivity traffic = TalkStandIn.next(TrafficActivity.class);
        // Zero minutes, because the screen opens right after login.
        assertEquals("0分钟", summary(traffic, R.id.triffic_time));
        assertEquals("1.0 MB", summary(traffic, R.id.triffic_content));
        assertEquals("2.5 MB", summary(traffic, R.id.triffic_total_content));
    }
}
