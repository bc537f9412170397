/*
 * Runs the push-to-talk client's background work as a foreground service. onCreate gathers shared
 * singletons and calls initService, which registers broadcast receivers, network, phone-state and
 * settings observers, and the talk, call, registration, fence and MQTT observers; onDestroy undoes
 * these through destroyService. Observer callbacks turn engine and server events into tones, LED
 * notifications, screen wakes, activity launches and primary-session bookkeeping in
 * TalkEnvironment. Toasts, logout, kick-off and reconnect work are posted to handler, which is
 * bound to the thread that constructed the service. Location reporting follows a repeating timer
 * whose start and period resettLocationConfig computes from TalkEnvironment settings.
 */
package com.android.shuguotalk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.android.logger.MLog;
import com.android.shuguotalk.activity.InCallActivity;
import com.android.shuguotalk.activity.NewMessageDialog;
import com.android.shuguotalk.activity.PollingTaskDetailActivity;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.activity.VideoActivity;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.dialog.BroadcastDialog;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.manager.LoginManager;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.NotificationSoundManager;
import com.android.shuguotalk.manager.OfflineVideoUploadManager;
import com.android.shuguotalk.manager.PocRecordTalkManager;
import com.android.shuguotalk.manager.PocSoundManager;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk.manager.SessionStateManager;
import com.android.shuguotalk.manager.SoundPoolPlayer;
import com.android.shuguotalk.manager.SosWarningManager;
import com.android.shuguotalk.manager.SubscribeManager;
import com.android.shuguotalk.manager.TalkNotificationManager;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk.receiver.KeyguardLaunchReceiver;
import com.android.shuguotalk.receiver.POCEventReceiver;
import com.android.shuguotalk_lib.Task.UserTaskInfo;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.fence.IFenceObserver;
import com.android.shuguotalk_lib.fence.SGFence;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.location.ILocationObserver;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.netstate.NetChangeObserver;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.video.VideoController;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_mqtt.SGMmiTimer;
import com.android.shuguotalk_mqtt.SGMmiTimerListener;
import com.quanonor.nohowling.NoHowling;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.nsq.INsqSession;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.PocRegisterObserver;
import org.fenvavia.poc.register.RegState;
import org.fenvavia.poc.talk.PocListenDecisionObserver;
import org.fenvavia.poc.talk.PocTalkObserver;
import org.fenvavia.poc.talk.TBCPEventType;
import org.json.JSONObject;

public class NativeService extends Service {

	private final static String TAG = "NativeService";


	/**
	 * Guards initService and destroyService so receivers and observers are registered at most once
	 * and unregistered only after a registration. unregisterReceiver on a receiver that was never
	 * registered throws IllegalArgumentException.
	 */
	private boolean serviceInitialized = false;
	/**
	 * Set to this in onCreate and cleared in onDestroy after destroyService, which still needs it
	 * to unregister receivers; fenceObserver checks it for null before building dialogs.
	 */
	private Context context;

	/**
	 * Wakes the screen on TALKING and LISTENING floor events; it is initialised in onCreate and
	 * released in onDestroy.
	 */
	private NotificationSoundManager wakeController;
	/**
	 * Shared TalkEnvironment singleton that holds the primary session and group, the login state
	 * string and the key-value location settings read by resetLocationConfig.
	 */
	private TalkEnvironment environment;
	private API api;

	/**
	 * Fetched first in initService. resetLocationConfig and destroyService dereference it, so it
	 * must be assigned before any of their callers is registered.
	 */
	private SGMmiTimer mmiTimer;

	private NetworkStateReceiver networkStateReceiver;
	private ControlReceiver controlReceiver = new ControlReceiver();
	/**
	 * One reporter instance is passed to both api.getLocation and api.cancelGetLocation, so a
	 * cancel always targets the same observer that requested fixes.
	 */
	private LocationReporter locationReporter = new LocationReporter();
	private IPocRegisterService registerService;
	/**
	 * Null means no media-button receiver is registered: registerMediaButton creates it lazily and
	 * unregisterMediaButton resets it.
	 */
	ComponentName mediaButtonReceiver = null;

	/**
	 * Used for media-button registration and wired-headset checks; applyNoHowling fetches it again
	 * if it is still null.
	 */
	private AudioManager audioManager;

	private TelephonyManager telephonyManager;
	private PhoneCallListener phoneCallListener;

	private TalkNotificationManager foregroundNotifier;

	/**
	 * Handles the four actions initService registers it for. A location-config change re-arms the
	 * location timer. An SOS message records the alert, makes the default SOS group primary and
	 * opens the streaming screen. A headset unplug releases any held talk floor. The heartbeat
	 * alarm pings the server and re-sends pending task data.
	 */
	class ControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			MLog.i(TAG, "onreceive:" + action);
			if ("shuguotalk.location_config_change".equals(action)) {
				resetLocationConfig();
			} else if ("com.quanonor.messageid.to.poc.action".equals(action)) {
				// The "messageId" extra is passed to the SOS manager as the sender's id, together
				// with the location extra.
				String sosFromUid = intent.getStringExtra("messageId");
				String location = intent.getStringExtra("location");
				sosAlertManager.onNewSosMessage(sosFromUid, location);

				String sosGroupId = TalkEnvironment.getInstance().getDefaultSOSGroup();

				// When no default SOS group is configured, or api doesn't know it, the alert is
				// only recorded and logged: no session is made and no screen opens.
				if (!TextUtils.isEmpty(sosGroupId) && api.getGroupById(sosGroupId) != null) {
					SGGroup group = api.getGroupById(sosGroupId);
					List<String> users = new ArrayList<String>();
					users.add(sosGroupId);
					// getSessionId returns -1 when no chat session exists for the room. The
					// existing session is reused only if it is also connected; otherwise a new
					// chat is started.
					long sessionId = TalkUtil.getSessionId(String.valueOf(group.getRoomId()), PocSessionType.chat);
					boolean isPri = (sessionId != -1L && TalkUtil.isConnected(sessionId));
					if (!isPri) {
						if (callService != null) {
							// makeChatByRoomId returns -1 on failure. In that case the primary
							// session and group stay as they were, but the streaming screen below
							// still opens.
							long sessionID = callService.makeChatByRoomId(group.getRoomId());
							if (-1L != sessionID) {
								environment.setPrimarySessionId(sessionID);
								environment.setPrimaryGroupId(sosGroupId);
							}
						}
					} else {
						environment.setPrimarySessionId(sessionId);
						environment.setPrimaryGroupId(sosGroupId);
					}
					// Runs whether or not a session was set up, with the group id as the only
					// target and auto-start true; onLiveVideoNotify builds the same call shape.
					Navigator.startStreamingActivity(NativeService.this, 4, users,
							Long.valueOf(0), true);
				}
				MLog.i(TAG, "messageId=" + sosFromUid);
			} else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
				// ACTION_HEADSET_PLUG reports 0 for unplugged. The default of 0 means an intent
				// without the extra is also treated as an unplug.
				int state = intent.getIntExtra("state", 0);
				MLog.i(TAG, "onReceive: state============" + state);
				if (state == 0) {
					// Only a non-negative id counts as a held floor, so an unplug while nobody is
					// talking releases nothing.
					long sessionId = talkService.getTalkingSessionId();
					if (sessionId >= 0) {
						talkService.releaseTalk(sessionId);
					}
				}
			} else if ("android.alarm.heartbeat.action".equals(action)) {
				// The alarm both checks the server connection and re-sends task numbers and stored
				// task records through checkTaskUpload.
				api.checkPing();
				checkTaskUpload();
			}
		}
	}
	
	/**
	 * Returns the single NativeBinder. It declares no methods, so a bound client holds a
	 * connection but can call nothing through it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		MLog.d(TAG, "onBind()");
		return binder;
	}

	public class NativeBinder extends Binder {

		public NativeBinder() {
		}
	}
	

	/**
	 * The order matters. context, configuration and api must be set before onWorkModeChanged and
	 * initService use them, and the foreground notice is posted before the longer setup.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		MLog.i(TAG, "onCreate");
		context = this;
		foregroundNotifier = TalkNotificationManager.getInstance(context);
		environment = TalkEnvironment.getInstance();
		// Transient audio focus requests in talkObserver go through this handle; audioManager
		// below holds a second handle to the same system service.
		audioFocusManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		startForegroundNotice();
		wakeController = NotificationSoundManager.getInstance();
		wakeController.init(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		configuration = Configuration.getInstance();
		api = environment.getApi();
		registerService = NgnEngine.getInstance().getRegisterService();
		if (AppConfig.isFastLocationMode()) {
			// 30000 ms is below resetLocationConfig's 180000 ms threshold, so fast mode also keeps
			// GPS always enabled.
			environment.putLong("KEY_LOCATION_REPORT_FREQUENCY.AppConfig", 30000);
		}
		onWorkModeChanged();
		initService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "onDestroy");
		// Must run before context is nulled, because destroyService unregisters receivers through
		// context.
		destroyService();
		context = null;
		if (wakeController != null) {
			wakeController.release();
		}
		stopForegroundNotice();
		// Runs last, after every observer registered with api has been removed.
		api.destory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Restart behaviour is whatever the base Service implementation returns.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MLog.d(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	/**
	 * Each timer tick asks api for one location fix; the result arrives later in
	 * locationReporter.NotifyLocation.
	 */
	private SGMmiTimerListener mmiTimerListener = new SGMmiTimerListener() {
		@Override
		public void onMmiTimer(Object obj) {
			getLocation();
		}
	};

	private SoundPoolPlayer soundPlayer = null;
	private IPocTalkService talkService = null;
	private IPocCallService callService = null;
	private IPocNsqMainManagerService mainManagerService;
	/**
	 * Set on TALKING or LISTENING and cleared on IDLE after the pttup tone plays. The end-of-burst
	 * tone therefore plays once per burst and never for an IDLE with no burst before it.
	 */
	private boolean listenActive = false;

	private Configuration configuration = null;

	/**
	 * Built near the end of initService and reused: notifyLed changes its colour and reposts it
	 * under id 5000, and an IDLE event cancels that id.
	 */
	private Notification ledNotification = null;
	private NotificationManager notificationManager = null;

	private SosWarningManager sosAlertManager = SosWarningManager.getInstance();

	private KeyguardLaunchReceiver screenOffReceiver = new KeyguardLaunchReceiver();

	AudioManager audioFocusManager = null;

	private final IBinder binder = new NativeBinder();
	/**
	 * ControlReceiver also hears HEADSET_PLUG but acts only on unplug. This receiver re-applies
	 * the howling settings on both plug and unplug, since the threshold depends on whether a wired
	 * headset is on.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MLog.i(TAG, "receiver action = "+action);
			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				applyNoHowling();
			}
		}
	};

	/**
	 * Cancels the previous LED notification before reposting so the new colour takes effect.
	 * ledOnMS of 1 with ledOffMS of 0 asks for a steady light. It relies on ledNotification and
	 * notificationManager, which initService assigns.
	 */
	private void notifyLed(int ledARGB) {
		notificationManager.cancel(5000);
		ledNotification.ledARGB = ledARGB;
		ledNotification.ledOnMS = 1;
		ledNotification.ledOffMS = 0;
		ledNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		PendingIntent noOpIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		notificationManager.notify(5000, ledNotification);
	}

	/**
	 * A reconnect is attempted only when the stored login state shows the user was logged in.
	 * removeMessages before sending collapses a burst of connect events into one pending
	 * MSG_NETWORK_CONNECT. The status notification is refreshed on both connect and disconnect.
	 */
	private NetChangeObserver netChangeObserver = new NetChangeObserver() {
		@Override
		public void onConnect(int type) {
			super.onConnect(type);
			String loginState = Configuration.getInstance().getLoginState();
			MLog.i(TAG, "onConnect:" + type + ",loginstate=" + loginState);
			if ("login_state_logined".equals(loginState)) {
				handler.removeMessages(MSG_NETWORK_CONNECT);
				handler.sendEmptyMessage(MSG_NETWORK_CONNECT);
			}

			TalkNotificationManager.getInstance(context).updateNotification();
		}

		@Override
		public void onDisConnect() {
			super.onDisConnect();
			MLog.i(TAG, "onDisConnect");
			TalkNotificationManager.getInstance(context).updateNotification();
		}
	};

	/**
	 * Message codes for handler; they only need to be distinct from one another.
	 */
	private static final int MSG_NETWORK_CONNECT = 1012;
	private static final int MSG_FRIENDLIST_CHANGED = 1007;

	private static final int MSG_GET_LOCATION = 1009;


	private static final int MSG_LOGOUT = 1008;

	private static final int MSG_REMOTE_RINGING_TIMEOUT = 1010;

	private static final int MSG_REFUSE_TO_ANSWER = 1011;

	private static final int MSG_UPDATE_TALK_STATE = 1013;

	private static final int MSG_KICK_OFF = 2000;

	private static final int MSG_STOP_VIDEO = 2001;

	/**
	 * Runs when another device logs in with this account. MSG_LOGOUT is only queued here, so the
	 * dialog, going offline, turning off auto-login, the login-state changes and SIP unregister
	 * all happen before the handler finishes activities and stops the service.
	 */
	private void kickOff(String msg) {
		MLog.i(TAG, "doKickOff " + msg);
		Navigator.showKickOffDialog(context, getString(R.string.str_tip), getString(R.string.str_loginout_from_server));
		api.offLine();
		handler.sendEmptyMessage(MSG_LOGOUT);
		Configuration.getInstance().setPOCAutoLoginFlag(false);
		Configuration.getInstance().setLoginState("login_state_loginout");
		TalkEnvironment.getInstance().updateLoginState("unregistering");
		registerService.unRegister();
		sendBroadcast(new Intent("com.android.shuguotalk.kickoff"));
	}

	/**
	 * Watches Settings.System "is_work_mode". Work-mode defaults are applied first because
	 * onWorkModeChanged can turn on the location-enable flag that resetLocationConfig then reads.
	 */
	private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			onWorkModeChanged();
			resetLocationConfig();
		}
	};

	/**
	 * On a successful fence fetch, subscribes to every returned fence id; an empty or null map
	 * subscribes nothing.
	 */
	IFenceObserver fenceObserver = new IFenceObserver() {
		@Override
		public void onGetFenceSucceed(Map<String, SGFence> fences) {
			MLog.i(TAG, "onGetFenceSucceed");
			if (fences != null && fences.size() > 0) {
				SubscribeManager.getInstance().subscribeFences(fences.keySet());
			}
		}

		@Override
		public void onError(String message) {
		}

		@Override
		public void notifyFenceBroken(List<SGFence> fences) {
			if (context != null) {
				ArrayList<String> msgs = new ArrayList<String>();
				String title;
				for (SGFence fence : fences) {
					if (!"BanIn".equals(fence.getFanceMemberRule())) {
						msgs.add(context.getString(R.string.fence_alert_msg_banout, fence.getDisplayName()));
					} else {
						msgs.add(context.getString(R.string.fence_alert_msg_banin, fence.getDisplayName()));
					}
				}

				title = context.getString(R.string.str_fence_alert_title);

				Navigator.showFenceAlertDialog(context, "fence_alert", title, msgs, true, null);
			}
		}
	};


	/**
	 * Receives pushes from the MQTT connection that api manages; methods that change UI start
	 * activities with NEW_TASK because they run from a Service context.
	 */
	IMqttObserver mqttObserver = new IMqttObserver() {
		@Override
		protected void initGps(boolean open, String fq) {
			super.initGps(open, fq);
			MLog.i(TAG, "initGps: open===" + open + "fq=====" + fq + "===");
			environment.putBoolean("KEY_LOCATION_REPORT_ENABLE.AppConfig", open);

			if (!fq.equals("-1")) {
				environment.putLong("KEY_LOCATION_REPORT_FREQUENCY.AppConfig", Long.parseLong(fq) * 1000);
			}
			sendBroadcast(new Intent("shuguotalk.location_config_change"));
			api.reportGpsState(open);
		}

		@Override
		protected void onGroupInfoModified(SGGroup group) {
			super.onGroupInfoModified(group);
			if (group != null) {
				String roomId = String.valueOf(group.getRoomId());
				IPocSession session = callService.getSession(roomId, PocSessionType.chat);
				if (session != null) {
					MLog.i(TAG, "onGroupInfoModified group level = " + group.getGroupLevel() + "session==" + session.getId());
					session.setSessionLevel(group.getGroupLevel());
				}
			}
		}

		@Override
		protected void onGroupMemberModified(Map<String, SGGroupMember> members) {
			super.onGroupMemberModified(members);
			List<SGGroupMember> groupMembers = new ArrayList<SGGroupMember>(members.values());
			for (int i = 0; i < groupMembers.size(); i++) {
				SGGroupMember groupMember = groupMembers.get(i);
				String roomId = String.valueOf(api.getGroupById(groupMember.getGroupId()).getRoomId());
				IPocSession session = callService.getSession(roomId, PocSessionType.chat);
				if (session != null && groupMember.getUid().equals(api.getCurrentUid())) {
					MLog.i(TAG, "onGroupMemberModified member level = " + groupMember.getTalkLevel() + "name"
							+ groupMember.getUname() + "disName" + groupMember.getDisplayName() + "session==" + session.getId());
					session.setPocTBPriority(groupMember.getTalkLevel());
				}
			}
		}

		@Override
		protected void onGroupMessageUpdate(long groupId, JSONObject msg) {
			super.onGroupMessageUpdate(groupId, msg);
			MLog.i(TAG, "onGroupMessageUpdate:" + msg.toString());
			try {
				String type = msg.getString("type");
				String targetId = msg.getString("group_id");
				String content = msg.getString("content");
				String fromUid = msg.getString("from_uid");

				if ("alert_create".equals(type)) {
					if (!TextUtils.isEmpty(fromUid) && !fromUid.equals(api.getCurrentUid())) {
						sosAlertManager.notifySosInGroup(targetId, fromUid);
					}
				} else if ("alert_remove".equals(type)) {
					sosAlertManager.removeSosMessage(targetId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onO2OMessageUpdate(long senderId, JSONObject msg) {
			super.onO2OMessageUpdate(senderId, msg);
			try {
				String type = msg.getString("type");
				MLog.i(TAG, "onO2OMessageUpdate meeageType :" + type);
				String fromUid = msg.getString("from_uid");
				// the server sends message text Base64-encoded, as MessageObserver decodes it
				String content = com.android.shuguotalk_lib.utils.Base64Util.getUidFromBase64(msg.getString("content"));
				if ("callback".equals(type)) {
					Bundle bundle = new Bundle();
					bundle.putString("msg", content);
					bundle.putString("identify", fromUid);
					Intent myIntent = new Intent();
					myIntent.setClass(NativeService.this, NewMessageDialog.class);
					myIntent.putExtras(bundle);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MLog.i(TAG, "start NewMessageDialog activity");
					startActivity(myIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onBroadcastNew(BroadcastItem broadcastItem) {
			super.onBroadcastNew(broadcastItem);
			MLog.d(TAG, "onBroadcastNew:" + broadcastItem);
			Intent i = new Intent(context, BroadcastDialog.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("broadcast", broadcastItem);
			startActivity(i);
		}

		@Override
		protected void onLiveVideoNotify(String sessionId, boolean open, boolean autoStart) {
			MLog.i(TAG, "onLiveVideoNotify groupId = "+sessionId+", open = "+open+", autoStart = "+autoStart);
			if (!TextUtils.isEmpty(sessionId) && open) {
				List<String> users = new ArrayList<String>();
				users.add(sessionId);
				Navigator.startStreamingActivity(NativeService.this, 4, users,
						Long.valueOf(0), autoStart);
			} else {
				if (!open) {
					VideoActivity video = VideoActivity.getInstance();
					if (video != null) {
						video.tryFinish();
					}
				}
			}
		}

		@Override
		protected void onTaskNew(Task task) {
			super.onTaskNew(task);
			MLog.d(TAG, "onTaskNew:" + task);
			Intent i = new Intent(context, PollingTaskDetailActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("task_id", task.getTask_id());
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder mBuilder;
			mBuilder = new Notification.Builder(context);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				mBuilder.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setTicker(getString(R.string.tab_str_polling_task))
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getString(R.string.tab_str_polling_task))
						.setContentText(task.getTask_title())
						.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
						.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				mBuilder.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setGroupSummary(false)
						.setGroup("group")
						.setTicker(getString(R.string.tab_str_polling_task))
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getString(R.string.tab_str_polling_task))
						.setContentText(task.getTask_title())
						.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
						.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			nm.notify(4100, mBuilder.build());
		}

		@Override
		public void needLocation() {
			sendBroadcast(new Intent("quanonor.mdm.need_bluetooth_location"));
			handler.sendEmptyMessage(MSG_GET_LOCATION);
		}

		@Override
		protected void otherDeviceLogin(String deviceid) {
			MLog.i(TAG, "otherDeviceLogin:" + deviceid + " current device:"
					+ api.getDeviceId());
			if (!api.getDeviceId().equals(deviceid)) {
				kickOff(deviceid);
			} else {
				environment.updateLoginState("registered");
				TalkNotificationManager.getInstance(context).updateNotification();
			}
		}
		
		@Override
		public void onSipLogout(String msg) {
			MLog.i(TAG, "onSipLogout: msg====" + msg);
			if (!NgnEngine.getInstance().getRegisterService().getRegisterCallId().equalsIgnoreCase(msg)) {
				handler.sendEmptyMessage(MSG_KICK_OFF);
			} else {
				handler.sendEmptyMessage(MSG_LOGOUT);
			}
		}
	};

	/**
	 * Only chat sessions are handled. Any SOS alert keyed by the session's identity is cleared
	 * once the user starts listening to it.
	 */
	private void removeSos(IPocSession session) {
		MLog.i(TAG, "removeSos :" + session.getSessionType());
		if (PocSessionType.chat.equals(session.getSessionType())) {
			String uri = session.getPocIdentity();
			MLog.i(TAG, "removeSos :uri" + uri);
			if (!TextUtils.isEmpty(uri)) {
				sosAlertManager.removeSosMessage(uri);
			}
		}
	}

	/**
	 * For each floor event, first updates SessionStateManager and re-registers the media-button
	 * receiver. It takes transient audio focus only when music is playing while listening or
	 * talking, and gives focus up on every other state. Then it plays the tone, sets the LED,
	 * wakes the screen or mutes video for that state.
	 */
	private PocTalkObserver talkObserver = new PocTalkObserver() {
		// Per-observer memory of the last wake for the weak-light throttle below; the empty start
		// value means the first non-empty identity counts as a new session.
		private String lastPocIdentity = "";
		private long lastWeakLightTime = 0;

		@Override
		public void handleTalk(long sessionId, TBCPEventType tbcpEventType) {
			IPocSession session = NgnEngine.getInstance().getmNsqMainManagerService().getSession(sessionId);
			MLog.i(TAG, "handleTalk: session = "+session+", state = "+tbcpEventType);
			if (session != null) {
				SessionStateManager.getInstance().onSessionStateChange(tbcpEventType, session);
				registerMediaButton();
				if (tbcpEventType.equals(TBCPEventType.LISTENING) || tbcpEventType.equals(TBCPEventType.TALKING)) {
					if (audioFocusManager.isMusicActive()) {
						audioFocusManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					}
				} else {
					audioFocusManager.abandonAudioFocus(null);
				}
				switch (tbcpEventType) {
				case GRANTED:
					playTone(1);
					// 300 ms later MSG_UPDATE_TALK_STATE checks that the floor is still GRANTED
					// before marking the talking session, so a floor lost within that window is
					// never marked.
					handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_TALK_STATE, Long.valueOf(sessionId)),
							300);
					VideoManager.getInstance().setMute(true);
					break;
				case TAKEN:
					VideoManager.getInstance().setMute(true);
					playTone(2);
					// On the device named "s2" the LED uses slightly different ARGB values in
					// place of the pure colour constants.
					if (!"s2".equals(Build.DEVICE)) {
						notifyLed(Color.GREEN);
					} else {
						notifyLed(0xFF00FE00);
					}
					break;
				case DENY:
					playTone(4);
					break;
				case TALKING:
					// With the keyguard setting on, every TALKING event wakes the screen.
					if (configuration.getKeyguardSetting(false)) {
						if (wakeController != null) {
							wakeController.wakeScreen();
						}
					}
					listenActive = true;
					if (!"s2".equals(Build.DEVICE)) {
						notifyLed(Color.BLUE);
					} else {
						notifyLed(0xFF0000FE);
					}
					break;
				case LISTENING:
					MLog.i(TAG, "handleTalk: listen");
					listenActive = true;
					removeSos(session);
					// With the keyguard setting off and weak light on, the screen wakes only for a
					// new non-empty session identity or when more than 10*60*1000 = 600000 ms have
					// passed since the last wake. Example: the same group speaks at minute 0, 5
					// and 11, which wakes the screen at 0 and 11 only.
					if (!configuration.getKeyguardSetting(false)) {
						if (configuration.getWeakLight()) {
							String pocIdentity = session.getPocIdentity();
							boolean diffSession = !TextUtils.isEmpty(pocIdentity) && !pocIdentity.equals(lastPocIdentity);
							boolean aoutTrigger = (System.currentTimeMillis() - lastWeakLightTime) > 10 * 60 * 1000;
							if (diffSession || aoutTrigger) {
								if (wakeController != null) {
									wakeController.wakeScreen();
								}
								lastPocIdentity = pocIdentity;
								lastWeakLightTime = System.currentTimeMillis();
							}
						}
					} else {
						if (wakeController != null) {
							wakeController.wakeScreen();
						}
					}
					break;
				case IDLE:
					VideoManager.getInstance().setMute(false);
					if (listenActive) {
						playTone(3);
						listenActive = false;
					}
					// Both fields are null until initService finishes, so an IDLE event before
					// that cancels nothing.
					if (ledNotification != null && notificationManager != null) {
						notificationManager.cancel(5000);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Called with the session chosen for listening. It plays the incoming tone and picks the
	 * playback channel before starting to listen: channel 1 without a wired headset, STREAM_MUSIC
	 * with one.
	 */
	private PocListenDecisionObserver listenDecisionObserver = new PocListenDecisionObserver() {
		@Override
		public void notify(long sessionId) {
			MLog.d(TAG, "notify taken session" + sessionId);
			playTone(2);
			AudioManager audioManager1 =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
			MLog.i(TAG, "onCreate: =============localAudioManager.isWiredHeadsetOn()"+audioManager1.isWiredHeadsetOn());
            if (!audioManager1.isWiredHeadsetOn()) {
            	PocSoundManager.getInstance().setSoundChannel(1);
			} else {
				PocSoundManager.getInstance().setSoundChannel(AudioManager.STREAM_MUSIC);
			}
			talkService.setListenSession(sessionId);
		}
	};

	/**
	 * Maps tone codes to sounds: 1 is outgoing (floor granted), 2 is incoming (floor taken or
	 * listen chosen), 3 is pttup (burst over at IDLE) and 4 is talk_deny. Any other code plays
	 * nothing. soundPlayer is assigned in initService.
	 */
	private void playTone(int tone) {
		MLog.d(TAG, "playTone " + tone);
		switch (tone) {
		case 1:
			soundPlayer.playSound(SoundPoolPlayer.SOUND.outgoing, 0);
			break;
		case 2:
			soundPlayer.playSound(SoundPoolPlayer.SOUND.incoming, 0);
			break;
		case 3:
			soundPlayer.playSound(SoundPoolPlayer.SOUND.pttup, 0);
			break;
		case 4:
			soundPlayer.playSound(SoundPoolPlayer.SOUND.talk_deny, 0);
			break;
		}
	}

	private PocCallObserver callObserver = new PocCallObserver() {
		@Override
		public void handleCall(long sessionId, PocCallState pocCallState) {
			MLog.i(TAG, "handleCall =" + pocCallState);


			switch (pocCallState) {
			// A non-chat session becomes primary only if the primary group is unknown or has no
			// open chat session, so an open group chat keeps priority. A chat session becomes
			// primary when no primary group is set, and its group is recorded, or when it is the
			// primary group's room. After that the group level and the user's talk level are
			// applied to it.
			case CONNECTED: {
				IPocSession connectedSession = callService.getSession(sessionId);
				if (connectedSession != null) {
					PocSessionType type = connectedSession.getSessionType();
					if (!PocSessionType.chat.equals(type)) {
						String groupId = environment.getPrimaryGroupId();
						SGGroup defaultGroup = api.getGroupById(groupId);
						if (defaultGroup == null
								|| callService.getSession(defaultGroup.getRoomId() + "", PocSessionType.chat) == null) {
							environment.setPrimarySessionId(sessionId);
						}
					} else {
						String roomId = connectedSession.getPocIdentity();
						MLog.i(TAG, "roomid == " + roomId);
						try {
							SGGroup connectedGroup = api.getGroupByRoomId(roomId);
							MLog.i(TAG, "CONNECTED group == " + connectedGroup);
							if (connectedGroup != null) {
								String groupId = environment.getPrimaryGroupId();
								if (TextUtils.isEmpty(groupId)) {
									environment.setPrimarySessionId(sessionId);
									environment.setPrimaryGroupId(connectedGroup.getGroupId());
								} else if (groupId.equals(connectedGroup.getGroupId())) {
									environment.setPrimarySessionId(sessionId);
									environment.setPrimarySessionId(sessionId);
								}
								MLog.i(TAG, "setSessionLevel:" + connectedGroup.getGroupLevel());
								connectedSession.setSessionLevel(connectedGroup.getGroupLevel());
								// The member is looked up by the configured user id and applied
								// only when it matches api's current uid.
								SGGroupMember member = connectedGroup.getMember("" + configuration.getUserID());
								if (member != null && member.getUid().equals(api.getCurrentUid())) {
									MLog.i(TAG, "session talk level = " + member.getTalkLevel());
									connectedSession.setPocTBPriority(member.getTalkLevel());
								}
							}
						} catch (NumberFormatException e) {
						}
					}
				}
			}
				break;
			case DISCONNECTED:
				// Only losing the primary session triggers choosing a new one; other disconnects
				// leave it as it is.
				if (sessionId == environment.getPrimarySessionId()) {
					TalkUtil.computePrimarySession();
				}
				break;

			case INCOMING:
				// When configuration.getISB() is true, every incoming call is hung up and nothing
				// is shown. Otherwise, during a phone call, priority 0 rejects the PoC call and
				// any other value ends the phone call. Then, with auto-answer off, InCallActivity
				// shows the caller; with it on, the call is accepted and TalkActivity opens.
				if (!configuration.getISB()) {
					IPocSession ringingSession = callService.getSession(sessionId);
					if (ringingSession != null) {
						int value = configuration.getPocPriority();
						MLog.i(TAG, "current value =" + value);
						if (TalkUtil.isInCall(NativeService.this)) {
							if (value == 0) {
								callService.hangUpAdHocCall(sessionId, (short) 1);
								MLog.i(TAG,"current call has highest primary so hangup poc");
								return;
							} else {
								endPhoneCall();
							}
						}
						String incomingUri = ringingSession.getPocIdentity();
						List<String> users = ringingSession.getAdHocList();
						if (!configuration.getAutoAnswer(false)) {
							ArrayList<String> user = new ArrayList<String>();
							Intent intent = new Intent();
							intent.setClass(NativeService.this, InCallActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("caller", ringingSession.getFromUri());
							user.add(incomingUri);
							intent.putStringArrayListExtra("user",user);
							intent.putStringArrayListExtra("adHocList", (ArrayList<String>) users);
							intent.putExtra("type",PocSessionType.convert2Int(ringingSession.getSessionType()));
							intent.putExtra("sessionId", sessionId);
							intent.putExtra("docall", false);
							MLog.i(TAG, "临时呼叫 intent 中存储的信息 session.getFromUri() ==== "+ ringingSession.getFromUri()+"type == "+PocSessionType.convert2Int(ringingSession.getSessionType()) + " incomingUri== " + incomingUri + ", user ==" + user + ", sessionId ==" +sessionId);
							startActivity(intent);
						} else {
							callService.acceptCall(sessionId);
							ArrayList<String> ids = new ArrayList<String>();
							ids.add(ringingSession.getFromUri());
							Intent i = new Intent(NativeService.this, TalkActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("type", PocSessionType.convert2Int(ringingSession.getSessionType()));
							i.putExtra("ids", ids);
							i.putExtra("sessionId", sessionId);
							startActivity(i);
						}
					}
				} else {
					callService.hangUpAdHocCall(sessionId, (short) 1);
					return;
				}
				break;

			case REMOTE_RINGING_TIMEOUT:
				// Posted so that the toast and the session lookup run on the handler.
				handler.sendMessage(handler.obtainMessage(MSG_REMOTE_RINGING_TIMEOUT, Long.valueOf(sessionId)));
				break;
			case REFUSE_TO_ANSWER:
				IPocSession rejectSession = callService.getSession(sessionId);
				// Only INsqSession carries the id of the user who refused. Its display name is
				// resolved here and shown by the handler.
				if (rejectSession != null && rejectSession instanceof INsqSession) {
					String id = ((INsqSession) rejectSession).getRejectionUserId();
					String tag = AppUtil.getRealName(id);
					handler.sendMessage(handler.obtainMessage(MSG_REFUSE_TO_ANSWER, tag));
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void handleConferenceInfo(long sessionId,
				List<ConferenceInfoItem> infoItems) {

		}
	};



	/**
	 * REGISTERED restores subscriptions, location, online state, the video server and offline
	 * uploads. Any state other than REGISTERED or REGISTERING takes the user offline, and stops
	 * video when the app's login state isn't logged-in. UNREGISTERING also releases every session,
	 * drops subscriptions and stops the location timer. Other states only mark the login
	 * unregistered.
	 */
	private PocRegisterObserver registerObserver = new PocRegisterObserver() {
		@Override
		public void notifyRegistrationState(RegState state, int errorCode) {
			String oldLoginState = environment.getLoginState();
			MLog.i(TAG, "notifyRegistrationState:" + state + " old state = " + oldLoginState);

			if (state == RegState.REGISTERED) {
				subscribeFriends();
				resetLocationConfig();
				api.onLine();
				VideoController.getInstance().fetchServer();
				OfflineVideoUploadManager.getInstance().resumeUpload();
				environment.updateLoginState("registered");
			} else if (state == RegState.REGISTERING) {
				environment.updateLoginState("registering");
			} else {
				MLog.i(TAG, "notifyRegistrationState:====== " + environment.getLoginState());
				String loginstate=Configuration.getInstance().getLoginState();
				MLog.i(TAG, "onConnect:" + state + ",loginstate=" + loginstate);
				if(!"login_state_logined".equals(loginstate)){
					handler.sendEmptyMessage(MSG_STOP_VIDEO);
					VideoManager.getInstance().setUserRecordAction(false);
				}
				api.offLine();
				if (state != RegState.UNREGISTERING) {
					environment.updateLoginState("unregistered");
				} else {
					NgnEngine.getInstance().getmNsqMainManagerService().releaseAllSessions();
					environment.updateLoginState("unregistering");
					unsubscribeTopics();
					if (mmiTimer != null)
						mmiTimer.TimerUnregister(context, mmiTimerListener);
				}
				// An errorCode of -1, logged as a server crash, schedules one reconnect attempt in
				// 10000 ms and replaces any pending one.
				if (errorCode == -1) {
					MLog.i(TAG, "notifyRegistrationState: server crash");
					handler.removeMessages(MSG_NETWORK_CONNECT);
					handler.sendEmptyMessageDelayed(MSG_NETWORK_CONNECT, 10000);
				}
			}
			// The notification is refreshed only when the login state string actually changed.
			if (!oldLoginState.equals(environment.getLoginState())) {
				TalkNotificationManager.getInstance(context).updateNotification();
			}
		}
	};
	
	/**
	 * Called on every floor event so this app's receiver keeps getting hardware button events; the
	 * component is built once and reused.
	 */
	public void registerMediaButton() {
		if (mediaButtonReceiver == null) {
			mediaButtonReceiver = new ComponentName(getPackageName(), POCEventReceiver.class.getName());
		}
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
	}

	/**
	 * Clears the field as well, so a later registerMediaButton builds and registers the component
	 * again.
	 */
	public void unregisterMediaButton() {
		if (mediaButtonReceiver != null) {
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
			mediaButtonReceiver = null;
		}
	}
	
	/**
	 * Runs the work that observer and receiver callbacks post to it, so toasts, activity finishing
	 * and logins happen on its looper. Long-valued obj fields carry session ids and String obj
	 * fields carry display names.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGOUT:
				MLog.i(TAG, "MSG_LOGOUT");
				ActivityStack.finishAll();
				environment.stopService();
				environment.updateLoginState("unregistered");
				Toast.makeText(NativeService.this, R.string.str_loginout_from_server, Toast.LENGTH_LONG).show();
				break;
			case MSG_GET_LOCATION:
				getLocation();
				break;
			case MSG_FRIENDLIST_CHANGED:
				environment.attachGroups(api.getGroups());
				break;
			case MSG_STOP_VIDEO:
				VideoManager.getInstance().stopVideo();
				break;
			case MSG_REMOTE_RINGING_TIMEOUT:
				long sessionId = (Long) msg.obj;
				mainManagerService = NgnEngine.getInstance().getmNsqMainManagerService();
				IPocSession callingSession = mainManagerService.getSession(sessionId);
				if (callingSession != null) {
					INsqSession session = (INsqSession) callingSession;
					String id = session.getRemoteTimeoutUserId();
					String tag = AppUtil.getRealName(id);
					Toast.makeText(getApplicationContext(),
							String.format(getString(R.string.str_remote_ringing_timeout), tag), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case MSG_REFUSE_TO_ANSWER:
				String tagId = (String) msg.obj;
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.str_refuse_to_answer), tagId),
						Toast.LENGTH_SHORT).show();
				break;
			// Network availability is checked when the message runs, because a reconnect queued 10
			// s earlier may fire after the connection has dropped again.
			case MSG_NETWORK_CONNECT:
				boolean isConnect = NetworkStateReceiver.isNetworkAvailable();
				if (isConnect) {
					LoginManager.getInstance().startLogin(LoginManager.STEPS_FROM_NETWORK_RECOVERY);
				}
				break;
			case MSG_UPDATE_TALK_STATE:
				long sessionId1 = (Long) msg.obj;
				// Completes the 300 ms check queued on GRANTED: the session becomes the talking
				// session only if it is still GRANTED.
				TBCPEventType state = talkService.getTalkState(sessionId1);
				if (TBCPEventType.GRANTED.equals(state)) {
					talkService.setTalkingSession(sessionId1);
				}
				break;
			// Unlike kickOff, this path shows a toast and leaves api online; it unregisters, turns
			// off auto-login and closes all activities.
			case MSG_KICK_OFF:
				Toast.makeText(NativeService.this, R.string.str_killed_from_server, Toast.LENGTH_LONG).show();
				TalkEnvironment.getInstance().updateLoginState("unregistering");
				NgnEngine.getInstance().getRegisterService().unRegister();
				Configuration.getInstance().setPOCAutoLoginFlag(false);
				ActivityStack.finishAll();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * If the notifier returns no notification, the service is not promoted to the foreground. The
	 * flags are replaced, not combined, so the notice is ongoing and can't be cleared.
	 */
	public void startForegroundNotice() {
		Notification mN = foregroundNotifier.getNotification();
		if (mN != null) {
			mN.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			startForeground(4097, mN);
		}
	}

	public void stopForegroundNotice() {
		stopForeground(true);
		foregroundNotifier.dismissNotifications();
	}

	/**
	 * Re-sends each task_ref entry, keyed by task number with the subtask number as value; the
	 * cast requires every stored value to be a String. Then it re-sends every task record in the
	 * "db" service. A null record list skips the second step.
	 */
	private void checkTaskUpload() {
		MLog.i(TAG, "TaskUploadCheck");
		SharedPreferences tasknofile = TalkApplication.getContext().getSharedPreferences("task_ref",
				Context.MODE_PRIVATE);
		Iterator<String> keys = tasknofile.getAll().keySet().iterator();
		VideoManager videoManager = VideoManager.getInstance();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = (String) tasknofile.getAll().get(key);
			MLog.i(TAG, "TaskUploadCheck taskno:" + key + "  subtaskno :" + value);
			videoManager.updateTaskNo2Server(key, value);
		}

		List<UserTaskInfo> videolist = ((IDBService) api.getService("db")).getAllTaskInfo();
		if (videolist != null) {
			for (int i = 0; i < videolist.size(); i++) {
				videoManager.updateCustomerTask(videolist.get(i));
			}
		}
	}

	/**
	 * When the setting is off, howling suppression is disabled. When it is on, the threshold is
	 * 1.8 on the speaker and 0.0 with a wired headset.
	 */
	private void applyNoHowling() {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		boolean wiredHeadsetOn = audioManager.isWiredHeadsetOn();
		if (!configuration.getNoHowlingValue()) {
			NoHowling.disable();
		} else {
			NoHowling.enable();
			if (!wiredHeadsetOn) {
				NoHowling.setPowerThreshold(1.8);
			} else {
				NoHowling.setPowerThreshold(0.0);
			}
		}
	}

	/**
	 * Only call-state changes are listened for; unregisterPhoneListener stops them by listening
	 * with LISTEN_NONE.
	 */
	private void registerPhoneListener() {
		phoneCallListener = new PhoneCallListener();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void unregisterPhoneListener() {
		if (telephonyManager != null && phoneCallListener != null) {
			telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * The guarded block runs once per creation. mmiTimer is fetched first because the receivers
	 * and observers registered after it can call resetLocationConfig. If the engine is already
	 * registered, the main REGISTERED steps from registerObserver are repeated here, without
	 * resuming offline uploads or changing the login state.
	 */
	private void initService() {
		MLog.i(TAG, "initService " + serviceInitialized);
		if (!serviceInitialized) {
			mmiTimer = SGMmiTimer.getInstance();
			api.updateFenceFromServer();
			api.registerObserver(fenceObserver);
			registerNetworkReceiver();
			IntentFilter locationFilter = new IntentFilter();
			locationFilter.addAction("shuguotalk.location_config_change");
			locationFilter.addAction("com.quanonor.messageid.to.poc.action");
			locationFilter.addAction("android.alarm.heartbeat.action");
			locationFilter.addAction("android.intent.action.HEADSET_PLUG");
			context.registerReceiver(controlReceiver, locationFilter);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			context.registerReceiver(screenOffReceiver, filter);

			IntentFilter headsetfilter = new IntentFilter();
			headsetfilter.addAction("android.intent.action.HEADSET_PLUG");
			registerReceiver(headsetReceiver, headsetfilter);
			
			serviceInitialized = true;
			api.registerObserver(mqttObserver);
			soundPlayer = SoundPoolPlayer.getInstance();
			soundPlayer.loadSounds();
			talkService = (IPocTalkService) api.getService("PocTalkService");
			talkService.registerObserver(-1L, talkObserver);
			talkService.setListenDecisionObserver(listenDecisionObserver);
			callService = (IPocCallService) api.getService("PocCallService");
			callService.registerObserver(-1L, callObserver);
			registerService.registerObserver(registerObserver);

			if (registerService.getRegState() == RegState.REGISTERED) {
				subscribeFriends();
				resetLocationConfig();
				api.onLine();
				VideoController.getInstance().fetchServer();
			}

			configuration.getLoginState().equals("login_state_logined");
			registerMediaButton();
			getContentResolver().registerContentObserver(Settings.System.getUriFor("is_work_mode"), false,
					settingsObserver);
			registerPhoneListener();
			ledNotification = new Notification.Builder(context).setSmallIcon(R.mipmap.ic_launcher).build();
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			PocRecordTalkManager.getInstance().register();
			PocSoundManager.getInstance().startCallStateListening();
			applyNoHowling();
			VideoController.getInstance();
		}
		// Runs on every call, even when the service was already initialised.
		if(AppUtil.isWorkMode(context)){
			cleanUploadedFiles();
		}
		CrashHandler.getInstance().init(getApplicationContext());
	}

	/**
	 * The shared receiver is fetched lazily and registered against the application context;
	 * netChangeObserver is attached each time.
	 */
	private void registerNetworkReceiver() {
		if (networkStateReceiver == null) {
			networkStateReceiver = NetworkStateReceiver.getReceiver();
		}
		networkStateReceiver.registerNetworkStateReceiver(TalkApplication.getContext());
		networkStateReceiver.registerObserver(netChangeObserver);
	}

	/**
	 * Only detaches netChangeObserver; the shared receiver's own system registration stays in
	 * place.
	 */
	private void unregisterNetworkReceiver() {
		if (networkStateReceiver != null) {
			networkStateReceiver.removeRegisterObserver(netChangeObserver);
		}
	}

	private void subscribeCurrentUser() {
		String uid = api.getCurrentUid();
		SubscribeManager.getInstance().subscribeUserById(uid);
	}

	/**
	 * Reverses initService: it stops location requests and GPS, removes every observer and
	 * receiver, releases sounds and unsubscribes every fence.
	 */
	private void destroyService() {
		MLog.i(TAG, "destoryService " + serviceInitialized);
		if (serviceInitialized) {
			api.cancelGetLocation(locationReporter);
			api.setGpsAlwayEnable(NativeService.class, false);
			api.unRegisterObserver(fenceObserver);
			api.unregisterObserver(mqttObserver);
			unregisterNetworkReceiver();
			context.unregisterReceiver(controlReceiver);
			context.unregisterReceiver(screenOffReceiver);
			context.unregisterReceiver(headsetReceiver);
			mmiTimer.TimerUnregister(context, mmiTimerListener);
			serviceInitialized = false;
			callService.unRegisterObserver(callObserver);
			talkService.unRegisterObserver(talkObserver);
			soundPlayer.release();
			registerService.unRegisterObserver(registerObserver);
			unregisterMediaButton();
			getContentResolver().unregisterContentObserver(settingsObserver);
			unregisterPhoneListener();
			PocRecordTalkManager.getInstance().unregister();
			SubscribeManager.getInstance().unsubscribeFences(api.getAllFenceID());
			PocSoundManager.getInstance().stopCallStateListening();
		}

	}

	/**
	 * The request is asynchronous; the fix is delivered to locationReporter.NotifyLocation.
	 */
	private void getLocation() {
		MLog.i(TAG, "start getLocation");
		api.getLocation(locationReporter);
	}

	/**
	 * With reporting off, it stops GPS, pending requests and the timer. Otherwise it re-arms the
	 * timer with period fq (default 180000 ms). The first tick is one period after the last report
	 * if that report is at most one period old, else 10000 ms from now. Example: fq 180000 and a
	 * report 60 s ago gives a tick in 120 s, while no stored report (-1) gives 10 s. GPS stays
	 * always on only when fq is under 180000.
	 */
	private void resetLocationConfig() {
		boolean needLocationTask = environment
				.getBoolean("KEY_LOCATION_REPORT_ENABLE.AppConfig", true);
		MLog.i(TAG, "resetLocationConfig:" + needLocationTask);
		if (!needLocationTask) {
			api.setGpsAlwayEnable(NativeService.class, false);
			api.cancelGetLocation(locationReporter);
			mmiTimer.TimerUnregister(context, mmiTimerListener);
		} else {
			long fq = environment.getLong(
					"KEY_LOCATION_REPORT_FREQUENCY.AppConfig",
					180000L);
			MLog.i(TAG, "resetLocationConfig: frequency" + fq);
			long lastReport = environment.getLong(
					"KEY_LAST_LOCATION_REPORT_TIME.AppConfig",
					-1);
			boolean willReport = System.currentTimeMillis() - lastReport <= fq;
			long startTime = willReport ? lastReport + fq : System
					.currentTimeMillis() + 10000L;
			api.setGpsAlwayEnable(NativeService.class, fq < 180000L);
			mmiTimer.TimerRegister(context, mmiTimerListener, true, true,
					startTime, fq, true, null);
		}
	}
	


	/**
	 * Only CALL_STATE_RINGING is handled. If PoC calls are ringing, a non-zero PoC priority ends
	 * the phone call, and zero hangs up each ringing PoC session. Then open one-to-one and ad-hoc
	 * sessions are treated the same way, while group chat sessions stay connected.
	 */
	class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {

			case TelephonyManager.CALL_STATE_RINGING:
				int value = configuration.getPocPriority();
				MLog.i(TAG, "current value =" + value);
				List<IPocSession> ringingPocSessions = callService.getInCommingSessions();
				MLog.i(TAG, "phone call ringing " + ringingPocSessions);
				if (ringingPocSessions != null && ringingPocSessions.size() != 0) {
					MLog.i(TAG, "poc ringing size = " + ringingPocSessions.size());
					if (value != 0) {
						endPhoneCall();
					} else {
						for (IPocSession incommingSession : ringingPocSessions) {
							callService.hangUpCall(incommingSession.getId());
						}
					}
				}
				// auto hangup poc calls
				List<IPocSession> currentSessions = callService.getAllSessions();
				MLog.i(TAG, "onCallStateChanged phone call currentSessions " + currentSessions);
				if (currentSessions != null && currentSessions.size() != 0) {
					List<IPocSession> canDisconnetSessions = new ArrayList<IPocSession>();
					for (IPocSession session : currentSessions) {
						MLog.i(TAG, "onCallStateChanged session type tmpSession " + session.getSessionType());
						if (PocSessionType.one2one.equals(session.getSessionType())
								|| PocSessionType.adhoc.equals(session.getSessionType())) {
							canDisconnetSessions.add(session);
						}
					}
					MLog.i(TAG, "onCallStateChanged phone call tmpSession " + canDisconnetSessions);
					if (canDisconnetSessions.size() > 0) {
						if (value != 0) {
							endPhoneCall();
							// Once the phone call is ended, the rest of the handling is skipped.
							break;
						} else {
							for (IPocSession session : canDisconnetSessions) {
								callService.hangUpCall(session.getId());
							}
						}
					}
				}

				break;
			}
		}
	}

	/**
	 * Does nothing when the hidden telephony interface can't be obtained; a RemoteException is
	 * logged.
	 */
	private void endPhoneCall() {
		ITelephony iTelephony = getTelephony();
		if (iTelephony != null) {
			try {
				iTelephony.endCall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The current user is subscribed every time, but friends only once LoginManager reports login
	 * finished, and only when the friend list is non-empty.
	 */
	private void subscribeFriends() {
		subscribeCurrentUser();
		if (LoginManager.getInstance().isLoginFinished()) {
			MLog.i(TAG, "subTopics");
			Collection<SGUser> users = api.getAllFriends();
			if (users != null && users.size() > 0) {
				SubscribeManager.getInstance().subscribeUserDiff(users);
			}
		}
	}

	/**
	 * Drops the user, company, friend, plan and route subscriptions; null plan or route lists are
	 * skipped.
	 */
	private void unsubscribeTopics() {
		SubscribeManager.getInstance().unsubscribeUserById(api.getCurrentUid());
		SubscribeManager.getInstance().unsubscribeCompany(Configuration.getInstance().getCompanyCode());
		Collection<SGUser> users = api.getAllFriends();
		if (users != null && users.size() > 0) {
			SubscribeManager.getInstance().unsubscribeUsers(new ArrayList<SGUser>(users));
		}
		if (RouteManager.getInstance().getPlans() != null) {
			SubscribeManager.getInstance().unsubscribePlans(RouteManager.getInstance().getPlans());
		}

		if (RouteManager.getInstance().getRoutes() != null) {
			SubscribeManager.getInstance().unsubscribeRoutes(RouteManager.getInstance().getRoutes());
		}
	}

	/**
	 * Only entering or being in work mode forces location on, the float window, weak light and PoC
	 * priority 1. Leaving work mode reverts nothing.
	 */
	private void onWorkModeChanged() {
		boolean workdmode = AppUtil.isWorkMode(context);
		MLog.i(TAG, "workmode change :" + "new  in mode:" + workdmode);
		if (workdmode) {
			environment.putBoolean("KEY_LOCATION_REPORT_ENABLE.AppConfig", true);
			configuration.setFloatWindowVisible(true);
			configuration.setWeakLight(true);
			configuration.setPocPriority(1);
			locationReporter.setNeedNetLocation(false);
		}
	}

	/**
	 * Takes type-2 upload records, checks each record's type again, deletes its local file and
	 * then removes the matching records in one call. An empty or null collection returns early.
	 */
	private void cleanUploadedFiles() {
		Collection<UploadFileInfo> videoFiles = api.getUploadInfoByType(2);
		if(videoFiles == null || videoFiles.size() < 1){
			return;
		}
		List<Long> videoIds = new ArrayList<Long>();
		for(UploadFileInfo info : videoFiles){
			if(2 == info.getUploadType()){
				videoIds.add(info.getFileId());
				AppUtil.deleteFile(info.getLocalPath());
			}
		}
		if(videoIds.size() > 0){
			api.deleteUpload(videoIds);
		}
	}

	/**
	 * Calls TelephonyManager's hidden getITelephony through reflection. Any lookup or invocation
	 * failure is logged and gives null.
	 */
	private static ITelephony getTelephony() {
		TelephonyManager tm = (TelephonyManager) TalkApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		Method method = null;
		try {
			method = TelephonyManager.class.getDeclaredMethod("getITelephony");
			method.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		try {
			if (method != null) {
				return (ITelephony) method.invoke(tm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Receives fixes requested through api.getLocation, with needWaitGPS set to true on
	 * construction.
	 */
	class LocationReporter extends ILocationObserver {

		public LocationReporter() {
			needWaitGPS = true;
		}

		@Override
		public void NotifyLocation(SGLocation loc) {
			MLog.i(TAG, "NotifyLocation:" + loc);
			if (loc != null) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				formatter.setTimeZone(TimeZone.getDefault());
				long times = System.currentTimeMillis();
				String time = formatter.format(Long
						.valueOf(new Date(times).getTime()));
				SGLocation location = loc.clone();
				if (loc.getResultType() == SGLocation.LocationType.TYPE_GPS) {
					SGLocation.convertGPS2BaiduGPS(location);
					location.setTime(time);
					location.setTimeL(times);
				}
				environment.saveNewLocation(location);
				if (location.getLongitude() == 0 && location.getLatitude() == 0) {
					return;
				}

				api.reportLocation(location);
			}
		}
	}
}
