/*
 * Signs in while the portal answers, takes the portal down, then opens the main screen from the
 * intent StartActivity fires. The list must come back after a retry, and a row must still open the
 * hybrid page.
 */
package jxd.eim.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jxd.eim.AppCentre;
import jxd.eim.PortalStandIn;
import jxd.eim.R;
import jxd.eim.activity.MainActivity;
import jxd.eim.activity.StartActivity;
import jxd.eim.activity.TestCordovaActivity;

/** The app centre's list with the portal down (its own class: the stand-in stays down). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationFragmentOfflineTest {

    @Test
    public void withThePortalDownTheListComesFromTheLastLoad() throws Exception {
        AppCentre.login();
        PortalStandIn.down();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Builds MainActivity from the intent StartActivity started, as the real launch does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        TextView retry = main.findViewById(R.id.tv_error_reload);
        // The reload view shows because the live request to the portal fails.
        AppCentre.await(retry::isShown);
        retry.performClick();
        AppCentre.await(() -> AppCentre.item(main, "通知公告") != null);
        AppCentre.tap(main, "检查任务");
        assertEquals(TestCordovaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
