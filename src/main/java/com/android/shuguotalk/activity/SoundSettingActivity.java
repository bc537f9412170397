/*
 * Shows and edits the app's sound settings: ringtone, vibration, stream volume, noise level, gain,
 * howling suppression, voice optimization, incoming priority, audio channel and an equalizer
 * entry. onCreate binds each preference from the sound_setting resource and makes this activity
 * its change listener. onResume posts a runnable that reads current values from the Configuration
 * singleton and AudioManager and pushes them to the screen, mostly as mHandler messages.
 * onPreferenceChange and the choice dialogs write changes back to Configuration or the
 * configuration service, routing screen updates through the same handler. Key handlers adjust the
 * chosen stream's volume or request and release talk on the primary session, and a headset-plug
 * receiver schedules a volume refresh.
 */
package com.android.shuguotalk.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.MultiChoiceDialog;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.manager.SessionFloatViewManager;
import com.android.shuguotalk.view.VolumeSeekPreference;
import com.quanonor.nohowling.NoHowling;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.TBCPEventType;

public class SoundSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Values of the PoC priority held in Configuration; getSelectIncomingPrimary maps each to its
	 * summary text, and any other value gives a null summary.
	 */
	private static final int INCOMING_PRIMARY_CALL	 = 0;
	private static final int INCOMING_PRIMARY_POC	 = 1;
	private static final int INCOMING_PRIMARY_NOTIFY = 2;
	
	private final static String TAG = SoundSettingActivity.class.getSimpleName();
	/**
	 * findPreference and onPreferenceChange dispatch on these strings, so each must match a key in
	 * the sound_setting XML; KEY_VOLUME is also the key written to the configuration service.
	 */
	private final static String KEY_RINGTONE = "setting_ring_ringtone";
	private final static String KEY_NOTIFICATION = "setting_ring_notifiaction";
	private final static String KEY_VIBRATE = "setting_ring_vibrate";
	private final static String KEY_VOLUME = "setting_ring_volume";
	private final static String KEY_VOLUME_NOISE = "setting_volume_noise";
	private final static String KEY_INCOMING_PRIMARY = "setting_incoming_primary";
	private static final String KEY_VOLUME_ZOOM = "setting_ring_volume_zoom";
	private static final String KEY_NO_HOWLING = "setting_no_howling";
	private static final String KEY_VOICE_OPTIMIZATION = "setting_setting_voice_optimization";

	/**
	 * Message codes for mHandler. The payload travels in msg.obj: a CharSequence name for the
	 * ringtone codes, a Boolean for the checkbox codes, an Integer for MSG_INCOMING, and nothing
	 * for MSG_VALUME_UPDATE.
	 */
	private static final int MSG_RINGTONE = 0;
	private static final int MSG_NOTIFACATION = 1;
	private static final int MSG_VIRBATE = 2;
	private static final int MSG_INCOMING = 3;
	private static final int MSG_VOLUME_ZOOM = 4;
	private static final int MSG_VOICE_OPTIMIZATION = 5;
	private static final int MSG_NO_HOWLING = 6;
	private static final int MSG_VALUME_UPDATE = 7;

	private RingtonePreference ringtonePre;
	private RingtonePreference notificationPre;
	private CheckBoxPreference vibratePre;
	private VolumeSeekPreference volumePre;
	private Preference volumenoisePre;
	private CheckBoxPreference mVolumZoomPre;
	private CheckBoxPreference mNoHowlingPref;
	private CheckBoxPreference mVoiceOptimizationPre;
	private ListPreference mIncomingPrimary = null;
	private Preference volumEqulizerPre;
	private Preference audioChannelPre;
	/**
	 * Ringtone URI string set by updateRingtoneName from the saved value, or from defaultRing when
	 * nothing is saved; playSounds uses it as its data source.
	 */
	private String ringtoneUri;
	/**
	 * Last volume index read from or written to mAudioStreamType, from 0 up to that stream's
	 * maximum.
	 */
	private int volume;

	private AudioManager mAudioManager;
	/**
	 * Stream that volume keys, the seek bar maximum and playback act on; read from Configuration
	 * in onCreate and re-read after a channel change or a headset plug.
	 */
	private int mAudioStreamType;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Static, so shared by every instance; onCreate fills both from Settings.System, and they stay
	 * null before that.
	 */
	private static String defaultRing = null;
	private static String defaultMsgRing = null;

	/**
	 * The value and text arrays are parallel: the index of the configured stream type among the
	 * values selects the label. For stream type 3 with "3" at index 1, item[1] is returned; no
	 * match gives "".
	 */
	private String getAudioChannel() {
		String[] valuelist = getResources().getStringArray(R.array.audio_channel_value);
		String[] item = getResources().getStringArray(R.array.audio_channel_text);
		int audioStreamType = Configuration.getInstance().getAudioStreamType();
		
		for(int i = 0; i < valuelist.length; i++){
			if(valuelist[i].equals(audioStreamType+"")){
				return item[i];
			}
		}
		return "";
	}
	
	/**
	 * Same parallel-array lookup as getAudioChannel, keyed by the configured noise level, with ""
	 * when the level is not listed.
	 */
	private String getAudioNoiseLevelText() {
        String[] valuelist = getResources().getStringArray(R.array.noise_volume_value);
        String[] item = getResources().getStringArray(R.array.noise_volume_text);
        int level = Configuration.getInstance().getAudioNoiseLevel();
        for(int i = 0; i < valuelist.length; i++){
            if(valuelist[i].equals(level+"")){
                return item[i];
            }
        }
        return "";
    }
	private String getSelectIncomingPrimary(int primary) {
		String notify = null;
		switch (primary) {
		case INCOMING_PRIMARY_CALL:
			notify = getString(R.string.set_incoming_call);
			break;
		case INCOMING_PRIMARY_POC:
			notify = getString(R.string.set_incoming_poc);
			break;
		case INCOMING_PRIMARY_NOTIFY:
			notify = getString(R.string.set_incoming_indicate);
			break;
		default:
			break;
		}
		
		return notify;
	}
	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread;
	 * all summary and checkbox updates from the lookup runnable and onPreferenceChange go through
	 * it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			boolean b = false;
			switch(msg.what){
			case MSG_RINGTONE:
				ringtonePre.setSummary((CharSequence)msg.obj);
				break;
			case MSG_NOTIFACATION:
				notificationPre.setSummary((CharSequence)msg.obj);
				break;
			case MSG_VIRBATE:
				// Persisting here means the vibrate setting is saved both when the user toggles it
				// and when the lookup runnable pushes the stored value back.
				b = (Boolean)msg.obj;
				if (!b) {
					vibratePre.setSummary(R.string.str_vibrate_off);
				} else {
					vibratePre.setSummary(R.string.str_vibrate_on);
				}
				vibratePre.setChecked(b);
				Configuration.getInstance().setVibrator(vibratePre.isChecked());
				break;
			case MSG_VOLUME_ZOOM:
				boolean bOpen = (Boolean)msg.obj;
				mVolumZoomPre.setChecked(bOpen);
				break;
			case MSG_VOICE_OPTIMIZATION:
				mVoiceOptimizationPre.setChecked((Boolean)msg.obj);
				break;
			case MSG_NO_HOWLING:
				// The NoHowling engine is switched here as well as the checkbox, so the stored
				// value is applied on every resume and every change.
				mNoHowlingPref.setChecked((Boolean)msg.obj);
				if((Boolean)msg.obj == false) {
					NoHowling.disable();
				} else {
					NoHowling.enable();
				}
				break;
			case MSG_INCOMING:
				int primary =(Integer)msg.obj;
				if (mIncomingPrimary != null) {
					mIncomingPrimary.setSummary(getSelectIncomingPrimary(primary));
				}
				break;
			case MSG_VALUME_UPDATE:{
			    // Refreshes the seek bar after a headset plug event, re-reading the stream type
			    // from Configuration and its current volume.
			    int maxVolume = mAudioManager.getStreamMaxVolume(mAudioStreamType);
                mAudioStreamType = Configuration.getInstance().getAudioStreamType();
                volume =  mAudioManager.getStreamVolume(mAudioStreamType);
                if(volumePre != null) {
                    MLog.i(TAG, "earphone streamtype = " + mAudioStreamType + "  valume = " + volume+"  max = "+maxVolume);
                    volumePre.setMax(maxVolume);
                    volumePre.updateVolume(volume);
                }
			}
			    break;
			default:
				break;
			}
		}
	};

	/**
	 * Posted to mHandler, so it runs on the main thread. Most values arrive as messages queued
	 * behind it, so their summaries change only after this run ends; the ringtone names are looked
	 * up synchronously here.
	 */
	private Runnable updateLookupRunnable = new Runnable() {
		public void run() {
			if (ringtonePre != null) {
				updateRingtoneName(RingtoneManager.TYPE_RINGTONE, ringtonePre,
						MSG_RINGTONE);
			}

			if (notificationPre != null) {
				updateRingtoneName(RingtoneManager.TYPE_NOTIFICATION,
						notificationPre, MSG_NOTIFACATION);
			}

			if (vibratePre != null) {
				boolean b = Configuration.getInstance().isVibrator();

				mHandler.sendMessage(mHandler
						.obtainMessage(MSG_VIRBATE, Boolean.valueOf(b)));
			}
			
			if (volumePre != null) {
				volume = mAudioManager.getStreamVolume(mAudioStreamType);
				volumePre.setVolume(volume, false);
			}
			
			if (mVolumZoomPre!= null) {
				boolean b = Configuration.getInstance().getAudioAgcValue();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_VOLUME_ZOOM, Boolean.valueOf(b)));
			}

			if (mNoHowlingPref != null) {
				boolean b = Configuration.getInstance().getNoHowlingValue();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_NO_HOWLING, Boolean.valueOf(b)));
			}
			
			if (mVoiceOptimizationPre != null) {
				boolean b = Configuration.getInstance().getVoiceOptimization();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_VOICE_OPTIMIZATION, Boolean.valueOf(b)));
			}
			if (mIncomingPrimary!= null) {
				// The list value is set directly so the chooser opens on the stored priority; the
				// summary follows via MSG_INCOMING.
				int primary = Configuration.getInstance().getPocPriority();
				mIncomingPrimary.setValue(Integer.toString(primary));
				mHandler.sendMessage(mHandler.obtainMessage(MSG_INCOMING, primary));
			}
		}

	};

	private void lookupRingtoneNames() {
		mHandler.post(updateLookupRunnable);
	}

	/**
	 * Reads the URI saved under the preference's key. With none saved, it falls back to the system
	 * default and commits that default under the key so later reads find it. It then picks a
	 * display name: silent for no or empty URI, the default label for the two settings URIs,
	 * otherwise the media title. Note that in the fallback case savePathString is still null, so a
	 * default URI is looked up through the provider rather than labelled as default.
	 */
	private void updateRingtoneName(int type, Preference ringPreference,
			int msg) {
		Uri ringtoneUri = null;
		if(ringPreference == null){
			return;
		}
		final String key = ringPreference.getKey();
		String savePathString = ringPreference.getSharedPreferences().getString(key, null);

		if (savePathString == null) {
			if (KEY_RINGTONE.equals(key)) {
				if (!TextUtils.isEmpty(defaultRing)) {
					ringtoneUri = Uri.parse(defaultRing);
					SharedPreferences.Editor editor = ringtonePre.getSharedPreferences().edit();
					editor.putString(KEY_RINGTONE, defaultRing);
					editor.commit();
				} 
			} else if (KEY_NOTIFICATION.equals(key)) {
				if (!TextUtils.isEmpty(defaultMsgRing)) {
					ringtoneUri = Uri.parse(defaultMsgRing);
					SharedPreferences.Editor editor = notificationPre.getSharedPreferences().edit();
					editor.putString(KEY_NOTIFICATION, defaultMsgRing);
					editor.commit();
				}
			}
		} else {
			ringtoneUri = Uri.parse(savePathString);
		}

		String name = getString(R.string.ringtone_unknown);

		if(KEY_RINGTONE.equals(key)){
			// Mirrors the saved string, or defaultRing when nothing was saved; it can still be
			// null when both are missing.
			this.ringtoneUri = savePathString == null ? defaultRing : savePathString;
		}

		// Is it a silent ringtone?
		if (ringtoneUri == null || String.valueOf(ringtoneUri).length() < 1) {
			name = getString(R.string.ringtone_silent);
		} else {
			// Fetch the ringtone title from the media provider
			if ("content://settings/system/ringtone".equals(savePathString)
					|| "content://settings/system/notification_sound"
							.equals(savePathString)) {
				name = getString(R.string.ringtone_default);
			} else {
				// A query that fails with a runtime exception leaves the name "unknown". With no
				// cursor or no rows the name stays "unknown" as well.
				try {
					Cursor cursor = getContentResolver().query(ringtoneUri,
							new String[] { MediaStore.Audio.Media.TITLE }, null,
							null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							name = cursor.getString(0);
						}
						cursor.close();
					}
				} catch (RuntimeException sqle) {
					// Unknown title for the ringtone
					sqle.printStackTrace();
				}
			}
		}

		// The name is delivered through the handler, so the summary changes after the calling
		// runnable returns.
		mHandler.sendMessage(mHandler.obtainMessage(msg, name));
	}

	/**
	 * While a sound is playing, back only stops it and the screen stays; a second press leaves.
	 */
	@Override
	public void onBackPressed() {
		if(!mediaPlayer.isPlaying())
			super.onBackPressed();
		else
			mediaPlayer.stop();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is added, so this precedes
		// super.onCreate and addPreferencesFromResource; the custom title layout is set only when
		// the request was accepted.
		boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sound_setting);
		mAudioStreamType = Configuration.getInstance().getAudioStreamType();
		if (hasCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sound_setting_title);
        }
		
		getResources().getDrawable(R.drawable.selector_expandable_child_item);
		
		final ListView listView = getListView();
		if(listView != null){
			getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.main_bg_color));
			listView.setDivider(getResources().getDrawable(R.color.transparent));
			
			getResources().getDrawable(R.drawable.setting_item_view_background);
			listView.setSelector(getResources().getDrawable(R.color.transparent));
		}
		
		// Both ringtone preferences persist, because updateRingtoneName reads their values back
		// from shared preferences.
		ringtonePre = (RingtonePreference) findPreference(KEY_RINGTONE);
		ringtonePre.setPersistent(true);
		ringtonePre.setOnPreferenceChangeListener(this);
		
		notificationPre = (RingtonePreference) findPreference(KEY_NOTIFICATION);
		notificationPre.setPersistent(true);
		notificationPre.setOnPreferenceChangeListener(this);		
		PreferenceGroup category = (PreferenceGroup) findPreference("category_foo");
		// The notification preference is taken out of category_foo, but the field keeps the
		// reference, so the lookup runnable still updates it.
		category.removePreference(notificationPre);
		
		// Not persisted: the volume lives in AudioManager and is written there in
		// onPreferenceChange.
		volumePre = (VolumeSeekPreference) findPreference(KEY_VOLUME);
		volumePre.setOnPreferenceChangeListener(this);
		volumePre.setPersistent(false);
		
		volumenoisePre = (Preference) findPreference(KEY_VOLUME_NOISE);
		if (volumenoisePre != null) {
			volumenoisePre.setOnPreferenceChangeListener(this);
			volumenoisePre.setPersistent(false);
			volumenoisePre.setSummary(getAudioNoiseLevelText());
		}
		
		mVolumZoomPre = (CheckBoxPreference)findPreference(KEY_VOLUME_ZOOM);
		if(mVolumZoomPre != null){
			mVolumZoomPre.setOnPreferenceChangeListener(this);
			mVolumZoomPre.setPersistent(false);
		}
		
		mNoHowlingPref = (CheckBoxPreference)findPreference(KEY_NO_HOWLING);
		if(mNoHowlingPref != null) {
			mNoHowlingPref.setOnPreferenceChangeListener(this);
			mNoHowlingPref.setPersistent(false);
		}
		
		volumEqulizerPre = (Preference)findPreference("setting_equlizer");
		if(volumEqulizerPre != null){
			volumEqulizerPre.setOnPreferenceChangeListener(this);
			volumEqulizerPre.setPersistent(false);
		}
		
		// Configured and then removed from category_foo like the notification preference; its
		// listener and the lookup stay wired to the field.
		mVoiceOptimizationPre = (CheckBoxPreference)findPreference(KEY_VOICE_OPTIMIZATION);
		if(mVoiceOptimizationPre != null) {
			mVoiceOptimizationPre.setOnPreferenceChangeListener(this);
			mVoiceOptimizationPre.setPersistent(false);
			mVoiceOptimizationPre.setSummary(R.string.str_voice_optimization_summary);
			category =  (PreferenceGroup) findPreference("category_foo");
			category.removePreference(mVoiceOptimizationPre);
		}
		
		// Not persisted because Configuration holds the vibrate flag; the initial check state
		// comes from there.
		vibratePre = (CheckBoxPreference) findPreference(KEY_VIBRATE);
		vibratePre.setOnPreferenceChangeListener(this);
		vibratePre.setPersistent(false);
		((CheckBoxPreference) vibratePre).setChecked(Configuration
				.getInstance().isVibrator());
		
		audioChannelPre = (Preference) findPreference("setting_audio_channel");
		if(audioChannelPre != null){
			audioChannelPre.setOnPreferenceChangeListener(this);
			audioChannelPre.setPersistent(false);
			audioChannelPre.setSummary(getAudioChannel());
		}

		// mAudioManager must exist before the seek bar maximum is set here and before the lookup
		// runnable runs in onResume.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer= new MediaPlayer();
		MLog.d("sound", "music max= " + mAudioManager.getStreamMaxVolume(mAudioStreamType));
		MLog.d("sound", "audio max= " + mAudioManager.getStreamMaxVolume(mAudioStreamType));
		volumePre.setMax(mAudioManager.getStreamMaxVolume(mAudioStreamType));
		
		
		ContentResolver cr = getContentResolver();
		// Re-read on each creation; these are the fallbacks updateRingtoneName uses when a
		// preference has no saved URI.
		defaultRing = Settings.System.getString(cr,  Settings.System.RINGTONE);
		defaultMsgRing = Settings.System.getString(cr, Settings.System.NOTIFICATION_SOUND);
	
		//监听耳机插入
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(receiver, filter);
	}
	
	/**
	 * Calls the framework back handling directly, so it leaves even while a sound is playing.
	 */
	public void onReturn(View view) {
	    super.onBackPressed();	    
	}
    
	@Override
	protected void onDestroy() {
		// The player created in onCreate is released here; after this the other mediaPlayer calls
		// must not run.
		mediaPlayer.release();
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state extra reads as 0, so it also schedules a refresh; the 500 ms delay
			// postpones the volume re-read after the plug event.
			int state = intent.getIntExtra("state", 0);
			if(state == 1 || state == 0){		
				mHandler.sendEmptyMessageDelayed(MSG_VALUME_UPDATE, 500);
			}	
		}
	};

	
	/**
	 * An empty overload with no parameters; the framework calls the two-argument onKeyDown below.
	 */
	protected void onKeyDown() {
	    
	}
	/**
	 * Non-PTT keys, and any key while AppUtil.enabled is set, take the volume path: volume and
	 * D-pad left/right keys move mAudioStreamType one step with a sound and refresh the seek bar,
	 * others go to the framework. A PTT press with enabled clear starts talk on the primary
	 * session.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    MLog.i(TAG , "onKeyDown:" + keyCode + ",Apputil.PTTPressed=" + AppUtil.enabled);
		if (!AppUtil.isPttKey(keyCode) || AppUtil.enabled) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(mAudioStreamType, AudioManager.ADJUST_LOWER,AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(mAudioStreamType, AudioManager.ADJUST_RAISE,AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mAudioManager.adjustStreamVolume(mAudioStreamType, AudioManager.ADJUST_RAISE,AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mAudioManager.adjustStreamVolume(mAudioStreamType, AudioManager.ADJUST_LOWER,AudioManager.FLAG_PLAY_SOUND);
                break;
            default:
                return super.onKeyDown(keyCode, event);
            }
            volume = mAudioManager.getStreamVolume(mAudioStreamType);
            volumePre.updateVolume(volume);
            return true;            
		}
        IPocTalkService pocService = NgnEngine.getInstance().getTalkService();
        long sessionId = pocService.getPrimarySessionId();
        // -1 means no primary session, which only shows a toast. Otherwise the session id is
        // stored in AppUtil.lastSampleTime for onKeyUp, and setting enabled sends repeated
        // key-downs to the volume path instead of requesting talk again.
        if (-1 != sessionId) {
            AppUtil.lastSampleTime = sessionId;
            AppUtil.enabled = true;
            // Without click-talk each press requests talk; with it a press toggles, releasing when
            // talk is granted or active and requesting otherwise, and the press time is stored in
            // AppUtil.cachedBytes.
            if(Configuration.getInstance().getClickTalkAttr() == false){
                pocService.requestTalk(sessionId);
            }else{
                AppUtil.cachedBytes = System.currentTimeMillis();
                TBCPEventType es = pocService.getTalkState(sessionId);
                if (es == TBCPEventType.GRANTED || es == TBCPEventType.TALKING) {
                    pocService.releaseTalk(sessionId);
                } else {
                    pocService.requestTalk(sessionId);
                }
            }
        } else {
            Toast.makeText(this, R.string.tip_choose_one_group_first, Toast.LENGTH_SHORT).show();
        }
        return true;
	}
	protected void onKeyUp() {
	    
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    MLog.i(TAG , "onKeyUp:" + keyCode+","+AppUtil.lastSampleTime);
        // Acts only on a PTT key after a key-down stored a session id; lastSampleTime is not reset
        // here.
        if ((AppUtil.isPttKey(keyCode)) && (AppUtil.lastSampleTime != -1)) {
            IPocTalkService pocService = NgnEngine.getInstance().getTalkService();
            AppUtil.enabled = false;
            if (Configuration.getInstance().getClickTalkAttr() == false) {
                pocService.releaseTalk(AppUtil.lastSampleTime);
            } else {
                // In click-talk mode a short press keeps the toggled state: pressed at t and
                // released at t+400 ms gives delta 400, no release; released at t+1500 gives 1500
                // > 1000, so talk is released.
                long delta = System.currentTimeMillis() - AppUtil.cachedBytes;
                boolean talkAgain = (delta <= 1000 ? true : false);
                if (talkAgain == false) {
                    pocService.releaseTalk(AppUtil.lastSampleTime);
                }
            }
            return true;
	    }
        return super.onKeyUp(keyCode, event);
	}

	
	/**
	 * Returns true in every branch, so the framework always accepts the new value and stores it
	 * for persistent preferences such as the ringtones.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		final String key = preference.getKey();
		if(KEY_VIBRATE.equals(key)){
			mHandler.sendMessage(mHandler.obtainMessage(MSG_VIRBATE, newValue));
		} else if (KEY_VOLUME.equals(key)){
			volume = (Integer)newValue;
			mConfigurationService.putInt(KEY_VOLUME, volume, true);
			mAudioManager.setStreamVolume(mAudioStreamType, volume,AudioManager.FLAG_PLAY_SOUND);

		} else if (KEY_INCOMING_PRIMARY.equals(key)) {
			// The list stores priorities as strings; a value that is not a number makes parseInt
			// throw NumberFormatException.
			int primary = Integer.parseInt((String)newValue);
			Configuration.getInstance().setPocPriority(primary);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_INCOMING, primary));
		}else if(KEY_VOLUME_ZOOM.equals(key)){
			Configuration.getInstance().setAudioAgcValue((Boolean)newValue);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_VOLUME_ZOOM, newValue));
			// Gain is stored in Configuration and also applied to current sessions through the
			// call service.
			NgnEngine.getInstance().getCallService().setSessionMediaAgc((Boolean)newValue);
		}else if(KEY_NO_HOWLING.equals(key)){
			Configuration.getInstance().setNoHowlingValue((Boolean)newValue);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_NO_HOWLING, newValue));
        }else if(KEY_VOICE_OPTIMIZATION.equals(key)){
        	// Turning the option off applies at once. Turning it on lets the checkbox show
        	// checked, but Configuration changes only on the dialog's positive button; the
        	// negative button unchecks the box.
        	if((Boolean)newValue == false){
        		Configuration.getInstance().setVoiceOptimization(false);
        		mHandler.sendMessage(mHandler.obtainMessage(MSG_VOICE_OPTIMIZATION, Boolean.valueOf(false)));
        	}else{
        		ConfirmDialog2 dialog =new ConfirmDialog2(this);
        	    dialog.setActionListener(new BaseDialog.DialogListener(){
					@Override
					public void onDialogDismiss(boolean state) {					    
					}
					@Override
					public boolean onNagitiveClick() {
					    mVoiceOptimizationPre.setChecked(false);
						return true;
					}
					@Override
					public boolean onPositiveClick() {
						Configuration.getInstance().setVoiceOptimization(true);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_VOICE_OPTIMIZATION, Boolean.valueOf(true)));
						return true;
					}
				});
        	    dialog.showContent(getString(R.string.str_voice_optimization_summary)+"\r\n"+	getString(R.string.dialog_commit_msg), 
        	    	getString(R.string.dialog_msg_title), true);
        	}
        }
		else {
			// Reached by the ringtone preferences, whose values are URI strings; only the ringtone
			// is also copied into Configuration.
			mConfigurationService.putString(key, (String) newValue, true);
			if (key.equals(KEY_RINGTONE)) {
				Configuration.getInstance().setRingTone((String)newValue);
			}
		}

		return true;
	}

	

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		// Any click stops a playing sound first. Returning false leaves default handling, such as
		// opening the ringtone picker or toggling a checkbox, to the framework.
		if(mediaPlayer.isPlaying())
			mediaPlayer.stop();

		if(preference == volumenoisePre ){
			final ArrayList<Integer> valueList = new ArrayList<Integer>();
			String[] valuelist = getResources().getStringArray(R.array.noise_volume_value);
			String[] item = getResources().getStringArray(R.array.noise_volume_text);
			int selectLevel = Configuration.getInstance().getAudioNoiseLevel();
			MLog.i(TAG,"selectLevel = "+selectLevel);
			// Preselects the entry matching the stored level; when none matches the dialog opens
			// with no selection.
			for(int i = 0; i < valuelist.length; i++){
				if(valuelist[i].equals(selectLevel+"")){
					valueList.add(i);
					break;
				}
			}
			MultiChoiceDialog dlg =  new MultiChoiceDialog(this);;
			dlg.showChoices(getString(R.string.audio_noise), item, valueList, true,true);
			dlg.setCallback(new MultiChoiceDialog.ChoiceListener() {
				
				@Override
				public void onDialogDismiss(List<Integer> valueList, boolean canceled) {
				    int index = 0;
					int level = 0;
					// An empty selection keeps index 0 and level 0: level 0 is stored and applied,
					// while the summary shows item[0], whatever value valuelist[0] holds.
					if (valueList.size() > 0) {
					    index = valueList.get(0);
					    level = Integer.parseInt(valuelist[index]);
					}
					MLog.i(TAG,"volume zoom level = "+level +" index = "+index);
					
					Configuration.getInstance().setAudioNoiseLevel(level);
					NgnEngine.getInstance().getCallService().setSessionMediaNoiseLevel(level);
					
					String text = item[index];
					volumenoisePre.setSummary(text);
				}
			});
			
		}else if(preference == volumEqulizerPre) {
			Intent intent = new Intent();
			intent.setClass(this, EqualizerActivity.class);
			startActivity(intent);
		}else if(preference == audioChannelPre){
			final ArrayList<Integer> valueList = new ArrayList<Integer>();
			String[] valuelist = getResources().getStringArray(R.array.audio_channel_value);
			String[] item = getResources().getStringArray(R.array.audio_channel_text);
			int streamType = Configuration.getInstance().getAudioStreamType();

				for(int i = 0; i < valuelist.length; i++){
					if(valuelist[i].equals(streamType+"")){
						valueList.add(i);
						break;
					}
				}
				MultiChoiceDialog dlg =  new MultiChoiceDialog(this);;
				dlg.showChoices(getString(R.string.audio_channel), item, valueList, true,true);
				dlg.setCallback(new MultiChoiceDialog.ChoiceListener() {
					
					@Override
					public void onDialogDismiss(List<Integer> valueList, boolean canceled) {
					    int index = 0;
					    int level = 0;
					    if (valueList.size() > 0) {
					        index = valueList.get(0);
					        level = Integer.parseInt(valuelist[index]);
					    }
					    MLog.i(TAG,"volume zoom level = "+level +" index = "+index);
					    
					    // After the stream type changes, the field, seek bar maximum and volume
					    // are re-read so they refer to the new stream.
					    Configuration.getInstance().setAudioStreamType(level);					    
					    String text = item[index];
					    audioChannelPre.setSummary(text);
					    mAudioStreamType = Configuration.getInstance().getAudioStreamType();
					    volumePre.setMax(mAudioManager.getStreamMaxVolume(mAudioStreamType));
					    volume =  mAudioManager.getStreamVolume(mAudioStreamType);
					    volumePre.updateVolume(volume);

					    List<IPocSession> sessions =
					            NgnEngine.getInstance().getCallService().getRunningSessions();
					    // Each running session is told to rebuild its audio track on the new
					    // stream type.
					    for(int index1 = 0; index1 < sessions.size(); ++index1){						        
					        sessions.get(index1).updateAudioTrackStreamType();
					    }
					}
				});
		}
		return false;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Lookup runs on every resume, so values changed while away, such as a ringtone picked in
        // the picker, reach the summaries.
        SessionFloatViewManager.getInstance().hideView(0);

        // 设置当面activity中音量键控制的音量类型
        setVolumeControlStream(mAudioStreamType);
        lookupRingtoneNames();
    }
	
	@Override
	public void onStop() {
		super.onStop();		
		// Playback is stopped whenever the screen is no longer visible.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}


	/**
	 * Returns early if already playing. reset is needed before setDataSource on a reused player,
	 * and the completion listener stops it at the end. Any failure, such as a null or unreadable
	 * URI, is swallowed and nothing plays.
	 */
	private void playSounds(){
		try {
			if (mediaPlayer.isPlaying())
				return;
			
			mediaPlayer.reset();

			mediaPlayer.setAudioStreamType(mAudioStreamType);
			mediaPlayer.setDataSource(ringtoneUri);
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
						}
					});

			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception ignored) {
		}
	}
}
