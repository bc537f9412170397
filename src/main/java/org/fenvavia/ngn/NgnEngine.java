/*
 * Process-wide engine that lazily creates the PoC client services, owns them, and starts and stops
 * them in a fixed order. Loading the class loads the tinyWRAP native library and registers the
 * audio proxy plugins before any instance exists. The constructor then reads audio processing
 * settings from the configuration service. The Android Context must be given through setContext
 * before the audio manager lookup or any state broadcast, since both use it. Each core state
 * change is published as a broadcast intent carrying the new PocCoreState.
 */
package org.fenvavia.ngn;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import com.android.logger.MLog;

import org.fenvavia.ngn.media.NgnProxyPluginMgr;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.INgnStorageService;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.services.impl.NgnStorageService;
import org.fenvavia.nsq.NsqSessionMgr;
import org.fenvavia.poc.call.PocCallManager;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.FakeRegisterManager;
import org.fenvavia.poc.register.PocNetworkService;
import org.fenvavia.poc.register.PocRegisterManager;
import org.fenvavia.poc.talk.PocTalkManager;
import org.fenvavia.tinyWRAP.ProxyAudioConsumer;
import org.fenvavia.tinyWRAP.ProxyAudioProducer;
import org.fenvavia.tinyWRAP.SipStack;

/**
 * NgnEngine Singleton class.
 */
public class NgnEngine {

    private static final String TAG = "NgnEngine";

	/**
	 * The single engine, created by the first getInstance call and kept for the life of the
	 * process; hasInstance reports whether it exists without creating it.
	 */
	protected static NgnEngine sInstance;
	/**
	 * Set only through setContext and null until then, yet getAudioManager and
	 * broadcastPoCCoreState both dereference it.
	 */
	private static Context mContext = null;
	/**
	 * Guards initialize2 so the native library load and plugin registration run once per class
	 * loader.
	 */
	private static boolean sInitialized;

	private static AudioManager sAudioManager;
	/**
	 * Action of the broadcast sent on each core state change; receivers read the new state from
	 * the "state" extra.
	 */
	private static final String POC_STATE_INTENT = "POC.CORE.STATE.CHANGED";

	// Services
	protected INgnNetworkService mNetworkService;
	protected INgnSipService mSipService;
	protected INgnConfigurationService mConfigurationService;
	protected INgnStorageService mStorageService;
	protected IPocRegisterService mRegisterService;
	protected IPocCallService mCallService;
	protected IPocTalkService mTalkService;
	protected IPocNsqMainManagerService mNsqMainManagerService;
	// Poc state
	protected PocCoreState mPocState = PocCoreState.NONE;
	protected boolean isNoui=false;
	protected boolean mIsAutoRigistered=true;
	protected boolean mIsValidPocUser=false;
	protected boolean mStarted;

	protected final Vibrator mVibrator;
	
	
//	Debug level
	private static final int DEBUG_LEVEL_NONE = 0;
	private static final int DEBUG_LEVEL_FATAL = 1;
	private static final int DEBUG_LEVEL_ERROR = 2;
	private static final int DEBUG_LEVEL_WARN = 4;
	private static final int DEBUG_LEVEL_INFO = 8;
	private static final int DEBUG_LEVEL_POC = 16;

	protected NgnEngine() {
		
		
		// Creates the configuration service first so the audio settings below can be read; start()
		// reuses this same instance.
		final INgnConfigurationService configurationService = getConfigurationService();

		 //Vibrator
        this.mVibrator = null;

        // tinyWRAP
		SipStack.initialize();
		

		// Defaults apply when a key is absent: AEC off, adaptive echo tail on, VAD off, noise
		// reduction on, echo tail 200. The values are only logged here.
		boolean bAEC = configurationService.getBoolean("GENERAL_AEC.NgnConfigurationEntry",
				false);
		boolean bAEC_USE_ADAPTIVE_TAIL = configurationService.getBoolean("GENERAL_USE_ECHO_TAIL_ADAPTIVE.NgnConfigurationEntry",
				true);

		boolean bVAD = configurationService.getBoolean("GENERAL_VAD.NgnConfigurationEntry",
				false);
		boolean bNS = configurationService.getBoolean("GENERAL_NR.NgnConfigurationEntry",
				true);
		final int echoTail = configurationService.getInt("GENERAL_ECHO_TAIL.NgnConfigurationEntry",
				200);

		MLog.d(TAG, "Configure AEC["+bAEC+"/"+echoTail+"] AEC_TAIL_ADAPT["+bAEC_USE_ADAPTIVE_TAIL+"] NoiseSuppression["+bNS+"], Voice activity detection[" + bVAD + "]");

		// Immediate plugins initialization
		NgnProxyPluginMgr.Initialize();
	}

	// Broadcast the current PoC core state
	private void broadcastPoCCoreState(PocCoreState state) {
		// The enum goes in as a Serializable extra under "state"; mContext must already be set or
		// this throws NullPointerException.
		final Intent intent = new Intent(POC_STATE_INTENT);
		intent.putExtra("state", state);
		mContext.sendBroadcast(intent);
	}

	public static AudioManager getAudioManager() {
		// Cached after the first lookup; it needs setContext to have run first, because getContext
		// returns null before that.
		if (sAudioManager == null) {
			sAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		}
		return sAudioManager;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * The first call runs the constructor, which reads configuration; every later call returns
	 * that same instance.
	 */
	public static synchronized NgnEngine getInstance() {
		if (NgnEngine.sInstance == null) {
			synchronized (NgnEngine.class) {
				if (NgnEngine.sInstance == null) {
					NgnEngine.sInstance = new NgnEngine();
				}
			}
		}
		return NgnEngine.sInstance;
	}

	public static synchronized boolean hasInstance() {
		return NgnEngine.sInstance != null;
	}


	private static void initialize2() {
		if (!NgnEngine.sInitialized) {
			System.loadLibrary("tinyWRAP");
			ProxyAudioProducer.registerPlugin();
			ProxyAudioConsumer.registerPlugin();
			SipStack.initialize();
			NgnEngine.sInitialized = true;
		}
	}
	
	static{
		// Runs when the class loads, so tinyWRAP and the proxy audio plugins are ready before the
		// constructor calls into SipStack.
		initialize2();
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	public IPocCallService getCallService() {
		if (mCallService == null) {
			mCallService = PocCallManager.getInstance();
		}
		return mCallService;
	}

	public INgnConfigurationService getConfigurationService() {
		if (mConfigurationService == null) {
			mConfigurationService = new NgnConfigurationService();
		}
		return mConfigurationService;
	}

	public String getMyUsername() {
		return Configuration.getInstance().getUserName();
	}

	public INgnNetworkService getNetworkService() {
		if (mNetworkService == null) {
			mNetworkService = new PocNetworkService();
		}
		return mNetworkService;
	}

	public PocCoreState getPocCoreState() {
		return mPocState;
	}

	/**
	 * Set lazily to the FakeRegisterManager singleton; the inner block locks on
	 * PocRegisterManager.class while the method also holds the engine's monitor.
	 */
	public synchronized IPocRegisterService getRegisterService() {

		if (mRegisterService == null) {

			synchronized (PocRegisterManager.class) {
				if (mRegisterService == null) {
					mRegisterService = FakeRegisterManager.getInstance();
				}

			}

		}
		return mRegisterService;
	}

	public INgnSipService getSipService() {
		if (mSipService == null) {
			mSipService = new NgnSipService();
		}
		return mSipService;
	}

	public INgnStorageService getStorageService() {
		if (mStorageService == null) {
			mStorageService = new NgnStorageService();
		}
		return mStorageService;
	}

	public IPocTalkService getTalkService() {
		if (mTalkService == null) {
			mTalkService = PocTalkManager.getInstance();
		}
		return mTalkService;
	}

	public IPocNsqMainManagerService getmNsqMainManagerService() {
		if (mNsqMainManagerService == null) {
			mNsqMainManagerService = NsqSessionMgr.getInstance();
		}
		return mNsqMainManagerService;
	}

	public boolean isNoui() {
		return isNoui;
	}

	public synchronized boolean isStarted() {
		return mStarted;
	}

	public void setIsNoui(boolean isNoui) {
		this.isNoui = isNoui;
	}

	public void setPocCoreState(PocCoreState state) {
		MLog.i(TAG, "setPocCoreState : " + state);
		// Broadcasts only on a real change: setting ONLINE twice logs twice but sends one intent.
		if (mPocState != state) {
			mPocState = state;
			broadcastPoCCoreState(state);
		}
	}

	public synchronized boolean start() {
		if(mStarted){
			return true;
		}
		boolean success = true;

		// The non-short-circuit &= calls start on every service even after an earlier one returns
		// false; the order is configuration, storage, network, register, call, talk, NSQ.
		success &= this.getConfigurationService().start();
		success &= this.getStorageService().start();
		success &= this.getNetworkService().start();
		success &= this.getRegisterService().start();
		success &= this.getCallService().start();
		success &= this.getTalkService().start();
		success &= this.getmNsqMainManagerService().start();
		
		if (!success) {
			MLog.e(TAG, "Failed to start services");
		}
		
		// Set even when a service failed, so a later start() returns true at once without
		// retrying.
		mStarted = true;
		return success;
	}

	public synchronized boolean stop() {
		if(!mStarted){
			return true;
		}
		
		boolean success = true;
		// Stops in the same order as start, and every service is called whatever the earlier
		// results.
		success &= this.getConfigurationService().stop();
		success &= this.getStorageService().stop();
		success &= this.getNetworkService().stop();
		success &= this.getRegisterService().stop();
		success &= this.getCallService().stop();
		success &= this.getTalkService().stop();
		success &= this.getmNsqMainManagerService().stop();

		if (!success) {
			MLog.e(TAG, "Failed to stop services");
		}
		
		mStarted = false;
		// Failures reach only the log; callers get true either way.
		return true;
	}
}
