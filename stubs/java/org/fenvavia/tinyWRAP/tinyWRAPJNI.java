// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native tinyWRAP JNI bridge (libtinyWRAP.so). Plain Java: handles are counters,
 * the audio codec is G.711 mu-law in RTP (8 kHz: a 60 ms frame fits the recorder's 500-byte RTP
 * buffer), stamped on the 48 kHz RTP clock that the talk recorder (NsqRecord) counts in, and no SIP
 * event is ever raised.
 */
public class tinyWRAPJNI {
    private static final AtomicLong sNext = new AtomicLong(1);
    private static final Map<Long, Audio> sAudio = new HashMap<>();
    private static final Map<Long, Object> sFields = new HashMap<>();

    /** Per-manager codec state: the registered buffers and the outgoing RTP sequence/clock. */
    private static final class Audio {
        ByteBuffer encoded, decoded;
        int seq;
        long timestamp;
        final int ssrc = (int) System.nanoTime();
    }

    static long newHandle() {
        return sNext.getAndIncrement();
    }

    private static Audio audio(long ptr) {
        synchronized (sAudio) {
            Audio a = sAudio.get(ptr);
            if (a == null) sAudio.put(ptr, a = new Audio());
            return a;
        }
    }

    // G.711 mu-law (ITU-T G.711), the codec of this stand-in: 16-bit PCM in, one byte per sample.
    static byte linearToUlaw(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        pcm += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static int ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xFF;
        int t = ((u & 0x0F) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    /**
     * Encodes size bytes of 16-bit little-endian PCM into one RTP packet (payload type 0, PCMU)
     * written at the start of the encoded buffer; returns the packet length.
     */
    public static long RtcAudioManager_encode(long ptr, RtcAudioManager self, ByteBuffer data, long size) {
        Audio a = audio(ptr);
        int samples = (int) Math.min(size, data.capacity()) / 2;
        if (a.encoded == null || samples <= 0 || a.encoded.capacity() < 12 + samples) return 0;
        ByteBuffer out = a.encoded;
        out.put(0, (byte) 0x80);
        out.put(1, (byte) 0);
        out.putShort(2, (short) a.seq++);
        out.putInt(4, (int) a.timestamp);
        out.putInt(8, a.ssrc);
        a.timestamp += samples * 6;
        for (int i = 0; i < samples; i++) {
            int pcm = (short) ((data.get(2 * i) & 0xFF) | (data.get(2 * i + 1) << 8));
            out.put(12 + i, linearToUlaw(pcm));
        }
        return 12 + samples;
    }

    /**
     * Decodes one RTP/PCMU packet into 16-bit little-endian PCM at the start of the decoded
     * buffer; returns the PCM byte count, 0 for a packet shorter than its RTP header.
     */
    public static long RtcAudioManager_decode(long ptr, RtcAudioManager self, ByteBuffer data, long size) {
        Audio a = audio(ptr);
        int len = (int) Math.min(size, data.capacity());
        if (a.decoded == null || len < 12) return 0;
        int header = 12 + 4 * (data.get(0) & 0x0F);
        int samples = Math.min(len - header, a.decoded.capacity() / 2);
        for (int i = 0; i < samples; i++) {
            int pcm = ulawToLinear(data.get(header + i));
            a.decoded.put(2 * i, (byte) pcm);
            a.decoded.put(2 * i + 1, (byte) (pcm >> 8));
        }
        return Math.max(samples, 0) * 2L;
    }

    public static long new_RtcAudioManager() { return newHandle(); }
    public static void delete_RtcAudioManager(long ptr) { synchronized (sAudio) { sAudio.remove(ptr); } }
    public static boolean RtcAudioManager_setEncodedBuffer(long ptr, RtcAudioManager self, ByteBuffer b, long size) { audio(ptr).encoded = b; return true; }
    public static boolean RtcAudioManager_setDecodedBuffer(long ptr, RtcAudioManager self, ByteBuffer b, long size) { audio(ptr).decoded = b; return true; }
    public static void RtcAudioManager_clearEncodedBuffer(long ptr, RtcAudioManager self) { ByteBuffer b = audio(ptr).encoded; if (b != null) b.clear(); }
    public static void RtcAudioManager_clearDecodedBuffer(long ptr, RtcAudioManager self) { ByteBuffer b = audio(ptr).decoded; if (b != null) b.clear(); }
    /** No jitter buffer: decode() hands its PCM back at once, so there is nothing to pull. */
    public static long RtcAudioManager_pull(long ptr, RtcAudioManager self) { return 0; }
    public static boolean RtcAudioManager_resetJB(long ptr, RtcAudioManager self) { return true; }
    public static boolean RtcAudioManager_start(long ptr, RtcAudioManager self, int frameDuration, int up, int down) { return true; }
    public static boolean RtcAudioManager_stop(long ptr, RtcAudioManager self) { return true; }
    public static boolean RtcAudioManager_updateDenoise(long ptr, RtcAudioManager self) { return true; }

    public static long new_AuthJwt() { return newHandle(); }
    public static void delete_AuthJwt(long ptr) { synchronized (sFields) { sFields.remove(ptr); } }
    public static String AuthJwt_JwtEncode(long ptr, AuthJwt self, String appkey) { return null; }
    public static String AuthJwt_mEncodeString_get(long ptr, AuthJwt self) { synchronized (sFields) { return (String) sFields.get(ptr); } }
    public static void AuthJwt_mEncodeString_set(long ptr, AuthJwt self, String v) { synchronized (sFields) { sFields.put(ptr, v); } }

    public static long new_SgRecord() { return newHandle(); }
    public static void delete_SgRecord(long ptr) { synchronized (sFields) { sFields.remove(ptr); } }
    public static ByteBuffer SgRecord_handle_get(long ptr, SgRecord self) { synchronized (sFields) { return (ByteBuffer) sFields.get(ptr); } }
    public static void SgRecord_handle_set(long ptr, SgRecord self, ByteBuffer v) { synchronized (sFields) { sFields.put(ptr, v); } }
    /** No Opus encoder here: reports failure. */
    public static int SgRecord_encode2Opus(long ptr, SgRecord self, String in, String out) { return -1; }

    // Events only come from the native stack, which raises none here.
    public static long CustomEvent_SWIGUpcast(long ptr) { return ptr; }
    public static void delete_CustomEvent(long ptr) { }
    public static ByteBuffer CustomEvent_getCustomData(long ptr, CustomEvent self) { return null; }
    public static int CustomEvent_getCustomSize(long ptr, CustomEvent self) { return 0; }
    public static long TbcpEvent_SWIGUpcast(long ptr) { return ptr; }
    public static void delete_TbcpEvent(long ptr) { }
    public static int TbcpEvent_getTbcpType(long ptr, TbcpEvent self) { return 0; }
    public static String TbcpEvent_getCommandContent(long ptr, TbcpEvent self) { return null; }
    public static int TbcpEvent_getCommandResultOrType(long ptr, TbcpEvent self) { return 0; }
    public static int TbcpEvent_getGrantedParticipants(long ptr, TbcpEvent self) { return 0; }
    public static int TbcpEvent_getGrantedStopTime(long ptr, TbcpEvent self) { return 0; }
    public static int TbcpEvent_getRevokeAdditional(long ptr, TbcpEvent self) { return 0; }
    public static int TbcpEvent_getRevokeReasonCode(long ptr, TbcpEvent self) { return 0; }
    public static int TbcpEvent_getTakenParticipants(long ptr, TbcpEvent self) { return 0; }
    public static String TbcpEvent_getTakenName(long ptr, TbcpEvent self) { return null; }
    public static short TbcpEvent_getDenyReasonCode(long ptr, TbcpEvent self) { return 0; }
    public static String TbcpEvent_getDenyReasonPhrase(long ptr, TbcpEvent self) { return null; }
    public static String TbcpEvent_getTakenCName(long ptr, TbcpEvent self) { return null; }
    public static int TbcpEvent_getSSRC(long ptr, TbcpEvent self) { return 0; }
}
