/*
 * Wraps the engine's key-value configuration service in a lazily created singleton that holds
 * settings for audio, identity, company, heartbeat and SIP server. Each getter reads one key and
 * falls back to a default when the key is unset. Each setter writes the key and then calls commit.
 * Many keys end in the current user name (one, the heartbeat interval, ends in the user id), so
 * those settings are kept per account and change whenever setUserName or setUserID changes. The
 * realm, host and port keys gain a ".local" suffix when local mode is on, so setConfigFromLocal
 * decides which stored set is in use. The static sipServers list is shared by all callers, and
 * initSIPServer replaces it.
 */
package org.fenvavia.poc.configuration;

import android.media.AudioManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.logger.MLog;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnPasswordUtil;
import org.fenvavia.poc.heartbeat.PocHeartBeat;

public class Configuration {
	/**
	 * Shared by every caller and read only by getSipSize and isMoreSIPServer; initSIPServer
	 * replaces the reference, which may leave it null.
	 */
	public static List<String> sipServers = new ArrayList<String>();
	private static Configuration sInstance;
	private static final String TAG = "Configuration";
	private INgnConfigurationService mConfigService;

	/**
	 * Suffix for the local-mode copies of the realm, host and port keys, e.g.
	 * "NETWORK_PCSCF_HOST.NgnConfigurationEntry.local".
	 */
	private String getLocalString() {
		return ".local";
	}

	/** The key suffix that the getters of the server address read in the current mode. */
	private String getModeString() {
		return isConfigFromLocal() ? getLocalString() : "";
	}

	private String getPasswordKey() {
		return "IDENTITY_PASSWORD.NgnConfigurationEntry";
	}

	private String getUserIDKey() {
		return "IDENTITY_IMPI.NgnConfigurationEntry";
	}

	private String getUserNameKey() {
		return "IDENTITY_USERNAME.NgnConfigurationEntry";
	}

	/**
	 * Builds the instance on first use, but drops it again if the engine has no configuration
	 * service, so the call returns null and the next call retries; callers must check for null.
	 * Being synchronized keeps two threads from building separate instances.
	 */
	public static synchronized Configuration getInstance() {
		if (sInstance == null) {
			sInstance = new Configuration();
			if (sInstance.getConfigurationService() == null) {
				sInstance = null;
			}
		}
		return sInstance;
	}

	private Configuration() {
		this.mConfigService = NgnEngine.getInstance().getConfigurationService();
	}

	@Deprecated
	public boolean getAudioAgcValue() {
		return mConfigService.getBoolean(
				"AUDIO_AGC_TAG.NgnConfigurationEntry", true);
	}

	public boolean getAudioEqualizeEnable() {
		return mConfigService.getBoolean(
				"AUDIO_EQUALIZE.NgnConfigurationEntry", true);
	}

	public String getAudioEqualizeValue() {
		return mConfigService.getString(
				"AUDIO_EQUALIZE_CONTENT_TAG.NgnConfigurationEntry", "0,0,15,15,5");
	}

	@Deprecated
	public int getAudioNoiseLevel() {
		return mConfigService.getInt("AUDIO_NOISE_TAG.NgnConfigurationEntry",
				-60);
	}

	/**
	 * A value of -1 means not loaded yet. getAudioStreamType reads the store once and caches the
	 * result, and only setAudioStreamType changes it afterwards.
	 */
	private int mAudioStreamType = -1;

	public int getAudioStreamType() {
		if (mAudioStreamType < 0) {
			mAudioStreamType = mConfigService.getInt(
					"CONSUMER_AUDIO_TYPE.NgnConfigurationEntry",
					AudioManager.STREAM_MUSIC);
		}
		return mAudioStreamType;
	}

	public boolean getAudioVisualizerEnable() {
		return mConfigService.getBoolean(
				NgnConfigurationEntry.DEFAULT_AUDIO_VISUALIZER,
				NgnConfigurationEntry.DEFAULT_DEFAULT_AUDIO_VISUALIZER);
	}

	/**
	 * paramBoolean is the default. The key ends in the user name: with user name "u1" the key read
	 * is "is_auto_answer_tipsu1", and with an empty name it is the bare prefix.
	 */
	public boolean getAutoAnswer(boolean paramBoolean) {
		return mConfigService.getBoolean(
				"is_auto_answer_tips" + getUserName(), paramBoolean);
	}

	@Deprecated
	public boolean getAutoLoginFlag() {
		return mConfigService.getBoolean(
				"poc_login_auto", false);
	}

	/**
	 * Per-user key, default false; setClickTalkAttr writes the same key.
	 */
	public boolean getClickTalkAttr() {
		return mConfigService.getBoolean("talktype_click" + getUserName(),
				false);
	}

	public String getCompanyCode() {
		return mConfigService.getString(
				"CURRENT_COMPANY_CODE.NgnConfigurationEntry", "DemoCompany");
	}

	public String getCompanyId() {
		return mConfigService.getString(
				"CURRENT_COMPANY_ID.NgnConfigurationEntry", "-1");
	}

	private INgnConfigurationService getConfigurationService() {
		return this.mConfigService;
	}

	/**
	 * Despite its name, this writes the flag that the no-argument getConfInfoEnabled reads; no
	 * commit call follows here.
	 */
	public void getConfInfoEnabled(boolean enabled) {
		this.mConfigService.putBoolean("ENABLE_CONF_INFO.NgnConfigurationEntry",
				enabled);
	}

	public boolean getConfInfoEnabled() {
		return this.mConfigService.getBoolean(
				"ENABLE_CONF_INFO.NgnConfigurationEntry", true);
	}

	public String getDepartmentId() {
		return mConfigService.getString(
				"CURRENT_DEPARTMENT_ID.NgnConfigurationEntry", "-1");
	}

	public String getDepartmentName() {
		return mConfigService.getString(
				"CURRENT_DEPARTMENT_NAME.NgnConfigurationEntry",
				"software");
	}

	public String getDualServerIp(String defaultIp) {
		return mConfigService.getString(
				"DUAL_SERVER_IP.NgnConfigurationEntry", defaultIp);
	}

	public int getDualServerPort(int defaultPort) {
		return mConfigService.getInt("DUAL_SERVER_PORT.NgnConfigurationEntry",
				defaultPort);
	}

	/**
	 * Per-user key, default true (shown).
	 */
	public boolean getFloatWindowVisible() {
		return mConfigService.getBoolean(
				"SHOW_FLOAT_VIEW" + getUserName(), true);
	}

	/**
	 * The key joins both ids, e.g. groupId "g1" and memberId "m1" give "GROUP_LOGIN_STATUS_g1_m1".
	 * It returns 0 when unset, and setGroupLoginStatus builds the same format.
	 */
	public int getGroupLoginStatus(String groupId, String memberId) {
		return mConfigService.getInt(
				"GROUP_LOGIN_STATUS_" + groupId + "_"
						+ memberId, 0);
	}

	/**
	 * Keyed by user id rather than user name, default 120. setHBInterval writes this same key, so
	 * the user id must be set before either one is called.
	 */
	public int getHBInterval() {
		return mConfigService.getInt(
				"HB_RTP_RTCP_TIMEOUT.NgnConfigurationEntry" + getUserID(), 120);
	}

	public boolean getISB() {
		return mConfigService.getBoolean(
				"is_isb_tips" + getUserName(), false);
	}

	public boolean getIbs() {
		return this.mConfigService.getBoolean("ibs", false);
	}

	/**
	 * Reads the key without the user-name suffix, so it does not see values that setPocPriority
	 * writes; getPocPriority reads the suffixed key.
	 */
	public int getIncomingPriority() {
		return mConfigService.getInt(
				"setting_incoming_primary", 0);
	}

	public String getInfo() {
		return mConfigService.getString(
				"IDENTITY_INFO.NgnConfigurationEntry", "");
	}

	/**
	 * The caller supplies the default; the key is per user.
	 */
	public boolean getInviteAllGroupWhenLogin(boolean defaultValue) {
		return mConfigService.getBoolean(
				"INVITE_ALL_COMPANY_GROUP" + getUserName(),
				defaultValue);
	}

	/**
	 * When unset, this returns the key string itself rather than an empty string.
	 */
	public String getKey() {
		return mConfigService.getString("IDENTITY_KEY.NgnConfigurationEntry",
				"IDENTITY_KEY.NgnConfigurationEntry");
	}

	public boolean getKeyguardSetting(boolean defaultValue) {
		return mConfigService.getBoolean(
				"KEY_SETTINGS_KEYGUARD.NgnConfigurationEntry", defaultValue);
	}

	public String getLoginState() {
		return mConfigService.getString(
				"login_state",
				"login_state_loginout");
	}

	public boolean getNoHowlingValue() {
		return mConfigService.getBoolean("NO_HOWLING_TAG.NgnConfigurationEntry",
				false);
	}

	public int getOldVersion() {
		return mConfigService.getInt(
				"KEY_VERSION_CODE.NgnConfigurationEntry", 0);
	}

	@Deprecated
	public boolean getOne2OneFlag() {
		return mConfigService.getBoolean("is", false);
	}

	@Deprecated
	public String getPOCLoginToken() {
		return mConfigService.getString("poc_login_token",
				"");
	}

	/**
	 * An unset or empty value returns "" with no decrypt step. If decryption throws, the stack
	 * trace is printed and "" is returned, so a failed decrypt looks the same as having no
	 * password.
	 */
	public String getPassword() {
		String psw = mConfigService.getString(getPasswordKey(), "");
		if (psw == null || psw.equals("")) {
			return "";
		} else {
			try {
				return NgnPasswordUtil.secretDecrypt(psw);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public String getPhone() {
		return mConfigService.getString(
				"IDENTITY_PHONE.NgnConfigurationEntry", "");
	}

	/**
	 * Per-user counterpart of getIncomingPriority, written by setPocPriority.
	 */
	public int getPocPriority() {
		return mConfigService.getInt(
				"setting_incoming_primary" + getUserName(),
				0);
	}

	/**
	 * Local mode reads the ".local" key through getRealmLocal; otherwise it reads the plain key.
	 * Both fall back to the same default host.
	 */
	public String getRealm() {
		if (!isConfigFromLocal()) {
			return mConfigService.getString(
					"NETWORK_REALM.NgnConfigurationEntry", "sip.voiceserver.example");

		} else {
			return getRealmLocal();
		}
	}

	@Deprecated
	public String getRealmLocal() {
		return mConfigService.getString("NETWORK_REALM.NgnConfigurationEntry"
				+ getLocalString(), "sip.voiceserver.example");
	}

	@Deprecated
	public String getRegisterSecret() {
		return mConfigService.getString(
				"REGISTER_SECRET_TAG.NgnConfigurationEntry", "");
	}

	@Deprecated
	public String getRegisterToken() {
		return mConfigService.getString(
				"REGISTER_TOKEN_TAG.NgnConfigurationEntry", "");
	}

	/**
	 * Per-user key; when unset it defaults to the string form of the system default ringtone URI.
	 */
	public String getRingtone() {
		return mConfigService.getString(
				"setting_ring_ringtone" + getUserName(),
				Settings.System.DEFAULT_RINGTONE_URI.toString());
	}

	/**
	 * Chooses the key the same way getRealm does, so setSipHost, which writes the key for the
	 * current mode, always lands where this reads.
	 */
	public String getSipHost() {
		if (!isConfigFromLocal()) {
			return mConfigService.getString(
					"NETWORK_PCSCF_HOST.NgnConfigurationEntry", "sip.voiceserver.example");

		} else {
			return getSipHostLocal();
		}
	}

	public String getSipHostLocal() {
		return mConfigService.getString("NETWORK_PCSCF_HOST.NgnConfigurationEntry"
				+ getLocalString(), "sip.voiceserver.example");
	}

	/**
	 * Same choice by mode as getSipHost, with default 49300 in both modes.
	 */
	public int getSipPort() {
		if (!isConfigFromLocal()) {
			return mConfigService.getInt(
					"NETWORK_PCSCF_PORT.NgnConfigurationEntry", 49300);
		} else {
			return getSipPortLocal();
		}
	}

	@Deprecated
	public int getSipPortLocal() {
		return mConfigService.getInt("NETWORK_PCSCF_PORT.NgnConfigurationEntry"
				+ getLocalString(), 49300);
	}

	/**
	 * Local mode counts as one server no matter what the list holds. Example: with three entries,
	 * remote mode gives 3 and local mode gives 1. A null or empty list also gives 1.
	 */
	public int getSipSize() {
		if (isConfigFromLocal() || sipServers == null || sipServers.isEmpty()) {
			return 1;
		} else {
			return sipServers.size();
		}
	}

	public String getUserID() {
		return mConfigService.getString(getUserIDKey(), "");
	}

	public String getUserName() {
		return mConfigService.getString(getUserNameKey(), "");
	}

	@Deprecated
	public boolean getVoiceOptimization() {
		return mConfigService.getBoolean(
				"VOICE_OPTIMIZATION_TAG.NgnConfigurationEntry", false);
	}

	/**
	 * Per-user key, default true.
	 */
	public boolean getWeakLight() {
		return mConfigService.getBoolean(
				"WEAKUP_LIGHT_SETYTING.NgnConfigurationEntry" + getUserName(),
				true);
	}

	/**
	 * Stores the caller's list itself, not a copy. The old list is cleared first, so anyone still
	 * holding that reference sees it empty. Passing null leaves sipServers null, which getSipSize
	 * and isMoreSIPServer both accept.
	 */
	public void initSIPServer(List<String> sipServer) {
		MLog.d(TAG, "initSIPServer:" + sipServer);
		if (Configuration.sipServers != null) {
			Configuration.sipServers.clear();
		}
		Configuration.sipServers = sipServer;
	}

	/**
	 * Defaults to true, so until setConfigFromLocal(false) runs, the realm, host and port
	 * accessors use the ".local" keys.
	 */
	public boolean isConfigFromLocal() {
		return mConfigService.getBoolean(
				"KEY_CONFIG_FROM_LOCAL.NgnConfigurationEntry", true);
	}

	/**
	 * 是否有多个SIP服务器
	 */
	public boolean isMoreSIPServer() {
		MLog.d(TAG, "isMoreSIPServer");
		// Returns true only when there are two or more entries; the null check runs first, so
		// isEmpty and size are never called on null.
		if (sipServers == null || sipServers.isEmpty() || sipServers.size() <= 1) {
			return false;
		} else {
			MLog.d(TAG, "isMoreSIPServer: sipServers size = " + sipServers.size());
			return true;
		}
	}

	public boolean isVibrator() {
		return mConfigService.getBoolean(
				"setting_ring_vibrate" + getUserName(),
				false);
	}

	@Deprecated
	public void setAudioAgcValue(boolean status) {
		mConfigService.putBoolean(
				"AUDIO_AGC_TAG.NgnConfigurationEntry", status);
		mConfigService.commit();
	}

	public void setAudioEqualizeEnable(boolean enable) {
		mConfigService.putBoolean(
				"AUDIO_EQUALIZE.NgnConfigurationEntry", enable);
		mConfigService.commit();
	}

	public void setAudioEqualizeValue(String equalizeStr) {
		mConfigService.putString(
				"AUDIO_EQUALIZE_CONTENT_TAG.NgnConfigurationEntry", equalizeStr);
		mConfigService.commit();
	}

	@Deprecated
	public void setAudioNoiseLevel(int i) {
		mConfigService.putInt("AUDIO_NOISE_TAG.NgnConfigurationEntry",
				i);
		mConfigService.commit();
	}

	/**
	 * Writes the store and then the cache, so the next getAudioStreamType returns streamType
	 * without reading the store.
	 */
	public void setAudioStreamType(int streamType) {
		mConfigService.putInt("CONSUMER_AUDIO_TYPE.NgnConfigurationEntry",
				streamType);
		mConfigService.commit();
		this.mAudioStreamType = streamType;
	}

	public void setAudioVisualizerEnable(boolean enable) {
		mConfigService.putBoolean(
				NgnConfigurationEntry.DEFAULT_AUDIO_VISUALIZER, enable);
		mConfigService.commit();
	}

	public void setAutoAnswer(boolean boo) {
		mConfigService.putBoolean(
				"is_auto_answer_tips" + getUserName(), boo);
		mConfigService.commit();
	}

	public void setClickTalkAttr(boolean boo) {
		mConfigService.putBoolean("talktype_click" + getUserName(),
				boo);
		mConfigService.commit();
	}

	/**
	 * A null or empty code is ignored and the stored value stays; setCompanyId, setDepartmentId
	 * and setDepartmentName follow the same rule.
	 */
	public void setCompanyCode(String companyCode) {
		if (TextUtils.isEmpty(companyCode)) {
			return;
		}

		mConfigService.putString(
				"CURRENT_COMPANY_CODE.NgnConfigurationEntry", companyCode);
		mConfigService.commit();
	}

	public void setCompanyId(String companyId) {
		if (TextUtils.isEmpty(companyId)) {
			return;
		}

		mConfigService.putString(
				"CURRENT_COMPANY_ID.NgnConfigurationEntry", companyId);
		mConfigService.commit();
	}

	/**
	 * Switching the flag changes which realm, host and port keys every accessor uses. Values
	 * stored under the other mode stay in place and come back when the flag is switched back.
	 */
	public void setConfigFromLocal(boolean isConfigFromLocal) {
		MLog.d(TAG, "setConfigFromLocal: isConfigFromLocal = "
				+ isConfigFromLocal);
		mConfigService.putBoolean(
				"KEY_CONFIG_FROM_LOCAL.NgnConfigurationEntry",
				isConfigFromLocal);
		mConfigService.commit();
	}

	public void setDepartmentId(String departmentId) {
		if (TextUtils.isEmpty(departmentId)) {
			return;
		}

		mConfigService.putString(
				"CURRENT_DEPARTMENT_ID.NgnConfigurationEntry", departmentId);
		mConfigService.commit();
	}

	public void setDepartmentName(String departmentName) {
		if (TextUtils.isEmpty(departmentName)) {
			return;
		}

		mConfigService.putString(
				"CURRENT_DEPARTMENT_NAME.NgnConfigurationEntry", departmentName);
		mConfigService.commit();
	}

	public void setDualServerIp(String dualServerIp) {
		mConfigService.putString(
				"DUAL_SERVER_IP.NgnConfigurationEntry", dualServerIp);
		mConfigService.commit();
	}

	public void setDualServerPort(int dualServerPort) {
		mConfigService.putInt("DUAL_SERVER_PORT.NgnConfigurationEntry",
				dualServerPort);
		mConfigService.commit();
	}

	public void setFloatWindowVisible(boolean visible) {
		mConfigService.putBoolean(
				"SHOW_FLOAT_VIEW" + getUserName(), visible);
		mConfigService.commit();
	}

	public void setGroupLoginStatus(String groupId, String userId, int status) {
		mConfigService.putInt(
				"GROUP_LOGIN_STATUS_" + groupId + "_"
						+ userId, status);
		mConfigService.commit();
	}

	/**
	 * A negative interval turns the auto timer on, and zero or more turns it off, but the interval
	 * is stored either way. Example: -1 stores HB_AUTO_TIMER true and -1, while 30 stores false
	 * and 30, under the key that getHBInterval reads for the current user id.
	 */
	public void setHBInterval(int interval) {
		MLog.d(TAG, "setHBInterval:" + interval);
		if (interval >= 0) {
			mConfigService.putBoolean(
					"HB_AUTO_TIMER.NgnConfigurationEntry", false);
		} else {
			mConfigService.putBoolean(
					"HB_AUTO_TIMER.NgnConfigurationEntry", true);
		}
		mConfigService.putInt(
				"HB_RTP_RTCP_TIMEOUT.NgnConfigurationEntry" + getUserID(),
				interval);
		mConfigService.commit();
		// The running heartbeat changes only when the engine exists and has started; otherwise
		// only the stored values change. The timer is set before auto mode is turned off, and
		// applyHBTimer runs last so it picks up both changes.
		if (NgnEngine.hasInstance() && NgnEngine.getInstance().isStarted()) {
			if (interval < 0) {
				PocHeartBeat.enableAutoTimer(true);
			} else {
				PocHeartBeat.setHBTimer(interval);
				PocHeartBeat.enableAutoTimer(false);
			}
			PocHeartBeat.applyHBTimer();
		}
	}

	public void setISB(boolean autoAnswer) {
		mConfigService.putBoolean("is_isb_tips" + getUserName(), autoAnswer);
		mConfigService.commit();
	}

	public void setIbs(boolean ibs) {
		mConfigService.putBoolean("ibs", ibs);
		mConfigService.commit();
	}

	public void setInfo(String info) {
		MLog.i(TAG, "info= " + info);
		mConfigService.putString("IDENTITY_INFO.NgnConfigurationEntry", info);
		mConfigService.commit();
	}

	public void setInviteAllGroupWhenLogin(boolean boo) {
		mConfigService
				.putBoolean("INVITE_ALL_COMPANY_GROUP"
						+ getUserName(), boo);
		mConfigService.commit();
	}

	public void setKey(String key) {
		MLog.i(TAG, "key updated");
		mConfigService.putString("IDENTITY_KEY.NgnConfigurationEntry",
				key);
		mConfigService.commit();
	}

	public void setKeyguardSetting(boolean check) {
		mConfigService.putBoolean(
				"KEY_SETTINGS_KEYGUARD.NgnConfigurationEntry", check);
		mConfigService.commit();
	}

	public void setLoginState(String state) {
		mConfigService.putString(
				"login_state", state);
		mConfigService.commit();
	}

	/**
	 * paramBoolean must be non-null, because booleanValue() on null throws NullPointerException;
	 * setPOCAutoLoginFlag has the same requirement.
	 */
	public void setNoHowlingValue(Boolean paramBoolean) {
		mConfigService.putBoolean(
				"NO_HOWLING_TAG.NgnConfigurationEntry", paramBoolean
						.booleanValue());
		mConfigService.commit();
	}

	@Deprecated
	public void setOne2OneFlag(boolean status) {
		mConfigService.putBoolean("is", status);
		mConfigService.commit();
	}

	@Deprecated
	public void setPOCAutoLoginFlag(Boolean boo) {
		mConfigService.putBoolean(
				"poc_login_auto", boo.booleanValue());
		mConfigService.commit();
	}

	@Deprecated
	public void setPOCLoginToken(String token) {
		mConfigService.putString("poc_login_token",
				token);
		mConfigService.commit();
	}

	/**
	 * A null or empty password is stored as "" without encryption, which getPassword then returns
	 * unchanged. If encryption throws, nothing is written or committed, and the previous stored
	 * value stays.
	 */
	public void setPassword(String password) {

		if (password == null || password.equals("")) {
			mConfigService.putString(getPasswordKey(), "");
			mConfigService.commit();
		} else {
			try {
				mConfigService.putString(getPasswordKey(),
						NgnPasswordUtil.secretEncrypt(password));
				mConfigService.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setPhone(String phone) {
		MLog.i(TAG, "phone= " + phone);
		mConfigService.putString(
				"IDENTITY_PHONE.NgnConfigurationEntry", phone);
		mConfigService.commit();
	}

	public void setPocPriority(int priority) {
		mConfigService.putInt(
				"setting_incoming_primary" + getUserName(),
				priority);
		mConfigService.commit();
	}

	/**
	 * Writes the key for the current mode, so after setConfigFromLocal(true) the realm goes to the
	 * ".local" key that getRealm reads. Null is stored as "".
	 */
	public void setRealm(String realm) {
		MLog.i(TAG, "setRealm realm = " + realm);
		if (realm == null || realm.equals("")) {
			mConfigService.putString("NETWORK_REALM.NgnConfigurationEntry" + getModeString(),
					"");
			mConfigService.commit();
		} else {
			mConfigService.putString("NETWORK_REALM.NgnConfigurationEntry" + getModeString(),
					realm);
			mConfigService.commit();
		}
	}

	@Deprecated
	public void setRealmLocal(String realm) {
		MLog.i(TAG, "setRealmLocal:" + realm);
		if (realm == null || realm.equals("")) {
			mConfigService.putString("NETWORK_REALM.NgnConfigurationEntry"
					+ getLocalString(), "");
			mConfigService.commit();
		} else {
			mConfigService.putString("NETWORK_REALM.NgnConfigurationEntry"
					+ getLocalString(), realm);
			mConfigService.commit();
		}
	}

	@Deprecated
	public void setRegisterSecret(String registerSecret) {
		mConfigService.putString(
				"REGISTER_SECRET_TAG.NgnConfigurationEntry", registerSecret);
		mConfigService.commit();
	}

	@Deprecated
	public void setRegisterToken(String token) {
		mConfigService.putString(
				"REGISTER_TOKEN_TAG.NgnConfigurationEntry", token);
		mConfigService.commit();
	}

	public void setRingTone(String ringtone) {
		mConfigService.putString(
				"setting_ring_ringtone" + getUserName(),
				ringtone);
		mConfigService.commit();
	}

	/**
	 * Writes the key of the current mode (".local" in local mode), the one getSipHost reads.
	 */
	public void setSipHost(String sipHost) {
		mConfigService.putString("NETWORK_PCSCF_HOST.NgnConfigurationEntry" + getModeString(),
				sipHost);
		mConfigService.commit();
	}

	@Deprecated
	public void setSipHostLocal(String sipHostLocal) {
		mConfigService.putString("NETWORK_PCSCF_HOST.NgnConfigurationEntry"
				+ getLocalString(), sipHostLocal);
		mConfigService.commit();
	}

	/**
	 * Writes the port key for the current mode, the one getSipPort reads.
	 */
	public void setSipPort(int sipPort) {
		mConfigService.putInt("NETWORK_PCSCF_PORT.NgnConfigurationEntry" + getModeString(),
				sipPort);
		mConfigService.commit();
	}

	@Deprecated
	public void setSipPortLocal(int sipPort) {
		mConfigService.putInt("NETWORK_PCSCF_PORT.NgnConfigurationEntry"
				+ getLocalString(), sipPort);
		mConfigService.commit();
	}

	/**
	 * This value is the suffix of the heartbeat interval key, so changing it switches which stored
	 * interval getHBInterval and setHBInterval use.
	 */
	public void setUserID(String uid) {
		MLog.i(TAG, "setUserID uid = " + uid);
		mConfigService.putString(getUserIDKey(), uid);
		mConfigService.commit();
	}

	/**
	 * Null is stored as "". Every per-user key follows this value: after setUserName("u2"),
	 * getRingtone reads "setting_ring_ringtoneu2". Set the name before calling any per-user
	 * setter.
	 */
	public void setUserName(String uname) {
		MLog.i(TAG, "setUserName userName = " + uname);
		if (uname == null || uname.equals("")) {
			mConfigService.putString(getUserNameKey(), "");
			mConfigService.commit();
		} else {
			mConfigService.putString(getUserNameKey(), uname);
			mConfigService.commit();
		}
	}

	public void setVersionCode(int versionCode) {
		mConfigService.putInt("KEY_VERSION_CODE.NgnConfigurationEntry",
				versionCode);
		mConfigService.commit();
	}

	/**
	 * Per-user key, read by isVibrator with default false.
	 */
	public void setVibrator(boolean vibrator) {
		mConfigService.putBoolean(
				"setting_ring_vibrate" + getUserName(),
				vibrator);
		mConfigService.commit();
	}

	@Deprecated
	public void setVoiceOptimization(boolean status) {
		mConfigService.putBoolean(
				"VOICE_OPTIMIZATION_TAG.NgnConfigurationEntry", status);
		mConfigService.commit();
	}

	public void setWeakLight(boolean weakLight) {
		mConfigService.putBoolean(
				"WEAKUP_LIGHT_SETYTING.NgnConfigurationEntry" + getUserName(),
				weakLight);
		mConfigService.commit();
	}
}
