/*
 * Opens the contacts tab for 90003 and checks the friend list order, online friends first. Tapping
 * a friend's photo opens UserDetailActivity for him, while tapping the row itself starts
 * TalkActivity with his user id. A friend added later is first put in the server's user data with
 * presence online, then announced by a pushed friend_diff message. The list must then show him
 * ahead of the last friend.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.fragment.FriendListFragment;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The contacts tab: the user's friends, online first; a friend's photo opens his detail, his row a call; a friend
 * the server announces later (friend_diff) is listed with the presence the server gives for him.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendListFragmentTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void friendsOnlineFirstOpenDetailOrCall() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        main.findViewById(R.id.radio_btn3).performClick();
        // The fragment is found by type among the activity's fragments, after the tab click above
        // has shown it.
        View page = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FriendListFragment).findFirst().get().getView();
        ListView list = TalkLists.list(page, R.id.group_list);
        // Looked up before the texts are compared, so the list has been filled by then.
        TalkLists.row(list, "Li Si");
        assertEquals(Arrays.asList("Zhang San", "Li Si"), TalkLists.texts(list));

        TalkLists.row(list, "Li Si").findViewById(R.id.photo_icon).performClick();
        UserDetailActivity detail = TalkStandIn.next(UserDetailActivity.class);
        assertEquals("Li Si", ((TextView) detail.findViewById(R.id.group_name)).getText().toString());

        TalkLists.tap(list, "Zhang San");
        // A row tap starts the call directly; shadowOf(main) records the intent instead of
        // launching the activity.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), call.getComponent().getClassName());
        // The ids extra holds user ids: the tapped friend's is 1001.
        assertEquals(Arrays.asList("1001"), call.getStringArrayListExtra("ids"));

        // The pushed friend_diff carries no presence, so the presence he is listed with must come
        // from this server entry.
        TalkStandIn.talk.data.getAsJsonArray("users").add(JsonParser.parseString("{\"uid\": \"1004\", \"uname\": \"90004\", "
                + "\"rname\": \"Zhao Liu\", \"presence\": \"online\"}"));
        TalkStandIn.publish("1003", "{\"type\":\"friend_diff\",\"subtype\":\"friend_add\",\"time\":1,\"data\":{\"user_id\":\"1004\","
                + "\"user_name\":\"90004\",\"user_nickname\":\"Zhao Liu\",\"sex\":1,\"avatar_tiny\":\"\",\"intro\":\"\",\"province\":0,\"city\":0}}",
                () -> TalkLists.texts(list).contains("Zhao Liu"));
        // The exact order is awaited apart from his name appearing, so a list that shows him in
        // the wrong place still fails.
        TalkStandIn.await(() -> TalkLists.texts(list).equals(Arrays.asList("Zhang San", "Zhao Liu", "Li Si")));
    }
}
