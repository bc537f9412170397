package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.dialog.WaitDialog;
import com.android.shuguotalk.fragment.PollingFragment;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The talk app's own login, from WelcomeActivity as the portal opens it, against the talk stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TalkLoginTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * Reads the first row's title inside the group list's pull-to-refresh wrapper, or null until a
     * row is laid out, so it can be polled.
     */
    private static String firstGroupName(MainActivity main) {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.group_list)).getListView();
        View row = list.getChildAt(0);
        return row == null ? null : String.valueOf(((TextView) row.findViewById(R.id.title)).getText());
    }

    @Test
    public void loginRunsTheStepsAndOpensTheTabs() throws Exception {
        LoginActivity login = TalkStandIn.welcome(LoginActivity.class);
        TalkStandIn.signIn(login, "90001", "talk123");
        // The wait dialog shows while the login steps run; it is awaited before the main screen is
        // expected.
        TalkStandIn.await(() -> ShadowDialog.getLatestDialog() instanceof WaitDialog);
        MainActivity main = TalkStandIn.next(MainActivity.class);
        // A successful login closes the login screen, so going back does not return to it.
        assertTrue(login.isFinishing());
        assertEquals(PocCoreState.ONLINE, NgnEngine.getInstance().getPocCoreState());
        // the tabs: groups, sessions, contacts and, with the inspection module on, polling
        assertEquals("巡检", ((RadioButton) main.findViewById(R.id.radio_btn4)).getText().toString());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PollingFragment));
        // The group list fills after the tabs appear, so its first row is awaited.
        TalkStandIn.await(() -> "Inspection team".equals(firstGroupName(main)));

        // the registered state subscribed the user's topic: a group change sent there shows in the list
        String renamed = "{\"type\":\"group_diff\",\"subtype\":\"group_info_modify\",\"time\":1,\"data\":{"
                + "\"group_id\":\"2001\",\"group_name\":\"Night shift\",\"sign\":\"\",\"group_level\":1,"
                + "\"channel_code\":\"1\",\"wave_length\":\"\",\"member_count\":2,\"owner_id\":\"1001\","
                + "\"owner_username\":\"90001\",\"owner_nickname\":\"Zhang San\",\"owner_remarks\":\"\","
                + "\"group_type\":\"normal\",\"logo\":\"\"}}";
        // Published on user 1001's topic; the first row must change from Inspection team to the
        // new name.
        TalkStandIn.publish("1001", renamed, () -> "Night shift".equals(firstGroupName(main)));
    }

    @Test
    public void badInputAndWrongPasswordShowTheirMessageAndStay() throws Exception {
        LoginActivity login = TalkStandIn.welcome(LoginActivity.class);
        TalkStandIn.signIn(login, "90001", "");
        // Each bad input is refused with its own toast before anything is sent: an empty password,
        // then an empty user name, then a password with a space, which counts as invalid input.
        TalkStandIn.await(() -> "密码不能为空".equals(ShadowToast.getTextOfLatestToast()));
        TalkStandIn.signIn(login, "", "talk123");
        TalkStandIn.await(() -> "用户名不能为空".equals(ShadowToast.getTextOfLatestToast()));
        TalkStandIn.signIn(login, "90001", "talk 123");
        TalkStandIn.await(() -> "输入不合法".equals(ShadowToast.getTextOfLatestToast()));

        // A well-formed but wrong password reaches the server, and its refusal text is shown as
        // the toast.
        TalkStandIn.signIn(login, "90001", "wrong1");
        TalkStandIn.await(() -> "account refused".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the screen stays open, the wait dialog is closed and no other screen has
        // been started.
        assertFalse(login.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
