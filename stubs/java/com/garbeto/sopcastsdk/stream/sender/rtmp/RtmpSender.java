// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.sender.rtmp;

import android.os.Handler;
import android.os.Looper;

import com.garbeto.sopcastsdk.entity.Frame;
import com.garbeto.sopcastsdk.stream.sender.Sender;
import com.garbeto.sopcastsdk.stream.sender.sendqueue.NormalSendQueue;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Stand-in for the SopCast SDK's RTMP publisher. There is no RTMP client or server here: connect()
 * reports connecting, then a publish failure, to the listener on the main thread.
 */
public class RtmpSender implements Sender {
    public interface OnSenderListener {
        void onConnecting();

        void onConnected();

        void onDisConnected();

        void onPublishFail();

        void onNetGood();

        void onNetBad();

        void onStreamStarted();

        /** Frames dropped from a full send queue. */
        void onDiscard(ArrayBlockingQueue<Frame> frames);
    }

    private OnSenderListener mListener;
    private NormalSendQueue mSendQueue;
    private String mAddress;
    private int mWidth, mHeight, mSampleRate, mSampleSize;
    private boolean mStereo;

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setVideoParams(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setAudioParams(int sampleRate, int sampleSize, boolean stereo) {
        mSampleRate = sampleRate;
        mSampleSize = sampleSize;
        mStereo = stereo;
    }

    public void setSendQueue(NormalSendQueue sendQueue) {
        mSendQueue = sendQueue;
    }

    public void setSenderListener(OnSenderListener listener) {
        mListener = listener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnSenderListener listener = mListener;
                if (listener != null) {
                    listener.onConnecting();
                    listener.onPublishFail();
                }
            }
        });
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
