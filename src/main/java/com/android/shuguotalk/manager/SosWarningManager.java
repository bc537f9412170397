/*
 * onNewSosMessage reads the send time from an id of the form prefix_time. It sends an ALERT_ON
 * command carrying the alert id and location to the default SOS group's room, first making a chat
 * call if no session exists. It also remembers the time under that group and posts a handler
 * message that sends the warning broadcast. removeSosMessage drops pending handler messages for a
 * group's remembered times and broadcasts a cancel for each, or one cancel without a message id.
 * notifySosInGroup shows a dialog naming the member and group.
 */
package com.android.shuguotalk.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.message.Command;
import com.android.shuguotalk_lib.message.MessageController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.configuration.Configuration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends SOS alerts to the default SOS group and broadcasts warning and cancel intents.
 */
public class SosWarningManager {
	private static SosWarningManager instance;

	/**
	 * SOS group id mapped to the send times of alerts not yet broadcast or cancelled.
	 */
	private Map<String, Set<Long>> sosMessages = new HashMap<String, Set<Long>>();

	/**
	 * Zero-length array used only as a monitor.
	 */
	private static final byte[] LOCK = new byte[0];

	private TalkEnvironment talkEnvironment = null;
	private IPocCallService callService = null;
	private MessageController messageController = null;
	private API api = null;
	private Context context = null;

	private SosWarningManager() {
		this.context = TalkApplication.getContext();
		talkEnvironment = TalkEnvironment.getInstance();
		messageController = MessageController.getInstance();
		api = this.talkEnvironment.getApi();
		// Call service looked up by name from the API, used to start a chat session for the SOS
		// room.
		this.callService = (IPocCallService) api
				.getService("PocCallService");
	}

	public static SosWarningManager getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				instance = new SosWarningManager();
			}
		}
		return instance;
	}

	/**
	 * Built without a Looper argument, so it runs on the looper of the thread that creates the
	 * manager. msg.what is the send time modulo 10000. Only JSONObject payloads are broadcast.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MLog.i("SOSWarningManager", "handleMessage:" + msg.what);
			Object obj = msg.obj;
			if (obj != null && obj.getClass() == JSONObject.class)
				sendWarningBroadcast((JSONObject) obj);
		};
	};

	/**
	 * Does nothing when no default SOS group is set. The time is remembered before the group
	 * lookup, so it stays in the map even when the group is not found.
	 */
	private synchronized void sendSosAlert(String id, String from, long sosTime) {
		String gid = talkEnvironment.getDefaultSOSGroup();// 设置sos组广播
		if (!TextUtils.isEmpty(gid)) {

			Set<Long> sosMsgs = sosMessages.get(gid);
			if (sosMsgs == null) {
				sosMsgs = new HashSet<Long>();
				sosMessages.put(gid, sosMsgs);
			}
			sosMsgs.add(sosTime);
			final SGGroup group = api.getGroupById(gid);
			if (group == null) {
				return;
			}
			String sgGLRoomIt = group.getRoomId();
			// Reuses an existing chat session for the room. A negative id means none exists, so a
			// call is made. Either way the id becomes the primary session.
			long sessionId = TalkUtil.getSessionId(sgGLRoomIt,
					PocSessionType.chat);
			if (sessionId < 0) {
				sessionId = this.callService.makeCall(sgGLRoomIt,
						PocSessionType.chat);
			}

			talkEnvironment.setPrimarySessionId(sessionId);
			JSONObject data = new JSONObject();
			try {
				data.put("alertId", id);
				data.put("location", from);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// "yes" or "no" depending on whether the app is in work mode.
			String otherOpts = AppUtil.isWorkMode(context) ? "yes" : "no";
			messageController.sendCommand(group.getRoomId(),
					group.getGroupId(), data.toString(), Command.ALERT_ON,
					otherOpts);

		}
	}

	/**
	 * The full JSON goes out as "content". All remembered times for the group in warning_sos_gid
	 * are dropped, so a later removeSosMessage for it sends a single cancel without a message id.
	 */
	private synchronized void sendWarningBroadcast(JSONObject msgData) {

		MLog.i("SOSWarningManager", "sendWarningBroadcast:" + msgData.toString());
		Intent intent = new Intent("android.quanonor.waring_report");
		intent.putExtra("content", msgData.toString());
		try {
			sosMessages.remove(msgData.getString("warning_sos_gid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		context.sendBroadcast(intent);
	}

	/**
	 * groupId is always set. messageId is added only when non-empty.
	 */
	private void sendWarningCancelBroadcast(String gid, String id) {
		Intent intent = new Intent("android.quanonor.waring_cancel");
		MLog.i("SOSWarningManager", "sendWarningCancelBroadcast:messageID" + id);
		intent.putExtra("groupId", String.valueOf(gid));
		if (!TextUtils.isEmpty(id)) {
			intent.putExtra("messageId", (String) id);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * 取消所有sos消息（停止）
	 */
	public synchronized void removeSosMessage(String gid) {

		Set<Long> tmp = sosMessages.get(gid);
		MLog.i("SOSWarningManager", "removeSOSMessage:gid=" + gid + ",tmp="
				+ tmp);
		if (tmp != null && tmp.size() > 0) {
			for (Long id : tmp) {
				// Same derivation as in onNewSosMessage. For example, 1700000012345 gives code
				// 2345, so times ending in the same four digits share a code.
				int msgId = (int) (id % 10000);
				Message msg = handler.obtainMessage(msgId);
				MLog.i("SOSWarningManager", "removeSOSMessage: message" + msg);
				if (msg != null) {
					handler.removeMessages(msgId);
				}
				// The cancel id is the device id, an underscore, then the send time.
				sendWarningCancelBroadcast(gid,
						AppUtil.getDeviceId2(context) + "_" + id);
			}

			sosMessages.remove(gid);
		} else {
			sendWarningCancelBroadcast(gid, null);
		}
	}

	/**
	 * fullMsgId needs a number after its first underscore. Otherwise the exception is caught and
	 * nothing is sent. For example, "dev_1700000012345" gives sosTime 1700000012345 and handler
	 * code 2345.
	 */
	public synchronized void onNewSosMessage(String fullMsgId,
			String location) {
		MLog.i("SOSWarningManager", "onNewSOSMessage:" + fullMsgId);
		try {
			String[] tmpIdHread = fullMsgId.split("_");
			long sosTime = Long.valueOf(tmpIdHread[1]);

			JSONObject data = new JSONObject();
			data.put("warning_msg_id", fullMsgId);
			data.put("warning_sos_gid",
					this.talkEnvironment.getDefaultSOSGroup());
			data.put("warning_sender_uid",
					Configuration.getInstance().getUserID());
			data.put("warning_create_time", sosTime);
			sendSosAlert(fullMsgId, location, sosTime);
			int msgId = (int) (sosTime % 10000);
			MLog.i("SOSWarningManager", "onNewSOSMessage:" + msgId + ",data="
					+ data.toString());

			// With zero delay the broadcast still runs later on the handler's thread, so a
			// removeSosMessage before then can drop it.
			handler.sendMessageDelayed(handler.obtainMessage(msgId, data), 0);
		} catch (Exception jie) {
			jie.printStackTrace();
		}
	}

	/**
	 * Does nothing when the group is unknown. A member not found in the group is shown with the
	 * unknown-name string.
	 */
	public void notifySosInGroup(String gid, String uid) {
		SGGroup group = api.getGroupById(gid);
		MLog.i("SOSWarningManager", "sosHanppenInGroup:gid=" + gid);
		if (group != null) {
			SGGroupMember member = group.getMember(String.valueOf(uid));
			String title = context.getString(R.string.str_sos_alert_title);
			String content = context.getString(R.string.str_sos_alert_message,
					member == null ? context
							.getString(R.string.unknow_name) : member
							.getDisplayName(), group.getDisplayName());
			Navigator.showAlertDialog(context, "sos_alert", title, content,
					true, String.valueOf(gid));
		}
	}

}
