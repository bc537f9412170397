package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk.manager.VideoState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The server asks for the live video of the group (an "instr_livevideo_open" instruction on the
 * user's MQTT topic): the talk service opens the video screen, which pushes the camera at once.
 * Here the screen shows that there is no camera, and once there is one, that no video server
 * takes the stream (it keeps trying).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /** The instruction, until the talk service starts the video screen. */
    private static VideoActivity openLiveVideo() throws Exception {
        // Published on topic "1001". The wait ends once the talk service has started
        // VideoActivity, so next() below finds it.
        TalkStandIn.publish("1001", "{\"type\":\"instruction\",\"subtype\":\"instr_livevideo_open\",\"time\":1,"
                + "\"data\":{\"groupId\":\"2001\"}}", () -> hasStarted(VideoActivity.class));
        return TalkStandIn.next(VideoActivity.class);
    }

    /**
     * True when the next started activity is of this class. peekNextStartedActivity leaves the
     * intent queued for TalkStandIn.next.
     */
    private static boolean hasStarted(Class<?> type) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName());
    }

    /** Whether the view shows the text. */
    private static boolean shows(View view, String text) {
        View found = TalkScreens.withText(view, text);
        return found != null && found.isShown();
    }

    /**
     * Sends a down and then an up, as a real key press delivers them.
     */
    private static void back(VideoActivity video) {
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pushShowsThereIsNoCameraThenNoVideoServer() throws Exception {
        GroupTalk.enterGroup(GroupTalk.login());
        VideoActivity video = openLiveVideo();
        View cameraView = VideoManager.getInstance().getCameraView();
        TalkStandIn.await(() -> shows(cameraView, "No camera"));
        // With no camera nothing is pushed, so no stream address has been chosen.
        assertNull(VideoManager.getInstance().getCurrentUrl());
        // a video asked for is left with a second back press
        back(video);
        assertFalse(video.isFinishing());
        back(video);
        assertTrue(video.isFinishing());

        // with a camera, the stream goes to the video server the talk server names, for the group's room
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The same instruction again, now that camera 0 exists.
        video = openLiveVideo();
        String retry = video.getString(R.string.str_restart_video);
        TalkStandIn.await(() -> shows(cameraView, retry));
        String url = VideoManager.getInstance().getCurrentUrl();
        // The address is the failure message, so a mismatch shows the URL that was actually built.
        assertTrue(url, url.startsWith("rtmp://127.0.0.1:1935/live?") && url.contains("chatMediaRoom=3001"));
        // The failed push leaves the recorder stopped.
        assertEquals(VideoState.VIDEO_RECORD_STOP, VideoManager.getInstance().getVideoState());
    }
}
