/*
 * Checks that Robolectric's manifest-driven start makes BaseApplication the running application
 * and sets the two base URLs. It then checks that logOff(true) finishes each screen registered
 * with BaseActivityManager and blanks the saved sign-in values.
 */
package jxd.eim.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;

/** The program's start (BaseApplication.onCreate from the manifest) and the log-off. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startAppliesTheManifestHttpSettings() {
        // The instance that getInstance hands out is the one Robolectric built, so onCreate has
        // run before the URLs are read.
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getInstance());
        assertEquals("http://127.0.0.1:8086/", BaseConfig.WebUrl);
        assertEquals("http://127.0.0.1:7777/", BaseConfig.TokenWebUrl);
    }

    @Test
    public void logOffForgetsTheSavedUserAndClosesTheScreens() {
        BaseApplication app = BaseApplication.getInstance();
        SharedPreferencesHelper prefs = PublicTools.getDefaultSharedPreferences(app);
        // Seeds the saved sign-in values; getUser_2 builds its uid from USERID, as the check just
        // below confirms before logging off.
        prefs.putStringValue("usercode", "zhangsan");
        prefs.putStringValue("USERID", "u1001");
        prefs.putStringValue("password", "123456");
        prefs.putStringValue("token", "t");
        assertEquals("u1001", app.getUser_2().getUid());
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the screen so that logOff can reach it through BaseActivityManager.
        BaseActivityManager.add(screen);

        app.logOff(true);

        assertTrue(screen.isFinishing());
        // Cleared keys read back as the empty string, and the user object read after logOff has an
        // empty uid.
        assertEquals("", prefs.getStringValue("usercode"));
        assertEquals("", prefs.getStringValue("password"));
        assertEquals("", prefs.getStringValue("token"));
        assertEquals("", app.getUser_2().getUid());
    }
}
