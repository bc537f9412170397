/*
 * Creates a group from the add button's popup menu as user 90003. Saving with an empty name must
 * keep the screen open; with a name it closes and shows a toast naming the group. The group is
 * then found in the API's group list by display name, and must have 1003 as owner, one member and
 * type "normal".
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk_lib.group.SGGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A group created from the "+" menu: the server makes it with the user as its creator and only member. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateActivityTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void aNamedGroupIsMadeAndJoinsTheList() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        TalkLists.menu(main, R.id.add_btn, R.id.popup_create_group);
        GroupCreateActivity create = TalkStandIn.next(GroupCreateActivity.class);

        // without a name nothing is asked for
        create.findViewById(R.id.btn_save).performClick();
        // Saving with an empty name leaves the screen open.
        assertFalse(create.isFinishing());
        ((EditText) create.findViewById(R.id.group_name)).setText("夜班组");
        create.findViewById(R.id.btn_save).performClick();
        // Creation is not done at the click, so the finish is awaited.
        TalkStandIn.await(create::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("夜班组"));

        SGGroup made = null;
        for (SGGroup g : TalkEnvironment.getInstance().getApi().getGroups()) {
            // Keeps the last group with this name, null if none, in which case the owner check
            // below throws NullPointerException.
            made = "夜班组".equals(g.getDisplayName()) ? g : made;
        }
        // 1003 is the user id of login 90003, the creator.
        assertEquals("1003", made.getOwner());
        assertEquals(1, made.getMemberCount());
        assertEquals("normal", made.getType());
    }
}
