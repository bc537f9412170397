package com.android.shuguotalk.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.manager.VideoManager;
import com.garbeto.sopcastsdk.ui.VideoFloatViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The camera key held starts a video; the float button puts the camera view in a floating window
 * over the other screens and closes the video screen; a double tap on the window opens the video
 * screen again, which takes the camera view back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFloatWindowTest {

    @Test
    public void floatWindowHoldsTheVideoUntilDoubleTapped() throws Exception {
        GroupTalk.enterGroup(GroupTalk.login());
        // Granted first, because a window drawn over other screens needs the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        // The broadcast for the camera key held down starts the video screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.intent.cam.longpress"));
        VideoActivity video = TalkStandIn.next(VideoActivity.class);
        View floatButton = video.findViewById(R.id.btn_floatview);
        // The float button is clicked only once its layout is visible.
        TalkStandIn.await(() -> video.findViewById(R.id.btn_floatview_layout).getVisibility() == View.VISIBLE);

        floatButton.performClick();
        assertTrue(video.isFinishing());
        View camera = VideoManager.getInstance().getCameraView();
        VideoFloatViewManager window = VideoFloatViewManager.getInstance(video);
        TalkStandIn.await(window::isShown);
        // Same parent: the camera view was moved into the floating window.
        assertSame(window.getParent(), camera.getParent());
        assertTrue(camera.isAttachedToWindow());

        // Two down/up pairs make the double tap that reopens the video screen.
        for (int i = 0; i < 2; i++) {
            GroupTalk.touch(window.getParent(), MotionEvent.ACTION_DOWN);
            GroupTalk.touch(window.getParent(), MotionEvent.ACTION_UP);
        }
        VideoActivity again = TalkStandIn.next(VideoActivity.class);
        // The window closes once the screen reopens.
        assertFalse(window.isShown());
        // Same root view: the camera view is back in the reopened screen's window.
        assertSame(again.findViewById(R.id.btn_floatview).getRootView(), camera.getRootView());
    }
}
