/*
 * Checks, while logged in, the service's foreground notification and the floating talk-state view.
 * The test inflates the notification's RemoteViews to read its username and state lines, then
 * joins the first group, puts the app in the background and sends the PTT down and up broadcasts.
 * floatView looks through every view that Robolectric's window manager holds, so the float view is
 * found outside any activity; it returns null once that view is gone or not visible, which is what
 * the last wait relies on.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** While logged in: the status notification and the "who is talking" float view. */
@RunWith(RobolectricTestRunner.class)
public class TalkStatusTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * String.valueOf turns a null text into "null", so a comparison with it fails instead of
     * throwing.
     */
    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** The float view when it shows, else null. */
    private static View floatView() {
        Context context = TalkApplication.getContext();
        // Views added straight to the window manager are listed by its Robolectric shadow; the
        // float view is one of them and belongs to no activity.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View v : views) {
            // A view counts only if it contains talk_state and is itself VISIBLE, so a hidden
            // float view is treated like no view at all.
            if (v.findViewById(R.id.talk_state) != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void statusNotificationAndFloatViewWhileLoggedIn() throws Exception {
        MainActivity main = TalkStandIn.login("90001", "talk123");
        Notification status = shadowOf(TalkStandIn.service()).getLastForegroundNotification();
        // RemoteViews.apply inflates the notification layout into real views, so its text fields
        // can be read by id.
        View shown = status.contentView.apply(main, new FrameLayout(main));
        assertEquals("90001", text(shown, R.id.notify_content_title));
        assertEquals("在线", text(shown, R.id.notify_content_text));

        // join the group on its talk screen, go back, leave the app and press the PTT key
        ListView groups = ((PullToRefreshListView) main.findViewById(R.id.group_list)).getListView();
        // Row 0 is clicked only after the list has at least one row.
        TalkStandIn.await(() -> groups.getChildCount() > 0);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        TalkActivity talk = TalkStandIn.next(TalkActivity.class);
        // The ptt icon becoming visible on the group row is taken as the sign that the group has
        // been joined.
        TalkStandIn.await(() -> groups.getChildAt(0).findViewById(R.id.ptt_icon).getVisibility() == View.VISIBLE);
        talk.onBackPressed();
        // Pausing and then stopping the main screen puts the app in the background before the PTT
        // key is pressed.
        TalkStandIn.controller(main).pause().stop();
        TalkApplication.getContext().sendBroadcast(new Intent("com.android.intent.ptt.down"));
        // The first floatView call in the condition guards the second one, which would otherwise
        // be read on null.
        TalkStandIn.await(() -> floatView() != null && "正在讲话".equals(text(floatView(), R.id.talk_state)));
        assertEquals("Inspection team", text(floatView(), R.id.group_name));
        assertEquals("我", text(floatView(), R.id.talk_string));
        TalkApplication.getContext().sendBroadcast(new Intent("com.android.intent.ptt.up"));
        TalkStandIn.await(() -> floatView() == null);
    }
}
