package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;
import com.android.shuguotalk_lib.message.data.Message;

import ly.bit.nsq.util.ConnectionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Li Si's messages while Zhang San is on the talk app's main screen: a group message is notified
 * (NotificationHelper) and opens its conversation, a callback request pops up NewMessageDialog;
 * when he talks in the group, who is talking is notified (MessageNotifier).
 * In a JVM of its own, as the notifications go to the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    /** Sends as Li Si, again every second (the app subscribes its topics asynchronously), until the condition holds. */
    private static void sendUntil(String fields, BooleanSupplier until) throws InterruptedException {
        // Time of the next allowed send. It starts at 0, so the first poll sends at once.
        long[] next = {0};
        TalkStandIn.await(() -> {
            // The condition is checked before every send. A resend can add another message, so the
            // condition must hold after any number of them.
            if (until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 1000;
                try {
                    MessageActivityTest.sendAsLiSi("sendText", fields, null);
                } catch (Exception e) {
                    // Wrapped because the lambda cannot throw checked exceptions; this fails the
                    // wait.
                    throw new AssertionError(e);
                }
            }
            return false;
        });
    }

    @Test
    public void groupMessageCallbackRequestAndTalkAreNotified() throws Exception {
        ListView groups = GroupTalk.groupList(GroupTalk.login());
        // Rows are shown only after the groups have loaded; sending starts after that.
        TalkStandIn.await(() -> groups.getChildCount() > 0);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        sendUntil("roomId=3001&groupId=2001&content=Gate+B", () -> shadowOf(manager).getNotification(4098) != null);
        Notification notification = shadowOf(manager).getNotification(4098);
        assertEquals("Inspection team 的新消息", shadowOf(notification).getContentTitle().toString());
        assertEquals("您有一条新消息", shadowOf(notification).getContentText().toString());
        // Fires the notification's PendingIntent, as a tap would.
        notification.contentIntent.send();
        MessageActivity chat = TalkStandIn.next(MessageActivity.class);
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        TalkStandIn.await(() -> list.getCount() > 0
                && "Gate B".equals(((Message) list.getItemAtPosition(list.getCount() - 1)).getContent()));

        // the user's own topic was subscribed before the groups'
        MessageActivityTest.sendAsLiSi("sendText", "to_uid=1001&type=callback&content=Call+me", null);
        NewMessageDialog request = TalkStandIn.next(NewMessageDialog.class);
        assertNotNull(TalkScreens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Li Si 请求回呼：Call me"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        Intent call = shadowOf(request).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(2, call.getIntExtra("type", 0));
        // The callback call goes to the requester alone, with the same type 2 that an accepted
        // incoming call opens with.
        assertEquals(Arrays.asList("1002"), call.getStringArrayListExtra("ids"));

        // Li Si talks in the group: who is talking is notified (MessageNotifier)
        GroupTalk.enterGroup(TalkStandIn.welcome(MainActivity.class));
        VoicePeer liSi = new VoicePeer("1002").enter(GroupTalk.ROOM);
        // Waits until the session lists 1002, so the talk request comes from a known participant.
        TalkStandIn.await(() -> GroupTalk.session().getParticipants().contains("1002"));
        liSi.send(ConnectionUtils.requestTalk(1));
        TalkStandIn.await(() -> shadowOf(manager).getNotification(4101) != null);
        // The peer is closed once notified; the notification is read afterwards from the manager.
        liSi.close();
        Notification talking = shadowOf(manager).getNotification(4101);
        assertEquals("Inspection team", shadowOf(talking).getContentTitle().toString());
        assertEquals("Li Si\t正在讲话", shadowOf(talking).getContentText().toString());
    }
}
