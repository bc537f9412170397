/*
 * Logs in as account 90003, opens its own detail from the main screen's more menu, and checks that
 * the server-fetched name and summary appear while the call and message buttons stay hidden.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's own detail, from the "more" menu: fetched from the server, with nothing to call. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void ownDetailComesFromTheServer() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        TalkLists.menu(main, R.id.more_btn, R.id.popup_self_setting);
        UserDetailActivity detail = TalkStandIn.next(UserDetailActivity.class);

        TextView name = detail.findViewById(R.id.group_name);
        // The name arrives asynchronously from the server, so the test polls until it appears and
        // only then reads the summary.
        TalkStandIn.await(() -> "王五".equals(name.getText().toString()));
        assertEquals("Inspection", ((TextView) detail.findViewById(R.id.summary)).getText().toString());
        // Both contact buttons must be GONE, not merely INVISIBLE, because the own detail offers
        // no way to call or message oneself.
        assertEquals(View.GONE, detail.findViewById(R.id.button_call).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.button_message).getVisibility());
    }
}
