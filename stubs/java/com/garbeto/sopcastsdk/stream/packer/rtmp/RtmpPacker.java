// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.packer.rtmp;

import android.media.MediaCodec;

import com.garbeto.sopcastsdk.stream.packer.Packer;

import java.nio.ByteBuffer;

/** Stand-in for the SopCast SDK's FLV/RTMP packer: no encoder feeds it here, so it packs nothing. */
public class RtmpPacker implements Packer {
    private OnPacketListener mListener;
    private int mSampleRate, mSampleSize;
    private boolean mStereo;

    public void initAudioParams(int sampleRate, int sampleSize, boolean stereo) {
        mSampleRate = sampleRate;
        mSampleSize = sampleSize;
        mStereo = stereo;
    }

    @Override
    public void setPacketListener(OnPacketListener listener) {
        mListener = listener;
    }

    @Override
    public void onVideoData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
    }

    @Override
    public void onAudioData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
