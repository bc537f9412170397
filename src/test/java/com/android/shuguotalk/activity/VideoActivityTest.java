package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk.manager.VideoState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The server asks for the live video of the group (an "instr_livevideo_open" instruction on the
 * user's MQTT topic): the talk service opens the video screen, which pushes the camera at once.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /** In the group's talk screen, the instruction until the video screen is started. */
    public static VideoActivity openLiveVideo() throws Exception {
        GroupTalk.enterGroup(GroupTalk.login());
        TalkStandIn.publish("1001", "{\"type\":\"instruction\",\"subtype\":\"instr_livevideo_open\",\"time\":1,"
                + "\"data\":{\"groupId\":\"2001\"}}", () -> VideoActivity.getInstance() != null
                || hasStarted(VideoActivity.class));
        return TalkStandIn.next(VideoActivity.class);
    }

    private static boolean hasStarted(Class<?> type) {
        android.content.Intent i = org.robolectric.Shadows.shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName());
    }

    /** The text views under the view that show the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @org.junit.Before
    public void log() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Test
    public void pushTriesTheVideoServerAndShowsItIsNotThere() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoActivity video = openLiveVideo();
        View cameraView = VideoManager.getInstance().getCameraView();
        String retry = video.getString(R.string.str_restart_video);
        // the stream goes to the video server the talk server names, for the group's room
        TalkStandIn.await(() -> shows(cameraView, retry));
        assertTrue(VideoManager.getInstance().getCurrentUrl(),
                VideoManager.getInstance().getCurrentUrl().startsWith("rtmp://127.0.0.1:1935/live?"));
        assertTrue(VideoManager.getInstance().getCurrentUrl().contains("chatMediaRoom=3001"));
        assertTrue(video.isRecording() || VideoManager.getInstance().getUserRecordAction());
    }

    @Test
    public void withoutACameraTheScreenSaysSo() throws Exception {
        VideoActivity video = openLiveVideo();
        View cameraView = VideoManager.getInstance().getCameraView();
        TalkStandIn.await(() -> shows(cameraView, "No camera"));
        assertEquals(VideoState.VIDEO_RECORD_STOP, VideoManager.getInstance().getVideoState());
        assertEquals(null, VideoManager.getInstance().getCurrentUrl());
    }
}
