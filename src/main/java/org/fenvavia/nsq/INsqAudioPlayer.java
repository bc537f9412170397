/*
 * Declares the playback side of a session: it takes audio bytes, mutes and unmutes, stops locally
 * and is bound to a session.
 */
package org.fenvavia.nsq;

public interface INsqAudioPlayer {
    boolean isPlaying();

    void addAudioData(byte[] data, int length);

    boolean mute();

    boolean unMute();

    void stopLocal();

    void setPlayingSession(INsqSession session);
}
