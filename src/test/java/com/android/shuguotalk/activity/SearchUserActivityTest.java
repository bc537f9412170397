/*
 * Logs in as 90003, opens user search from the "+" menu, searches for "Li" and taps the hit. It
 * then waits for the user detail to load the name and checks that its message button starts
 * MessageActivity for the right user.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Users searched by a word from the "+" menu; a hit opens his detail, and from there a message. */
@RunWith(RobolectricTestRunner.class)
public class SearchUserActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every test starts from the setup TalkStandIn.use provides,
        // which the login and search below rely on.
        TalkStandIn.use();
    }

    @Test
    public void aHitOpensTheUserAndAMessageToHim() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        TalkLists.menu(main, R.id.add_btn, R.id.popup_search_contact);
        SearchUserActivity search = TalkStandIn.next(SearchUserActivity.class);

        ((EditText) search.findViewById(R.id.search_box_edt)).setText("Li");
        search.findViewById(R.id.search_btn).performClick();
        ListView hits = search.findViewById(R.id.show_list);
        TalkLists.tap(hits, "Li Si (90002)");
        // Read after the tap: the list holds exactly one row, so the word "Li" matched Li Si and
        // no other user.
        assertEquals(Arrays.asList("Li Si (90002)"), TalkLists.texts(hits));

        UserDetailActivity detail = TalkStandIn.next(UserDetailActivity.class);
        TextView name = detail.findViewById(R.id.group_name);
        // The detail fills its name after the screen opens, so the test polls for it instead of
        // reading it at once.
        TalkStandIn.await(() -> "Li Si".equals(name.getText().toString()));
        detail.findViewById(R.id.button_message).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed by the user's uid 1002, not by the login name 90002 shown in the
        // search hit.
        assertEquals("1002", chat.getStringExtra("to_uid"));
    }
}
