package com.android.shuguotalk;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import ly.bit.nsq.TBCPMessage;
import ly.bit.nsq.util.ConnectionUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocSession;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The steps of the group talk tests: member 90001 (uid 1001) logs in through the screens, the talk
 * service he binds runs, the device has its microphone and free storage; then he opens the group
 * "Inspection team" (room 3001) from the group list. The other member, 1002, is a VoicePeer.
 */
public final class GroupTalk {
    /**
     * The room of "Inspection team": session() looks the voice session up by it, and liSiTalks
     * enters it.
     */
    public static final String ROOM = "3001";

    /** Logs 90001 in (TalkStandIn.login also creates the service the login binds). */
    public static MainActivity login() throws Exception {
        VoicePeer.microphone();
        // Gives the external storage 100000 blocks, all of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        return TalkStandIn.login("90001", "talk123");
    }

    public static ListView groupList(MainActivity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.group_list)).getListView();
    }

    /** The row of the list as the list shows it (a fresh view of its adapter). */
    public static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new view every time, so rows off screen can
        // be read too.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row of "Inspection team" in the group list. */
    public static View teamRow(ListView groups) {
        return row(groups, teamPosition(groups));
    }

    private static int teamPosition(ListView groups) {
        int i = findTeam(groups);
        if (i < 0) {
            throw new AssertionError("no Inspection team in the group list");
        }
        return i;
    }

    private static int findTeam(ListView groups) {
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            // The title must match exactly; a group whose name only contains this text is not
            // found.
            if ("Inspection team".equals(((TextView) row(groups, i).findViewById(R.id.title)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the group's row in the group list and follows the talk screen it opens. */
    public static TalkActivity enterGroup(MainActivity main) throws Exception {
        ListView list = groupList(main);
        // teamPosition throws at once on a list that has not filled yet, so this waits first.
        TalkStandIn.await(() -> findTeam(list) >= 0);  // the list may fill in steps
        int position = teamPosition(list);
        // The position is passed both as the position and as the row id.
        list.performItemClick(row(list, position), position, position);
        TalkActivity talk = TalkStandIn.next(TalkActivity.class);
        // The group counts as entered once the voice session for ROOM exists and lists 1001;
        // session() is null until then, so it is checked first.
        TalkStandIn.await(() -> session() != null && session().getParticipants().contains("1001"));
        return talk;
    }

    /** Li Si (1002) enters the group's room, is granted the floor, says ten voice frames and releases it. */
    public static VoicePeer liSiTalks() throws Exception {
        VoicePeer liSi = new VoicePeer("1002").enter(ROOM);
        // Li Si asks for the floor only after the app's session lists him in the room.
        TalkStandIn.await(() -> session().getParticipants().contains("1002"));
        liSi.send(ConnectionUtils.requestTalk(1));
        // His voice frames are sent only after the granted message has reached him.
        TalkStandIn.await(() -> liSi.gotFloor(TBCPMessage.TBCP_GRANTED));
        liSi.speak(10);
        liSi.send(ConnectionUtils.releaseTalk());
        return liSi;
    }

    /** The group's voice session, null while there is none. */
    public static IPocSession session() {
        return NgnEngine.getInstance().getCallService().getSession(ROOM, org.fenvavia.ngn.sip.PocSessionType.chat);
    }

    public static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the point (1, 1) lies inside any view
        // with a size.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /** Lets the program run for a while (the talk work runs on its own threads and the main looper). */
    public static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Waits through await, so the main looper keeps running. A pause of 30 seconds or more
        // hits await's limit and fails with "timed out".
        TalkStandIn.await(() -> System.currentTimeMillis() >= end);
    }

    /** A group as the server's group messages carry it (owner Li Si, two members). */
    public static String group(String id, String name, int room, String type, int level) {
        // Nothing is escaped: id, name and type must not contain quotes or backslashes. room and
        // level are written as JSON numbers, the others as strings.
        return "{\"group_id\":\"" + id + "\",\"group_name\":\"" + name + "\",\"sign\":\"\",\"group_level\":" + level
                + ",\"channel_code\":\"2\",\"wave_length\":\"\",\"member_count\":2,\"owner_id\":\"1002\","
                + "\"owner_username\":\"90002\",\"owner_nickname\":\"Li Si\",\"owner_remarks\":\"\",\"logo\":\"\","
                + "\"group_type\":\"" + type + "\",\"room_id\":" + room + "}";
    }

    /** The server adds 90001 to a group: a "new_group" message on his user topic, until the app has it. */
    public static void addGroup(String groupJson, BooleanSupplier until) throws Exception {
        // Published again every half second until the condition holds, because the app subscribes
        // asynchronously.
        TalkStandIn.publish("1001", "{\"type\":\"group_diff\",\"subtype\":\"new_group\",\"time\":1,\"data\":"
                + groupJson + "}", until);
    }

    /** Publishes a message to an MQTT topic as the servers do. */
    public static void publish(String topic, String message) throws Exception {
        // A new connection for each message, sent only once. Unlike TalkStandIn.publish, this does
        // not wait for the app to receive it.
        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:1883");
        BlockingConnection c = mqtt.blockingConnection();
        c.connect();
        // At least once and not retained: a subscriber that joins after this does not receive it.
        c.publish(topic, message.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
        c.disconnect();
    }
}
