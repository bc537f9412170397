package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;

import ly.bit.nsq.TBCPMessage;
import ly.bit.nsq.util.ConnectionUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.poc.talk.TBCPEventType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Press to talk in a group with Li Si (1002) in it: the floor is asked for and granted, the
 * microphone's frames reach him until the button is let go; when he talks, the session he talks
 * in is the one listened to and his voice is played; pressing while he talks is denied.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {

    @Test
    public void pressToTalkHearTheOtherAndDeniedWhileHeTalks() throws Exception {
        TalkActivity talk = GroupTalk.enterGroup(GroupTalk.login());
        VoicePeer liSi = new VoicePeer("1002").enter(GroupTalk.ROOM);
        IPocTalkService talkService = NgnEngine.getInstance().getTalkService();
        long id = GroupTalk.session().getId();
        View button = talk.findViewById(R.id.talk_btn);
        // The press waits until Li Si is a participant; frames sent earlier would not reach him.
        TalkStandIn.await(() -> GroupTalk.session().getParticipants().contains("1002"));

        GroupTalk.touch(button, MotionEvent.ACTION_DOWN);
        // Five frames show a stream, not a single packet sent at the grant.
        TalkStandIn.await(() -> talkService.getTalkState(id) == TBCPEventType.TALKING && liSi.audio.size() >= 5);
        assertTrue(liSi.gotFloor(TBCPMessage.TBCP_TAKEN));
        // RTP of G.711 mu-law: the microphone's level, not silence
        byte[] frame = liSi.audio.get(liSi.audio.size() - 1);
        // A 12-byte RTP header plus 480 bytes of G.711 mu-law, one byte per sample.
        assertEquals(12 + 480, frame.length);
        assertEquals((byte) 0xaf, frame[12 + 100]);

        GroupTalk.touch(button, MotionEvent.ACTION_UP);
        TalkStandIn.await(() -> liSi.gotFloor(TBCPMessage.TBCP_IDLE));
        int sent = liSi.audio.size();
        // Waits 500 ms and checks that no frame arrived after release.
        GroupTalk.pause(500);
        assertEquals(sent, liSi.audio.size());

        AtomicInteger played = new AtomicInteger();
        // Counts every PCM byte the app writes to an AudioTrack from here on.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        // Li Si asks for the floor; the session must move to LISTENING before his voice is sent.
        liSi.send(ConnectionUtils.requestTalk(1));
        TalkStandIn.await(() -> talkService.getTalkState(id) == TBCPEventType.LISTENING);
        liSi.speak(10);
        // Exactly 10 × 960 = 9600 bytes: fewer means a frame was lost, more means something else
        // was played.
        TalkStandIn.await(() -> played.get() == 10 * 960);

        // the floor is his: a press is denied and nothing is sent
        GroupTalk.touch(button, MotionEvent.ACTION_DOWN);
        // A press while he holds the floor ends in DENY, not TALKING.
        TalkStandIn.await(() -> talkService.getTalkState(id) == TBCPEventType.DENY);
        GroupTalk.touch(button, MotionEvent.ACTION_UP);
        TalkStandIn.await(() -> talkService.getTalkState(id) == TBCPEventType.LISTENING);
        // The denied press sends nothing: the count is still the one taken after the first
        // release.
        assertEquals(sent, liSi.audio.size());
    }
}
