/*
 * Declares a microphone recorder that can be muted and is given a sender for its output.
 */
package org.fenvavia.nsq;

public interface INsqAudioRecorder {
    boolean isRecording();

    boolean mute();

    boolean unMute();

    void setSender(INsqSender sender);
}
