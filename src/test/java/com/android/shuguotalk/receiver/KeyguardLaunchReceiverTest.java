/*
 * Sends the screen-off broadcast twice. With the lock-screen setting off, no SGKeyguardActivity is
 * started; after Configuration's setKeyguardSetting(true), one is. The started intent is then
 * built into a real activity to check that its list shows the one group session and that clicking
 * the row starts no TalkActivity.
 */
package com.android.shuguotalk.receiver;

import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.SGKeyguardActivity;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import org.fenvavia.poc.configuration.Configuration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen going off (KeyguardLaunchReceiver) shows the sessions over the lock screen
 * (SGKeyguardActivity) when the lock-screen talk is set.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyguardLaunchReceiverTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void screenOffShowsTheSessionsOverTheLockScreen() throws Exception {
        // Entering the group creates the single session that the lock-screen list is later
        // expected to show.
        GroupTalk.enterGroup(GroupTalk.login());
        TalkScreens.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(TalkScreens.started(SGKeyguardActivity.class));

        Configuration.getInstance().setKeyguardSetting(true);
        TalkScreens.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        SGKeyguardActivity lock = Robolectric.buildActivity(SGKeyguardActivity.class,
                TalkScreens.started(SGKeyguardActivity.class)).setup().get();
        ListView sessions = ((PullToRefreshListView) lock.findViewById(R.id.group_list)).getListView();
        // The list fills asynchronously, so its child count is polled until one row exists before
        // the row is clicked.
        TalkStandIn.await(() -> sessions.getChildCount() == 1);
        // on the lock screen a session's row opens nothing
        sessions.performItemClick(sessions.getChildAt(0), 0, 0);
        assertNull(TalkScreens.started(TalkActivity.class));
    }
}
