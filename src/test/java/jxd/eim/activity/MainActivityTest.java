/*
 * Seeds the default preferences with a saved user before each test. It then starts MainActivity
 * either through StartActivity or directly with AUTOLOGIN false, and checks how it logs in again
 * against PortalStandIn. Results are read from the saved preferences, the selected tab, and the
 * dialog that reports a failed log-in. That dialog's right button either returns to LoginActivity
 * or retries.
 */
package jxd.eim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jxd.eim.PortalStandIn;
import jxd.eim.R;
import jxd.eim.base.BaseApplication;
import jxd.eim.fragment.ApplicationFragment;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;

/** The saved log-in: StartActivity -> MainActivity, which logs in again; a refused token leads back to LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        PortalStandIn.use();
        prefs = PublicTools.getDefaultSharedPreferences(BaseApplication.getInstance());
        // With these values StartActivity goes straight to MainActivity, as the first test checks.
        prefs.putStringValue("usercode", "zhangsan");
        prefs.putStringValue("password", PublicTools.getSHA256("123456"));
        prefs.putStringValue("USERID", "u1001");
        prefs.putStringValue("orgId", "d10");
    }

    @Test
    public void savedUserGoesStraightToMainWhichLogsInAgain() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The intent StartActivity built is passed on, so MainActivity sees the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // name and compId are not seeded in setUp and arrive only with the log-in answer, so
        // seeing them shows the new log-in ran.
        PortalStandIn.await(() -> "张三".equals(prefs.getStringValue("name")));
        assertEquals("c1", prefs.getStringValue("compId"));
        assertNotNull(main.getFragment(ApplicationFragment.class));
        ((BottomNavigationBar) main.findViewById(R.id.navigation)).selectTab(1);
        PortalStandIn.await(() -> main.findViewById(R.id.mine_name) != null);
        assertEquals("张三", String.valueOf(((TextView) main.findViewById(R.id.mine_name)).getText()));
    }

    @Test
    public void refusedTokenLeadsBackToLogin() throws Exception {
        prefs.putStringValue("token", "stale-token");
        Intent intent = new Intent(BaseApplication.getInstance(), MainActivity.class).putExtra("AUTOLOGIN", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PortalStandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("登录已失效，请重新登录", String.valueOf(((TextView) dialog.findViewById(R.id.select_photo)).getText()));

        // Here the right button leads to LoginActivity and clears the current user, whose name
        // then reads as empty.
        dialog.findViewById(R.id.right).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", BaseApplication.getInstance().getUser_2().getName());
    }

    @Test
    public void aRetryThatFailsAgainShowsTheFailureAgain() throws Exception {
        // Gives zhangsan a live token, which the next MainActivity reuses.
        PortalStandIn.logIn("zhangsan", "123456");
        // the account is deleted on the portal while its token lives: the login fails with an HTTP error, which offers a retry
        JsonArray users = PortalStandIn.server.data().getAsJsonArray("users");
        // The finally block adds the removed user back at the end of the array, so other tests
        // find the account again even if an assertion fails.
        JsonElement zhangsan = users.remove(0);
        try {
            Intent intent = new Intent(BaseApplication.getInstance(), MainActivity.class).putExtra("AUTOLOGIN", false);
            Robolectric.buildActivity(MainActivity.class, intent).setup();
            PortalStandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog first = ShadowDialog.getLatestDialog();
            assertEquals("HTTP 400 Bad Request", String.valueOf(((TextView) first.findViewById(R.id.select_photo)).getText()));

            first.findViewById(R.id.right).performClick();

            // The retry must open a new dialog instance rather than leave the first one showing,
            // and it fails the same way.
            PortalStandIn.await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("HTTP 400 Bad Request", String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.select_photo)).getText()));
        } finally {
            users.add(zhangsan);
        }
    }
}
