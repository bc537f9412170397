package com.android.shuguotalk.activity;

import android.widget.ListView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A user in a group's talk, its member list open, is dropped from the group: the list shows the others. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberDroppedTest {

    @Test
    public void theListShowsTheOthers() throws Exception {
        MainActivity main = GroupTalk.login();
        GroupTalk.enterGroup(main);
        GroupMemberListActivity members = TalkLists.members(main, "Inspection team");
        ListView list = TalkLists.list(members, R.id.group_member_list);
        TalkLists.row(list, "Li Si");
        // a manager drops him (the first member); the members are read again
        TalkStandIn.talk.data.getAsJsonObject("members").getAsJsonArray("2001").remove(0);
        TalkEnvironment.getInstance().getApi().getGroupMember("2001");
        TalkStandIn.await(() -> TalkLists.texts(list).equals(Arrays.asList("Li Si")));
    }
}
