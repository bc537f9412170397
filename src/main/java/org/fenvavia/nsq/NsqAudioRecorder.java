/*
 * Captures microphone PCM on a background thread, encodes each frame through the RTC audio manager
 * and passes the encoded bytes to the current sender. The first non-null sender given to setSender
 * starts the thread. The thread polls: it starts the AudioRecord once a sender is set and
 * recording is unmuted, and it stops and drains it when the sender is cleared. Sender changes go
 * through a volatile field and a flag that only the thread consumes, so one capture pass always
 * sees a single sender. mute and unMute gate encoding, and stopRecord ends the loop and releases
 * the recorder.
 */
package org.fenvavia.nsq;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.android.logger.MLog;
import com.quanonor.nohowling.NoHowling;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.fenvavia.tinyWRAP.RtcAudioManager;

public class NsqAudioRecorder implements INsqAudioRecorder {
    private static final String TAG = "NsqAudioRecorder";
    /**
     * Loop condition of the capture thread; it is cleared by stopRecord or when AudioRecord setup
     * fails.
     */
    private volatile boolean mRunning = true;
    private volatile boolean mChangeFlag = false;
    private Thread mRecorderThread;
    private INsqSender mSender;
    /**
     * Pending sender written by setSender; the thread copies it into mSender when it sees
     * mChangeFlag.
     */
    private volatile INsqSender mChangeSender;
    private ByteBuffer mAudioFrame;
    private byte[] mAudioEndFrame;
    private AudioRecord mAudioRecord;
    /**
     * Starts true, so capture begins as soon as a sender is set unless mute was called first.
     */
    private boolean mIsRecording = true;

    private RtcAudioManager mAudioManger;
    private ByteBuffer mEncodeBuffer;
    private int mSampleRate;

    /**
     * Reused for every encoded frame, so a frame fits only if its encoded length is at most 500
     * bytes.
     */
    byte[] mRtpBuf = new byte[500];

    public NsqAudioRecorder(int sampleRate, RtcAudioManager rtcAudioManager) {
        mSampleRate = sampleRate;
        mAudioManger = rtcAudioManager;
    }

    @Override
    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public boolean mute() {
        mIsRecording = false;
        MLog.d(TAG, "pause mIsRecording " + mIsRecording);
        return true;
    }

    @Override
    public void setSender(INsqSender sender) {
        // The sender is stored before the flag is raised, so a thread that sees the flag reads the
        // new sender.
        mChangeSender = sender;
        mChangeFlag = true;
        if (sender != null) {
            // The thread is created only once; later calls just swap the sender, and a null sender
            // never starts it.
            if (mRecorderThread == null) {
                startRecord();
            }
        }
    }

    private NoHowling mNoHowling;
    private static final float AUDIO_BUFFER_FACTOR = 2.0f;
    private Runnable mRunnableRecorder = new Runnable() {
        @Override
        public void run() {
            MLog.d(TAG, "startRecording");
            int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // At 8000 Hz this gives 480 samples per 60 ms, so the frame holds 960 bytes of 16-bit
            // PCM, the drain buffer holds 1920, and the record buffer is the larger of 2 ×
            // minBufferSize and 960.
            final int shortsPerNotif = mSampleRate * 60 / 1000;
            final int buffers2 = Math.max((int) (minBufferSize * AUDIO_BUFFER_FACTOR), shortsPerNotif << 1);
            mAudioFrame = ByteBuffer.allocateDirect(shortsPerNotif << 1);
            mAudioEndFrame = new byte[mAudioFrame.capacity() * 2];
            try {
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, buffers2);
                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    mAudioRecord.release();
                    throw new IllegalStateException("AudioRecord not initialized");
                }
                mNoHowling = NoHowling.from(mAudioRecord, mSampleRate, mAudioFrame);
                MLog.d(TAG, "AudioRecord created mSampleRate="+mSampleRate+",shortsPerNotif="+shortsPerNotif+",bufferSize="+buffers2);
            } catch (Exception e) {
                // Clearing the thread reference lets a later setSender or startRecord try setup
                // again.
                mRunning = false;
                mRecorderThread = null;
                MLog.e(TAG, "prepare(new AudioRecord failed) failed");
                return;
            }
            // The encode buffer is the same size as the record buffer and is handed to the audio
            // manager, which writes encoded output into it.
            mEncodeBuffer = ByteBuffer.allocateDirect(buffers2);
            mAudioManger.setEncodedBuffer(mEncodeBuffer, mEncodeBuffer.capacity());
            MLog.d(TAG, "while to record");
            boolean disableNoHowling = false;
            // On one specific device model the NoHowling path is bypassed and frames are read
            // straight from AudioRecord.
            if(Build.MODEL.equals("QUANONOR G1+")){
                NoHowling.Log(TAG,"G1+ detected, disable no howling.");
                disableNoHowling = true;
            }
            while (mRunning) {
                // Idle branch: it applies any pending sender and starts recording only with a
                // sender while unmuted, then sleeps 60 ms with no sender or 10 ms with one.
                if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    if (mChangeFlag) {
                        mChangeFlag = false;
                        mSender = mChangeSender;
                    }
                    int state = mAudioRecord.getRecordingState();
                    if (mSender != null && mIsRecording) {
                        if (AudioRecord.RECORDSTATE_RECORDING != state) {
                            mAudioRecord.startRecording();
                        }
                    }
                    try {
                        if (mSender == null) {
                            Thread.sleep(60);
                        } else {
                            Thread.sleep(10);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The frame capacity in bytes is the read size, for example 960 at 8000 Hz.
                    final int shortsToRead = mAudioFrame.capacity();
                    final int nRead;
                    if (disableNoHowling||!NoHowling.isEnabled()){
                        nRead = mAudioRecord.read(mAudioFrame, shortsToRead);
                    }else {
                        nRead = mNoHowling.read();
                    }
                    if (nRead > 0) {
                        MLog.d(TAG, "nRead " + nRead + " mIsRecording " + mIsRecording);
                        // While muted, recording keeps running and the frames are read but
                        // dropped, not encoded.
                        if (nRead > 0 && mIsRecording && mSender != null) {
                            final int encoded = (int) mAudioManger.encode(mAudioFrame,
                                    nRead <= shortsToRead ? (long) nRead : shortsToRead);
                            if (encoded > 0) {
                                ByteBuffer byteBuffer = ByteBuffer.wrap(mRtpBuf);
                                // A fresh wrap has position 0, so the encoded bytes land at the
                                // start of mRtpBuf; the rewind below resets the encode buffer so
                                // the next frame is read from its start.
                                mEncodeBuffer.get(mRtpBuf, byteBuffer.position(), encoded);
                                ((Buffer) mEncodeBuffer).rewind();

                                if(mSender!=null) {
                                    mSender.onDataAvailable(mRtpBuf, encoded);
                                }
                            }
                        }
                    }
                    // A sender change is also picked up after each captured frame.
                    if (mChangeFlag) {
                        mChangeFlag = false;
                        mSender = mChangeSender;
                    }
                    // When the sender is cleared, recording stops and the loop drains the leftover
                    // data until read returns 0 or less, so no stale audio stays queued for the
                    // next start.
                    if (mSender == null) {
                        if (mAudioRecord != null &&
                                mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            int n;
                            mAudioRecord.stop();
                            do {
                                n = mAudioRecord.read(mAudioEndFrame, 0, mAudioEndFrame.length);
                            } while (n > 0); //flush audio buffer
                        }
                    }
                }
            }
        }
    };


    /**
     * Sets mRunning before starting, so a loop that ended after a failed setup can run again.
     */
    public void startRecord() {
        MLog.i(TAG, "startRecord");
        if (mRecorderThread == null) {
            mRunning = true;
            mRecorderThread = new Thread(mRunnableRecorder,"AudioRecordThread");
            mRecorderThread.start();
        }
    }

    /**
     * Waits at most 500 ms for the thread to leave its loop before releasing the AudioRecord.
     */
    public void stopRecord() {
        mRunning = false;
        MLog.i(TAG, "stopRecord");
        if (null != mRecorderThread) {
            try {
                mRecorderThread.join(500);
                mAudioRecord.release();
                mAudioRecord = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecorderThread = null;
        }
    }

    @Override
    public boolean unMute() {
        mIsRecording = true;
        MLog.d(TAG, "record mIsRecording " + mIsRecording);
        return true;
    }
}
