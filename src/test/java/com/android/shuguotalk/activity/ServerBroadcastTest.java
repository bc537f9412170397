package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.dialog.BroadcastDialog;
import com.android.shuguotalk_lib.net.HttpURLs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URI;

/**
 * Server broadcasts (announcements): the list of the more menu, newest first, a broadcast's detail,
 * and the pop-up of a broadcast the server pushes, which opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerBroadcastTest {

    /**
     * The application context, used to read the latest popup window, string resources and the
     * default notification sound.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * Reads the title of the row laid out at this child index, or null while the list has not
     * drawn that row yet, so it can be polled inside await without throwing.
     */
    private static String rowTitle(ListView list, int row) {
        View v = list.getChildAt(row);
        return v == null ? null : String.valueOf(((TextView) v.findViewById(R.id.title)).getText());
    }

    @Test
    public void listDetailAndPopup() throws Exception {
        MainActivity main = GroupTalk.login();
        main.findViewById(R.id.more_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_broadcast).performClick();
        ServerBroadCastListActivity list = TalkStandIn.next(ServerBroadCastListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.broadcast_list);
        // The fetch finishes after the screen opens; waiting for both the count and the first
        // title proves the newest broadcast, Night shift, sits above North gate.
        TalkStandIn.await(() -> rows.getChildCount() == 2 && "Night shift".equals(rowTitle(rows, 0)));
        assertEquals("North gate", rowTitle(rows, 1));

        // a plain-text broadcast's detail
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The tapped row's detail is the next started screen; the creator and content come from
        // the first broadcast.
        ServerBroadCastDetailActivity detail = TalkStandIn.next(ServerBroadCastDetailActivity.class);
        assertEquals("Li Si", ((TextView) detail.findViewById(R.id.bro_creator)).getText().toString());
        assertEquals("Night shift starts at 20:00.", ((TextView) detail.findViewById(R.id.bro_content)).getText().toString());

        // a broadcast pushed by the server pops up with the device's notification sound; "show detail" opens it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // A broadcast message in the form the server pushes it; its content field is encoded, and
        // the pop-up and the detail are expected to show readable text.
        String pushed = "{\"type\":\"broadcast_diff\",\"subtype\":\"send_broadcast_msg\",\"time\":1,\"data\":{"
                + "\"msg_id\":7003,\"from_uid\":1002,\"rname\":\"Li Si\",\"title\":\"Drill\",\"type\":1,"
                + "\"create_time\":\"2024-05-08 09:00:00\",\"content\":\"RmlyZSBkcmlsbCBhdCAxMDowMC4=\"}}";
        // A one-element array lets the await lambda keep the intent it found, so the dialog can be
        // built from it afterwards.
        Intent[] popup = new Intent[1];
        // Publishes on user 1001's topic and polls until a start of BroadcastDialog has been
        // recorded.
        TalkStandIn.publish("1001", pushed, () -> (popup[0] = TalkScreens.started(BroadcastDialog.class)) != null);
        // Robolectric only records started intents, so the dialog activity is built by hand from
        // the recorded one.
        BroadcastDialog dialog = Robolectric.buildActivity(BroadcastDialog.class, popup[0]).setup().get();
        // The dialog's views live in the dialog's own window, so text lookups go through that
        // window's decor view.
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The pop-up text is the title, the create time and the sender on separate lines, then a
        // blank line and the content.
        assertNotNull(TalkScreens.withText(shown, "Drill\n2024-05-08 09:00:00\nLi Si\n\nFiredrillat10:00."));
        TalkScreens.withText(shown, app.getString(R.string.str_show_detail)).performClick();
        // The detail is opened by the dialog itself, so its started intent is read from the
        // dialog's shadow.
        Intent open = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ServerBroadCastDetailActivity.class.getName(), open.getComponent().getClassName());
        // Built from that intent like the dialog; its content confirms the pushed broadcast
        // reached the detail screen.
        ServerBroadCastDetailActivity drill = Robolectric.buildActivity(ServerBroadCastDetailActivity.class, open).setup().get();
        assertEquals("Fire drill at 10:00.", ((TextView) drill.findViewById(R.id.bro_content)).getText().toString());
    }

    @Test
    public void failedFetchKeepsTheBroadcasts() throws Exception {
        MainActivity main = GroupTalk.login();
        main.findViewById(R.id.more_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_broadcast).performClick();
        ListView rows = (ListView) TalkStandIn.next(ServerBroadCastListActivity.class).findViewById(R.id.broadcast_list);
        // Both rows must be on screen before the server goes down, so the later check has
        // something to keep.
        TalkStandIn.await(() -> rows.getChildCount() == 2);

        // opened again while the server is down: the fetch fails, and the next opening still shows both
        int port = URI.create(HttpURLs.getAPIAddress("")).getPort();
        // From here the server is down; the finally block below restarts it on the port read from
        // the API address, even if an assertion fails.
        TalkStandIn.talk.stop();
        try {
            // A fresh list screen whose fetch now fails; the network-unreachable toast shows the
            // failure was reported.
            Robolectric.buildActivity(ServerBroadCastListActivity.class).setup();
            TalkStandIn.await(() -> app.getString(R.string.toast_network_unreachable).equals(ShadowToast.getTextOfLatestToast()));
            // A second fresh screen, still offline, shows both rows, so the earlier broadcasts
            // outlive the failed fetch.
            ListView again = (ListView) Robolectric.buildActivity(ServerBroadCastListActivity.class).setup().get()
                    .findViewById(R.id.broadcast_list);
            TalkStandIn.await(() -> again.getChildCount() == 2);
        } finally {
            TalkStandIn.talk.start(port);
        }
    }
}
