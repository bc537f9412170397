package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.NativeService;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The next program start with a saved talk login: no login screen, the account comes back online. */
@RunWith(RobolectricTestRunner.class)
public class TalkRestartTest {

    @Test
    public void savedLoginStartsAgainSilently() throws Exception {
        TalkStandIn.login("90001", "talk123");
        // the program ends without logging out: screens, service and MQTT go
        TalkApplication.getInstance().exitApp(true);
        // Exiting without logout stops the foreground service too.
        assertNull(TalkStandIn.service());

        // the next start: a new process has the module uninitialised, and LivemsImp's creation
        // (BaseApplication.onCreate) starts it
        TalkApplication.mBlinit = false;
        TalkApplication.getInstance().init(TalkApplication.getContext());
        NativeService service = TalkStandIn.service();
        // The notification's RemoteViews are inflated to read the account name it shows.
        TextView state = (TextView) shadowOf(service).getLastForegroundNotification().contentView
                .apply(service, null).findViewById(R.id.notify_content_title);
        assertEquals("90001", state.getText().toString());
        MainActivity main = TalkStandIn.welcome(MainActivity.class);
        // The login state turns "registered" only after the silent login completes, so the test
        // waits for it.
        TalkStandIn.await(() -> "registered".equals(TalkEnvironment.getInstance().getLoginState()));

        // MQTT is back on the user's topic
        ListView groups = ((PullToRefreshListView) main.findViewById(R.id.group_list)).getListView();
        // This renames group 2001. It is sent on topic "1001", the user id, not the username
        // "90001".
        String renamed = "{\"type\":\"group_diff\",\"subtype\":\"group_info_modify\",\"time\":1,\"data\":{"
                + "\"group_id\":\"2001\",\"group_name\":\"Day shift\",\"sign\":\"\",\"group_level\":1,"
                + "\"channel_code\":\"1\",\"wave_length\":\"\",\"member_count\":2,\"owner_id\":\"1001\","
                + "\"owner_username\":\"90001\",\"owner_nickname\":\"Zhang San\",\"owner_remarks\":\"\","
                + "\"group_type\":\"normal\",\"logo\":\"\"}}";
        // The first row showing the new name proves the restarted app subscribed to the user's
        // topic again.
        TalkStandIn.publish("1001", renamed, () -> {
            View row = groups.getChildAt(0);
            return row != null && "Day shift".equals(((TextView) row.findViewById(R.id.title)).getText().toString());
        });
    }
}
