package ly.bit.nsq;

/**
 * Read-only view of an RTP packet (RFC 3550 fixed header): the voice frames of the NSQ sessions
 * are RTP packets from the audio encoder.
 */
public class RtpPacket {
    private static final int HEADER_SIZE = 12;
    private final byte[] mBuffer;
    private final int mLength;

    /**
     * With copy set, the packet keeps its own copy of the first length bytes; otherwise it reads
     * the caller's buffer.
     */
    public RtpPacket(byte[] buffer, int length, boolean copy) {
        // Without copy, later changes to the caller's buffer show through.
        mBuffer = copy ? java.util.Arrays.copyOf(buffer, length) : buffer;
        mLength = length;
    }

    /** The 32-bit RTP timestamp, or 0 when the packet is shorter than an RTP header. */
    public long getTimestamp() {
        if (mLength < HEADER_SIZE) {
            return 0;
        }
        // Bytes 4 to 7 are read big-endian. Masking with 0xFFL keeps each byte unsigned, so the
        // long is in 0..2^32-1.
        return ((mBuffer[4] & 0xFFL) << 24) | ((mBuffer[5] & 0xFFL) << 16)
                | ((mBuffer[6] & 0xFFL) << 8) | (mBuffer[7] & 0xFFL);
    }
}
