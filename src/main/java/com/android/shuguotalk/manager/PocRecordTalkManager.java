/*
 * Records each push-to-talk turn to a file and passes room state changes to registered callbacks.
 * register() attaches three listeners. An MQTT message observer plays "audio_play" messages sent
 * by other users. A talk observer starts a new recording when a session enters LISTENING or
 * TALKING and stops it on IDLE. A call observer stops a session's recording on DISCONNECTED.
 * Running recordings are kept in activeRecords, keyed by the session id as a decimal string, so
 * each session has at most one. Playback start and completion go through notifyObservers to the
 * room's callbacks and to those registered under "sg_room_invidle".
 */
package com.android.shuguotalk.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.android.logger.MLog;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.record.BaseRecord;
import com.android.shuguotalk.record.ConsumerRecord;
import com.android.shuguotalk.record.NsqRecord;
import com.android.shuguotalk.record.ProducerRecord;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.message.data.Message;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.nsq.INsqSession;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.PocTalkObserver;
import org.fenvavia.poc.talk.TBCPEventType;
import org.json.JSONObject;

/*消息管理*/
public class PocRecordTalkManager {
	/**
	 * Created lazily by getInstance.
	 */
	private static PocRecordTalkManager instance = null;
	/**
	 * Recordings go under the "talk" folder of external storage. Each name is "in_" or "out_" plus
	 * the current time in milliseconds, ending in .amr for ordinary sessions and .sga for
	 * INsqSession ones.
	 */
	public static final String recordDir = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/talk";

	/**
	 * Callback lists keyed by room id. The key "sg_room_invidle" holds callbacks that receive the
	 * notifications of every room.
	 */
	private Map<String, List<TalkObserverCallback>> observers = null;

	private API api = null;

	private MessageTalkObserver mqttObserver = null;

	/**
	 * Makes register attach the listeners at most once, and makes unregister remove them only
	 * after they were attached.
	 */
	private boolean initialized = false;

	/**
	 * Maps a session id in string form, e.g. session 17 under "17", to the BaseRecord currently
	 * running for it.
	 */
	private HashMap<String, Object> activeRecords = null;
	/**
	 * Decides whether register and unregister also handle the talk observer. It stays true in this
	 * code.
	 */
	private boolean talkServiceEnabled = true;

	private PocRecordTalkManager() {
		observers = new HashMap<String, List<TalkObserverCallback>>();
		// The API is fetched once, when the singleton is first built, and reused by every later
		// call.
		api = TalkEnvironment.getInstance().getApi();
		activeRecords = new HashMap<String, Object>();
	}

	/**
	 * Double-checked lazy creation under the class lock.
	 */
	public static PocRecordTalkManager getInstance() {
		if (instance == null) {
			synchronized (PocRecordTalkManager.class) {
				if (instance == null) {
					instance = new PocRecordTalkManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Default does nothing. Subclasses override onStateChange to receive a state such as "start"
	 * or "complete", the room id and the speaker id.
	 */
	public static class TalkObserverCallback {
		public void onStateChange(String state, String roomId,
				String lastSpeakerId) {

		}
	}

	/**
	 * 下麦监听
	 */
	private PocCallObserver callObserver = new PocCallObserver() {
		@Override
		public void handleCall(long sessionId, PocCallState state) {
			// Only a disconnect matters here. Stopping the record and removing its entry keeps
			// activeRecords from holding ended sessions.
			if (state == PocCallState.DISCONNECTED) {
				IPocSession session = NgnEngine.getInstance().getCallService()
						.getSession(sessionId);
				BaseRecord record = (BaseRecord) activeRecords
						.get(sessionId + "");
				if (record != null) {
					record.stopRecord();
					activeRecords.remove(sessionId + "");
				}
			}
		}

		@Override
		public void handleConferenceInfo(long sessionId,
				List<ConferenceInfoItem> items) {

		}
	};

	/**
	 * 通知消息或者其他状态改变
	 */
	private void notifyObservers(String notifyId, String notifyType,
			String lastSpeakId) {
		MLog.i("POCRecordTalkManager", "notifyObserver roomId = " + notifyId);
		// Callbacks for this room run first, then the wildcard ones. A callback registered under
		// both keys is called twice.
		List<TalkObserverCallback> list = observers.get(notifyId);
		if (list != null) {
			for (int index = 0; index < list.size(); index++) {
				TalkObserverCallback callback = list.get(index);
				MLog.i("POCRecordTalkManager", "notifyObserver observer = "
						+ callback);
				callback.onStateChange(notifyType, notifyId, lastSpeakId);
			}
		}
		// Wildcard callbacks get every room's events, with the real room id passed as the second
		// argument.
		list = observers.get("sg_room_invidle");
		if (list != null) {
			for (int index = 0; index < list.size(); index++) {
				TalkObserverCallback callback = list.get(index);
				MLog.i("POCRecordTalkManager", "notifyObserver observer = "
						+ callback);
				callback.onStateChange(notifyType, notifyId, lastSpeakId);
			}
		}
	}

	/**
	 * Adds the callback once per room. Registering the same callback again for that room is
	 * ignored because indexOf compares with equals.
	 */
	public void registerObserver2(String roomId, TalkObserverCallback callback) {
		MLog.i("POCRecordTalkManager", "registerObserver roomId = " + roomId
				+ ",observer=" + callback);
		List<TalkObserverCallback> list = observers.get(roomId);
		if (list == null) {
			list = new ArrayList<TalkObserverCallback>();
			observers.put(roomId, list);
		}
		if (list.indexOf(callback) < 0) {
			list.add(callback);
		}
	}

	/**
	 * Lets other code push a state change through the same path as playback events.
	 */
	public void dispatchStateChange(String roomId, String state,
			String lastSpeakId) {
		notifyObservers(roomId, state, lastSpeakId);
	}

	/**
	 * A second call while initialized does nothing, so each listener is attached to its service
	 * only once.
	 */
	public void register() {
		MLog.i("POCRecordTalkManager", "registerObserver   blinit : "
				+ initialized);
		if (!initialized) {
			MLog.i("POCRecordTalkManager", "registerObserver");
			mqttObserver = new MessageTalkObserver();
			api.registerObserver(mqttObserver);

			if (talkServiceEnabled) {
				NgnEngine.getInstance().getTalkService()
						.registerObserver(-1, talkObserver);
			}
			NgnEngine.getInstance().getCallService()
					.registerObserver(-1, callObserver);

			initialized = true;
		}
	}

	/**
	 * Removes the callback only from the given room's list. An emptied list stays in the map.
	 */
	public void unregisterObserver(String roomId, TalkObserverCallback callback) {
		MLog.i("POCRecordTalkManager", "unRegisterObserver roomId = " + roomId
				+ ",observer=" + callback);
		List<TalkObserverCallback> list = observers.get(roomId);
		if (list != null) {
			list.remove(callback);
		}
	}

	/**
	 * Detaches the same listeners register attached. After this, register can run again and
	 * creates a fresh MessageTalkObserver.
	 */
	public void unregister() {
		if (initialized) {
			MLog.i("POCRecordTalkManager", "unregisterObserver");

			api.unregisterObserver(mqttObserver);

			if (talkServiceEnabled) {
				NgnEngine.getInstance().getTalkService()
						.unRegisterObserver(-1, talkObserver);
			}
			NgnEngine.getInstance().getCallService()
					.unRegisterObserver(-1, callObserver);
			initialized = false;
		}

	}

	/**
	 * 消息监听
	 * 
	 */
	public class MessageTalkObserver extends IMqttObserver {
		/**
		 * prepare() is synchronous, so loading the URL blocks the calling thread. On any failure
		 * the player is released and no "start" is sent.
		 */
		private void playAudioUrl(String url, final String roomId,
				final String ownerId) {
			// A new player for each message; it is released on completion or failure, and playback
			// of several messages can overlap.
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				mediaPlayer.setDataSource(url);
				MLog.i("MessageTalkObserver", "prepare play url:" + url);
				mediaPlayer.prepare();
				mediaPlayer.start();
				// "start" is sent only after start() succeeds. "complete" comes from the
				// completion listener, with ownerId as the speaker argument.
				notifyObservers(roomId, "start", ownerId);
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								notifyObservers(roomId, "complete", ownerId);
								mp.release();
							}
						});
			} catch (Exception e) {
				mediaPlayer.release();
			}
		}

		@Override
		public void onGroupMessageUpdate(long messageId, JSONObject data) {
			MLog.e("MessageTalkObserver", "new message: " + data.toString());
			Message message = JSON.parseObject(data.toString(), Message.class);
			message.setmTime(messageId);
			MLog.i("MessageTalkObserver",
					"onGroupMessageUpdate : " + message.getType());
			if (message.getType().equals("audio_play")
					&& !message.getFromUid().equals(
							Configuration.getInstance().getUserID())) {
				playAudioUrl(message.getAttachUrl(), message.getRoomId(),
						message.getFromUid());
			}
		}
	}

	private PocTalkObserver talkObserver = new PocTalkObserver() {
		// Last file path built, shared by the cases below and read by the free-space check.
		private String recordPath = null;

		@Override
		public void handleTalk(final long sessionId, final TBCPEventType state) {
			IPocSession session = NgnEngine.getInstance().getCallService()
					.getSession(sessionId);
			MLog.i("POCRecordTalkManager", "state = " + state + " sessionId = "
					+ sessionId);

			if (session != null) {
				BaseRecord record = null;
				int sessionType = PocSessionType.convert2Int(session
						.getSessionType());
				String userId = session.getPocTakenUri();
				switch ((TBCPEventType) state) {

				// Incoming turn: the file prefix is "in_" and the sender is the session's taken
				// URI.
				case LISTENING: {
					BaseRecord previousRecord = (BaseRecord) activeRecords
							.get(sessionId + "");
					if (previousRecord != null) {
						previousRecord.stopRecord();
						activeRecords.remove(sessionId + "");
					}
					
					// Non-NSQ sessions get a ConsumerRecord bound to the session, writing .amr.
					// NSQ sessions get an NsqRecord built from the path alone, writing .sga.
					if (!(session instanceof INsqSession)) {
						this.recordPath = recordDir + "/in_"
								+ System.currentTimeMillis() + ".amr";
						record = new ConsumerRecord(session,
								this.recordPath);
					} else {
						this.recordPath = recordDir + "/in_"
								+ System.currentTimeMillis() + ".sga";
						record = new NsqRecord(
								this.recordPath);
					}
					/*判断sd卡是否有足够的空间如果没有空间就放弃录制音频*/
					if (! TalkUtil.hasEnoughFreeSpace(recordPath)){
						// Returns before the record is stored or started. The earlier record was
						// already stopped, so this turn goes unrecorded.
						return;
					}
					record.setFromUid(userId);
					// session type 4 is a group chat session
					if (sessionType == 4) {
						// The room id is the session identity. The group id is set only when the
						// lookup finds a group with a non-null id, but the room id is set either
						// way. A NumberFormatException from the lookup skips setRoomId too.
						String roomId = session.getPocIdentity();
						SGGroup sgGroup = null;
						try {
							sgGroup = api.getGroupByRoomId(roomId);
							MLog.i("POCRecordTalkManager",
									"handleTalk: sgGroup===" + sgGroup);
							if (sgGroup != null) {
								String gid = sgGroup.getGroupId();
								if (gid != null) {
									record.setGroupId(gid);
								}
							}
							record.setRoomId(roomId);
						} catch (NumberFormatException e) {
						}
					}
					// Stored before startRecord so that IDLE, the next turn or DISCONNECTED can
					// find and stop it.
					activeRecords.put(sessionId + "", record);
					session.setRecord(record);
					record.startRecord();
					break;
				}
				case IDLE: {
					BaseRecord previousRecord = (BaseRecord) activeRecords
							.get(sessionId + "");
					if (previousRecord != null) {
						previousRecord.stopRecord();
						activeRecords.remove(sessionId + "");
					}
					break;
				}
				// Outgoing turn: the file prefix is "out_" and the sender is the local user id.
				case TALKING: {
					BaseRecord previousRecord = (BaseRecord) activeRecords
							.get(sessionId + "");
					if (previousRecord != null) {
						previousRecord.stopRecord();
						activeRecords.remove(sessionId + "");
					}
					if (!(session instanceof INsqSession)) {
						this.recordPath = recordDir + "/out_"
								+ System.currentTimeMillis() + ".amr";
						record = new ProducerRecord(session,
								this.recordPath);
					} else {
						this.recordPath = recordDir + "/out_"
								+ System.currentTimeMillis() + ".sga";
						record = new NsqRecord(
								this.recordPath);
					}
					MLog.i("POCRecordTalkManager", "record = " + record);
					/*判断sd卡是否有足够的空间如果没有空间就放弃录制音频*/
					if (! TalkUtil.hasEnoughFreeSpace(recordPath)){
						return;
					}
					record.setFromUid(Configuration.getInstance().getUserID());
					// session type 4 is a group chat session
					if (sessionType == 4) {
						String roomId = session.getPocIdentity();
						MLog.i("POCRecordTalkManager", "handleTalk roomid = "
								+ roomId);
						SGGroup sgGroup = null;
						try {
							// Unlike LISTENING, a NumberFormatException here skips only the
							// lookup. The room id comes from the found group and is set only
							// together with a non-null group id.
							sgGroup = api.getGroupByRoomId(roomId);
						} catch (NumberFormatException e) {
						}
						MLog.i("POCRecordTalkManager",
								"handleTalk: sgGroup===" + sgGroup);
						if (sgGroup != null) {
							String gid = sgGroup.getGroupId();
							if (gid != null) {
								record.setGroupId(gid);
								record.setRoomId(sgGroup.getRoomId());
							}
						}
					}
					activeRecords.put(sessionId + "", record);
					session.setRecord(record);
					record.startRecord();

					break;
				}
				}
			} else {
				MLog.e("POCRecordTalkManager", "session is null");
			}
		}
	};
}
