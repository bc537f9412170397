package com.android.shuguotalk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;
import com.android.shuguotalk.activity.WelcomeActivity;

import ly.bit.nsq.TBCPMessage;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.poc.talk.TBCPEventType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The PTT key and the headset button (POCEventReceiver) talk in the primary group while held; before
 * the login the PTT key opens the talk app, as the boot does, and the call-admin key asks to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class PocEventReceiverTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * An ACTION_UP headset-hook key event; each press toggles talking.
     */
    private static void headsetButton() {
        TalkScreens.broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    @Test
    public void pttHeadsetAndBoot() throws Exception {
        // before the login: the PTT key and the boot open the talk app; the call-admin key asks to log in
        TalkScreens.broadcast(new Intent("com.android.intent.ptt.down"));
        // The PTT start is marked on the welcome screen's intent.
        assertTrue(TalkScreens.started(WelcomeActivity.class).getBooleanExtra("from_ptt_btn", false));
        TalkScreens.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(TalkScreens.started(WelcomeActivity.class));
        // Before login this key only shows the log-in toast.
        TalkScreens.broadcast(new Intent("com.android.intent.sos.down"));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        // in the group with Li Si: the PTT key talks while held
        GroupTalk.enterGroup(GroupTalk.login());
        VoicePeer liSi = new VoicePeer("1002").enter(GroupTalk.ROOM);
        IPocTalkService talkService = NgnEngine.getInstance().getTalkService();
        // The session id is read once; the talk state is queried by it.
        long id = GroupTalk.session().getId();
        // Waits until Li Si is a participant, so the burst has a listener.
        TalkStandIn.await(() -> GroupTalk.session().getParticipants().contains("1002"));
        TalkScreens.broadcast(new Intent("com.android.intent.ptt.down"));
        // Talking, and at least three audio packets have reached Li Si.
        TalkStandIn.await(() -> talkService.getTalkState(id) == TBCPEventType.TALKING && liSi.audio.size() >= 3);
        TalkScreens.broadcast(new Intent("com.android.intent.ptt.up"));
        // Releasing the key frees the floor: Li Si receives TBCP_IDLE.
        TalkStandIn.await(() -> liSi.gotFloor(TBCPMessage.TBCP_IDLE));

        // the headset button: one press talks, the next one stops
        liSi.floor.clear();
        headsetButton();
        TalkStandIn.await(() -> talkService.getTalkState(id) == TBCPEventType.TALKING);
        headsetButton();
        TalkStandIn.await(() -> liSi.gotFloor(TBCPMessage.TBCP_IDLE));
        liSi.close();
    }
}
