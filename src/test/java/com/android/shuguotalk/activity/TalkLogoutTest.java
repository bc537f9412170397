/*
 * Drives two ways out of a logged-in talk session under Robolectric: the logout entry of the
 * "more" popup, confirmed in a dialog, and a server kick published on the user's topic, followed
 * by the engine's KICK broadcast. Each test logs in through TalkStandIn, taps views by id, and
 * checks where the app lands: a LoginActivity, the NgnEngine core state OFFLINE, a recorded
 * process kill or a toast. The helpers shows and dialog pick out a dialog by the text it displays,
 * so a test waits for the dialog it expects rather than whichever one was created last.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.dialog.AlertKickOffDialog;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Leaving the talk account: log out from the "more" menu, or be kicked off. */
@RunWith(RobolectricTestRunner.class)
public class TalkLogoutTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string; a
     * matching TextView answers with its isShown, and when that is false the parent's loop goes on
     * to the remaining siblings.
     */
    private static boolean shows(View view, String text) {
        // String.valueOf turns a null text into the string "null" instead of throwing, so such a
        // view simply does not match.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view.isShown();
        }
        // The loop condition also guards the cast: for a view that is not a ViewGroup it is false
        // before any child is read, and the method falls through to false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The confirm dialog (ConfirmDialog2) showing this text, once it shows. */
    private static Dialog dialog(String text) throws InterruptedException {
        // The latest dialog must exist, be showing and contain the text, because a dialog can
        // exist before it shows and a newer one can replace it; the dialog is read again after the
        // wait and returned.
        TalkStandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void logoutFromTheMoreMenuReturnsToLogin() throws Exception {
        // 90001 is the username typed at login; the last assertion expects the login screen to
        // show it again after logout.
        MainActivity main = TalkStandIn.login("90001", "talk123");
        main.findViewById(R.id.more_btn).performClick();
        // The "more" button opens a PopupWindow, which is read as the latest one recorded on the
        // application's shadow.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.popup_logout).performClick();
        // The logout only goes through once the positive button of the confirmation dialog is
        // tapped.
        dialog("确定注销吗？").findViewById(R.id.dialog_positive_btn).performClick();

        LoginActivity login = TalkStandIn.next(LoginActivity.class);
        assertTrue(main.isFinishing());
        // Besides the screen change, the engine's core state must already be OFFLINE when the
        // login screen is handed back.
        assertEquals(PocCoreState.OFFLINE, NgnEngine.getInstance().getPocCoreState());
        assertEquals("90001", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
    }

    @Test
    public void kickOffEndsTheSessionAndTheNextStartLogsIn() throws Exception {
        // the account logged in on another phone: the server says so on the user's topic
        MainActivity main = TalkStandIn.login("90001", "talk123");
        // The message is published on topic 1001, the user id also named in its data;
        // main::isFinishing is the condition handed to publish, so the main screen must be closing
        // because of the message.
        TalkStandIn.publish("1001", "{\"type\":\"presence\",\"subtype\":\"presence_kick\",\"time\":1,"
                + "\"data\":{\"user_id\":\"1001\",\"device_id\":\"860000000000002\"}}", main::isFinishing);
        TalkStandIn.next(AlertKickOffDialog.class);
        dialog("账号已被服务器注销").findViewById(R.id.dialog_positive_btn).performClick();
        // Confirming the kick dialog kills the process; Robolectric's process shadow only records
        // the kill of the current pid, so the test goes on running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The OFFLINE state is waited for rather than asserted at once.
        TalkStandIn.await(() -> NgnEngine.getInstance().getPocCoreState() == PocCoreState.OFFLINE);
        TalkStandIn.welcome(LoginActivity.class);

        // the engine's KICK broadcast (MoreLoginKickReceiver) closes the talk screens as well
        main = TalkStandIn.login("90001", "talk123");
        // The second half logs in again and sends com.android.action.KICK as an ordinary
        // broadcast; it must close the main screen and leave the text checked below as the latest
        // toast Robolectric recorded.
        TalkApplication.getContext().sendBroadcast(new Intent("com.android.action.KICK"));
        TalkStandIn.await(main::isFinishing);
        assertEquals("账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
        TalkStandIn.welcome(LoginActivity.class);
    }
}
