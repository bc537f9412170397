// Stand-in for libmediastream's native FFmpeg muxer (com.quanonor.libmediastream.streamer.ff.Streamer): no native
// library here, so it writes the MP4 (ISO base media) file itself: ftyp, the packets in mdat as they come, and at the
// end the moov with an H.264 track (avcC from the video config) and, when audio came, an AAC track (esds).
package com.quanonor.libmediastream.streamer.ff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Streamer {

    public static class AVOptions {
        /**
         * Never read: the file is always MP4, unlike FFmpeg, whose muxer picks the container by
         * this format name.
         */
        public String outputFormatName;
        public String outputUrl;
        public int videoWidth;
        public int videoHeight;
        public int videoFps;
        public int videoBitRate;
        public int audioSampleRate;
        public int audioNumChannels;
        public int audioBitRate;
    }

    /** The samples of one track: sizes, file offsets, times (us) and key flags. */
    private static class Track {
        final List<long[]> samples = new ArrayList<>();
    }

    private AVOptions opts;
    private RandomAccessFile out;
    private long mdatStart;
    private byte[] videoConfig;
    private byte[] audioConfig;
    private final Track video = new Track();
    private final Track audio = new Track();

    public int prepare(AVOptions options) {
        opts = options;
        try {
            out = new RandomAccessFile(options.outputUrl, "rw");
            out.setLength(0);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void setAudioConfig(byte[] config, int length) {
        audioConfig = Arrays.copyOf(config, length);
    }

    public void setVideoConfig(byte[] config, int length) {
        videoConfig = Arrays.copyOf(config, length);
    }

    public synchronized int writetAVHeader() {
        try {
            out.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), u32(512),
                    "isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII)));
            out.write(u32(8));
            out.write("mdat".getBytes(StandardCharsets.US_ASCII));
            mdatStart = out.getFilePointer() - 8;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** isKeyframe is 0 for a key frame (the muxer's own convention); video comes as Annex-B NAL units. */
    public synchronized int writeAVPacket(ByteBuffer data, int size, long pts, int isVideo, int isKeyframe) {
        if (out == null || mdatStart == 0) {
            return -1;
        }
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = data.get(i);
        }
        try {
            long offset = out.getFilePointer();
            byte[] sample = isVideo == 1 ? lengthPrefixed(bytes) : bytes;
            out.write(sample);
            (isVideo == 1 ? video : audio).samples.add(new long[]{sample.length, offset, pts, isKeyframe == 0 ? 1 : 0});
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized void stopAndWirteAVTail() {
        if (out == null) {
            return;
        }
        try {
            if (mdatStart > 0) {
                long end = out.getFilePointer();
                out.seek(mdatStart);
                out.write(u32(end - mdatStart));
                out.seek(end);
                long duration = Math.max(duration(video), duration(audio)) / 1000;
                List<byte[]> moov = new ArrayList<>();
                moov.add(full("mvhd", 0, u32(0), u32(0), u32(1000), u32(duration), u32(0x00010000), u16(0x0100),
                        new byte[10], matrix(), new byte[24], u32(3)));
                if (!video.samples.isEmpty() && videoConfig != null) {
                    moov.add(trak(1, video, 90000, duration, "vide", videoEntry()));
                }
                if (!audio.samples.isEmpty() && audioConfig != null) {
                    moov.add(trak(2, audio, opts.audioSampleRate, duration, "soun", audioEntry()));
                }
                out.write(box("moov", moov.toArray(new byte[0][])));
            }
            out.close();
        } catch (IOException e) {
            // the file stays as far as it was written
        }
        out = null;
    }

    private static long duration(Track t) {
        return t.samples.size() < 2 ? 0 : t.samples.get(t.samples.size() - 1)[2] - t.samples.get(0)[2];
    }

    /** Annex-B (start codes) to 4-byte length prefixes; parameter sets stay in the sample entry. */
    private static byte[] lengthPrefixed(byte[] annexB) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] nal : nalUnits(annexB)) {
            int type = nal[0] & 0x1f;
            if (type != 7 && type != 8) {
                o.write(u32(nal.length), 0, 4);
                o.write(nal, 0, nal.length);
            }
        }
        return o.toByteArray();
    }

    private static List<byte[]> nalUnits(byte[] b) {
        List<byte[]> list = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                if (start >= 0) {
                    int end = i > 0 && b[i - 1] == 0 ? i - 1 : i;
                    list.add(Arrays.copyOfRange(b, start, end));
                }
                start = i + 3;
                i += 2;
            }
        }
        list.add(start < 0 ? b : Arrays.copyOfRange(b, start, b.length));
        return list;
    }

    private byte[] trak(int id, Track t, int timescale, long movieDuration, String handler, byte[] entry) {
        int n = t.samples.size();
        ByteArrayOutputStream stts = new ByteArrayOutputStream();
        ByteArrayOutputStream stss = new ByteArrayOutputStream();
        ByteArrayOutputStream stsz = new ByteArrayOutputStream();
        ByteArrayOutputStream stco = new ByteArrayOutputStream();
        int keys = 0;
        long mediaDuration = 0;
        for (int i = 0; i < n; i++) {
            long[] s = t.samples.get(i);
            long next = i + 1 < n ? t.samples.get(i + 1)[2] : s[2] + (n > 1 ? (s[2] - t.samples.get(0)[2]) / (n - 1) : 0);
            long delta = Math.max(0, (next - s[2]) * timescale / 1000000);
            mediaDuration += delta;
            stts.write(u32(1), 0, 4);
            stts.write(u32(delta), 0, 4);
            if (s[3] == 1) {
                stss.write(u32(i + 1), 0, 4);
                keys++;
            }
            stsz.write(u32(s[0]), 0, 4);
            stco.write(u32(s[1]), 0, 4);
        }
        boolean isVideo = handler.equals("vide");
        byte[] stbl = box("stbl", full("stsd", 0, u32(1), entry), full("stts", 0, u32(n), stts.toByteArray()),
                isVideo ? full("stss", 0, u32(keys), stss.toByteArray()) : new byte[0],
                full("stsc", 0, u32(1), u32(1), u32(1), u32(1)), full("stsz", 0, u32(0), u32(n), stsz.toByteArray()),
                full("stco", 0, u32(n), stco.toByteArray()));
        byte[] minf = box("minf", isVideo ? full("vmhd", 1, new byte[8]) : full("smhd", 0, new byte[4]),
                box("dinf", full("dref", 0, u32(1), full("url ", 1))), stbl);
        byte[] mdia = box("mdia", full("mdhd", 0, u32(0), u32(0), u32(timescale), u32(mediaDuration), u16(0x55c4), u16(0)),
                full("hdlr", 0, u32(0), handler.getBytes(StandardCharsets.US_ASCII), new byte[12],
                        (isVideo ? "VideoHandler\0" : "SoundHandler\0").getBytes(StandardCharsets.US_ASCII)), minf);
        byte[] tkhd = full("tkhd", 7, u32(0), u32(0), u32(id), u32(0), u32(movieDuration), new byte[8], u16(0), u16(0),
                u16(isVideo ? 0 : 0x0100), u16(0), matrix(), u32(isVideo ? opts.videoWidth << 16 : 0),
                u32(isVideo ? opts.videoHeight << 16 : 0));
        return box("trak", tkhd, mdia);
    }

    private byte[] videoEntry() {
        List<byte[]> nals = nalUnits(videoConfig);
        byte[] sps = nals.get(0);
        byte[] pps = nals.size() > 1 ? nals.get(1) : new byte[0];
        byte[] avcC = box("avcC", new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1}, u16(sps.length), sps,
                new byte[]{1}, u16(pps.length), pps);
        byte[] name = new byte[32];
        return box("avc1", new byte[6], u16(1), new byte[16], u16(opts.videoWidth), u16(opts.videoHeight),
                u32(0x00480000), u32(0x00480000), u32(0), u16(1), name, u16(0x18), u16(0xffff), avcC);
    }

    private byte[] audioEntry() {
        byte[] asc = audioConfig;
        byte[] dsi = concat(new byte[]{5, (byte) asc.length}, asc);
        byte[] dcd = concat(new byte[]{4, (byte) (13 + dsi.length), 0x40, 0x15, 0, 0, 0}, u32(opts.audioBitRate),
                u32(opts.audioBitRate), dsi);
        byte[] es = concat(new byte[]{3, (byte) (3 + dcd.length + 3), 0, 2, 0}, dcd, new byte[]{6, 1, 2});
        return box("mp4a", new byte[6], u16(1), new byte[8], u16(Math.max(1, opts.audioNumChannels)), u16(16), u16(0),
                u16(0), u32((long) opts.audioSampleRate << 16), full("esds", 0, es));
    }

    private static byte[] matrix() {
        return concat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
    }

    private static byte[] full(String type, int flags, byte[]... parts) {
        return box(type, concat(u32(flags & 0xffffff)), concat(parts));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(u32(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    private static byte[] u32(long v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >>> 8), (byte) v};
    }
}
