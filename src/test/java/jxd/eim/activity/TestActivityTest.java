package jxd.eim.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jxd.eim.R;

/**
 * The portal's test screen of the talk module's facade (LivemsImp), which nothing in the program
 * opens: log in as 90001, start a task's live video, log out, each result shown on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Before
    public void setUp() throws Exception {
        // The two properties below are set on the talk server's data after use().
        TalkStandIn.use();
        // the screen attaches user code 90001 of organisation 1001: the talk server knows account 1001 so here
        TalkStandIn.talk.findUser("uid", "1001").addProperty("user_code", "90001");
        TalkStandIn.talk.findUser("uid", "1001").addProperty("org_id", "1001");
    }

    @Test
    public void logsInStartsTheLiveVideoAndLogsOut() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        TextView result = test.findViewById(R.id.content_id);
        test.findViewById(R.id.login_bt).performClick();
        // Each result replaces the text of content_id asynchronously. contentEquals compares the
        // CharSequence as it is.
        TalkStandIn.await(() -> "登录成功！".contentEquals(result.getText()));

        test.findViewById(R.id.live_video).performClick();
        // The live video opens the talk module's VideoActivity. TalkScreens.started returns the
        // intent it was given.
        Intent video = TalkScreens.started(VideoActivity.class);
        assertEquals("111", video.getStringExtra("video_code"));

        test.findViewById(R.id.loginout_bt).performClick();
        // Logging out replaces the same text, so the wait ends only on the new message.
        TalkStandIn.await(() -> "登出成功！".contentEquals(result.getText()));
    }
}
