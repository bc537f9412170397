/*
 * Drives a pushed friend request through the audit centre, step by step. A JSON message published
 * for user 1001 must first make the more button's new_flag visible. The popup menu then opens
 * AuditCenterActivity, whose first row must show the sender's nickname and message. Accepting the
 * row must show the accept result, post a MobileUser/addFriendAccept call for uid 1002 and hide
 * the flag again. Delete mode then removes the row, leaving the list empty. Each step uses the
 * state the one before it leaves, so their order cannot change.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audit centre: a friend request the server pushes marks the more button, shows in
 * AuditCenterActivity, is accepted there (MobileUser/addFriendAccept), which marks it read, and is
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditCenterTest {

    /**
     * Used to resolve the accept result string and, through its shadow, to reach the latest popup
     * window.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void friendRequestIsAcceptedAndDeleted() throws Exception {
        MainActivity main = TalkStandIn.login("90001", "talk123");
        // The request's user_id, 1002, is what the accept call must carry later; audit_message and
        // user_nickname are the texts the row must show.
        String apply = "{\"type\":\"audit\",\"subtype\":\"audit_friend_apply\",\"time\":1715000000,\"data\":{"
                + "\"audit_message_id\":\"a1\",\"audit_message\":\"Please add me\",\"user_id\":\"1002\","
                + "\"user_photo\":\"\",\"user_nickname\":\"Li Si\",\"user_name\":\"90002\"}}";
        View flag = main.findViewById(R.id.new_flag);
        // The same flag view is checked again after the accept, when it must be GONE.
        TalkStandIn.publish("1001", apply, () -> flag.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.more_btn).performClick();
        // The more menu is a PopupWindow, so its item is found in the latest popup's content view,
        // not in the activity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_audit_center).performClick();
        AuditCenterActivity screen = TalkStandIn.next(AuditCenterActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.audit_list);
        // Idling the main looper runs queued work so the list has laid out its rows before
        // getChildAt(0) is read; without it the child could be null.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        assertEquals("Li Si", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Please add me", ((TextView) row.findViewById(R.id.message)).getText().toString());

        row.findViewById(R.id.btn_accept).performClick();
        // The state view is not visible straight after the click, so it is awaited rather than
        // asserted at once.
        TalkStandIn.await(() -> list.getChildAt(0).findViewById(R.id.state).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.str_result_accept),
                ((TextView) list.getChildAt(0).findViewById(R.id.state)).getText().toString());
        // The accept must have posted a request whose call is MobileUser/addFriendAccept and whose
        // uid is 1002, the user_id of the pushed request.
        assertTrue(TalkStandIn.talk.posted.stream().anyMatch(m -> "MobileUser/addFriendAccept".equals(m.get("call"))
                && "1002".equals(m.get("uid"))));
        // Accepting marks the request read, so the flag turns back to GONE.
        assertEquals(View.GONE, flag.getVisibility());

        // delete mode: the row selected and deleted
        ((ViewGroup) screen.findViewById(R.id.title_right_side)).getChildAt(0).performClick();
        // Idling after entering delete mode lets the list redraw its rows in that mode before one
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.audit_content_lay).performClick();
        screen.findViewById(R.id.delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
    }
}
