/*
 * Covers the task side of the polling tab: the task list, and a task_add push to the user topic
 * together with the notification it raises. It then covers a task's detail, its feedback list and
 * sending a new feedback. Task 801 and its one feedback come from TalkStandIn's data, and the
 * pushed task 802 goes to the top of the list.
 */
package com.android.shuguotalk.activity;

import static com.android.shuguotalk.activity.PollingScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.dialog.ConfirmDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The user's tasks, a task pushed over MQTT and its notification, a task's detail and its feedback. */
@RunWith(RobolectricTestRunner.class)
public class PollingTaskTest {

    @Test
    public void taskFeedbackIsSentAndListed() throws Exception {
        MainActivity main = GroupTalk.login();
        main.findViewById(R.id.radio_btn4).performClick();
        main.findViewById(R.id.task).performClick();
        PollingTaskActivity tasks = TalkStandIn.next(PollingTaskActivity.class);
        // The list starts with task 801 alone, titled Replace gauge.
        ListView list = rows(tasks.findViewById(R.id.task_list));
        assertEquals("Replace gauge", text(list, 0, R.id.task_title));
        push("quanonor/unicast/user@1001/", "task_add", "{\"task_id\":802,\"task_title\":\"Paint the railing\",\"task_initiator\":\"Li Si\","
                + "\"task_executor\":\"1001\",\"task_start_time\":1704067200000,\"task_finish_time\":0,\"task_feedback\":0,"
                + "\"task_detail\":\"Gate railing\",\"task_state\":\"open\"}", () -> list.getAdapter().getCount() == 2);
        // The pushed task takes position 0 and moves task 801 to position 1, which the later tap
        // relies on.
        assertEquals("Paint the railing", text(list, 0, R.id.task_title));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push raises a notification under id 4100 whose text is the task title; sending its
        // content intent opens that task's detail.
        Notification n = shadowOf(nm).getNotification(4100);
        assertEquals("Paint the railing", shadowOf(n).getContentText().toString());
        n.contentIntent.send();
        assertEquals("Gate railing", text(TalkStandIn.next(PollingTaskDetailActivity.class), R.id.task_detail));

        tap(list, 1);
        PollingTaskDetailActivity task = TalkStandIn.next(PollingTaskDetailActivity.class);
        assertEquals("Li Si", text(task, R.id.task_initiator));
        assertEquals("The gauge in the pump room is broken", text(task, R.id.task_detail));
        // The task detail object is used again after the feedback list opens, since its feedback
        // button starts the new feedback below.
        task.findViewById(R.id.rtl_task_feedback).performClick();
        PollingFeedbackListActivity feedbacks = TalkStandIn.next(PollingFeedbackListActivity.class);
        assertEquals("Gauge ordered", text(rows(feedbacks.findViewById(R.id.feedback_list)), 0, R.id.feedback_text));

        task.findViewById(R.id.btn_feedback).performClick();
        PollingFeedbackActivity feedback = TalkStandIn.next(PollingFeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_feedback_text)).setText("Gauge replaced");
        feedback.findViewById(R.id.btn_ok).performClick();
        // The wait needs the latest dialog to be a showing ConfirmDialog2 before its negative
        // button is clicked. That click leads to a new feedback list screen.
        TalkStandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog2 && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nagitive_btn).performClick();
        ListView rows = rows(TalkStandIn.next(PollingFeedbackListActivity.class).findViewById(R.id.feedback_list));
        TalkStandIn.await(() -> rows.getAdapter().getCount() == 2);
        // The new feedback is listed after Gauge ordered, at position 1.
        assertEquals("Gauge replaced", text(rows, 1, R.id.feedback_text));
    }
}
