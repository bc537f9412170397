/*
 * Logs in, enters the group and closes its talk screen, then finds the SessionListFragment among
 * the main screen's fragments and expects one row with the group's title and state. A click on the
 * row must open TalkActivity for the same session id. Its hangup button must finish the screen,
 * empty the session list, clear GroupTalk.session and hide the group's PTT icon in the group tab.
 */
package com.android.shuguotalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The session tab lists the sessions in call with their state; a session opens its talk screen,
 * whose exit hangs it up, and the session leaves the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionListFragmentTest {

    @Test
    public void listsTheSessionOpensItAndHangsUp() throws Exception {
        MainActivity main = GroupTalk.login();
        // Finishing the talk screen instead of hanging up leaves the session in call, which gives
        // the session tab its one row.
        GroupTalk.enterGroup(main).finish();
        ListView sessions = null;
        // Walks every fragment; if several match, the last SessionListFragment wins. If none
        // matches, sessions stays null and the await below fails with a NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SessionListFragment) {
                sessions = ((PullToRefreshListView) f.getView().findViewById(R.id.group_list)).getListView();
            }
        }
        // Copied to an effectively final local because the lambdas below cannot capture the
        // reassigned sessions variable.
        ListView list = sessions;
        TalkStandIn.await(() -> list.getAdapter().getCount() == 1);
        View row = GroupTalk.row(list, 0);
        assertEquals("Inspection team", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("空闲(1人)", ((TextView) row.findViewById(R.id.session_info)).getText().toString());

        long id = GroupTalk.session().getId();
        list.performItemClick(row, 0, 0);
        TalkActivity talk = TalkStandIn.next(TalkActivity.class);
        // The talk screen receives the session id under the sessionId extra; the -1 default would
        // show the extra was missing.
        assertEquals(id, talk.getIntent().getLongExtra("sessionId", -1));
        assertEquals("Inspection team", ((TextView) talk.findViewById(R.id.title_show)).getText().toString());

        talk.findViewById(R.id.hangup_btn).performClick();
        assertTrue(talk.isFinishing());
        // Hangup completes asynchronously, so the test waits until both the current session is
        // gone and the adapter is empty.
        TalkStandIn.await(() -> GroupTalk.session() == null && list.getAdapter().getCount() == 0);
        ListView groups = GroupTalk.groupList(main);
        // Once the group has no session, its row's PTT icon is GONE.
        TalkStandIn.await(() -> GroupTalk.teamRow(groups).findViewById(R.id.ptt_icon).getVisibility() == View.GONE);
        assertNull(GroupTalk.session());
    }
}
