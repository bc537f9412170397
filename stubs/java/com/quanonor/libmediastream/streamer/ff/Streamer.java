// Stand-in for libmediastream's native FFmpeg muxer (com.quanonor.libmediastream.streamer.ff.Streamer): there is no
// native library, so it accepts the options, configs and packets and writes nothing; every call reports success (0).
package com.quanonor.libmediastream.streamer.ff;

import java.nio.ByteBuffer;

public class Streamer {

    public static class AVOptions {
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

    public int prepare(AVOptions options) {
        return 0;
    }

    public void setAudioConfig(byte[] config, int length) {
    }

    public void setVideoConfig(byte[] config, int length) {
    }

    public int writetAVHeader() {
        return 0;
    }

    public int writeAVPacket(ByteBuffer data, int size, long pts, int isVideo, int isKeyframe) {
        return 0;
    }

    public void stopAndWirteAVTail() {
    }
}
