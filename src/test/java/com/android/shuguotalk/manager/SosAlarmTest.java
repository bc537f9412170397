package com.android.shuguotalk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.dialog.AlertDialog;
import com.android.shuguotalk.dialog.SelectDialog2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/**
 * The SOS alarm (SosWarningManager, run by NativeService): the SOS group chosen when the server adds a
 * warning group, an SOS from the device's SOS app sent to that group, an alert from another member
 * shown by AlertDialog until the server removes it, and the call-admin key (CallAdminReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class SosAlarmTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * Delivers an im_group message of the given type from uid to group 2001 on user 1001's channel
     * and waits until AlertDialog is started. Robolectric only records that start, so the activity
     * is then built from the started intent.
     */
    private static AlertDialog alertFrom(String uid, String type) throws Exception {
        String alert = "{\"type\":\"im\",\"subtype\":\"im_group\",\"time\":2,\"data\":{\"type\":\"" + type + "\","
                + "\"group_id\":\"2001\",\"from_uid\":\"" + uid + "\",\"content\":\"\"}}";
        Intent[] started = new Intent[1];
        TalkStandIn.publish("1001", alert, () -> (started[0] = TalkScreens.started(AlertDialog.class)) != null);
        return Robolectric.buildActivity(AlertDialog.class, started[0]).setup().get();
    }

    @Test
    public void sosAlertsAndTheCallAdminKey() throws Exception {
        GroupTalk.login();
        // the server adds a warning group: the user is asked for the SOS group and picks it
        GroupTalk.addGroup(GroupTalk.group("2009", "SOS team", 3009, "warning", 1),
                () -> ShadowDialog.getLatestDialog() instanceof SelectDialog2);
        // The SOS team row is picked in the selection dialog; idling the main looper lets the
        // choice be stored before it is read.
        TalkScreens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "SOS team").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2009", TalkEnvironment.getInstance().getDefaultSOSGroup());

        // an SOS from the device's SOS app: the alert command goes to the SOS group's room
        Intent sos = new Intent("com.quanonor.messageid.to.poc.action");
        // The messageId becomes the alert's alertId; the location is passed on as is.
        sos.putExtra("messageId", "dev1_1700000012345");
        sos.putExtra("location", "121.47,31.23");
        app.sendBroadcast(sos);
        TalkStandIn.await(() -> TalkStandIn.talk.posted.stream().anyMatch(m -> "MobileChatRoom/sendText".equals(m.get("call"))));
        Map<String, String> sent = TalkStandIn.talk.posted.stream()
                .filter(m -> "MobileChatRoom/sendText".equals(m.get("call"))).findFirst().get();
        // 3009 is the room given to group 2009 when it was added above.
        assertEquals("3009", sent.get("roomId"));
        assertEquals("alert_create", sent.get("type"));
        assertEquals("{\"alertId\":\"dev1_1700000012345\",\"location\":\"121.47,31.23\"}", sent.get("content"));
        // Besides the alert command, the app broadcasts a waring_report intent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.quanonor.waring_report".equals(i.getAction())));

        // Li Si's alert in the group: the alarm names him and the group; "check now" opens the group
        AlertDialog alarm = alertFrom("1002", "alert_create");
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(TalkScreens.withText(shown.getWindow().getDecorView(),
                app.getString(R.string.str_sos_alert_message, "Li Si", "Inspection team")) != null);
        TalkScreens.withText(shown.getWindow().getDecorView(), app.getString(R.string.str_check_sos_now)).performClick();
        Intent talk = shadowOf(alarm).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        // The talk screen opens with type 4 for group 2001 alone.
        assertEquals(4, talk.getIntExtra("type", 0));
        assertEquals(Arrays.asList("2001"), talk.getStringArrayListExtra("ids"));
        // Idling lets the alarm's finish run before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarm.isFinishing());

        // a second alert is closed by the server's removal of the group's alert
        AlertDialog second = alertFrom("1002", "alert_create");
        // The wait ends once the second alarm finishes; no button is touched.
        TalkStandIn.publish("1001", "{\"type\":\"im\",\"subtype\":\"im_group\",\"time\":3,\"data\":{\"type\":\"alert_remove\","
                + "\"group_id\":\"2001\",\"from_uid\":\"1002\",\"content\":\"\"}}", second::isFinishing);

        // the call-admin key starts the ad-hoc call to the admins (Li Si) on the talk screen
        app.sendBroadcast(new Intent("android.intent.action.calladmin"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = TalkScreens.started(TalkActivity.class);
        // Type 2, Li Si as the only id, and the isCallAdmin flag set.
        assertEquals(2, call.getIntExtra("type", 0));
        assertEquals(Arrays.asList("1002"), call.getStringArrayListExtra("ids"));
        assertTrue(call.getBooleanExtra("isCallAdmin", false));
    }
}
