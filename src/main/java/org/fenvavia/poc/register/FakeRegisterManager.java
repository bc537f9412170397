/*
 * Implements the registration service with no server exchange. register reports REGISTERING, sets
 * up and arms the heartbeat timer, then reports REGISTERED. unRegister reports UNREGISTERING and
 * posts a message that reports UNREGISTERED a second later. fireEvent maps each state onto the
 * engine's core state and notifies the observer list, which is guarded by its own lock.
 * getInstance makes the shared instance and starts a looper thread whose Handler runs the delayed
 * events; register and unRegister call mHandle, so that thread must exist first. checkOnline,
 * throttled to once per 20 s, refreshes sessions and groups when online or registers again when
 * offline.
 */
package org.fenvavia.poc.register;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.logger.MLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.poc.call.PocCallManager;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.heartbeat.PocHeartBeat;
import org.fenvavia.poc.talk.PocTalkManager;

public class FakeRegisterManager implements IPocRegisterService {

    private static final String TAG = "FakeRegisterManager";

    /**
     * Message codes handled by the Handler built in startHandler.
     */
    private static final int EVENT_REGISTER = 1001;
    private static final int EVENT_UN_REGISTER = 1002;

    private INgnSipService sipService;
    /**
     * Starts as INIT; register, unRegister and the handler change it.
     */
    private RegState regState = RegState.INIT;
    private static FakeRegisterManager sInstance;
    private List<PocRegisterObserver> mObservers = new ArrayList<>();

    private String mRegisterCallId = "";

    private long mCheckOnlineTime = 0;  // 上次检查在线状态的时间

    /**
     * Assigned on the handler thread; startHandler waits on a latch so getInstance returns only
     * after it is set.
     */
    private Handler mHandle = null;

    /**
     * REGISTERING and INIT leave the core state as it is. Observers are called on the caller's
     * thread while the list lock is held.
     */
    private void fireEvent(RegState state, int statusCode) {
        MLog.d(TAG, "fireEvent " + state);

        if (RegState.UNREGISTERED.equals(state)) {
            NgnEngine.getInstance().setPocCoreState(PocCoreState.OFFLINE);
        } else if (RegState.REGISTERED.equals(state)) {
            MLog.i(TAG, "REGISTERED: ");
            NgnEngine.getInstance().setPocCoreState(PocCoreState.ONLINE);
        } else if (RegState.UNREGISTERING.equals(state)) {
            MLog.i(TAG, "UNREGISTERING: ");
            NgnEngine.getInstance().setPocCoreState(PocCoreState.UNREGISTERING);
        }

        // The same lock guards registerObserver and unRegisterObserver, so the list is not changed
        // by another thread during this loop.
        synchronized (mObservers) {
            //通知所有的注册观察者
            for (int i = 0; i < mObservers.size(); i++) {
                MLog.i(TAG, "fireEvent: mObservers.get(i) = " + mObservers.get(i));
                mObservers.get(i).notifyRegistrationState(state, statusCode);
            }
        }
    }

    /**
     * Creating the singleton also starts the handler thread and waits until mHandle is assigned
     * on that thread.
     */
    public static synchronized FakeRegisterManager getInstance() {
        if (sInstance == null) {
            sInstance = new FakeRegisterManager();
            sInstance.startHandler();
        }
        return sInstance;
    }

    @Override
    public void checkOnline() {
        long checkOnlineTimerValue = System.currentTimeMillis();
        // The first call always proceeds. After a check at T, a call at T + 15000 returns, while
        // one at T + 20001 proceeds.
        boolean isCanCheckOnline = mCheckOnlineTime == 0 || checkOnlineTimerValue - mCheckOnlineTime > 20000;
        if (!isCanCheckOnline) {
            return;
        }
        // The timestamp is stored before the work, so every check that gets past the throttle
        // counts, whatever its outcome.
        mCheckOnlineTime = checkOnlineTimerValue;
        if (NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {
            MLog.i(TAG, "checkOnline: is online");
            // The casts require the engine's talk and call services to be PocTalkManager and
            // PocCallManager; any other class throws ClassCastException here.
            PocTalkManager ptt = (PocTalkManager) NgnEngine.getInstance().getTalkService();
            if (ptt != null) {
                ptt.checkSessionsTbcp();   //会话正在做什么，对不对
            }
            PocCallManager manager = (PocCallManager) NgnEngine.getInstance().getCallService();
            if (manager != null) {
                manager.attachDefaultGroups();
            }
        } else {
            // isKeepOnline is false after unRegister, so an unregistered client is not registered
            // again here.
            if (PocNetworkService.isNetowkrAvailable() && isKeepOnline()) {
                register();
            }
        }
    }

    @Override
    public RegState getRegState() {
        return regState;
    }

    @Override
    public String getRegisterCallId() {
        return mRegisterCallId;
    }

    @Override
    public boolean isKeepOnline() {
        // True for REGISTERED and REGISTERING; false for INIT, UNREGISTERING and UNREGISTERED.
        return regState == RegState.REGISTERED || regState == RegState.REGISTERING;
    }


    @Override
    public boolean register() {
        MLog.d(TAG, "register ");
        // Observers see REGISTERING and then REGISTERED within this one call.
        regState = RegState.REGISTERING;
        fireEvent(regState, 0);

        // Dropping pending messages cancels a delayed unregister, so a register within 1 s of
        // unRegister is not overwritten with UNREGISTERED.
        mHandle.removeMessages(EVENT_UN_REGISTER);
        mHandle.removeMessages(EVENT_REGISTER);

        int heartbeatInterval = Configuration.getInstance().getHBInterval(); //小于0则使用自动定时
        if (heartbeatInterval < 0) {
            PocHeartBeat.enableAutoTimer(true);
        } else {
            // The value is stored before switching modes, so the applyHBTimer inside
            // enableAutoTimer(false) uses it.
            PocHeartBeat.setHBTimer(heartbeatInterval);
            PocHeartBeat.enableAutoTimer(false);
        }

        // This runs before REGISTERED is fired. Unless the core state was already ONLINE,
        // calcTimer gives the offline 90 s here, and the online interval is applied when the next
        // alarm re-arms.
        PocHeartBeat.applyHBTimer();


        //注册成功
        regState = RegState.REGISTERED;
        fireEvent(regState, 0);
        return true;
    }

    @Override
    public void registerObserver(PocRegisterObserver observer) {
        synchronized (mObservers) {
            // Duplicates, judged by equals, are ignored.
            if (!mObservers.contains(observer)) {
                MLog.i(TAG, "registeObserver add new observer:" + observer);
                mObservers.add(observer);
            }
        }
    }

    @Override
    public void setAuthToken(String authToken, String salt) {
        Configuration.getInstance().setRegisterToken(authToken);
        Configuration.getInstance().setRegisterSecret(salt);
    }

    @Override
    public void setRegisterCallId(String callId) {
        mRegisterCallId = callId;
    }

    @Override
    public boolean start() {
        return false;
    }

    /**
     * Looper.prepare must come before new Handler() so the handler binds to this thread's looper.
     * The latch keeps the caller waiting until mHandle is assigned; if the wait is interrupted,
     * the interrupt flag is restored and the method returns, possibly before mHandle is set.
     */
    public void startHandler() {
        final CountDownLatch handlerReady = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mHandle = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Does the same heartbeat setup and REGISTERED notification as
                            // register, but on the handler thread.
                            case EVENT_REGISTER: {
                                MLog.i(TAG, "EVENT_REGISTER");
                                int heartbeatInterval = Configuration.getInstance().getHBInterval(); //小于0则使用自动定时
                                if (heartbeatInterval < 0) {
                                    PocHeartBeat.enableAutoTimer(true);
                                } else {
                                    PocHeartBeat.setHBTimer(heartbeatInterval);
                                    PocHeartBeat.enableAutoTimer(false);
                                }

                                PocHeartBeat.applyHBTimer();


                                //注册成功
                                regState = RegState.REGISTERED;
                                fireEvent(regState, 0);

                            }
                            break;
                            // Completes an unregister one second after unRegister posted it.
                            case EVENT_UN_REGISTER: {
                                MLog.i(TAG, "EVENT_UN_REGISTER");
                                regState = RegState.UNREGISTERED;
                                fireEvent(regState, 0);
                            }
                            break;
                        }
                    }
                };
                handlerReady.countDown();
                // Blocks this thread for good, handling messages.
                Looper.loop();
            }
        }).start();
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public boolean unRegister() {
        MLog.d(TAG, "unRegister ");
        regState = RegState.UNREGISTERING;
        fireEvent(regState, 0);

        mHandle.removeMessages(EVENT_UN_REGISTER);
        mHandle.removeMessages(EVENT_REGISTER);

        // E.g. unRegister at T gives UNREGISTERED at about T + 1000 on the handler thread, unless
        // register runs first and removes the message.
        mHandle.sendEmptyMessageDelayed(EVENT_UN_REGISTER, 1000);
        return true;
    }

    @Override
    public void unRegisterObserver(PocRegisterObserver observer) {
        MLog.i(TAG, "unRegisteObserver:" + observer);
        synchronized (mObservers) {
            // Removal matches by equals; an observer not in the list is ignored.
            if (mObservers.contains(observer)) {
                MLog.i(TAG, "unRegisteObserver:" + observer);
                mObservers.remove(observer);
            }
        }
    }
}
