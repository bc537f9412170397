package com.android.shuguotalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.dialog.SelectDialog2;
import com.android.shuguotalk.view.ChoiceView;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.sip.PocSessionType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The group tab: the groups of the login, a group the server adds over MQTT (joined, its topic
 * subscribed, offered as the SOS group in SelectDialog2), a change pushed to that topic, and the
 * PTT icon that makes a group the primary one.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListFragmentTest {

    /**
     * Returns the title of the row at this position.
     */
    private static String title(ListView list, int position) {
        return ((TextView) GroupTalk.row(list, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsGroupsFollowsTheirChangesAndSetsThePrimaryGroup() throws Exception {
        MainActivity main = GroupTalk.login();
        ListView list = GroupTalk.groupList(main);
        // The login's one group, once the server's list has arrived.
        TalkStandIn.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Inspection team", title(list, 0));

        // the server adds 90001 to an alarm group: the list shows it and asks for the SOS group
        GroupTalk.addGroup(GroupTalk.group("2901", "Patrol alarm", 3901, "warning", 1),
                () -> list.getAdapter().getCount() == 2 && ShadowDialog.getLatestDialog() instanceof SelectDialog2);
        // The SOS choice is the latest dialog, and its first choice is the new group.
        SelectDialog2 sos = (SelectDialog2) ShadowDialog.getLatestDialog();
        ChoiceView choices = findChoiceView(sos.getWindow().getDecorView());
        assertEquals("Patrol alarm", ((RadioButton) choices.getChildAt(0)).getText().toString());
        // Choosing it makes 2901 the default SOS group.
        choices.getChildAt(0).performClick();
        TalkStandIn.await(() -> "2901".equals(TalkEnvironment.getInstance().getDefaultSOSGroup()));

        // it is joined like the others, and its row shows the SOS mark and its PTT icon
        TalkStandIn.await(() -> NgnEngine.getInstance().getCallService().getSession("3901", PocSessionType.chat) != null);
        // The order of the two rows is not fixed, so the alarm group's row is found by its title.
        int alarm = title(list, 0).equals("Patrol alarm") ? 0 : 1;
        TalkStandIn.await(() -> GroupTalk.row(list, alarm).findViewById(R.id.ptt_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, GroupTalk.row(list, alarm).findViewById(R.id.sos_icon).getVisibility());

        // its topic is subscribed: a change of the group pushed there shows in the list
        GroupTalk.publish("quanonor/multicast/group@2901/", "{\"type\":\"group_diff\",\"subtype\":\"group_info_modify\","
                + "\"time\":2,\"data\":" + GroupTalk.group("2901", "Patrol alarm north", 3901, "warning", 1) + "}");
        // Either row may hold the new name, as the change may reorder the list.
        TalkStandIn.await(() -> title(list, alarm).equals("Patrol alarm north") || title(list, 1 - alarm).equals("Patrol alarm north"));

        // its PTT icon makes it the primary group
        int row = title(list, 0).equals("Patrol alarm north") ? 0 : 1;
        GroupTalk.row(list, row).findViewById(R.id.ptt_icon).performClick();
        // The click sets the primary group and session at once. Only the icon drawable is awaited.
        assertEquals("2901", TalkEnvironment.getInstance().getPrimaryGroupId());
        assertEquals(NgnEngine.getInstance().getCallService().getSession("3901", PocSessionType.chat).getId(),
                TalkEnvironment.getInstance().getPrimarySessionId());
        TalkStandIn.await(() -> shadowOf(((android.widget.ImageView) GroupTalk.row(list, row).findViewById(R.id.ptt_icon))
                .getDrawable()).getCreatedFromResId() == R.mipmap.ptt_selected);
    }

    /**
     * Depth-first search for the first ChoiceView. Returns null when there is none.
     */
    private static ChoiceView findChoiceView(View v) {
        if (v instanceof ChoiceView) {
            return (ChoiceView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ChoiceView c = findChoiceView(g.getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }
}
