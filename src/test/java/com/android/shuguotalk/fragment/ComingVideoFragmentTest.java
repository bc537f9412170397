package com.android.shuguotalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.account.AccountInfo;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.activity.VideoActivity;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk.manager.VideoState;
import com.quanonor.libmediastream.player.media.IjkVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Li Si is live in the group: the server's live list marks his row when the talk screen opens, and
 * his "instr_livevideo_off" and "instr_livevideo_on" while it is open take the mark off and put it
 * back; a tap on the mark plays his stream (with the viewer's token) in the video screen, which
 * closes when the stream ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ComingVideoFragmentTest {

    /**
     * Li Si's stream as the server gives it. The player gets it with the viewer's token added.
     */
    private static final String STREAM = "rtmp://127.0.0.1:1935/live/1002-0001";

    /**
     * Finds Li Si's row by its title, and fails the test if the list has none.
     */
    private static View liSi(ListView members) {
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View row = GroupTalk.row(members, i);
            if ("Li Si".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no Li Si");
    }

    private static boolean marked(ListView members) {
        return liSi(members).findViewById(R.id.video_flag).getVisibility() == View.VISIBLE;
    }

    /**
     * Off and on carry the same data (user 1002, STREAM, room 3001), so only the subtype differs.
     */
    private static String order(String subtype) {
        return "{\"type\":\"instruction\",\"subtype\":\"" + subtype + "\",\"time\":1,"
                + "\"workmode\":\"no\",\"data\":{\"user_id\":1002,\"file\":\"" + STREAM + "\",\"chatMediaRoom\":\"3001\"}}";
    }

    /** The stream as the viewer may fetch it: his token in its address. */
    private static String withToken(String stream) {
        AccountInfo account = TalkEnvironment.getInstance().getAccount();
        // For example, .../live/1002-0001 becomes
        // .../live?oauth_token=T&oauth_token_secret=S/1002-0001.
        return stream.replace("/live/", "/live?oauth_token=" + account.getToken()
                + "&oauth_token_secret=" + account.getTokenSecret() + "/");
    }

    @Test
    public void marksAMemberLiveWhenTheGroupOpens() throws Exception {
        TalkActivity talk = GroupTalk.enterGroup(GroupTalk.login());
        ListView members = (ListView) talk.findViewById(R.id.persion_join_list);
        // The mark comes from the server's live list after the talk screen opens.
        TalkStandIn.await(() -> marked(members));

        liSi(members).findViewById(R.id.video_flag).performClick();
        VideoActivity video = TalkStandIn.next(VideoActivity.class);
        assertEquals(withToken(STREAM), shadowOf((IjkVideoView) video.findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void playsAMembersLiveVideoFromItsMark() throws Exception {
        TalkActivity talk = GroupTalk.enterGroup(GroupTalk.login());
        ListView members = (ListView) talk.findViewById(R.id.persion_join_list);
        TalkStandIn.await(() -> marked(members));
        // Each publish waits for the mark to change, so "on" is sent only after "off" has shown.
        TalkStandIn.publish("1001", order("instr_livevideo_off"), () -> !marked(members));
        TalkStandIn.publish("1001", order("instr_livevideo_on"), () -> marked(members));

        liSi(members).findViewById(R.id.video_flag).performClick();
        VideoActivity video = TalkStandIn.next(VideoActivity.class);
        IjkVideoView player = (IjkVideoView) video.findViewById(R.id.video_view);
        View loading = video.findViewById(R.id.video_loading);
        // Loading shows until the player reports that it is prepared.
        assertTrue(loading.isShown());
        assertEquals(VideoState.VIDEO_PLAY_START, VideoManager.getInstance().getVideoState());
        assertEquals(withToken(STREAM), shadowOf(player).getVideoPath());
        // Playback has started before the player is prepared.
        assertTrue(player.isPlaying());

        // the device's player has the stream ready: the loading sign goes; it ends: the screen closes
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertFalse(loading.isShown());
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }
}
