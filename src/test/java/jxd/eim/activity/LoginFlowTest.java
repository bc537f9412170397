/*
 * Drives LoginActivity and StartActivity through Robolectric against PortalStandIn, which setUp
 * installs before each test. Each test checks where its path ends: the screen started next, the
 * values saved in the default preferences, the current user, and the dialog or toast shown. The
 * login helper builds a fresh LoginActivity, fills both fields and clicks, so every test starts
 * from its own activity.
 */
package jxd.eim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jxd.eim.PortalStandIn;
import jxd.eim.R;
import jxd.eim.base.BaseApplication;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;

/** Start, log in, saved log-in and the refused token, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        PortalStandIn.use();
        prefs = PublicTools.getDefaultSharedPreferences(BaseApplication.getInstance());
    }

    private LoginActivity login(String user, String password) {
        // setup runs create, start and resume, so findView and setListener have run before the
        // fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_usercode)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog is up or the latest one is dismissed, so an await on this
        // text keeps polling until the error dialog shows.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(((TextView) dialog.findViewById(R.id.textview)).getText());
    }

    @Test
    public void startWithoutSavedUserOpensLogin() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(start.findViewById(R.id.start));
        // With no saved user, the start screen goes to the log-in screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginSavesTheUserAndOpensTheMainScreen() throws Exception {
        LoginActivity activity = login("zhangsan", "123456");
        // The login answer arrives asynchronously. saveUserInfo writes the preferences before it
        // calls finish, so once the activity is finishing everything is saved.
        PortalStandIn.await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1001", prefs.getStringValue("USERID"));
        assertEquals("d10", prefs.getStringValue("orgId"));
        // The password is saved as its SHA-256 hash, the same value that was sent to the server.
        assertEquals(PublicTools.getSHA256("123456"), prefs.getStringValue("password"));
        assertEquals("张三", BaseApplication.getInstance().getUser_2().getName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        LoginActivity activity = login("zhangsan", "wrong");
        PortalStandIn.await(() -> "账号或密码错误".equals(dialogText()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No user id was saved, because saveUserInfo never ran.
        assertEquals("", prefs.getStringValue("USERID"));
    }

    @Test
    public void emptyPasswordIsRefused() {
        LoginActivity activity = login("zhangsan", "");
        // The empty check runs before any request, so the toast shows at once without an await.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }
}
