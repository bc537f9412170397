/*
 * Turns push-to-talk floor events into display text for listeners, a status notification, a
 * floating view and a system broadcast. onSessionStateChange routes LISTENING, TALKING and IDLE to
 * handlers that record the session id and call broadcastStateChange, which takes group name,
 * talker and state from getStringParts. getStringParts also stores the group id and, for live
 * states, the talker, so an IDLE event reuses the talker stored by the event before it.
 */
package com.android.shuguotalk.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.user.SGUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.talk.TBCPEventType;

public class SessionStateManager {
	/**
	 * 接收会话状态改变监听接口。当前实现应该具备以下特征：
	 * <ul>
	 * <li>在回调onStateChange中，请不要做耗时操作</li>
	 * </ul>
	 */
	public static interface StateListener {
		/**
		 * 当会话状态改变时回调接口
		 * 
		 * @param groupName
		 *            群名称
		 * @param talkerName
		 *            当前讲话者名字
		 * @param state
		 *            会话状态，用户可以根据此对象决定其他的界面控制项
		 */
		void onStateChange(String groupName, String talkerName, String state);
	}

	/**
	 * Created eagerly, so the context, notifier, floating view and API are captured once, at class
	 * load.
	 */
	private static SessionStateManager instance = new SessionStateManager();
	private MessageNotifier sessionLogger = MessageNotifier.getInstance();
	private final Context context = TalkApplication.getContext();
	/**
	 * Id of the live session, set by LISTENING or TALKING and reset to -1 once that session's IDLE
	 * is broadcast.
	 */
	private long currentSessionId = -1;
	private long lastSessionId = -1;
	/**
	 * Overwritten on each broadcast; empty unless a chat or prearranged group was found.
	 */
	private String groupId = "";
	/**
	 * Updated only for live states; an IDLE broadcast shows this stored name.
	 */
	private String talkingUser = null;
	private API api = null;
	private SessionFloatViewManager notifier = SessionFloatViewManager
			.getInstance();
	private List<StateListener> listeners;

	private SessionStateManager() {
		api = TalkEnvironment.getInstance().getApi();
		listeners = new ArrayList<SessionStateManager.StateListener>();
	}

	public static SessionStateManager getInstance() {
		return instance;
	}

	/**
	 * Shares its lock with addListener and removeListener, so another thread cannot change the
	 * list mid-loop; callbacks run under that lock.
	 */
	private synchronized void notifyListeners(String groupName,
			String talkerName, String state) {
		if (listeners != null && listeners.size() > 0)
			for (StateListener listener : listeners) {
				listener.onStateChange(groupName, talkerName, state);
			}
	}

	private void onSessionListening(IPocSession poc) {
		MLog.i("SessionStateManager", "notifySessionListening " + currentSessionId);
		// Stored before broadcasting because getStringParts picks the group naming from
		// currentSessionId.
		currentSessionId = poc.getId();
		lastSessionId = poc.getId();
		broadcastStateChange(poc, false, false);
	}

	/**
	 * 获取会话状态，用户在对应界面处理状态文字
	 * 
	 * @param poc
	 * @param sessionFinished
	 *            会话是否已经结束
	 * @param self
	 *            正在讲话者是否是用户自己
	 * @return 长度为3的字符串数组，每个部分均是一个字符串， <br>
	 *         第一项：说话组名 <br>
	 *         第二项：当前说话者名称 <br>
	 *         第三项：当前会话状态
	 */
	private String[] getStringParts(IPocSession poc, boolean sessionFinished,
			boolean self) {
		String[] result = new String[3];
		// 获取组名
		String groupName = "";
		String pocIdentity = poc.getPocIdentity();
		String gid = "";
		// For chat or prearranged sessions the user part of the PoC identity is the room id; one
		// that fails number parsing counts as an unknown group.
		if (TalkUtil.isChatOrPrearranged(currentSessionId)) {
			String userName = NgnUriUtils.getUserName(pocIdentity);
			SGGroup group = null;
			try {
				group = api.getGroupByRoomId(userName);
			} catch (NumberFormatException e) {
			}
			if (group == null) {
				groupName = TalkApplication.getContext().getString(
						R.string.unknow_name);
			} else {
				groupName = group.getDisplayName();
				gid = group.getGroupId();
			}
		} else {
			// Other sessions get the ad hoc label only when the type converts to 2; otherwise the
			// group name stays empty.
			if (PocSessionType.convert2Int(poc.getSessionType()) == 2) {
				groupName = context.getString(R.string.session_type_adhoc_name);
			}
		}
		// Side effect read by getGroupId.
		groupId = gid;
		result[0] = groupName;

		String talkUser = "unknown";
		if (!self) {
			MLog.i("SessionStateManager", "taken uri = " + poc.getPocTakenUri());
			// The talker id is the user part of the session's taken URI.
			String userName = NgnUriUtils.getUserName(poc.getPocTakenUri());
			// In group sessions a talker who is not a member of the group shows as empty; with no
			// group or no id it falls back to a direct user lookup.
			if (poc.getSessionType() == PocSessionType.chat
					|| poc.getSessionType() == PocSessionType.prearranged) {
				SGGroup group = null;
				String gname = NgnUriUtils.getUserName(pocIdentity);
				try {
					group = api.getGroupByRoomId(gname);
				} catch (NumberFormatException e) {
				}
				if (group == null || TextUtils.isEmpty(userName)) {
					SGUser user = api.getUserById(userName);
					if (user == null) {
						talkUser = "";
					} else {
						talkUser = user.getDisplayName();
					}
				} else {
					if (group.getMember(userName) != null) {
						talkUser = AppUtil.getRealName(userName);
					} else {
						talkUser = "";
					}
				}
			} else {
				// Other sessions use the real name, falling back to the user's display name when
				// that is null; an empty id leaves the text "unknown".
				if (!TextUtils.isEmpty(userName)) {
					talkUser = AppUtil.getRealName(userName);
				}
				if (talkUser == null) {
					if (TextUtils.isEmpty(userName)) {
						talkUser = "";
					} else {
						SGUser user = api.getUserById(userName);
						if (user == null) {
							talkUser = "";
						} else {
							talkUser = user.getDisplayName();
						}
					}
				}
			}
		} else {
			talkUser = context.getString(R.string.who_me);
		}
		// Example: TALKING by the local user stores the who_me text in talkingUser, and the next
		// IDLE shows that same name beside the finished state.
		if(!sessionFinished){
			result[1] = context.getString(R.string.str_talk_user, talkUser);
			result[2] = context.getString(R.string.str_talking);
			MLog.i("SessionStateManager", "getStringPart:result[1]== "+result[1]+"result[2]=="+result[2]);
			talkingUser = talkUser;
		}else{
			result[1] = context.getString(R.string.str_talk_user,talkingUser);
			result[2] = context.getString(R.string.str_session_finished);
		}
		return result;
	}

	private void onSessionTalking(IPocSession poc) {
		MLog.i("SessionStateManager", "notifySessionTalking " + currentSessionId);
		currentSessionId = poc.getId();
		lastSessionId = poc.getId();
		broadcastStateChange(poc, false, true);
	}

	private void broadcastStateChange(IPocSession poc, boolean sessionFinished,
			boolean isSelf) {
		String[] parts = this.getStringParts(poc, sessionFinished, isSelf);
		MLog.i("SessionStateManager", "notifySessionStateChange " + parts);
		String sessionState = parts[2];
		String shownState;
		// The finished state string is a one-argument format: listeners and the floating view get
		// it filled with an empty string, the broadcast gets the time.
		if (!sessionFinished) {
			shownState = sessionState;
		} else {
			shownState = String.format(sessionState, "");
		}
		// Listeners and the notification get the bare talker name; the broadcast gets the
		// formatted talker text in parts[1].
		notifyListeners(parts[0], talkingUser, shownState);
		sessionLogger.showMessageNotification(parts[0], talkingUser
				+ '\t' + shownState);
		Intent playSessionState = new Intent("com.android.zello.UPDATE_SESSION_STATE");
		playSessionState.putExtra("group_name", context.getString(R.string.group_name_onkeyguard, parts[0]));
		playSessionState.putExtra("talk_string", parts[1]);
		notifier.updateView(parts[0], talkingUser, shownState);
		if (!sessionFinished) {
		} else {
			// Only a finished session hides the floating view, after a delay.
			notifier.hideViewAfterDelay();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
			Date date = new Date(System.currentTimeMillis());
			playSessionState.putExtra("session_state", parts[2]);
			// Fills the broadcast's finished state with the current time as month/day hour:minute.
			sessionState = String.format(sessionState, sdf.format(date));
		}
		playSessionState.putExtra("session_state", sessionState);// talk状态通知
		context.sendBroadcast(playSessionState);
	}

	/**
	 * 回调会话空闲
	 * 
	 * @param poc
	 */
	private void onSessionIdle(IPocSession poc) {
		MLog.i("SessionStateManager", "notifySessionIdel " + currentSessionId + ","
				+ poc.getId());
		// IDLE for another session is ignored, e.g. current 7 and idle for 5; resetting to -1
		// afterwards makes a repeated IDLE do nothing.
		if (currentSessionId == poc.getId()) {
			lastSessionId = poc.getId();
			// Broadcast before the reset because getStringParts still needs this session's id.
			broadcastStateChange(poc, true, false);
			currentSessionId = -1;
		}
	}

	/**
	 * 添加会话状态监听。当前实现应该具备以下特征：
	 * <ul>
	 * <li>在回调onStateChange中，请不要做耗时操作</li>
	 * </ul>
	 * 
	 * @param listener
	 */
	public synchronized void addListener(StateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * 回调
	 * 
	 * @param state
	 *            新的会话状态。
	 * @param session
	 *            当前会话
	 */
	public void onSessionStateChange(TBCPEventType state, IPocSession session) {
		MLog.i("SessionStateManager", "sessionStateChange " + state );
		switch (state) {
		case LISTENING:// 正在聆听
			onSessionListening(session);
			// Only LISTENING also hands the session id to the notifier, after the broadcast.
			sessionLogger.setMessageId(session.getId());
			break;
		case IDLE: // 准备状态
			onSessionIdle(session);
			break;
		case TALKING: // 正在说话
			onSessionTalking(session);
			break;
		default:
			break;
		}
	}

	/**
	 * 最后一次会话的ID
	 * 
	 * @return
	 */
	public long getLastSessionId() {
		return lastSessionId;
	}

	/**
	 * 移除登记的监听
	 * 
	 * @param listener
	 */
	public synchronized void removeListener(StateListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * 获取最后一次会话所在组的ID
	 */
	public String getGroupId() {
		// Reflects the most recent broadcast, and is empty if that lookup found no group.
		return groupId;
	}
}
