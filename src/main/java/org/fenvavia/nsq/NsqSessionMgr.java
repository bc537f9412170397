/*
 * Keeps a process-wide registry of NSQ-backed PoC sessions, indexed both by topic and by numeric
 * id, and hands the one shared audio player and recorder to at most one listening session and one
 * speaking session. The constructor starts 8000 Hz playback and recording and registers for MQTT
 * talk events. Those events create or tear down ad hoc group sessions and announce each change
 * with a broadcast Intent. Local sound files play on a PlayThread that feeds length-prefixed
 * frames to the same player. The shared stop flag and currentPlayThread let a newer playback, a
 * new listener or speaker, or stopPlayLocalSound end it early.
 */
package org.fenvavia.nsq;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_mqtt.SGMQTTContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ly.bit.nsq.mqtt.ISessionMqttObserver;
import ly.bit.nsq.mqtt.SessionMqttManager;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnPoCEventArgs;
import org.fenvavia.ngn.events.NgnPocSessionEventTypes;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.call.PocInviteState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.PocTalkState;
import org.fenvavia.tinyWRAP.RtcAudioManager;
import org.json.JSONException;
import org.json.JSONObject;

public class NsqSessionMgr implements IPocNsqMainManagerService, ISessionMqttObserver {
    public static final String TAG = "NsqSessionMgr";
    protected static NsqSessionMgr sInstance;
    /**
     * Static, so every instance shares it. It holds the same session objects as mIdMap, and
     * releaseSession removes entries from both maps. createNsqSession reuses an existing entry for
     * a topic, while createOne2OneSession overwrites it.
     */
    public static final ConcurrentHashMap<String, NsqSession> mTopicMap = new ConcurrentHashMap<String, NsqSession>();
    public static final ConcurrentHashMap<Long, NsqSession> mIdMap = new ConcurrentHashMap<Long, NsqSession>();
    /**
     * Added to incSessionId to form ids. Because incSessionId starts at 1 and is post-incremented,
     * the first created session gets 100000001 and the counter moves to 2.
     */
    public static final int NSQ_SESSIONID_START = 100000000;
    private long incSessionId = 1;
    private NsqSession listenSession = null;//收听会话
    private NsqSession speakSession = null;//当前说话的按PTT就说的会话
    private NsqMainSession mMainSession = null;
    protected String mTakenDisplayName;
    protected PocTalkState mPocTbcpState = PocTalkState.NONE;
    protected PocSessionType mPocSessionType = PocSessionType.normal;//当前普通会话组呼还是adhoc临时组呼

    /**
     * Read by every PlayThread before each frame. Setting it true ends local playback at the next
     * check; it starts true, so nothing is playing.
     */
    private boolean stop = true;
    /**
     * Counts PlayThreads currently inside run, from just before the file is opened until the
     * finally block; isPlayLocal reports whether it is above zero.
     */
    private AtomicInteger playingCount = new AtomicInteger(0);
    private RtcAudioManager mAudioManager;
    private NsqAudioPlayer mAudioPlayer;
    private NsqAudioRecorder mAudioRecorder;

    private OnLocalSoundListener listener;
    /**
     * Volatile so an older PlayThread's loop sees that a newer one replaced it and exits.
     */
    private volatile PlayThread currentPlayThread;

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * 初始化NSQ SessionManager
     */
    public NsqSessionMgr() {
        mAudioManager = new RtcAudioManager();
        mAudioPlayer = new NsqAudioPlayer(8000, mAudioManager);
        mAudioRecorder = new NsqAudioRecorder(8000, mAudioManager);
        // The player and recorder run from construction on; sessions are attached to them later
        // through setPlayer and setSender.
        mAudioPlayer.startPlay();
        mAudioRecorder.startRecord();
        sessionMqttManager = SessionMqttManager.getInstance(NgnEngine.getContext());
        sessionMqttManager.start();
        // Registering this object routes MQTT talk messages to onTalkEvent.
        sessionMqttManager.registerObserver(this);
        Configuration.getInstance().getRealm();
        Configuration.getInstance().getUserID();
    }

    /**
     * The first call constructs the manager, which also starts audio and the MQTT manager.
     */
    public static synchronized NsqSessionMgr getInstance() {
        if (sInstance == null) {
            synchronized (NsqSessionMgr.class) {
                if (sInstance == null) {
                    sInstance = new NsqSessionMgr();
                }
            }
        }

        return sInstance;
    }

    @Override
    public void releaseSession(long id) {
        // An unknown id is ignored.
        IPocSession session = mIdMap.get(id);
        if (session != null) {
            releaseSession(session);
        }
    }

    @Override
    public void releaseAllSessions() {
        // Each session is hung up before both maps are emptied, so the log line afterwards reports
        // the sizes after clearing.
        for (IPocSession entry : mIdMap.values()) {
            IPocSession session = entry;
            session.hangUpCall();
        }

        mIdMap.clear();
        mTopicMap.clear();

        MLog.i(TAG, "releaseAllSessions: mIdMap.size() = " + mIdMap.size() + ", mTopicMap.size() = " + mTopicMap.size());
    }

    private int byteArrayToInt(byte[] b) {
        // Reads the four bytes big-endian: {0, 0, 1, 64} gives 1 × 256 + 64 = 320.
        return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }

    /**
     * 播放获取的数据，为了平滑采取多线程
     */
    class PlayThread extends Thread {
        final OnLocalSoundListener listener;
        final File soundFile;

        public PlayThread(OnLocalSoundListener listener, File file) {
            this.listener = listener;
            this.soundFile = file;
        }

        @Override
        public void run() {
            FileInputStream is = null;
            try {
                // Resetting stop here undoes the stop = true that playLocalSound set just before
                // starting this thread. Any older thread still ends, because currentPlayThread no
                // longer points to it.
                stop = false;
                playingCount.addAndGet(1);
                is = new FileInputStream(soundFile);
                listener.onStart(soundFile.getPath());

                byte[] length = new byte[4];
                byte[] data = null;
                int len = 0;
                // The file is a sequence of frames, each a 4-byte length followed by that many
                // bytes of audio. The loop ends at end of file, on stop, or when another thread
                // takes over.
                while (!stop && currentPlayThread == this && (len = is.read(length)) > 0) {
                    // The checks are repeated under the manager lock, so a stop or replacement
                    // that happened after the loop test ends playback before another frame is
                    // queued.
                    synchronized (NsqSessionMgr.this) {
                        if (stop || currentPlayThread != this) {
                            break;
                        }

                        // length
                        len = byteArrayToInt(length);

                        // A frame with a length of zero or less is skipped, and the next header is
                        // read.
                        if (len > 0) {
                            // data
                            data = new byte[len];
                            len = is.read(data);
                            // The player receives the byte count actually read, which can be
                            // shorter than the declared length near the end of the file.
                            mAudioPlayer.addAudioData(data, len);
                            // This pause paces frames at roughly 60 ms each.
                            Thread.sleep(60);
                        }
                    }
                }

                MLog.i(TAG, "play finish " + soundFile.getPath());
                // If no session holds the player, local output is stopped after a short delay.
                // Otherwise a session took the audio, and the listener is told playback was
                // interrupted.
                if (listenSession == null && speakSession == null) {
                    if (mAudioPlayer != null) {
                        Thread.sleep(30);
                        mAudioPlayer.stopLocal();
                    }
                } else {
                    listener.onInterrupt();
                }
            } catch (Exception e) {
                // Any failure also sets the shared stop flag to true.
                stop = true;
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // This runs on every exit, so onComplete fires even after an interrupt or error.
                // That includes a failed file open, where onStart was never called.
                playingCount.addAndGet(-1);
                listener.onComplete(soundFile.getPath());
            }
        }
    }

    @Override
    public void releaseSession(IPocSession session) {
        if (session == null) {
            return;
        }

        // The session is detached from its listening and speaking roles first, so the player and
        // recorder no longer point to it before it leaves the maps.
        if (listenSession == session) {
            setListener(null);
        }

        if (speakSession == session) {
            setSpeaker(null);
        }

        MLog.d(TAG, "releaseSession " + session);
        // Sessions of subclasses such as NsqOne2OneSession are removed from both maps as well.
        if (session instanceof NsqSession) {
            NsqSession s = (NsqSession) session;
            if (mMainSession == s) {
                mMainSession = null;
            }
            // A null topic is skipped because ConcurrentHashMap rejects null keys.
            if (s.getTopic() != null) {
                if (mTopicMap.get(s.getTopic()) != null) {
                    mTopicMap.remove(s.getTopic());
                }
            }

            mIdMap.remove(s.getId());
        }

    }

    @Override
    public void setListener(NsqSession session) {
        MLog.d(TAG, "setListener session " + session);
        // Passing null detaches the current listener without assigning a new one.
        if (listenSession != session) {
            if (listenSession != null && listenSession != session) {
                MLog.d(TAG, "setListener old listenSession set to null");
                listenSession.setPlayer(null);
            }

            // A session cannot both listen and speak, so it loses its speaking role.
            // setSpeaker(null) does not call back into this method, so the recursion stops there.
            if (speakSession != null && speakSession == session) {
                setSpeaker(null);
            }

            listenSession = session;

            if (session != null) {
                MLog.d(TAG, "new session set to play");
                // Any local sound playback ends at its next frame once a session receives the
                // player.
                stop = true;
                session.setPlayer(mAudioPlayer);
            }
        }
    }

    @Override
    public NsqSession getListener() {
        return listenSession;
    }

    @Override
    public void setSpeaker(NsqSession session) {
        // The recorder's sender is replaced even when the same session is passed again. Null stops
        // sending to any session.
        mAudioRecorder.setSender(session);
        speakSession = session;
        if (session != null) {
            stop = true;
            // This is the mirror rule of setListener. A new speaker stops listening, and
            // setListener(null) only reaches setSpeaker again for a non-null session, so the calls
            // end.
            if (listenSession == session) {
                setListener(null);
            }
        }
    }

    @Override
    public NsqSession getSpeaker() {
        return speakSession;
    }

    public boolean hasSession(long id) {
        synchronized (mIdMap) {
            return mIdMap.containsKey(id);
        }
    }

    @Override
    public NsqMainSession getMainSession() {
        return mMainSession;
    }

    @Override
    public synchronized NsqMainSession createNsqMainSession() {

        if (mMainSession == null) {
            synchronized (NsqMainSession.class) {
                if (mMainSession == null) {
                    mMainSession = new NsqMainSession(incSessionId++ + NSQ_SESSIONID_START, "", "");
                    mIdMap.put(mMainSession.getId(), mMainSession);
                }
            }
        }

        return mMainSession;
    }

    @Override
    public synchronized NsqSession createNsqSession(String topic, String displayName) {
        // An existing session for the topic is returned unchanged, and displayName is then
        // ignored.
        NsqSession session = mTopicMap.get(topic);
        if (session == null) {
            session = new NsqSession(incSessionId++ + NSQ_SESSIONID_START, topic, displayName);
            MLog.i(TAG, "create new Session topic = " + topic + ", session = " + session);
            mTopicMap.put(topic, session);
            mIdMap.put(session.getId(), session);
        }

        MLog.i(TAG, "createNsqSession:" + session);
        return session;
    }

    public synchronized NsqOne2OneSession createOne2OneSession(long id, String topic, String displayName) {
        // The caller supplies the id, so the counter is not used. Any session already stored under
        // this topic or id is replaced in the maps without being released.
        NsqOne2OneSession session = new NsqOne2OneSession(id, topic, displayName);
        MLog.i(TAG, "createOne2OneSession: create is finish");

        mTopicMap.put(topic, session);
        mIdMap.put(session.getId(), session);

        return session;
    }

    public IPocSession getPocSession(String realId) {
        synchronized (mIdMap) {
            for (IPocSession session : mIdMap.values()) {
                if (session.getPocIdentity() == null) {
                    continue;
                }
                // Matching ignores case, and the first match in map iteration order is returned.
                // Sessions without an identity are skipped.
                if (session.getPocIdentity().equalsIgnoreCase(realId)) {
                    return session;
                }
            }
        }

        return null;
    }

    public int getSessionSize() {
        synchronized (mIdMap) {
            return mIdMap.size();
        }
    }

    @Override
    public List<IPocSession> getInCallSessions() {
        // Returns a new list, so callers may change it without affecting the maps.
        synchronized (mIdMap) {
            List<IPocSession> calls = new ArrayList<IPocSession>();
            Iterator<Map.Entry<Long, NsqSession>> it = mIdMap.entrySet().iterator();
            Map.Entry<Long, NsqSession> pairs = null;
            while (it.hasNext()) {
                pairs = it.next();
                IPocSession session = pairs.getValue();
                if (session.getPocInviteState() == PocInviteState.INCALL) {
                    calls.add(session);
                }
            }

            return calls;
        }
    }

    @Override
    public List<IPocSession> getPocSessionList(String identity, PocSessionType type) {
        List<IPocSession> calls = new ArrayList<IPocSession>();
        synchronized (mIdMap) {
            Iterator<Map.Entry<Long, NsqSession>> it = mIdMap.entrySet().iterator();
            Map.Entry<Long, NsqSession> pairs = null;
            while (it.hasNext()) {
                pairs = it.next();
                IPocSession session = pairs.getValue();
                if (session.getPocIdentity() == null) {
                    continue;
                }

                // Unlike getPocSession(String), identity matching here is case-sensitive, and the
                // session type must also match.
                if ((session.getPocIdentity().equals(identity)) &&
                        session.getSessionType() == type) {
                    calls.add(session);
                }
            }
        }

        return calls;
    }

    @Override
    public IPocSession getPocSession(String id, PocSessionType type) {
        synchronized (mIdMap) {
            for (IPocSession session : mIdMap.values()) {
                if (session.getPocIdentity() == null) {
                    continue;
                }

                // The first session with exactly this identity and type is returned; null if none.
                if ((session.getPocIdentity().equals(id)) &&
                        session.getSessionType() == type) {
                    return session;
                }
            }
        }

        return null;
    }

    @Override
    public IPocSession getSession(long id) {
        synchronized (mIdMap) {
            return mIdMap.containsKey(id) ? mIdMap.get(id) : null;
        }
    }

    @Override
    public boolean requestTalk(long id, int priority) {
        // An unknown id gives false; otherwise the session's own result is returned.
        NsqSession session = mIdMap.get(id);
        if (session == null) {
            return false;
        }

        return session.requestTalk(1);

    }

    @Override
    public boolean releaseTalk(long id) {
        NsqSession session = mIdMap.get(id);
        if (session == null) {
            return false;
        }
        return session.releaseTalk();
    }

    @Override
    public void updateEqualizer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.initEqualize();
        }
    }

    @Override
    public boolean updateDenoise() {
        if (mAudioManager == null) {
            return false;
        } else {
            MLog.d(TAG, "mAudioManager.updateDenoise");
            return mAudioManager.updateDenoise();
        }
    }

    @Override
    public void updateAudioType() {
        if (mAudioPlayer != null) {
            mAudioPlayer.routingChange();
        }
    }

    @Override
    public boolean isPlayLocal() {
        return playingCount.get() > 0;
    }

    @Override
    public void stopPlayLocalSound() {
        MLog.i(TAG, "stopLocal");
        // This only sets the flag, so the playing thread stops before its next frame, up to about
        // one 60 ms pause later.
        stop = true;
    }

    @Override
    public int getSize() {
        synchronized (mIdMap) {
            return mIdMap.size();
        }
    }

    @Override
    public List<IPocSession> getAllSessions() {
        synchronized (mIdMap) {
            List<IPocSession> list = new ArrayList<IPocSession>();
            list.addAll(mIdMap.values());

            MLog.i(TAG, "getAllSessions:list.size==" + list.size());

            return list;
        }
    }

    @Override
    public void shutdown() {
        // The listener's player is detached before the sessions are released, and the recorder's
        // sender is cleared last.
        if (listenSession != null) {
            listenSession.setPlayer(null);
        }
        releaseAllSessions();
        mAudioRecorder.setSender(null);
    }

    public byte[] getVisualizerBytes() {
        MLog.i("getVisualizerBytes", "NgnPocSession getVisualizerBytes state =" + mPocTbcpState);
        if (mAudioPlayer == null) {
            return null;
        }

        return mAudioPlayer.getVisualizerBytes();
    }

    @Override
    public void setPocSessionType(PocSessionType sessionType) {
        mPocSessionType = sessionType;
    }

    @Override
    public PocSessionType getPocSessionType() {
        return mPocSessionType;
    }

    private SessionMqttManager sessionMqttManager;

    @Override
    public void onTalkEvent(SGMQTTContent mqtt) {
        String subType = mqtt.getSubType();
        // The adhocTrigger body carries CallerUserID, GroupID and a comma-separated CalleeUserID.
        // A missing key throws JSONException, so nothing is created or broadcast.
        if ("adhocTrigger".equals(subType)) {
            //ad hoc组呼被触发
            try {
                JSONObject body = mqtt.getData();
                String calleeList = body.getString("CalleeUserID");
                String callerId = body.getString("CallerUserID");
                String groupId = body.getString("GroupID");
                // "{ "CallerUserID": . "GroupID": ... "CalleeUserID": "UserID_Callee_1,UserID_Callee_2,...",... }
                NsqSession session = createNsqSession(groupId,
                        Configuration.getInstance().getUserID() + "");

                session.setCallerUserId(callerId);
                session.setAdHocGroupId(groupId);
                // Copied into an ArrayList because Arrays.asList is fixed-size. For example,
                // "u1,u2" gives [u1, u2].
                session.setAdHocList(new ArrayList<>(Arrays.asList(calleeList.split(","))));
                session.setSessionType(PocSessionType.adhoc);
                session.connectToNsqd(Configuration.getInstance().getSipHost(),
                        Configuration.getInstance().getSipPort());
                // The session is marked INCALL and attached before INVITED is broadcast, so
                // receivers see it already in a call.
                session.mState = PocInviteState.INCALL;
                session.attach(Configuration.getInstance());

                broadcastInvitedEvent(new NgnPoCEventArgs(session.getId(),
                        NgnPocSessionEventTypes.INVITED, ""));
                MLog.i(TAG, "callee send an broadcast to start InCallActivity");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("adhocExit".equals(subType)) {
            JSONObject body = mqtt.getData();
            try {
                String groupId = body.getString("GroupID");
                notifyAdHocSessionDisconnected(groupId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 播放本地某个语音文件
     *
     * @param soundFile 本地语音文件
     * @param listener  本地语音播放时的状态监听
     * @return 是否可以播放
     * 0：success
     * -1：invalid parameter
     * -2：file not exist
     * -3：have session
     */
    @Override
    public int playLocalSound(String soundFile, OnLocalSoundListener listener) {
        MLog.i(TAG, "togglePlayLocalSound " + soundFile);
        if (TextUtils.isEmpty(soundFile)) {
            return -1;
        }

        // Playback is refused while a listening session exists; a speaking session does not block
        // it.
        if (listenSession == null) {
            // Setting stop and swapping currentPlayThread makes any earlier PlayThread exit at its
            // next check.
            stop = true;
            File file = new File(soundFile);
            if (!file.exists()) {
                return -2;
            }

            this.listener = listener;
            PlayThread playThread = new PlayThread(listener, file);
            currentPlayThread = playThread;
            playThread.start();

            return 0;
        }

        return -3;
    }

    // notifyAdHocSessionDisconnected
    private void notifyAdHocSessionDisconnected(String groupId) {
        String userName = NgnUriUtils.getUserName(groupId);
        NsqSession session = mTopicMap.get(userName);

        // An unknown group changes nothing. A known session is shut down, marked TERMINATED and
        // announced with SESSIONOUT, but it stays in both maps.
        if (session != null) {
            session.shutdown();
            session.mState = PocInviteState.TERMINATED;
            MLog.i(TAG, "notifyAdHocSessionDisconnected = " + session.getId() + ", adHocGroupId == " + groupId);
            broadcastPoCEvent(new NgnPoCEventArgs(session.getId(), NgnPocSessionEventTypes.SESSIONOUT, null));
        }
    }

    private void broadcastInvitedEvent(NgnPoCEventArgs eventArgs) {
        // Both broadcast helpers use the same action and extra key; broadcastPoCEvent also adds
        // sipCode 0.
        Intent intent = new Intent("NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG");
        intent.putExtra("EXTRA_NgnEventArgs", eventArgs);

        Context context = NgnEngine.getInstance().getContext();
        context.sendBroadcast(intent);
    }

    private void broadcastPoCEvent(NgnPoCEventArgs eventArgs) {
        Intent intent = new Intent("NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG");
        intent.putExtra("EXTRA_NgnEventArgs", eventArgs);
        intent.putExtra("sipCode", 0);

        Context context = NgnEngine.getInstance().getContext();
        context.sendBroadcast(intent);
    }
}
