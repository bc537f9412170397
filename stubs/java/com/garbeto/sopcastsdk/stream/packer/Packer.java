// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.packer;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** Stand-in for the SopCast SDK's packer contract: takes encoded audio/video and hands packets on. */
public interface Packer {
    interface OnPacketListener {
        void onPacket(byte[] data, int packetType);
    }

    void setPacketListener(OnPacketListener listener);

    void onVideoData(ByteBuffer bb, MediaCodec.BufferInfo bi);

    void onAudioData(ByteBuffer bb, MediaCodec.BufferInfo bi);

    void start();

    void stop();
}
