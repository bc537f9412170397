/*
 * Keeps the speakerphone in line with a stored "sound_channel" setting and with phone calls. The
 * setting lives in the engine's configuration service, default 1. Applying it turns the speaker on
 * for 1 and off for 2 or 3, but only while no phone call is active. After startCallStateListening,
 * a ringing or answered call turns the speaker off, releases granted talk and stops listening. The
 * return to idle turns the speaker back on and has the talk service recompute listening.
 */
package com.android.shuguotalk.manager;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.logger.MLog;
import com.android.shuguotalk.TalkApplication;

import java.util.HashMap;

import org.fenvavia.ngn.NgnEngine;

public class PocSoundManager {

	private static String TAG = "PocTalkSoundManager";

	private static PocSoundManager instance = null;

	private static AudioManager audioManager = null;

	private static TelephonyManager telephonyManager = null;

	private Context context = null;
	private HashMap<Long, Object> extras = new HashMap<Long, Object>();

	private PocSoundManager() {
		this.context = TalkApplication.getContext();

		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Applies the stored mode once, so the first getInstance sets the speaker to match it.
		setSoundChannel(getSoundChannel());
	}

	public static PocSoundManager getInstance() {
		if (instance == null) {
			instance = new PocSoundManager();
		}

		return instance;
	}

	public static int getSoundChannel() {
		return NgnEngine.getInstance().getConfigurationService()
				.getInt("sound_channel", 1);
	}

	/**
	 * The mode is saved even during a call, but the speaker changes only while the call state is
	 * idle. Values other than 1, 2 or 3 are saved and change nothing.
	 */
	public void setSoundChannel(int mode) {
		NgnEngine.getInstance().getConfigurationService()
				.putInt("sound_channel", mode, true);
		MLog.i(TAG, "mode = " + mode);
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {// 此状态下播放对讲
			// 设置音频模式: 1 turns the speaker on, 2 and 3 turn it off
			switch (mode) {
			case 1:
				enableSpeaker();
				break;
			case 2:
			case 3:
				disableSpeaker();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Call states arrive only after this is called. stopCallStateListening detaches the listener
	 * by passing LISTEN_NONE.
	 */
	public void startCallStateListening() {
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void stopCallStateListening() {
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Changes the speaker only when it is off. disableSpeaker, by contrast, sets it
	 * unconditionally.
	 */
	public void enableSpeaker() {
		if (!audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
	}

	public void disableSpeaker() {
		audioManager.setSpeakerphoneOn(false);
	}

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			MLog.i(TAG, "state = " + state);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING: {// 有来电
				PocSoundManager.this.disableSpeaker();
				NgnEngine.getInstance().getTalkService()
						.releaseAllGrantedTalk();
				NgnEngine.getInstance().getTalkService().disableListen();
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {// 拨打电话
				PocSoundManager.this.disableSpeaker();
				NgnEngine.getInstance().getTalkService()
						.releaseAllGrantedTalk();
				NgnEngine.getInstance().getTalkService().disableListen();

				break;
			}
			// Back to idle, the speaker is turned on whatever the saved sound_channel value is.
			case TelephonyManager.CALL_STATE_IDLE: {// 无状态
				PocSoundManager.this.enableSpeaker();
				NgnEngine.getInstance().getTalkService().computeListening();
				break;
			}
			}
		}
	};
}
