package com.android.shuguotalk;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.bit.nsq.BasicConnection;
import ly.bit.nsq.TBCPMessage;
import ly.bit.nsq.util.ConnectionUtils;
import ly.bit.nsq.util.FrameType;

import org.fenvavia.nsq.INsqSession;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * A second member on the voice server, beside the one logged in through the screens: its own
 * connection of ly.bit.nsq (BasicConnection and the frames of ConnectionUtils), as another client
 * makes it. It keeps the audio frames, the floor messages and the events that reach it.
 */
public final class VoicePeer {
    public final String uid;
    /**
     * Filled from the connection's callbacks while the test thread reads, hence a copy-on-write
     * list.
     */
    public final List<byte[]> audio = new CopyOnWriteArrayList<>();
    public final List<TBCPMessage> floor = new CopyOnWriteArrayList<>();
    /** Events and responses: the frame type and its body. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final BasicConnection connection = new BasicConnection();

    public VoicePeer(String uid) throws Exception {
        this.uid = uid;
        INsqSession reader = (INsqSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{INsqSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "processInputAudio":
                            // Keeps its own copy of only the first args[1] bytes of the buffer.
                            audio.add(Arrays.copyOf((byte[]) args[0], (Integer) args[1]));
                            break;
                        case "processTBCPMessage":
                            floor.add((TBCPMessage) args[0]);
                            break;
                        case "processMessage":
                            events.add(new Object[]{args[0], args[1]});
                            break;
                        default:
                            break;
                    }
                    // The proxy must give primitive return types a value, because a null would
                    // fail on unboxing. boolean gets false and long gets 0.
                    return method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == long.class ? 0L : null;
                });
        connection.init("127.0.0.1", TalkStandIn.voice.getPort(), reader);
        connection.connect();
        send(ConnectionUtils.attach(uid, "token", "peer-device", "", true));
    }

    public void send(byte[] frame) throws Exception {
        connection.sendBytes(frame, frame.length);
    }

    /** Joins the group's room, as a member's group session does. */
    public VoicePeer enter(String roomId) throws Exception {
        send(ConnectionUtils.groupEntry(uid, roomId));
        return this;
    }

    /** Places an ad-hoc call to the callees, as a caller's ad-hoc session does; returns the call's group. */
    public String launchAdhoc(String... callees) throws Exception {
        send(ConnectionUtils.attach(uid, "token", "peer-device", "adhoc", false));
        String group = null;
        // At most 100 rounds of 50 ms, about 5 s. If no GroupID arrives, the call is sent with a
        // null group and null is returned.
        for (int i = 0; i < 100 && group == null; i++) {
            Thread.sleep(50);
            for (Object[] e : events) {
                String body = new String((byte[]) e[1], StandardCharsets.UTF_8);
                if (e[0] == FrameType.FRAME_REQ_REGISTER && body.contains("GroupID")) {
                    // The JSON starts at the first '{' of the body.
                    group = new JSONObject(body.substring(body.indexOf('{'))).getString("GroupID");
                }
            }
        }
        send(ConnectionUtils.launchAdhoc(uid, Arrays.asList(callees), group));
        return group;
    }

    /** Frames of voice as the recorder sends them: RTP (48 kHz clock) with 60 ms of G.711 mu-law samples. */
    public void speak(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            // A 12-byte RTP header and 480 payload bytes. Mu-law takes one byte per sample, and 60
            // ms at 8 kHz is 480 samples.
            byte[] rtp = new byte[12 + 480];
            // 0x80 is RTP version 2 with no padding, extension or CSRC, and payload type 0 is
            // PCMU. The sequence number is i. The timestamp moves 2880 per frame, which is 60 ms
            // on a 48 kHz clock (48000 × 0.06). The SSRC bytes stay zero.
            ByteBuffer.wrap(rtp).put((byte) 0x80).put((byte) 0).putShort((short) i).putInt((i + 1) * 2880);
            // Every payload byte holds the same value.
            Arrays.fill(rtp, 12, rtp.length, (byte) 0x10);
            send(ConnectionUtils.payLoad(ConnectionUtils.REQ_GROUP_PUB, rtp, rtp.length));
        }
    }

    public boolean got(FrameType type) {
        for (Object[] e : events) {
            if (e[0] == type) {
                return true;
            }
        }
        return false;
    }

    public boolean gotFloor(int tbcpType) {
        for (TBCPMessage m : floor) {
            if (m.getTbcpType() == tbcpType) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device's microphone as the hardware delivers it: each read waits for its 60 ms of voice
     * (16-bit PCM at a constant level, so the frames are not silent); after a stop nothing is left
     * to read.
     */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps 1 ms per 16 bytes, the rate of 16-bit samples at 8 kHz: a 960-byte
                    // read waits 60 ms.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns no data.
                    return 0;
                }
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Absolute puts leave the buffer's position unchanged; an odd last byte is not
                // written.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    buffer.putShort(i, (short) 0x1000);
                }
                return sizeInBytes;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Byte-array reads always return 0; only direct-buffer reads deliver audio.
                return 0;
            }
        });
    }

    public void close() {
        connection.closeSock();
    }
}
