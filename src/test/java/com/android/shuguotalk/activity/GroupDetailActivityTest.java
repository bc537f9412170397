/*
 * Runs a group's detail screen as its creator, 90003, for group 2003. The summaries show the name,
 * the creator as "我", four members and level 1. Renaming through the dialog changes the summary at
 * once, but the test checks the server only after leaving: it backs out, destroys the activity,
 * rereads the groups and waits for a new group object. The sign dialog caps input at 50
 * characters. Reopened under its new name, the group offers delete; confirming removes group 2003
 * and finishes the screen, and a later reread keeps it gone.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.view.SettingItemView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A group's detail from its photo in the group list: its creator renames it, then deletes it. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * Presses the positive button of the newest dialog; both the rename and the delete need this
     * confirmation.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
    }

    @Test
    public void theCreatorRenamesAndDeletesHisGroup() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        // The ActivityController is kept, not only the activity, so the test can drive pause, stop
        // and destroy later.
        ActivityController<GroupDetailActivity> screen = TalkLists.groupDetail(main, "项目组");
        GroupDetailActivity detail = screen.get();
        SettingItemView name = detail.findViewById(R.id.group_name);
        assertEquals("项目组", name.getSummary());
        assertEquals("我", ((SettingItemView) detail.findViewById(R.id.group_creator)).getSummary());
        assertEquals("4", ((SettingItemView) detail.findViewById(R.id.group_member)).getSummary());
        assertEquals("level 1", ((SettingItemView) detail.findViewById(R.id.group_level)).getSummary());

        name.performClick();
        RelativeLayout content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_lay);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText("工程组");
        confirm();
        assertEquals("工程组", name.getSummary());
        // the sign keeps the 50 characters typed up to its limit
        detail.findViewById(R.id.group_sign).performClick();
        content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_lay);
        EditText sign = (EditText) content.getChildAt(content.getChildCount() - 1);
        // Cleared first so the count starts from zero.
        sign.setText("");
        for (int i = 0; i < 51; i++) {
            // 51 single inserts at the cursor, yet the field must hold 50: the one past the limit
            // is dropped.
            sign.getText().insert(sign.getSelectionEnd(), "x");
        }
        assertEquals(50, sign.length());
        // The sign dialog is closed with its negative button; only its length limit is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nagitive_btn).performClick();
        // saved when the user leaves the detail: the group list read again from the server has it
        detail.onBackPressed();
        // Pause, stop and destroy complete the leave that back pressing started, before the server
        // is read.
        screen.pause().stop().destroy();
        API api = TalkEnvironment.getInstance().getApi();
        SGGroup before = api.getGroupById("2003");
        api.updateGroupFromServer();
        // A reread replaces the group object, so reference inequality shows that the new list has
        // arrived.
        TalkStandIn.await(() -> api.getGroupById("2003") != before);
        assertEquals("工程组", api.getGroupById("2003").getDisplayName());

        detail = TalkLists.groupDetail(main, "工程组").get();
        Button delete = detail.findViewById(R.id.bottom_btn);
        assertEquals("删除群组", delete.getText().toString());
        delete.performClick();
        confirm();
        // The deletion counts as done once 2003 is gone from the local groups.
        TalkStandIn.await(() -> api.getGroupById("2003") == null);
        assertTrue(detail.isFinishing());
        // Group 2002 only marks the reread: once its object changes, the full list has come back,
        // and 2003 must still be absent.
        SGGroup other = api.getGroupById("2002");
        api.updateGroupFromServer();
        TalkStandIn.await(() -> api.getGroupById("2002") != other);
        assertNull(api.getGroupById("2003"));
    }
}
