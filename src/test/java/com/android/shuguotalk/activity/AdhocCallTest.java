package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;

import ly.bit.nsq.util.ConnectionUtils;
import ly.bit.nsq.util.FrameType;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.nsq.INsqSession;
import org.fenvavia.poc.call.PocInviteState;
import org.fusesource.mqtt.client.BlockingConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * An ad-hoc call from the group's member list: Li Si is chosen and called, the voice server
 * launches the call and invites him over MQTT; he answers and is in the call; 90001 leaves it and
 * the call ends for Li Si.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocCallTest {

    /** 90001's session of the ad-hoc call, null when there is none. */
    static INsqSession call(String callGroup) {
        // Only ad-hoc sessions are cast, because the type test runs first and && stops on false.
        for (IPocSession s : NgnEngine.getInstance().getCallService().getAllSessions()) {
            if (s.getSessionType() == PocSessionType.adhoc && callGroup.equals(((INsqSession) s).getAdHocGroupId())) {
                return (INsqSession) s;
            }
        }
        // Null before the call is set up and after it has ended; callers poll until it appears or
        // goes away.
        return null;
    }

    @Test
    public void callsTheChosenMemberWhoAnswersThenLeaves() throws Exception {
        // Li Si's phone connects before the call is placed, so the invitation sent later can reach
        // it.
        BlockingConnection liSisPhone = TalkStandIn.phone("1002");

        TalkActivity group = GroupTalk.enterGroup(GroupTalk.login());
        ListView members = (ListView) group.findViewById(R.id.persion_join_list);
        // No break: the loop clicks every row titled Li Si, so two such rows would both be
        // clicked.
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View row = GroupTalk.row(members, i);
            if ("Li Si".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                members.performItemClick(row, i, i);
            }
        }
        group.findViewById(R.id.button_call).performClick();
        TalkActivity call = TalkStandIn.next(TalkActivity.class);
        // The call screen opens with type 2, as a call to chosen people does; 0 would mean the
        // extra is missing.
        assertEquals(2, call.getIntent().getIntExtra("type", 0));

        // the invitation reaches Li Si over MQTT
        JSONObject invitation = new JSONObject(new String(liSisPhone.receive(15, TimeUnit.SECONDS).getPayload(),
                StandardCharsets.UTF_8));
        // receive waits at most 15 seconds and gives null on timeout, which fails the test at
        // getPayload. Only this one message is needed before disconnecting.
        liSisPhone.disconnect();
        assertEquals("adhocTrigger", invitation.getString("subtype"));
        JSONObject data = invitation.getJSONObject("data");
        assertEquals("1001", data.getString("CallerUserID"));
        assertEquals("1002", data.getString("CalleeUserID"));
        // The call's group id is known only from the invitation, and every later frame and the
        // session lookup use it.
        String callGroup = data.getString("GroupID");

        // he answers, and is in the call
        VoicePeer liSi = new VoicePeer("1002");
        // Li Si attaches to the call group before answering. The (short) 0 answer is the one that
        // puts him in the call, as the await below expects.
        liSi.send(ConnectionUtils.attach("1002", "token", "peer-device", callGroup, false));
        liSi.send(ConnectionUtils.respondToAdhoc("1001", "1002", callGroup, (short) 0));
        // Polled because the answer arrives on another thread. The session may not exist yet, so
        // null is checked first.
        TalkStandIn.await(() -> call(callGroup) != null && call(callGroup).getPocInviteState() == PocInviteState.INCALL
                && call(callGroup).getParticipants().contains("1002"));

        // 90001 leaves: the call ends for Li Si
        call.findViewById(R.id.hangup_btn).performClick();
        // Leaving is seen from both sides: Li Si receives the exit frame, and 90001's session
        // disappears.
        TalkStandIn.await(() -> liSi.got(FrameType.FRAME_REQ_ADHOC_GROUP_EXIT));
        TalkStandIn.await(() -> call(callGroup) == null);
        assertTrue(call.isFinishing());
    }
}
