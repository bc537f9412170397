/*
 * Feeds Connection.handleResponse frames without their four-byte length prefix and records what it
 * passes to its reader, a dynamic proxy over INsqSession. Frames come from ConnectionUtils.payLoad
 * or are built by hand. Bad frames must throw NSQException without reaching the reader.
 */
package ly.bit.nsq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.bit.nsq.exceptions.NSQException;
import ly.bit.nsq.util.ConnectionUtils;

import org.fenvavia.nsq.INsqSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Voice frames as ConnectionUtils writes them and Connection.handleResponse reads them (after the length). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionTest {
    /**
     * Filled by the proxy in call order: audio payloads as byte arrays and TBCP messages as
     * passed.
     */
    private final List<Object> received = new ArrayList<>();
    private Connection connection;

    @Before
    public void setUp() {
        INsqSession reader = (INsqSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{INsqSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("processInputAudio")) {
                        // Copies the first args[1] bytes, the valid length passed along with the
                        // buffer.
                        received.add(Arrays.copyOf((byte[]) args[0], (Integer) args[1]));
                    } else if (method.getName().equals("processTBCPMessage")) {
                        received.add(args[0]);
                    }
                    // Boolean methods answer false and all others null, so void callbacks
                    // complete.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        connection = new BasicConnection();
        connection.reader = reader;
    }

    private static byte[] withoutLength(byte[] frame) {
        // The prefix is a big-endian int equal to the number of bytes after it; handleResponse
        // expects the frame without it.
        assertEquals(frame.length - 4, ByteBuffer.wrap(frame).getInt());
        return Arrays.copyOfRange(frame, 4, frame.length);
    }

    @Test
    public void groupAudioFrameDecodesBackToItsPayload() throws Exception {
        byte[] rtp = {(byte) 0x80, 0, 0, 1, 0, 0, 1, (byte) 0xe0, 1, 2, 3, 4, 9, 8, 7};
        connection.handleResponse(withoutLength(ConnectionUtils.payLoad(ConnectionUtils.REQ_GROUP_PUB, rtp, rtp.length)));
        assertEquals(1, received.size());
        assertArrayEquals(rtp, (byte[]) received.get(0));
    }

    @Test
    public void takenFrameCarriesTheSpeaker() throws Exception {
        byte[] id = "user7".getBytes("UTF-8");
        // Built by hand as int 3000, short 2, a char holding the id's length 5, then the UTF-8 id
        // user7.
        connection.handleResponse(ByteBuffer.allocate(8 + id.length).putInt(3000).putShort((short) 2)
                .putChar((char) id.length).put(id).array());
        TBCPMessage message = (TBCPMessage) received.get(0);
        assertEquals(TBCPMessage.TBCP_TAKEN, message.getTbcpType());
        assertEquals("user7", message.getSpeakingId());
    }

    @Test
    public void shortOrUnknownFramesAreRefused() {
        // a TBCP frame too short for its type field
        assertThrows(NSQException.class, () -> connection.handleResponse(new byte[]{0, 0, 0x0b, (byte) 0xb8, 1}));
        // The frame above, whose first four bytes make the int 3000, has only one byte after them.
        // This four-byte frame carries just 1234, which handleResponse also refuses.
        assertThrows(NSQException.class, () -> connection.handleResponse(ByteBuffer.allocate(4).putInt(1234).array()));
        // Neither refused frame reaches the reader.
        assertEquals(0, received.size());
    }
}
