package com.android.shuguotalk.activity;

import static com.android.shuguotalk.activity.MessageActivityTest.last;
import static com.android.shuguotalk.activity.MessageActivityTest.openChat;
import static com.android.shuguotalk.activity.MessageActivityTest.openGroupTalk;
import static com.android.shuguotalk.activity.MessageActivityTest.row;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A talk in the group is recorded, kept by the message DAO and listed in the group's conversation.
 * In a JVM of its own: the talk recordings' folder is fixed when the talk service first runs, in
 * the first test's storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTalkRecordTest {

    @Test
    public void talkInTheGroupIsListedFromTheMessageDaoAndPlays() throws Exception {
        // Storage is mounted before anything opens, because the recordings' folder is fixed when
        // the talk service first runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MessageActivity chat = openChat(openGroupTalk());
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        VoicePeer liSi = GroupTalk.liSiTalks();
        // the talk's recording, kept by the message DAO, joins the open conversation
        TalkStandIn.await(() -> "ptt_audio".equals(last(list).getType()) && "1002".equals(last(list).getFromUid()));
        // The peer's talk ends only once its recording is listed.
        liSi.close();
        // The talk is the conversation's last row.
        View row = row(list, list.getCount() - 1);
        assertEquals("[语音] 1″", ((TextView) row.findViewById(R.id.message_content)).getText().toString());
        AtomicInteger played = new AtomicInteger();
        // This is registered before the click so none of the playback is missed. It counts the
        // bytes written to the audio track.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        list.performItemClick(row, list.getCount() - 1, 0);
        // The wait holds only on an exact total, so playing more or less than the recording never
        // meets it.
        TalkStandIn.await(() -> played.get() == 10 * 960);
    }
}
