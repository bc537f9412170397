package com.android.shuguotalk.dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Electronic fences: a fence the server gives the user is checked against the position every minute
 * (the network fix through the Baidu location stand-in); a position outside it raises FenceAlertDialog,
 * no position raises nothing, and "no longer alert in 10 minutes" silences it for ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class FenceAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /** The clock runs on by this much, then the fence check due by then and its answer (or the locator's ten seconds). */
    private static void checkAfter(Duration d) {
        // Moves the main clock on to the fence check that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        // The check runs on the thread named "fence". Its looper is not run by the main clock, so
        // it is idled here.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("fence".equals(l.getThread().getName())) {
                shadowOf(l).idle();
            }
        }
        // Eleven seconds covers the locator's ten-second wait and lets its answer reach the main
        // thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void leavingTheFenceRaisesTheAlert() throws Exception {
        GroupTalk.login();
        // A rectangle from 31.22 to 31.25 north and 121.46 to 121.50 east, active from 00:00 to
        // 24:00, which is all day.
        String fence = "{\"type\":\"fence_diff\",\"subtype\":\"fence_member_new\",\"time\":1,\"data\":{"
                + "\"fence_id\":\"5001\",\"fence_name\":\"Plant\",\"start_hour\":\"00\",\"start_minute\":\"00\","
                + "\"end_hour\":\"24\",\"end_minute\":\"00\",\"locations\":["
                + "{\"latitude\":31.22,\"longitude\":121.46,\"displaySort\":1},"
                + "{\"latitude\":31.22,\"longitude\":121.50,\"displaySort\":2},"
                + "{\"latitude\":31.25,\"longitude\":121.50,\"displaySort\":3},"
                + "{\"latitude\":31.25,\"longitude\":121.46,\"displaySort\":4}]}}";
        // Waits until the API holds fence 5001, so the checks below have it.
        TalkStandIn.publish("1001", fence, () -> TalkEnvironment.getInstance().getApi().getFenceById("5001") != null);
        // no position yet: the network locator finds nothing, and nothing is raised
        checkAfter(Duration.ofSeconds(61));
        assertNull(TalkScreens.started(FenceAlertDialog.class));

        Location outside = new Location(LocationManager.NETWORK_PROVIDER);
        // 31.30 north and 121.60 east lie north and east of the rectangle, so outside it.
        outside.setLatitude(31.30);
        outside.setLongitude(121.60);
        outside.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, outside);
        // 61 seconds is one past the minute, so exactly one check falls due.
        checkAfter(Duration.ofSeconds(61));
        // An array, so the lambda can keep the intent it found.
        Intent[] alert = new Intent[1];
        TalkStandIn.await(() -> (alert[0] = TalkScreens.started(FenceAlertDialog.class)) != null);
        // The alert is only started by intent. Building it here from that intent runs its dialog.
        FenceAlertDialog screen = Robolectric.buildActivity(FenceAlertDialog.class, alert[0]).setup().get();
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(TalkScreens.withText(shown, app.getString(R.string.fence_alert_msg_banout, "Plant")));
        // "no longer alert in 10 minutes" closes it
        TalkScreens.withText(shown, app.getString(R.string.no_longer_alert_in_10mins)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // the next check, still outside, raises nothing; the first after the ten minutes alerts again
        checkAfter(Duration.ofSeconds(61));
        assertNull(TalkScreens.started(FenceAlertDialog.class));
        // Ten minutes on, the silence has run out, so the next check alerts again.
        checkAfter(Duration.ofMinutes(10));
        TalkStandIn.await(() -> TalkScreens.started(FenceAlertDialog.class) != null);
    }
}
