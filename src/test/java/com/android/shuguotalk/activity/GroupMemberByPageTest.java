/*
 * Pages through the members of the group "调度大群", where 90003 is a member but not the creator, so
 * the detail offers only leaving. The member list shows 20 per page and the indicator reads "1/2".
 * The next page holds the last two members. Picking one shows the button bar, whose message button
 * opens MessageActivity addressed to that member's user id.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The members of a large group, from its detail, a page of 20 at a time; a member picked gets a message. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberByPageTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void pagesOfMembersAndAMessageToOne() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        GroupDetailActivity detail = TalkLists.groupDetail(main, "调度大群").get();
        // not his group: he may only leave it
        assertEquals("退出群组", ((Button) detail.findViewById(R.id.bottom_btn)).getText().toString());
        detail.findViewById(R.id.group_member).performClick();
        GroupMemberByPage pages = TalkStandIn.next(GroupMemberByPage.class);

        ListView list = pages.findViewById(R.id.company_struct_list);
        TextView page = pages.findViewById(R.id.show_text);
        // The first page is not there at once, so its indicator is awaited.
        TalkStandIn.await(() -> "1/2".equals(page.getText().toString()));
        TalkLists.row(list, "调度员");
        // The signed-in user, shown as "我", is second on the first page.
        assertEquals("我", TalkLists.texts(list).get(1));
        // 20 rows on page one and 2 on page two make 22 members, hence two pages.
        assertEquals(20, list.getCount());
        pages.findViewById(R.id.next_page).performClick();
        TalkStandIn.await(() -> "2/2".equals(page.getText().toString()));
        // The second page shows only the remaining two.
        assertEquals(Arrays.asList("队员19", "队员20"), TalkLists.texts(list));

        TalkLists.tap(list, "队员20");
        assertEquals(View.VISIBLE, pages.findViewById(R.id.button_content).getVisibility());
        pages.findViewById(R.id.button_message).performClick();
        Intent chat = shadowOf(pages).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // to_uid is the tapped member's user id, 3021, not his display name.
        assertEquals("3021", chat.getStringExtra("to_uid"));
    }
}
