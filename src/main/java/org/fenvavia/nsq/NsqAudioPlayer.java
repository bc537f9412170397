package org.fenvavia.nsq;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.android.logger.MLog;

import java.nio.ByteBuffer;

import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.tinyWRAP.RtcAudioManager;

/**
 * Plays the voice frames of the listened session: each RTP frame is decoded by the shared
 * RtcAudioManager into PCM and written to an AudioTrack on the configured stream.
 */
public class NsqAudioPlayer implements INsqAudioPlayer {
    private static final String TAG = "NsqAudioPlayer";
    private final int mSampleRate;
    private final RtcAudioManager mAudioManager;
    private ByteBuffer mDecodeBuffer;
    private ByteBuffer mFrameBuffer;
    private AudioTrack mAudioTrack;
    private boolean mPlaying;
    private boolean mMuted;
    private byte[] mLastFrame;
    private INsqSession mPlayingSession;

    public NsqAudioPlayer(int sampleRate, RtcAudioManager rtcAudioManager) {
        mSampleRate = sampleRate;
        mAudioManager = rtcAudioManager;
    }

    /**
     * Sets up the decode buffer (one second of PCM) and the track; playback starts with the first
     * frame.
     */
    public synchronized void startPlay() {
        mDecodeBuffer = ByteBuffer.allocateDirect(mSampleRate * 2);
        mAudioManager.setDecodedBuffer(mDecodeBuffer, mDecodeBuffer.capacity());
        mFrameBuffer = ByteBuffer.allocateDirect(mSampleRate * 2);
        createTrack();
    }

    private void createTrack() {
        final int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            mAudioTrack = new AudioTrack(Configuration.getInstance().getAudioStreamType(), mSampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, mSampleRate * 60 / 1000 * 2 * 4), AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            MLog.e(TAG, "new AudioTrack failed: " + e);
            mAudioTrack = null;
        }
    }

    @Override
    public synchronized void addAudioData(byte[] data, int length) {
        if (mMuted || mDecodeBuffer == null || data == null || length <= 0) {
            return;
        }
        final int n = Math.min(length, mFrameBuffer.capacity());
        mFrameBuffer.clear();
        mFrameBuffer.put(data, 0, n);
        final int decoded = (int) mAudioManager.decode(mFrameBuffer, n);
        if (decoded <= 0) {
            return;
        }
        final byte[] pcm = new byte[decoded];
        mDecodeBuffer.clear();
        mDecodeBuffer.get(pcm, 0, decoded);
        mLastFrame = pcm;
        if (mAudioTrack != null) {
            if (!mPlaying) {
                mAudioTrack.play();
                mPlaying = true;
            }
            mAudioTrack.write(pcm, 0, decoded);
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public synchronized boolean mute() {
        mMuted = true;
        return true;
    }

    @Override
    public synchronized boolean unMute() {
        mMuted = false;
        return true;
    }

    @Override
    public synchronized void stopLocal() {
        if (mAudioTrack != null && mPlaying) {
            mAudioTrack.pause();
            mAudioTrack.flush();
        }
        mPlaying = false;
    }

    @Override
    public synchronized void setPlayingSession(INsqSession session) {
        mPlayingSession = session;
    }

    /** This player has no equalizer; the frames are played as decoded. */
    public void initEqualize() {
    }

    /** The audio route changed (e.g. headset): the track is rebuilt on the configured stream. */
    public synchronized void routingChange() {
        stopLocal();
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        createTrack();
    }

    /** The last played PCM frame. */
    public synchronized byte[] getVisualizerBytes() {
        return mLastFrame;
    }
}
