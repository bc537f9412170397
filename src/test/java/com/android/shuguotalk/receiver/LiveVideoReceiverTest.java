package com.android.shuguotalk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera key (LiveVideoReceiver): its long press, or a double tap on the video's float window,
 * starts the live video; a short press stops a recording and does nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoReceiverTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void cameraKey() throws Exception {
        GroupTalk.enterGroup(GroupTalk.login());
        // a short press while nothing is recorded does nothing
        TalkScreens.broadcast(new Intent("com.android.intent.cam.down"));
        // The press starts no VideoActivity.
        assertNull(TalkScreens.started(VideoActivity.class));
        // the long press (the key's, or a double tap on the video's float window) starts the live video
        TalkScreens.broadcast(new Intent("com.android.intent.cam.longpress").putExtra("from", "float_window"));
        Intent video = TalkScreens.started(VideoActivity.class);
        // The started video records, starts by itself, and carries the logged-in user 1001.
        assertTrue(video.getBooleanExtra("is_recording", false));
        assertTrue(video.getBooleanExtra("auto_start", false));
        assertEquals("1001", video.getStringExtra("uid"));
    }
}
