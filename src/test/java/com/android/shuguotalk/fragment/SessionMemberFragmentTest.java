/*
 * Enters the group and checks its member list: two rows, with the own entry first and never
 * greyed. The other member is greyed until a VoicePeer for account 1002 joins the group's room,
 * and greyed again after the peer closes. Online state is read as the absence of a colour filter
 * on the row's RoundImageView.
 */
package com.android.shuguotalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.view.RoundImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Entering a group: the talk screen joins its voice session and lists its members, each shown
 * online (in colour) while he is in the group's session and greyed while he is not.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionMemberFragmentTest {

    /**
     * Searches the rows by title and throws an AssertionError naming the member, so a missing row
     * fails the test clearly.
     */
    private static View member(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = GroupTalk.row(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no member " + name);
    }

    private static boolean online(ListView list, String name) {
        return ((RoundImageView) member(list, name).findViewById(R.id.photo_icon)).getColorFilter() == null;
    }

    @Test
    public void showsTheMembersAndWhoIsInTheGroup() throws Exception {
        TalkActivity talk = GroupTalk.enterGroup(GroupTalk.login());
        ListView members = (ListView) talk.findViewById(R.id.persion_join_list);
        // Read without waiting, since entering the group has already filled the list.
        assertEquals(2, members.getAdapter().getCount());
        assertEquals("我", ((TextView) GroupTalk.row(members, 0).findViewById(R.id.title)).getText().toString());
        assertNull(((RoundImageView) GroupTalk.row(members, 0).findViewById(R.id.photo_icon)).getColorFilter());
        // The grey filter is applied asynchronously, so the test waits for it instead of asserting
        // at once.
        TalkStandIn.await(() -> !online(members, "Li Si"));

        // Joining GroupTalk.ROOM as 1002 puts the other member into the group's session, so his
        // row must regain colour.
        VoicePeer liSi = new VoicePeer("1002").enter(GroupTalk.ROOM);
        TalkStandIn.await(() -> online(members, "Li Si"));

        liSi.close();
        TalkStandIn.await(() -> !online(members, "Li Si"));
    }
}
