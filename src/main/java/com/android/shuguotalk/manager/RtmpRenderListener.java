package com.android.shuguotalk.manager;

import com.garbeto.sopcastsdk.stream.sender.rtmp.RtmpSender;

/**
 * The RTMP sender's events plus the local-recording and reconnect events that VideoManager
 * passes on to the video screen.
 */
public interface RtmpRenderListener extends RtmpSender.OnSenderListener {
    /**
     * These add to the RTMP sender events: start and stop of local recording, and live
     * reconnecting.
     */
    void LocalVideoStart();

    void LocalVideoStop();

    void LiveVideoReconnecting();
}
