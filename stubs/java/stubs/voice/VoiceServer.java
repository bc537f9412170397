// Stand-in for the push-to-talk voice server (the TCP frame protocol of org.fenvavia.nsq / ly.bit.nsq).
package stubs.voice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;

/**
 * Stand-in for the push-to-talk voice server (the custom TCP frame protocol of org.fenvavia.nsq /
 * ly.bit.nsq). After the 4-byte "  V2" greeting every frame is int length, int type, body, all
 * big-endian. It acknowledges attach (1000), group entry/exit (1100/1101), busy state (1500),
 * subscriptions (1300/1301) and heartbeats (1600) with a 2000 response (int 2000, int type,
 * short 0); grants the floor (1410) when the group is idle and denies it when taken (TBCP 3000),
 * tells the others who talks, relays group audio (1412) to the other members of the group, and
 * announces idle on release (1411) or when the talker leaves. Whenever a group's members change it
 * sends them the group state (event 4000/0: {"Full":1,"States":[{"Id","State"}]}).
 * Ad-hoc calls: an attach to the group "adhoc" (or an ad-hoc attach, SessionType 2, without a
 * group) is answered with a new GroupID; the launch (1200)
 * puts the caller in that group, tells him the call (event 4000/1) and invites each callee over
 * MQTT (a "talk"/"adhocTrigger" message on his user topic, broker tcp://127.0.0.1:1883); a callee's
 * answer (1201) joins him (state 2) or tells the caller he refused (3) or let it ring out (4); an
 * exit (1202) leaves the call, and the last member left is told it ended (1202 with the group's
 * JSON) and those still invited get "adhocExit" over MQTT.
 * Start: java -cp target/classes stubs.voice.VoiceServer [port]  (127.0.0.1, default 49300).
 */
public class VoiceServer implements AutoCloseable {
    static final int ATTACH = 1000, GROUP_ENTRY = 1100, GROUP_EXIT = 1101, LAUNCH_ADHOC = 1200, ADHOC_JOIN = 1201,
            ADHOC_EXIT = 1202, SUBSTATUS = 1300, UNSUBSTATUS = 1301,
            REQUEST_FLOOR = 1410, RELEASE_FLOOR = 1411, GROUP_AUDIO = 1412, USER_STATE = 1500, HEARTBEAT = 1600,
            RESPONSE = 2000, TBCP = 3000, EVENT = 4000;
    static final short EVENT_GROUP = 0, EVENT_ADHOC = 1;
    static final short GRANTED = 1, TAKEN = 2, DENY = 3, IDLE = 5, DENY_OTHER_USER_HAS_PERMISSION = 1;
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)\"?");

    private final ServerSocket mServer;
    private final Map<String, Set<Member>> mGroups = new HashMap<>();
    private final Map<String, Member> mFloor = new HashMap<>();
    private final Set<Member> mAttached = new CopyOnWriteArraySet<>();
    private final AtomicInteger mAdhocIds = new AtomicInteger();
    /** Ad-hoc group id -> the callees invited and not yet answered. */
    private final Map<String, Set<String>> mInvited = new HashMap<>();

    public VoiceServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public VoiceServer start() {
        Thread t = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Member m = new Member(mServer.accept());
                    new Thread(m, "voice-member").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "voice-server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }

    /** Drops every member's connection, as a server restart or a lost network does. */
    public synchronized void disconnectAll() {
        for (Set<Member> members : mGroups.values()) {
            for (Member m : members) m.closeQuietly();
        }
        for (Member m : mAttached) m.closeQuietly();
    }

    public static void main(String[] args) throws Exception {
        VoiceServer server = new VoiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 49300);
        System.out.println("voice server on 127.0.0.1:" + server.getPort());
        server.start();
        Thread.currentThread().join();
    }

    static Map<String, String> json(byte[] body, int offset) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(new String(body, offset, body.length - offset, StandardCharsets.UTF_8));
        while (m.find()) fields.put(m.group(1), m.group(2));
        return fields;
    }

    static byte[] frame(int type, byte[] body) {
        return ByteBuffer.allocate(4 + body.length).putInt(type).put(body).array();
    }

    static byte[] response(int requestType, short result, byte[] extra) {
        return frame(RESPONSE, ByteBuffer.allocate(6 + extra.length).putInt(requestType).putShort(result).put(extra).array());
    }

    static byte[] tbcp(short type, byte[] extra) {
        return frame(TBCP, ByteBuffer.allocate(2 + extra.length).putShort(type).put(extra).array());
    }

    static byte[] event(short subtype, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return frame(EVENT, ByteBuffer.allocate(2 + body.length).putShort(subtype).put(body).array());
    }

    /** Publishes a "talk" message to the user's topic, as the server's MQTT side does. */
    static void publishTalk(String uid, String subtype, String data) {
        String msg = "{\"type\":\"talk\",\"subtype\":\"" + subtype + "\",\"time\":" + System.currentTimeMillis()
                + ",\"data\":" + data + "}";
        try {
            MQTT mqtt = new MQTT();
            mqtt.setHost("tcp://127.0.0.1:1883");
            BlockingConnection c = mqtt.blockingConnection();
            c.connect();
            c.publish("quanonor/unicast/user@" + uid + "/", msg.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
            c.disconnect();
        } catch (Exception e) {
            System.err.println("voice server: no MQTT broker for " + subtype + ": " + e);
        }
    }

    /**
     * Tells every member of the group who is in it; extra states (one who left, callees' answers)
     * go first and make it a change (Full 0) rather than the whole list.
     */
    void groupState(String group, String extra) {
        StringBuilder states = new StringBuilder(extra);
        Set<Member> members = mGroups.getOrDefault(group, Set.of());
        for (Member m : members) {
            if (states.length() > 0) states.append(',');
            states.append("{\"Id\":\"").append(m.mUserId).append("\",\"State\":1}");
        }
        byte[] frame = event(EVENT_GROUP, "{\"Full\":" + (extra.isEmpty() ? 1 : 0) + ",\"States\":[" + states + "]}");
        for (Member m : members) m.send(frame);
    }

    static byte[] taken(String userId) {
        byte[] id = userId.getBytes(StandardCharsets.UTF_8);
        return tbcp(TAKEN, ByteBuffer.allocate(2 + id.length).putChar((char) id.length).put(id).array());
    }

    final class Member implements Runnable {
        final Socket mSocket;
        final DataOutputStream mOut;
        String mUserId = "";
        String mGroup;

        Member(Socket socket) throws IOException {
            mSocket = socket;
            mOut = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(byte[] frame) {
            try {
                mOut.writeInt(frame.length);
                mOut.write(frame);
                mOut.flush();
            } catch (IOException e) {
                closeQuietly();
            }
        }

        void closeQuietly() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(mSocket.getInputStream())) {
                in.readFully(new byte[4]); // "  V2"
                while (true) {
                    int length = in.readInt();
                    if (length < 4) throw new IOException("short frame: " + length);
                    byte[] body = new byte[length];
                    in.readFully(body);
                    handle(ByteBuffer.wrap(body).getInt(), body);
                }
            } catch (IOException e) {
                synchronized (VoiceServer.this) {
                    leave();
                    mAttached.remove(this);
                }
                closeQuietly();
            }
        }

        void handle(int type, byte[] body) {
            synchronized (VoiceServer.this) {
                switch (type) {
                    case ATTACH: {
                        Map<String, String> f = json(body, 4);
                        mUserId = f.getOrDefault("UserID", "");
                        mAttached.add(this);
                        boolean launch = "adhoc".equals(f.get("Group")) || (!f.containsKey("Group") && "2".equals(f.get("SessionType")));
                        byte[] extra = launch
                                ? ("{\"GroupID\":\"adhoc-" + mAdhocIds.incrementAndGet() + "\"}").getBytes(StandardCharsets.UTF_8)
                                : new byte[0];
                        send(response(ATTACH, (short) 0, extra));
                        break;
                    }
                    case GROUP_ENTRY:
                        leave();
                        mGroup = json(body, 4).get("GroupID");
                        if (mGroup != null) mGroups.computeIfAbsent(mGroup, g -> new CopyOnWriteArraySet<>()).add(this);
                        send(response(GROUP_ENTRY, (short) (mGroup != null ? 0 : 1), new byte[0]));
                        Member talker = mGroup != null ? mFloor.get(mGroup) : null;
                        if (talker != null) send(taken(talker.mUserId));
                        if (mGroup != null) groupState(mGroup, "");
                        break;
                    case LAUNCH_ADHOC: {
                        Map<String, String> f = json(body, 4);
                        String group = f.get("AdhocGroupID");
                        leave();
                        mGroup = group;
                        mGroups.computeIfAbsent(group, g -> new CopyOnWriteArraySet<>()).add(this);
                        Set<String> callees = new CopyOnWriteArraySet<>(List.of(f.getOrDefault("CalleeUserID", "").split(",")));
                        mInvited.put(group, callees);
                        send(response(LAUNCH_ADHOC, (short) 0, new byte[0]));
                        String call = "{\"CallerUserID\":\"" + mUserId + "\",\"CalleeUserID\":\"" + f.getOrDefault("CalleeUserID", "")
                                + "\",\"AdhocGroupID\":\"" + group + "\"}";
                        send(event(EVENT_ADHOC, call));
                        for (String callee : callees) {
                            publishTalk(callee, "adhocTrigger", "{\"CallerUserID\":\"" + mUserId + "\",\"CalleeUserID\":\""
                                    + f.getOrDefault("CalleeUserID", "") + "\",\"GroupID\":\"" + group + "\"}");
                        }
                        break;
                    }
                    case ADHOC_JOIN: {
                        short answer = ByteBuffer.wrap(body).getShort(4);
                        String group = json(body, 6).get("AdhocGroupID");
                        Set<String> invited = mInvited.get(group);
                        if (invited == null || !invited.remove(mUserId)) break;
                        if (answer == 0) {
                            leave();
                            mGroup = group;
                            mGroups.computeIfAbsent(group, g -> new CopyOnWriteArraySet<>()).add(this);
                            send(response(ADHOC_JOIN, (short) 0, new byte[0]));
                            groupState(group, "{\"Id\":\"" + mUserId + "\",\"State\":2}");
                        } else {
                            groupState(group, "{\"Id\":\"" + mUserId + "\",\"State\":" + (answer == 1 ? 3 : 4) + "}");
                        }
                        break;
                    }
                    case ADHOC_EXIT: {
                        String group = mGroup;
                        send(response(ADHOC_EXIT, (short) 0, new byte[0]));
                        leave();
                        Set<Member> rest = group != null ? mGroups.getOrDefault(group, Set.of()) : Set.of();
                        if (group != null && rest.size() < 2 && mInvited.containsKey(group)) {
                            for (Member m : rest) m.send(frame(ADHOC_EXIT, ("{\"AdhocGroupID\":\"" + group + "\"}").getBytes(StandardCharsets.UTF_8)));
                            for (String callee : mInvited.remove(group)) {
                                publishTalk(callee, "adhocExit", "{\"GroupID\":\"" + group + "\"}");
                            }
                        }
                        break;
                    }
                    case GROUP_EXIT:
                        leave();
                        break;
                    case REQUEST_FLOOR: {
                        Member holder = mGroup != null ? mFloor.get(mGroup) : null;
                        if (mGroup == null || (holder != null && holder != this)) {
                            send(tbcp(DENY, ByteBuffer.allocate(2).putShort(DENY_OTHER_USER_HAS_PERMISSION).array()));
                        } else {
                            mFloor.put(mGroup, this);
                            send(tbcp(GRANTED, new byte[0]));
                            toOthers(taken(mUserId));
                        }
                        break;
                    }
                    case RELEASE_FLOOR:
                        releaseFloor();
                        break;
                    case GROUP_AUDIO:
                        if (mGroup != null && mFloor.get(mGroup) == this) toOthers(body);
                        break;
                    case SUBSTATUS:
                    case UNSUBSTATUS:
                    case USER_STATE:
                    case HEARTBEAT:
                        send(response(type, (short) 0, new byte[0]));
                        break;
                    default:
                        break;
                }
            }
        }

        void toOthers(byte[] frame) {
            for (Member m : mGroups.getOrDefault(mGroup, Set.of())) {
                if (m != this) m.send(frame);
            }
        }

        void releaseFloor() {
            if (mGroup != null && mFloor.get(mGroup) == this) {
                mFloor.remove(mGroup);
                for (Member m : mGroups.getOrDefault(mGroup, Set.of())) m.send(tbcp(IDLE, new byte[0]));
            }
        }

        void leave() {
            if (mGroup == null) return;
            releaseFloor();
            Set<Member> members = mGroups.get(mGroup);
            if (members != null) members.remove(this);
            String left = mGroup;
            mGroup = null;
            groupState(left, "{\"Id\":\"" + mUserId + "\",\"State\":0}");
        }
    }
}
