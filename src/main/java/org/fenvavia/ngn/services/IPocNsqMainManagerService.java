/*
 * Declares the manager for NsqSession objects. It creates a main session and per-URI sessions
 * bound to an IP, and exposes a speaker session, a listener session and one session type. It plays
 * local sounds with a listener callback. It also looks up, lists and releases IPocSession objects,
 * handles talk requests with a priority, and updates audio type, denoise and equalizer.
 */
package org.fenvavia.ngn.services;

import java.util.List;

import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.nsq.NsqMainSession;
import org.fenvavia.nsq.NsqSession;
import org.fenvavia.nsq.OnLocalSoundListener;

public interface IPocNsqMainManagerService  extends INgnBaseService{
    NsqMainSession createNsqMainSession();

    NsqSession createNsqSession(final String strUri, String ip);

    NsqSession getSpeaker();
    void setSpeaker(NsqSession nsqSession);

    NsqSession getListener();
    void setListener(NsqSession nsqSession);

    boolean isPlayLocal();

    int playLocalSound(String strFileName, OnLocalSoundListener listener);

    void stopPlayLocalSound();

    PocSessionType getPocSessionType();
    void setPocSessionType(PocSessionType sessionType);

    NsqSession getMainSession();

    int getSize();

    IPocSession getSession(long sessionId);

    List<IPocSession> getAllSessions();

    List<IPocSession> getInCallSessions();

    void releaseAllSessions();

    void releaseSession(long sessionId);

    /**
     * A session can be released either by its id or by the session object itself.
     */
    void releaseSession(IPocSession session);

    boolean requestTalk(long sessionId, int talkPriority);

    boolean releaseTalk(long sessionId);

    IPocSession getPocSession(String uri, PocSessionType pocSessionType);

    List<IPocSession> getPocSessionList(String uri, PocSessionType sessionType);

    void updateAudioType();

    boolean updateDenoise();

    void updateEqualizer();

    void shutdown();

}
