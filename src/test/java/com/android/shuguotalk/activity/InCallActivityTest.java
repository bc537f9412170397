package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;

import ly.bit.nsq.util.ConnectionUtils;
import ly.bit.nsq.util.FrameType;

import org.fenvavia.poc.call.PocInviteState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Li Si calls 90001: the invitation comes over MQTT and the incoming-call screen rings; accepted,
 * the call opens its talk screen with both in it; a second call is refused and Li Si is told; a
 * third one, left by Li Si before it is answered, stops ringing (the server's "adhocExit" over MQTT).
 */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {

    /**
     * True once the peer has received a group frame whose UTF-8 payload contains the state text.
     * Only group frames are decoded, so other events need not carry bytes in their second element.
     */
    private static boolean told(VoicePeer peer, String state) {
        for (Object[] e : peer.events) {
            if (e[0] == FrameType.FRAME_GROUP && new String((byte[]) e[1], StandardCharsets.UTF_8).contains(state)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void incomingCallAcceptedThenAnotherRefused() throws Exception {
        GroupTalk.login();
        VoicePeer liSi = new VoicePeer("1002");
        String first = liSi.launchAdhoc("1001");
        InCallActivity ringing = TalkStandIn.next(InCallActivity.class);
        assertEquals("Li Si", ((TextView) ringing.findViewById(R.id.incoming_caller)).getText().toString());

        ringing.findViewById(R.id.accept_btn).performClick();
        TalkActivity talk = TalkStandIn.next(TalkActivity.class);
        assertTrue(ringing.isFinishing());
        assertEquals(2, talk.getIntent().getIntExtra("type", 0));
        // Accepting tells the caller State 2, and refusing (below) tells it State 3. The call
        // itself must also reach INCALL, not just be acknowledged.
        TalkStandIn.await(() -> told(liSi, "{\"Id\":\"1001\",\"State\":2}")
                && AdhocCallTest.call(first).getPocInviteState() == PocInviteState.INCALL);
        talk.findViewById(R.id.hangup_btn).performClick();
        // Hanging up must send the caller a group exit and drop the first call before the second
        // invitation is made.
        TalkStandIn.await(() -> liSi.got(FrameType.FRAME_REQ_ADHOC_GROUP_EXIT) && AdhocCallTest.call(first) == null);

        VoicePeer callingAgain = new VoicePeer("1002");
        String second = callingAgain.launchAdhoc("1001");
        InCallActivity again = TalkStandIn.next(InCallActivity.class);
        again.findViewById(R.id.reject_btn).performClick();
        assertTrue(again.isFinishing());
        TalkStandIn.await(() -> told(callingAgain, "{\"Id\":\"1001\",\"State\":3}") && AdhocCallTest.call(second) == null);

        VoicePeer leaving = new VoicePeer("1002");
        String third = leaving.launchAdhoc("1001");
        InCallActivity unanswered = TalkStandIn.next(InCallActivity.class);
        // Taken once the ringing screen is up, so the bound below measures only how long it takes
        // to close.
        long rang = SystemClock.uptimeMillis();
        // Only the server's exit frame ends this ringing; no button is pressed.
        leaving.send(ConnectionUtils.exitAdhoc("1002", "1001", third));
        TalkStandIn.await(unanswered::isFinishing);
        assertTrue(SystemClock.uptimeMillis() - rang < 30000); // before the ringing times out
    }
}
