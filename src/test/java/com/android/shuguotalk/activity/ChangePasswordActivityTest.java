/*
 * Checks the password change screen reached from the user's own detail. Four rejected attempts
 * each leave a toast and keep the screen open: a confirmation that differs, a wrong current
 * password, a new password of 5 characters, and one equal to the old. A valid change must then
 * close the screen, store the new password in Configuration, and make the server accept it for
 * login while refusing the old one. The rejected cases all use the account's current talk123, so
 * they must run before the final change.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk_lib.net.HttpURLs;

import org.fenvavia.poc.configuration.Configuration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Changing the password from the user's own detail ("more" menu, self setting): the checks made
 * before asking, then the change kept by the talk server and by the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * Fills the three fields and presses OK; idling the main looper afterwards lets the toast or
     * finish happen before the caller checks it.
     */
    private static void type(ChangePasswordActivity screen, String origin, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.origin_pass)).setText(origin);
        ((EditText) screen.findViewById(R.id.new_pass)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_pass)).setText(confirm);
        screen.findViewById(R.id.change_password_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the talk server lets 90001 log in with this password. */
    private static boolean serverAccepts(String password) throws Exception {
        // Posts a login straight to the server's authorize endpoint rather than through the app's
        // session, so the result reflects what the server stores.
        HttpURLConnection c = (HttpURLConnection) new URL(HttpURLs.getAPIAddress("&mod=Oauth&act=authorize")).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("login=90001&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // A reply containing "status":1 counts as accepted and any other body as refused; an HTTP
        // error status makes getInputStream throw instead of returning false.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":1");
    }

    @Test
    public void checkedThenChangedOnTheServer() throws Exception {
        MainActivity main = TalkStandIn.login("90001", "talk123");
        TalkLists.menu(main, R.id.more_btn, R.id.popup_self_setting);
        UserDetailActivity own = TalkStandIn.next(UserDetailActivity.class);
        own.findViewById(R.id.change_password).performClick();
        ChangePasswordActivity screen = TalkStandIn.next(ChangePasswordActivity.class);

        type(screen, "talk123", "talk789", "talk788");
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        type(screen, "talk12", "talk789", "talk789");
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        // "talk1" has 5 characters, one short of the 6 to 16 the message names.
        type(screen, "talk123", "talk1", "talk1");
        assertEquals("密码长度应为 6 到 16 位", ShadowToast.getTextOfLatestToast());
        type(screen, "talk123", "talk123", "talk123");
        assertEquals("新密码不能与原密码相同", ShadowToast.getTextOfLatestToast());
        // None of the four rejected attempts closed the screen.
        assertFalse(screen.isFinishing());

        type(screen, "talk123", "talk789", "talk789");
        // The change goes to the server, so the test waits until both the finish and the success
        // toast have happened.
        TalkStandIn.await(() -> screen.isFinishing() && "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("talk789", Configuration.getInstance().getPassword());
        assertTrue(serverAccepts("talk789"));
        // The old password no longer logs in, so the change was made on the server and not only on
        // the device.
        assertFalse(serverAccepts("talk123"));
    }
}
