/*
 * Logs in, enters a group and turns on the ISB switch on the settings screen. A second voice peer
 * then starts an ad hoc call to user 1001 and must receive a group frame reporting 1001 with State
 * 3, while no screen opens. After the voice server drops every connection, the group session and
 * its talk icon go away, and firing the heartbeat alarm by hand must bring both back.
 */
package org.fenvavia.poc.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.activity.SettingActivity;
import com.android.shuguotalk.view.SettingSwitcherView;

import ly.bit.nsq.util.FrameType;

import org.fenvavia.poc.call.PocInviteState;
import org.fenvavia.poc.configuration.Configuration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;

/**
 * Busy (the "ISB" setting): an incoming call is refused without ringing. A lost voice connection
 * drops the group's session from the lists; the next heartbeat alarm finds the talk service online
 * and joins the group again.
 */
@RunWith(RobolectricTestRunner.class)
public class PocHeartBeatTest {

    /**
     * Finds the scheduled alarm whose intent carries the heartbeat action and returns its
     * PendingIntent, failing the test when none is scheduled.
     */
    private static PendingIntent heartbeat() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("android.alarm.heartbeat.action".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        throw new AssertionError("no heartbeat alarm");
    }

    @Test
    public void busyRefusesCallsAndTheHeartbeatRejoinsAfterALostConnection() throws Exception {
        MainActivity main = GroupTalk.login();
        // The group screen is closed so that the main screen's list can be checked later.
        GroupTalk.enterGroup(main).finish();

        // The more button opens a popup; its settings entry starts SettingActivity.
        main.findViewById(R.id.more_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_poc_setting).performClick();
        SettingActivity settings = TalkStandIn.next(SettingActivity.class);
        ((SettingSwitcherView) settings.findViewById(R.id.isb_setting)).getTitleLay().performClick();
        // One click on the switch's title row turns ISB on.
        assertTrue(Configuration.getInstance().getISB());
        settings.finish();

        VoicePeer liSi = new VoicePeer("1002");
        liSi.launchAdhoc("1001");
        // Polls the frames the peer has received for a group frame whose UTF-8 text holds the
        // entry for 1001 with State 3.
        TalkStandIn.await(() -> {
            for (Object[] e : liSi.events) {
                if (e[0] == FrameType.FRAME_GROUP
                        && new String((byte[]) e[1], StandardCharsets.UTF_8).contains("{\"Id\":\"1001\",\"State\":3}")) {
                    return true;
                }
            }
            return false;
        });
        // No activity was started, so the call did not ring on screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the voice server drops the connection: the group is no longer in call
        ListView groups = GroupTalk.groupList(main);
        // The team row's talk icon shows while the group session is in call.
        assertEquals(View.VISIBLE, GroupTalk.teamRow(groups).findViewById(R.id.ptt_icon).getVisibility());
        TalkStandIn.voice.disconnectAll();
        TalkStandIn.await(() -> GroupTalk.session() == null
                && GroupTalk.teamRow(groups).findViewById(R.id.ptt_icon).getVisibility() == View.GONE);

        // send fires the alarm's broadcast at once instead of waiting for its scheduled time.
        heartbeat().send();
        // The heartbeat must create a new session that reaches INCALL and show the icon again.
        TalkStandIn.await(() -> GroupTalk.session() != null
                && GroupTalk.session().getPocInviteState() == PocInviteState.INCALL
                && GroupTalk.teamRow(groups).findViewById(R.id.ptt_icon).getVisibility() == View.VISIBLE);
    }
}
