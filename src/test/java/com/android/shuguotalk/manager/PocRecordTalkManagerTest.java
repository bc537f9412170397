/*
 * Checks that talk bursts in the group are stored as ptt_audio messages of GroupTalk.ROOM: first
 * the burst received from peer 1002, then the device's own. It also checks that the received file
 * plays back. records() re-reads the database on every poll, since recording finishes
 * asynchronously. Playback goes through NgnEngine's playLocalSound, and an AudioTrack listener
 * sums the PCM data written.
 */
package com.android.shuguotalk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.message.data.Message;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.nsq.OnLocalSoundListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each talk burst in the group is recorded (record/NsqRecord, the frames as they came) and kept as
 * a "ptt_audio" record of the room: Li Si's words as he was heard, then 90001's own; the one heard
 * plays back through the voice sessions' local player.
 */
@RunWith(RobolectricTestRunner.class)
public class PocRecordTalkManagerTest {

    private static List<Message> records() {
        return DefaultDBServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getMessages(GroupTalk.ROOM);
    }

    @Test
    public void recordsTheTalksOfTheGroupAndPlaysThemBack() throws Exception {
        TalkActivity talk = GroupTalk.enterGroup(GroupTalk.login());
        VoicePeer liSi = GroupTalk.liSiTalks();
        TalkStandIn.await(() -> records().size() == 1);
        Message heard = records().get(0);
        assertEquals("ptt_audio", heard.getType());
        assertEquals("1002", heard.getFromUid());
        assertEquals("2001", heard.getGroupId());
        assertEquals("540", heard.getTiming()); // ms: nine 60 ms frames after the first
        File file = new File(heard.getAttachUrl());
        // Ten frames of 4 + 12 + 480 bytes each: 10 × 496 = 4960 bytes.
        assertEquals(10 * (4 + 12 + 480), file.length());

        View button = talk.findViewById(R.id.talk_btn);
        GroupTalk.touch(button, MotionEvent.ACTION_DOWN);
        // The button is held until the peer has received at least five audio packets, so the
        // device's own recorded burst is not empty.
        TalkStandIn.await(() -> liSi.audio.size() >= 5);
        GroupTalk.touch(button, MotionEvent.ACTION_UP);
        TalkStandIn.await(() -> records().size() == 2);
        Message said = records().get(1);
        assertEquals("1001", said.getFromUid());
        // The device's own bursts are saved under a path containing /talk/out_, unlike the
        // received one.
        assertTrue(said.getAttachUrl().contains("/talk/out_"));

        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must still set the flag.
        final boolean[] complete = new boolean[1];
        // The call is expected to return 0; the completion itself is reported later through
        // onComplete.
        assertEquals(0, NgnEngine.getInstance().getmNsqMainManagerService().playLocalSound(file.getPath(),
                new OnLocalSoundListener() {
                    @Override
                    public void onStart(String path) {
                    }

                    @Override
                    public void onInterrupt() {
                    }

                    @Override
                    public void onComplete(String path) {
                        complete[0] = true;
                    }
                }));
        TalkStandIn.await(() -> complete[0]);
        // Ten frames at 960 each: 10 × 960 = 9600, matching the ten frames counted in the file
        // size above.
        assertEquals(10 * 960, played.get());
    }
}
