package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A group's members, from its detail: sorted by the pinyin of their names, not by the characters' codes;
 * a friend picked in the invitation joins.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberListActivityTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void membersSortByPinyinAndAPickedFriendIsInvited() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        GroupMemberListActivity members = TalkLists.members(main, "项目组");

        ListView list = TalkLists.list(members, R.id.group_member_list);
        TalkLists.row(list, "赵敏");
        // li, wang (the user himself), zhang, zhao
        assertEquals(Arrays.asList("李娜", "我", "张伟", "赵敏"), TalkLists.texts(list));
        assertEquals("项目组 的成员", ((TextView) members.findViewById(R.id.title_show)).getText().toString());

        // the invitation: a friend picked by his row joins, with his name
        members.findViewById(R.id.invite_member).performClick();
        TalkLists.tap(list, "Li Si");
        members.findViewById(R.id.menu_ok).performClick();
        API api = TalkEnvironment.getInstance().getApi();
        TalkStandIn.await(() -> api.getGroupById("2003").getMember("1002") != null
                && "Li Si".equals(api.getGroupById("2003").getMember("1002").getDisplayName()));
        TalkLists.row(TalkLists.list(TalkLists.members(main, "项目组"), R.id.group_member_list), "Li Si");
    }

}
