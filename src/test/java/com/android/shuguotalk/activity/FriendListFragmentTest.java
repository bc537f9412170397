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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The contacts tab: the user's friends, online first; a friend's photo opens his detail, his row a call. */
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
        View page = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FriendListFragment).findFirst().get().getView();
        ListView list = TalkLists.list(page, R.id.group_list);
        TalkLists.row(list, "Li Si");
        assertEquals(Arrays.asList("Zhang San", "Li Si"), TalkLists.texts(list));

        TalkLists.row(list, "Li Si").findViewById(R.id.photo_icon).performClick();
        UserDetailActivity detail = TalkStandIn.next(UserDetailActivity.class);
        assertEquals("Li Si", ((TextView) detail.findViewById(R.id.group_name)).getText().toString());

        TalkLists.tap(list, "Zhang San");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(Arrays.asList("1001"), call.getStringArrayListExtra("ids"));
    }
}
