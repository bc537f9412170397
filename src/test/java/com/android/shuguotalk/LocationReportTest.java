package com.android.shuguotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.shuguotalk.activity.LocationSettingActivity;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.view.SettingItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Location reporting: NativeService's timer (SGMmiTimer on the AlarmManager) asks for a fix, the GPS
 * fix is reported to the server in the map's coordinates, and what the user picks in
 * LocationSettingActivity (frequency, on/off) is saved and sets the timer again.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The alarms set through the app's AlarmManager; locationTimer picks the location timer out of
     * them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        // Points the settings at the servers again, because Robolectric clears the preferences
        // between tests.
        TalkStandIn.use();
    }

    private void pick(int settingItem, String choice) {
        settingItem(settingItem).performClick();
        // The choice is looked up in the latest dialog, which the click on the item is expected to
        // have opened.
        TalkScreens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice).performClick();
        // Runs the handling the click posted, so the saved value and the new timer can be checked
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationSettingActivity settings;

    private SettingItemView settingItem(int id) {
        return (SettingItemView) settings.findViewById(id);
    }

    @Test
    public void timerReportsTheGpsFixAndTheSettingsRetimeIt() throws Exception {
        MainActivity main = GroupTalk.login();

        // the timer fires: the GPS fix of the next seconds is reported, converted to the map's coordinates
        alarms.fireAlarm(TalkScreens.locationTimer());
        // Lets the timer's work run first, so the fix below comes after the request for it.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // The GPS fix goes in as 31.2304, 121.4737 and should be reported as about 31.2343,
        // 121.4848.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TalkStandIn.await(() -> TalkStandIn.talk.posted.stream().anyMatch(m -> "MobileUserLocation/reportLocation".equals(m.get("call"))));
        Map<String, String> report = TalkStandIn.talk.posted.stream()
                .filter(m -> "MobileUserLocation/reportLocation".equals(m.get("call"))).findFirst().get();
        assertEquals("gps", report.get("type"));
        assertEquals(31.2343, Double.parseDouble(report.get("latitude")), 0.001);
        assertEquals(121.4848, Double.parseDouble(report.get("longitude")), 0.001);

        // the more menu's location setting shows the last report
        main.findViewById(R.id.more_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_location_setting).performClick();
        settings = TalkStandIn.next(LocationSettingActivity.class);
        // The summary must show the latitude string exactly as it was posted.
        assertEquals(report.get("latitude"), settingItem(R.id.location_latitude).getSummary());

        // a frequency of one minute is saved and the next report comes a minute after the last
        long reported = Long.parseLong(report.get("createTime"));
        pick(R.id.talk_gps_frequence_item, "1分钟");
        // The frequency is saved in milliseconds: one minute is 60000.
        assertEquals(60000L, TalkEnvironment.getInstance().getLong("KEY_LOCATION_REPORT_FREQUENCY.AppConfig", 0));
        // The next trigger is counted from the last report, not from the moment of the pick.
        assertEquals(reported + 60000L, TalkScreens.locationTimer().getTriggerAtMs());

        // reporting switched off: no more timer
        pick(R.id.talk_gps_state_item, "关闭");
        // After switching off, no alarm with the timer's action is left.
        assertNull(TalkScreens.locationTimer());
    }
}
