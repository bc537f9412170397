/*
 * Coordinates registration and unregistration of the POC client through an NSQ main session, doing
 * the session work on a dedicated looper thread. register and unRegister set currAction and post a
 * request message plus a delayed timeout to that thread's handler. The handler creates a fresh
 * main session and sends the request. The result arrives as a registration-changed broadcast,
 * handled by the receiver from startReceiver: it clears the pending action and timeouts, updates
 * mRegState and the engine core state, notifies observers, and on success starts the registration
 * timer and heartbeat. If no result arrives within 20 s for register or 10 s for unregister, the
 * timeout resets the state to UNREGISTERED.
 */
package org.fenvavia.poc.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.logger.MLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.nsq.NsqMainSession;
import org.fenvavia.poc.call.PocCallManager;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.heartbeat.PocHeartBeat;
import org.fenvavia.poc.talk.PocTalkManager;
import org.fenvavia.utils.utils;

public class PocRegisterManager implements IPocRegisterService {
	private static final String TAG = "PocRegisterManager";
	
	/**
	 * Handler message codes; EVENT_REGISTER and EVENT_UN_REGISTER also serve as currAction values,
	 * where 0 means nothing is pending.
	 */
	private static final int EVENT_REGISTER = 1001;
	private static final int EVENT_UN_REGISTER = 1002;
	private static final int EVENT_RE_REGISTER = 1003;
	private static final int EVENT_REGISTER_TIMEOUT = 1005;
	private static final int EVENT_UNREGISTER_TIMEOUT = 1006;
    private static final int EVENT_CHECK_ONLINE = 1007;

    /**
     * Delays for the timeout messages: 20 000 ms after a register request, 10 000 ms after an
     * unregister request.
     */
    private final int REGISTER_TIMEOUT_MS = 20 * 1000;
    private final int UNREGISTER_TIMEOUT_MS = 10 * 1000;

	private List<PocRegisterObserver> mObservers = new ArrayList<PocRegisterObserver>();
	private final INgnNetworkService mNetworkService;
	private static PocRegisterManager sInstance;

	private BroadcastReceiver mSipBroadCastRecv = null;
	
	private int mTryCount = 0;
	private int mRegisterTime = 0;
	private int RETRY_MAX_TIMES = 1;
	private int REGISTER_MAX_TIMES = 2;
	
	/**
	 * Gate for register and unRegister: set when a request is posted, cleared to 0 by the result
	 * broadcast or by a timeout.
	 */
	private int currAction = 0;
	private RegState mRegState = RegState.INIT;
	
	/**
	 * Set on the first REGISTRATION_OK and never cleared in this class; isKeepOnline combines it
	 * with mIsUserLogin.
	 */
	private boolean mIsEverOnline = false;
	private String mRegisterCallId = "";
	private boolean mIsUserLogin = false;
    private NgnRegistrationEventTypes mLastEvent = null;
    private boolean mIsWaitingStackStopped = false;

    /**
     * Time of the last accepted checkOnline call, in milliseconds; 0 means none yet.
     */
    private long mCheckOnlineTime = 0L;

	/**
	 * Fetched once, when the singleton is built, so the engine must already provide this service
	 * when getInstance first runs.
	 */
	private IPocNsqMainManagerService mIpocNsqMainMangerService=NgnEngine.getInstance().getmNsqMainManagerService();

	private PocRegisterManager() {
		mNetworkService = NgnEngine.getInstance().getNetworkService();
	}

	/**
	 * Only UNREGISTERED and REGISTERED change the engine core state, to OFFLINE and ONLINE.
	 * Observers are called synchronously, under the list lock, on whichever thread fires the
	 * event: the caller's thread, the receiver's thread or the handler thread.
	 */
	private void fireEvent(RegState state, int errorCode)
	{
		
		MLog.d(TAG, "fireEvent " + state);
		if (RegState.UNREGISTERED.equals(state)) {
			NgnEngine.getInstance().setPocCoreState(PocCoreState.OFFLINE);
		} else if (RegState.REGISTERED.equals(state)) {
			MLog.i(TAG, "fireEvent: ");
			NgnEngine.getInstance().setPocCoreState(PocCoreState.ONLINE);
		}
		        
		synchronized (mObservers) {
			for(int index = 0; index < mObservers.size(); index++) {
				
		        MLog.i(TAG, "fireEvent: mObservers.get(i) = " + mObservers.get(index));
				mObservers.get(index).notifyRegistrationState(state, errorCode);
			}
		}
	}

	/**
	 * Synchronized so that only one instance and one handler thread are created; startHandler
	 * blocks until the handler exists, so it is ready when this returns.
	 */
	public static synchronized PocRegisterManager getInstance() {
		if(sInstance == null) {
			sInstance = new PocRegisterManager();
			sInstance.startHandler();
		}
		
		return sInstance;
	}

	private void initReceiver() {
		mSipBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only this action is registered in startReceiver; a broadcast without the
				// parcelable extra is ignored.
				if("NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED.SG_SGS".equals(intent.getAction())){
					NgnRegistrationEventArgs args = (NgnRegistrationEventArgs) intent.getParcelableExtra("EXTRA_NgnEventArgs");
					if (args == null) {
						return;
					}
					RegState regState;
					String phrase = args.getPhrase();
					MLog.d(TAG, "receive event:" + args.getEventType() + ","	+ phrase);
					
					switch (args.getEventType()) {
					
						// Clears whichever action was pending. The error code is -1 when the
						// phrase is "Lost Connection" and 0 otherwise, so an empty phrase reports
						// UNREGISTERED with 0.
						case UNREGISTRATION_OK:
	                        MLog.d(TAG, "UNREGISTRATION_OK, currAction is：" + currAction);
	                        currAction = 0;
	                        mHandle.removeMessages(EVENT_UN_REGISTER);
	                        mHandle.removeMessages(EVENT_UNREGISTER_TIMEOUT);
	                        mRegState = RegState.UNREGISTERED;
	                        regState = RegState.UNREGISTERED; 
	                        int errorCode = 0;
	                        
	                        if (TextUtils.isEmpty(phrase))	{
	                            regState = RegState.UNREGISTERED;
	                        } else if ("Lost Connection".equals(phrase))
	                            errorCode = -1;
	                        
	                        fireEvent(regState, errorCode);
	                        // Sessions are released after observers have seen the UNREGISTERED
	                        // event.
	                        mIpocNsqMainMangerService.releaseAllSessions();
	                        MLog.i(TAG, "onReceive: ");
							break;
						case REGISTRATION_OK:
                            // A registration success that arrives while an unregister is pending
                            // is ignored, so it cannot undo that unregister.
                            if (currAction == EVENT_UN_REGISTER) break;
                            mHandle.removeMessages(EVENT_REGISTER_TIMEOUT);
                            mHandle.removeMessages(EVENT_UNREGISTER_TIMEOUT);
                            currAction = 0;
                            mRegState = RegState.REGISTERED;
                            
                            NgnEngine.getInstance().setPocCoreState(PocCoreState.ONLINE);
                            fireEvent(RegState.REGISTERED, 0);
                            mIsEverOnline = true;
                            PocRegistrationUpdater.startRegisterTimer(850);

                            // A negative interval selects the heartbeat auto timer, so -1 enables
                            // auto mode. A value such as 30 sets a fixed timer and disables auto
                            // mode, and either setting is then applied.
                            int hbInterval = Configuration.getInstance().getHBInterval();
                            if (hbInterval < 0) {
                                PocHeartBeat.enableAutoTimer(true);
                            } else {
                                PocHeartBeat.setHBTimer(hbInterval);
                                PocHeartBeat.enableAutoTimer(false);
                            }
                            PocHeartBeat.applyHBTimer();
                        
						default:
							break;
					}				
				}
			}
		};
	}

	@Override
    public void checkOnline() {
        long currTime = System.currentTimeMillis();
        if (mCheckOnlineTime != 0 && (currTime - mCheckOnlineTime <= 20 * 1000)) {
            return;
        }
        
        mCheckOnlineTime = currTime;

        // Online: re-checks the talk sessions and reattaches the default groups. Otherwise it
        // re-registers only when the network is connected and isKeepOnline holds.
        if (NgnEngine.getInstance().getPocCoreState() == PocCoreState.ONLINE) {
            MLog.i(TAG, "checkOnline: is online");

            PocTalkManager talkManager = (PocTalkManager) NgnEngine
                    .getInstance().getTalkService();
            if (talkManager != null) {
                talkManager.checkSessionsTbcp();
            }
            PocCallManager callManager = (PocCallManager) NgnEngine
                    .getInstance().getCallService();
            if (callManager != null) {
                callManager.attachDefaultGroups();
            }
        }else {
        	boolean isEverOnline = isEverOnline();
        	boolean isUserLogin = isUserLogin();
        	
        	MLog.i(TAG, "EVENT_CHECK_ONLINE " 
        			+ " isNetowkrAvailable = " + PocNetworkService.isNetowkrAvailable()
        			+ "  isEverOnline = " + isEverOnline
        			+ "   isUserLogin = " + isUserLogin);
        	
        	if(PocNetworkService.isNetowkrAvailable() && isKeepOnline()) {
        		register();
        	}
        	
        }
        
        
    }

	@Override
	public RegState getRegState() {
		return mRegState;
	}

	@Override
	public String getRegisterCallId() {
		return mRegisterCallId;
	}

    public String getUsername() {
        return Configuration.getInstance().getUserName();
    }

    public boolean isEverOnline() {
        return mIsEverOnline;
    }

	@Override
    public boolean isKeepOnline() {
        // True only after at least one successful registration, and only while the last user
        // action was register rather than unRegister.
        return mIsEverOnline && mIsUserLogin;
    }

    public boolean isUserLogin() {
        return mIsUserLogin;
    }

    @Override
	public boolean register() {
		MLog.i(TAG, "register" + mHandle);
		if (mHandle == null || currAction == EVENT_REGISTER
				|| currAction == EVENT_UN_REGISTER) {
			MLog.i(TAG, "currAction is " + currAction + ", mHandle is "
					+ mHandle);
			// Another register or unregister operation is pending.
			return false;
		}

		mIsUserLogin = true;
		mTryCount = 0;
		mRegisterTime = 1;
		currAction = EVENT_REGISTER;
		mHandle.removeMessages(EVENT_UN_REGISTER);
		mHandle.removeMessages(EVENT_UNREGISTER_TIMEOUT);
		mHandle.removeMessages(EVENT_REGISTER_TIMEOUT);
		mHandle.sendEmptyMessage(EVENT_REGISTER);
		mHandle.sendEmptyMessageDelayed(EVENT_REGISTER_TIMEOUT,
				REGISTER_TIMEOUT_MS);

        MLog.i(TAG, "register: register");
        fireEvent(RegState.REGISTERING, 0);
        // Set explicitly because fireEvent leaves the core state unchanged for REGISTERING.
        NgnEngine.getInstance().setPocCoreState(PocCoreState.REGISTERING);
        return true;
    }
	
	@Override
	public void registerObserver(PocRegisterObserver observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				MLog.i(TAG, "registeObserver add new observer:"	+ observer);
				mObservers.add(observer);
			}
		}
	}

	@Override
	public void setAuthToken(String ProductKey, String AppKey) {
		Configuration.getInstance().setRegisterToken(ProductKey);
		Configuration.getInstance().setRegisterSecret(AppKey);
	}

	@Override
	public void setRegisterCallId(String callId) {
		mRegisterCallId = callId;
	}

	@Override
	public boolean start() {
			startReceiver();
        return true;
	}
	/**
	 * Volatile because it is written on the handler thread and read by callers on other threads.
	 */
	private volatile Handler mHandle = null;
	public void startHandler() {
		// The latch makes the caller wait until the new thread has created its handler. The
		// no-argument Handler constructor binds to that thread's looper, which is prepared just
		// before.
		final CountDownLatch handlerReady = new CountDownLatch(1);
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				mHandle = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {

						case EVENT_REGISTER:
							// Drops a register message once the pending action has changed, for
							// example after unRegister took over.
							if (currAction != EVENT_REGISTER) {
								MLog.e(TAG, "expect EVENT_REGISTER, actual is "	+ currAction);
								break;
							}
							// Existing sessions are released before a new main session registers
							// with the user id, register token and device IMEI; the outcome
							// arrives only through the broadcast receiver.
							mIpocNsqMainMangerService.releaseAllSessions();
							NsqMainSession mNsqMainSession=mIpocNsqMainMangerService.createNsqMainSession();
							Configuration config=Configuration.getInstance();
							MLog.i(TAG, "handleMessage: ");

                            mNsqMainSession.register(config.getUserID(),
                                    config.getRegisterToken(), utils.getDeviceIMEI());
	                        
                            break;
						
						// Both timeouts clear every queued request and timeout, mark the client
						// UNREGISTERED and report error code 1 for a register timeout or 3 for an
						// unregister timeout.
						case EVENT_REGISTER_TIMEOUT:
						case EVENT_UNREGISTER_TIMEOUT: {

							MLog.e(TAG, "Time out is " + msg.what);

							mHandle.removeMessages(EVENT_REGISTER);
							mHandle.removeMessages(EVENT_RE_REGISTER);
							mHandle.removeMessages(EVENT_UN_REGISTER);
							mHandle.removeMessages(EVENT_REGISTER_TIMEOUT);
							mHandle.removeMessages(EVENT_UNREGISTER_TIMEOUT);
							
							mRegState = RegState.UNREGISTERED;
                            fireEvent(RegState.UNREGISTERED,
                                    msg.what == EVENT_REGISTER_TIMEOUT ? 1 : 3);
							
                            currAction = 0;
						}
							break;
						// Unregistering also replaces all sessions with a fresh main session and
						// sends the unregister request on it.
						case EVENT_UN_REGISTER:
							MLog.i(TAG, "EVENT_UN_REGISTER");
							if(mIpocNsqMainMangerService != null){
								mIpocNsqMainMangerService.releaseAllSessions();
								mNsqMainSession=mIpocNsqMainMangerService.createNsqMainSession();
								mNsqMainSession.unRegister();
							}
							break;
						default:
							break;
						}
					}
				};
				handlerReady.countDown();
				Looper.loop();
			}
		}).start();
		// If the wait is interrupted, the flag is restored and mHandle may still be null, so
		// register and unRegister then return false.
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
    public void startReceiver() {
        // Created lazily; after stopReceiver sets it to null, a later start builds a new receiver.
        if (mSipBroadCastRecv == null)
            initReceiver();
        
        MLog.i(TAG, "registerSipRegistraionReciver");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED.SG_SGS");       
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            NgnEngine.getInstance().getContext().registerReceiver(mSipBroadCastRecv, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            NgnEngine.getInstance().getContext().registerReceiver(mSipBroadCastRecv, intentFilter);
        }
    }

	@Override
	public boolean stop() {
        // The handler thread keeps running after stop; only the receiver, the observers and the
        // registration timer are dropped.
        stopReceiver();
		PocRegistrationUpdater.stopRegisterTimer();
        return true;
	}
    public void stopReceiver() {
        MLog.i(TAG, "unRegisterSipRegistraionReciver mSipBroadCastRecv=" + mSipBroadCastRecv);
        
        // Observers are cleared only when a receiver was registered, so calling stop twice does
        // nothing the second time.
        if (mSipBroadCastRecv != null) {
            NgnEngine.getInstance().getContext().unregisterReceiver(mSipBroadCastRecv);
            mSipBroadCastRecv = null;
            
            synchronized (mObservers) {
                if (mObservers != null) {
                    mObservers.clear();
                }
            }
        }
    }


	@Override
    public boolean unRegister() {
        // The default form also cancels a register that is still pending.
        return unRegister(true);
    }

    /**
     * Returns false while the handler is missing or an unregister is pending. The login flag is
     * cleared before any other check, so isKeepOnline turns false even when a pending register is
     * kept. When idle, it posts the request with a 10 s timeout and fires UNREGISTERING. When a
     * register is pending and cancelPendingRegister is true, it drops the register messages and
     * posts the unregister without firing UNREGISTERING.
     */
    public boolean unRegister(final boolean cancelPendingRegister) {
        MLog.i(TAG, "unRegister" + "  is done" + currAction);
        if (mHandle == null || currAction == EVENT_UN_REGISTER) {
            return false;
        }

        mIsUserLogin = false;

		if (currAction != EVENT_REGISTER) {
		    currAction = EVENT_UN_REGISTER;
		    mHandle.sendEmptyMessage(EVENT_UN_REGISTER);
            mHandle.sendEmptyMessageDelayed(EVENT_UNREGISTER_TIMEOUT, UNREGISTER_TIMEOUT_MS);
            fireEvent(RegState.UNREGISTERING, 0);
            MLog.i(TAG, "unRegister:  is finish unregister");
        } else {
            if (!cancelPendingRegister) return false;

		    currAction = EVENT_UN_REGISTER;
		    mHandle.removeMessages(EVENT_REGISTER);
		    mHandle.removeMessages(EVENT_REGISTER_TIMEOUT);
		    mHandle.sendEmptyMessage(EVENT_UN_REGISTER);
            mHandle.sendEmptyMessageDelayed(EVENT_UNREGISTER_TIMEOUT, UNREGISTER_TIMEOUT_MS);
		}
        return true;
    }

	@Override
	public void unRegisterObserver(PocRegisterObserver observer) {
                 synchronized (mObservers) {
			if (mObservers.contains(observer)) {
				MLog.i(TAG, "unRegisteObserver:" + observer);
				mObservers.remove(observer);
			}
		}
	}
}
