/*
 * Receives parsed MQTT messages through dispatchMessage and picks a handler by the message type,
 * then by its sub-type. The handler turns the JSON payload into the library's model objects:
 * groups, members, users, fences, patrol routes, plans, tasks, audits and broadcasts. Where a
 * handler both stores and notifies, it writes the change through the API object first and only
 * then calls the matching notify method, which tells every registered IMqttObserver, so observers
 * see what is already stored. Fence changes also post to an Android Handler, which subscribes to
 * or unsubscribes from a per-fence topic through manager on that Handler's thread. The notify
 * methods and three of the handlers are synchronized on this instance, while dispatchMessage,
 * addObserver, removeObserver and most handle methods are not.
 */
package com.android.shuguotalk_lib.mqtt;

import android.os.Handler;
import android.os.Message;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.audit.AuditMessage;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.fence.FencePoint;
import com.android.shuguotalk_lib.fence.SGFence;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.utils.Base64Util;
import com.android.shuguotalk_lib.utils.MQTTUtil;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_mqtt.SGMQTTContent;

import io.emitter.mqtt.client.QoS;
import io.emitter.mqtt.client.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttHandler extends MqttDispatcher {

	/**
	 * Holds the database writes and current-user lookups. Every handler except handleGroupMessage,
	 * handleInstruction and handleBroadcast checks it and does nothing when it is null.
	 */
	protected API api;
	/**
	 * Registered listeners, called in the order they were added; addObserver keeps this list free
	 * of duplicates. The constructor always creates it, so the null checks in this class only
	 * matter if a subclass replaces it.
	 */
	protected List<IMqttObserver> observers;

	/**
	 * Construction also runs the messageHandler field initializer. The no-argument Handler
	 * constructor binds to the calling thread's Looper, so this object must be built on a thread
	 * that has one, or construction throws.
	 */
	public MqttHandler(API api) {
		super();
		this.api = api;
		this.observers = new ArrayList<IMqttObserver>();
	}



	/**
	 * The request has no data, so observers decide how to get and report the location. Like every
	 * notify method here, it holds the instance lock while it walks the list, so notifications
	 * from different threads don't interleave.
	 */
	private synchronized void notifyLocation(){
		MLog.i("DefaultMqttHandler", "reportLocation:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.needLocation();
			}
		}
	}

	/**
	 * Called only after removeTaskFromDB, so observers get an object that is no longer stored.
	 */
	private synchronized void notifyTaskDelete(Task task){
		MLog.i("DefaultMqttHandler", "onTaskDelete:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onTaskDelete(task);
			}
		}
	}


	/**
	 * deviceId is the device named in the presence_kick payload, passed on as received.
	 */
	private synchronized void notifyOtherDeviceLogin(String deviceId){
		MLog.i("DefaultMqttHandler", "onOtherDeviceLogin:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.otherDeviceLogin(deviceId);
			}
		}
	}

	/**
	 * status and frequency come straight from the instr_gps payload; frequency stays a string and
	 * is not parsed here.
	 */
	private synchronized void notifyGpsInit(boolean status,String frequency){
		MLog.i("DefaultMqttHandler", "initServerGps:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.initGps(status,frequency);
			}
		}
	}
	/**
	 * Used for plan_delete, while plan_end goes to notifyPlanEnded; both run after the plan has
	 * been removed from the database.
	 */
	private synchronized void notifyPlanRemoved(Plan plan){
		MLog.i("DefaultMqttHandler", "onPlanRemoved:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onPlanDelete(plan);
			}
		}
	}

	/**
	 * Used only for task_add, after the task has been saved.
	 */
	private synchronized void notifyTaskNew(Task task){
		MLog.i("DefaultMqttHandler", "onTaskNew:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onTaskNew(task);
			}
		}
	}

	private synchronized void notifyPlanEnded(Plan plan){
		MLog.i("DefaultMqttHandler", "onPlanEnded:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onPlanEnd(plan);
			}
		}
	}



	/**
	 * 上下线通知， 用户同一个账户登录，后来登录的把先前登录的踢掉
	 * @param content
	 */
	private synchronized void handlePresenceEvent(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler","onPresenceEventArrived:" + "content====" + content
				+",api=" + api);

		if (api != null) {

			String subType = content.getSubType();
			JSONObject jsonData = content.getData();

			// Only presence_kick is acted on, and any other presence sub-type is ignored.
			if("presence_kick".equals(subType)){

				// A payload without user_id or device_id throws JSONException, and no observer is
				// told.
				try {
					String userId = jsonData.getString("user_id");
					String deviceId = jsonData.getString("device_id");

					if(userId.equals(api.getCurrentUid())){// 同一个账号, 又切换到另一个设备，通知原来登录的设备账号已登出
						this.notifyOtherDeviceLogin(deviceId);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}


	/**
	 * Turns the client's QoS enum into the numeric levels that manager.subscribe takes; any
	 * constant not listed falls through to 0.
	 */
	protected int qosToInt(QoS qos) {
		switch (qos) {
			case AT_MOST_ONCE:
				return 0;
			case AT_LEAST_ONCE:
				return 1;
			case EXACTLY_ONCE:
				return 2;
		}
		return 0;
	}

	/**
	 * The item was built by handleBroadcast and was not written to the database first.
	 */
	protected synchronized void notifyBroadcastNew(BroadcastItem broadcast) {

		MLog.i("DefaultMqttHandler", "onGroupInfoModified:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onBroadcastNew(broadcast);
			}
		}
	}

	protected synchronized void notifyGroupInfoModified(SGGroup group) {

		MLog.i("DefaultMqttHandler", "onGroupInfoModified:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onGroupInfoModified(group);
			}
		}
	}

	/**
	 * members maps user id to user_nickname and holds only the members added by this message.
	 */
	protected synchronized void notifyGroupMemberAdded(SGGroup group, Map<String,String> members) {

		MLog.i("DefaultMqttHandler", "onGroupMemberAdded:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onGroupMemberAdded(group, members);
			}
		}
	}

	/**
	 * Duplicates are found with List.contains, that is by equals, so adding the same observer
	 * twice registers it once.
	 */
	@Override
	public void addObserver(IMqttObserver observer) {
		if (observers != null && !observers.contains(observer)) {
			this.observers.add(observer);
		}
	}

	/**
	 * Removes one entry at most, and an observer that isn't registered is ignored.
	 */
	@Override
	public void removeObserver(IMqttObserver observer) {
		if (observers != null && observers.contains(observer)) {
			this.observers.remove(observer);
		}
	}

	/**
	 * The user passed here was rebuilt from the payload by handleUserDiff, not read from the
	 * database.
	 */
	protected synchronized void notifyFriendInfoModified(SGUser friend) {

		MLog.i("DefaultMqttHandler", "onFriendInfoModified:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onFriendInfoModified(friend);
			}
		}

	}

	/**
	 * Used for both plan_add and plan_update, after updatePlanToDB.
	 */
	protected synchronized void notifyPlanChange(Plan plan) {

		MLog.i("DefaultMqttHandler", "onPlanChange:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onPlanChange(plan);
			}
		}

	}

	/**
	 * Used only for point_update, after the point has been saved.
	 */
	protected synchronized void notifyPointChange(Point point) {

		MLog.i("DefaultMqttHandler", "onPointChange:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onPointChange(point);
			}
		}

	}

	/**
	 * Used only for the route sub-type, after updateRouteToDB.
	 */
	protected synchronized void notifyRouteChange(Route route) {

		MLog.i("DefaultMqttHandler", "onRouteChange:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onRouteChange(route);
			}
		}

	}

	/**
	 * Forwards the raw payload and the message time without parsing them. im_group goes to
	 * onGroupMessageUpdate and im_one2one goes to onO2OMessageUpdate, while other sub-types are
	 * dropped. Nothing is stored.
	 */
	protected void handleGroupMessage(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onGroupMessageUpdate: " + observers);

		String subType = content.getSubType();
		JSONObject jsonData = content.getData();

		if("im_group".equals(subType)) {

			if (observers != null ) {
				for (IMqttObserver obs : observers) {
					obs.onGroupMessageUpdate(content.getTime(), jsonData);
				}
			}

		} else if("im_one2one".equals(subType)){
			if (observers != null ) {
				for (IMqttObserver obs : observers) {
					obs.onO2OMessageUpdate(content.getTime(), jsonData);
				}
			}
		}
	}

	/**
	 * Top-level types are matched without regard to case, while each handler matches its sub-type
	 * exactly with equals. A type that isn't listed is dropped. Any exception a handler lets out
	 * is caught and printed here, so it never reaches the caller.
	 */
	@Override
	public void dispatchMessage(String topic, SGMQTTContent content) {

		try {

            String msgType = content.getType();

			MLog.i("DefaultMqttHandler", "publishArrived:" + content);

			// Only chat messages need the topic; every other type is routed by its type alone.
			if ("im".equalsIgnoreCase(msgType)) {  // 群消息
				// The topic's kind is the text between the "/" before the first "@" and that "@"
				// ("group" in quanonor/multicast/group@<id>/); a topic without "@" throws and the
				// outer catch drops the message. Messages on the company topic are ignored here.
				String groupId = topic.substring(topic.lastIndexOf("/", topic.indexOf("@")) + 1, topic.indexOf("@"));
				if(!groupId.equals("company")){
					handleGroupMessage(content);
				}

			} else if ("instruction".equalsIgnoreCase(msgType)) {  // 指令

                handleInstruction(content);

			} else if ("group_diff".equalsIgnoreCase(msgType)) {  // 群更新

                handleGroupDiff(content);

			} else if ("user_diff".equalsIgnoreCase(msgType)) {  // 用户信息更新

                handleUserDiff(content);

			} else if ("audit".equalsIgnoreCase(msgType)) {  // 审核消息

                handleAudit(content);

			} else if ("friend_diff".equalsIgnoreCase(msgType)) {  // 好友更新

                handleFriendDiff(content);

			}else if ("fence_diff".equalsIgnoreCase(msgType)) {  // 围栏更新

                handleFenceDiff(content);

			}else if ("broadcast_diff".equalsIgnoreCase(msgType)) {  // 群广播

                handleBroadcast(content);

			}else if ("patrol".equalsIgnoreCase(msgType)) {  // 巡检

                handleXunJianDiff(content);
			}else if ("presence".equalsIgnoreCase(msgType)) {  // 在线状态

				handlePresenceEvent(content);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 群指令
	protected void handleInstruction(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onInstructionArrived:" + observers);

		// In the open, status, close and GPS branches, a missing field aborts that branch before
		// any observer is called. The location branch reads no payload at all.
		String subType = content.getSubType();
		JSONObject jsonData = content.getData();

		if("instr_location_report".equals(subType)){//定位

			this.notifyLocation();
			// 打开摄像头
		} else if("instr_open_camera".equals(subType) || "instr_livevideo_open".equals(subType)){
			try {

				String groupId = jsonData.getString("groupId");

				// isVideo is false for instr_open_camera and true for instr_livevideo_open; both
				// report the open state as true.
				boolean isVideo = !"instr_open_camera".equals(subType);
				if (observers != null) {
					for (IMqttObserver obs : observers) {
						obs.onLiveVideoNotify(groupId,true,isVideo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 视频状态
		} else if("instr_livevideo_on".equals(subType) || "instr_livevideo_off".equals(subType)) {
			try {

				// user_id is read with getInt and passed on as its decimal string, so 42 becomes
				// "42".
				String userId = Integer.toString(jsonData.getInt("user_id"));
				String fileUrl = jsonData.getString("file");

				String liveVideoRoomId = null;

				// chatMediaRoom is optional; when it is absent, observers get a null room id.
				if(!jsonData.has("chatMediaRoom")) {
					liveVideoRoomId = null;
				} else{
					liveVideoRoomId = jsonData.getString("chatMediaRoom");
				}

				String fromWorkmode = content.getWorkmode();

				// isPop is true for instr_livevideo_on and false for instr_livevideo_off.
				boolean isPop = "instr_livevideo_on".equals(subType);
				if (observers != null) {
					for (IMqttObserver obs : observers) {
						obs.onVideoStatusNotify(userId, fileUrl, isPop,fromWorkmode,liveVideoRoomId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 关闭视频
		}else if("instr_livevideo_close".equals(subType)) {
			try {

				String groupId = jsonData.getString("groupId");

				if (observers != null) {
					for (IMqttObserver obs : observers) {
						// Closing reuses onLiveVideoNotify with both flags false.
						obs.onLiveVideoNotify(groupId,false,false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// GPS控制
		}else if("instr_gps".equals(subType)) {

			try {
				// gpsFlag and frequency must both be present, or notifyGpsInit is skipped.
				boolean gpsFlag = jsonData.getBoolean("gpsFlag");
				String frequency = jsonData.getString("frequency");

				this.notifyGpsInit(gpsFlag,frequency);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if("user_del".equals(subType)) {

			String message = null;
			try{

				message = jsonData.getString("message");

			} catch (Exception e){
				e.printStackTrace();
			}
			MLog.i("DefaultMqttHandler", "onInstructionArrived:del user show msg===" + message);

			// For user_del, observers are told only when a message was read; if the message is
			// missing, no logout callback is made.
			if (observers != null && message != null) {
				for (IMqttObserver obs : observers) {
					obs.onSipLogout(message);
				}
			}
		} else if("instr_logout".equals(subType)){

			String message = null;
			try{

				message = jsonData.getString("message");

			} catch (Exception e){
				e.printStackTrace();
			}
			// Unlike user_del, instr_logout notifies observers even when message is missing, and
			// then passes null.
			if (observers != null) {
				for (IMqttObserver obs : observers) {
					obs.onSipLogout(message);
				}
			}
		}

	}

	// 群更新
	protected void handleGroupDiff(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onGroupDiffArrived:" + api
				+ "content ==== " + content);

		if (api != null) {

			String subType = content.getSubType();
			JSONObject jsonData = content.getData();

			// Except for new_group, each sub-type first looks the group up through api and does
			// nothing when the group isn't stored locally.
			if("group_member_add".equals(subType)){//added
				try {
					String groupId = jsonData.getString("group_id");

					SGGroup group = api.getGroupById(groupId);
					if (group != null) { // 找到群
						JSONArray members = jsonData.getJSONArray("users");
						Map<String, String> newMembers = new HashMap<String, String>();
						// -1 means no member_count has been read yet. Each user entry carries the
						// group's count, so the last entry read wins. With an empty users array
						// the count stays -1 and the group row is not rewritten.
						int membersCount = -1;
						for (int i = 0; i < members.length(); i++) {

							JSONObject member = members.getJSONObject(i);

							SGGroupMember groupMember = new SGGroupMember();
							groupMember.setGroupId(groupId);

							groupMember.setUid(member.getString("user_id"));
							groupMember.setUname(member.getString("user_name"));
							groupMember.setRname(member.getString("user_nickname"));
							groupMember.setBname(member.getString("user_remarks"));
							groupMember.setManageLevel(member.getInt("manage_level"));
							groupMember.setTalkLevel(member.getInt("talk_level"));
							groupMember.setPhoto(member.getString("avatar_big"));

							// Observers get uid mapped to nickname. Each member is saved and
							// attached to the group before the next one is parsed, so a bad later
							// entry leaves the earlier ones stored but sends no notification.
							newMembers.put(groupMember.getUid(), groupMember.getRname());
							membersCount = member.getInt("member_count");
							api.saveGroupMemberToDB(groupMember);
							group.addMember(groupMember);

						}

						MLog.d("DefaultMqttHandler", "group_member_add memberCount = " + membersCount);

						if (membersCount != -1) {
							group.setMemberCount(membersCount);
							api.saveGroupToDB(group);
						}

						this.notifyGroupMemberAdded(group, newMembers);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if("group_member_remove".equals(subType)){//remove
				try {
					String groupId = jsonData.getString("group_id");
					SGGroup group = api.getGroupById(groupId);
					if (group != null) {
						JSONArray members = jsonData.getJSONArray("users");
						Map<String, String> removedMembers = new HashMap<String, String>();
						// The current user's id lets the code tell a kick of this user apart from
						// the removal of other members.
						String ownRemoved = api.getCurrentUid();
						int memberCount = -1;

						for (int i = 0; i < members.length(); i++) {

							JSONObject member = members.getJSONObject(i);

							removedMembers.put(member.getString("id"),
									member.getString("nickname"));

							// The member is dropped from the group object right away, even when
							// the whole group is removed afterwards.
							group.removeMember(member.getString("id"));

							MLog.d("DefaultMqttHandler", "group_member_remove member = " + member);

							memberCount = member.getInt("member_count");

						}
						// the current user is still in the group
						if (!removedMembers.keySet().contains(ownRemoved)) {
							// Example: with users [{id:"7"},{id:"9"}] and current uid "3", rows 7
							// and 9 are removed here. Had the current uid been "7", the else
							// branch would drop the whole group instead.
							api.removeGroupMembersFromDB(groupId, removedMembers.keySet());

							MLog.d("DefaultMqttHandler", "group_member_remove memberCount = " + memberCount);

							// -1 means the users array was empty, so the stored count is kept.
							if (memberCount != -1) {
								group.setMemberCount(memberCount);
							}
							api.saveGroupToDB(group);
							this.notifyGroupMemberRemoved(group, removedMembers);
						} else {
							// the current user has been removed: remove group
							api.removeGroupFromDB(groupId);
							this.notifyGroupRemoved(group);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if("new_group".equals(subType)){//new group

				// The group is built from the payload alone. A missing field throws before
				// saveGroupToDB, so nothing is stored or announced.
				SGGroup group = new SGGroup();
				try {
					group.setGroupId(jsonData.getString("group_id"));

					group.setDisplayName(jsonData.getString("group_name"));
					group.setSign(jsonData.getString("sign"));
					group.setGroupLevel(jsonData.getInt("group_level"));
					group.setChannelCode(jsonData
							.getString("channel_code"));
					group.setWaveLength(jsonData
							.getString("wave_length"));
					group.setMemberCount(jsonData.getInt("member_count"));
					group.setOwner(jsonData.getString("owner_id"));
					group.setOwneruname(jsonData
							.getString("owner_username"));
					group.setOwnerrname(jsonData
							.getString("owner_nickname"));
					group.setLogo(jsonData.getString("logo"));
					group.setType(jsonData.getString("group_type"));

					// room_id is read as an int and kept as its string form.
					group.setRoomId(Integer.toString(jsonData.getInt("room_id")));

					MLog.i("DefaultMqttHandler", "onGroupDiffArrived: ======" + group.getRoomId());

					api.saveGroupToDB(group);
					this.notifyGroupAdded(group);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if("group_delete".equals(subType)){//delete

				String groupId = null;

				try {
					// Deleting a group that isn't stored locally does nothing.
					groupId = jsonData.getString("group_id");
					SGGroup delGroup = api.getGroupById(groupId);
					if (delGroup != null) {//本地存在该群

						api.removeGroupFromDB(groupId);
						this.notifyGroupRemoved(delGroup);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if("group_info_modify".equals(subType)){//info modify

				String groupId = null;

				try {
					groupId = jsonData.getString("group_id");
					SGGroup group = api.getGroupById(groupId);
					// Every listed field is required. One missing key throws before saveGroupToDB,
					// so the change is neither stored nor announced.
					if (group != null) {
						group.setDisplayName(jsonData.getString("group_name"));
						group.setSign(jsonData.getString("sign"));
						group.setGroupLevel(jsonData.getInt("group_level"));
						group.setChannelCode(jsonData.getString("channel_code"));
						group.setWaveLength(jsonData.getString("wave_length"));
						group.setMemberCount(jsonData.getInt("member_count"));
						group.setOwner(jsonData.getString("owner_id"));
						group.setOwneruname(jsonData.getString("owner_username"));
						group.setOwnerrname(jsonData.getString("owner_nickname"));
						group.setOwnerremarks(jsonData.getString("owner_remarks"));
						group.setType(jsonData.getString("group_type"));
						group.setLogo(jsonData.getString("logo"));

						api.saveGroupToDB(group);
						this.notifyGroupInfoModified(group);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if("group_member_info_modify".equals(subType)){//group member info modify

				String groupId = null;
				try {
					groupId = jsonData.getString("group_id");
					SGGroup group = api.getGroupById(groupId);
					if (group != null) {
						JSONArray users = jsonData.getJSONArray("users");
						Map<String, SGGroupMember> members = new HashMap<String, SGGroupMember>();
						for (int i = 0; i < users.length(); i++) {
							JSONObject member = users.getJSONObject(i);

							// Users who aren't already members of the stored group are skipped.
							// Only member rows are saved here, not the group row.
							SGGroupMember groupMember = group.getMember(member.getString("id"));

							if (groupMember != null) {
								groupMember.setRname(member.getString("nickname"));
								groupMember.setBname(member.getString("remarks"));
								groupMember.setTalkLevel(member.getInt("talk_level"));
								groupMember.setManageLevel(member.getInt("manage_level"));
								members.put(groupMember.getUid(), groupMember);
								api.saveGroupMemberToDB(groupMember);
							}
						}
						// The map is keyed by uid, holds only the members that were updated, and
						// is sent even when it is empty.
						this.notifyGroupMemberModified(members);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


			}
		}
	}


	//广播
	protected void handleBroadcast(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onBroadcastArrived:"
				+ ", content:" + content);

		String subType = content.getSubType();
		JSONObject jsonData = content.getData();

		// Only send_broadcast_msg is handled. The item is built from the payload and announced
		// without being stored.
		if("send_broadcast_msg".equals(subType)){

			try {

				BroadcastItem broadcast = new BroadcastItem();

				broadcast.setmId(jsonData.getInt("msg_id"));
				broadcast.setfUid(jsonData.getInt("from_uid"));
				broadcast.setfName(jsonData.getString("rname"));
				broadcast.setmTitle(jsonData.getString("title"));
				// The content field is passed through Base64Util.getUidFromBase64 before it is
				// kept.
				broadcast.setmContent(Base64Util.getUidFromBase64(jsonData.getString("content")));
				broadcast.setmType(jsonData.getInt("type"));
				broadcast.setmCreatTime(jsonData.getString("create_time"));

				MLog.i("DefaultMqttHandler", "onBroadcastArrived: bro=" + broadcast);
				this.notifyBroadcastNew(broadcast);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	protected void handleFenceDiff(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onFenceDiffArrived:"
				+ api);

		if (api != null) {

			String subType = content.getSubType();
			JSONObject jsonData = content.getData();

			// Fence changes only touch the database and the topic subscriptions; no observer is
			// notified.
			if("fence_delete".equals(subType) || "fence_member_remove".equals(subType)){

				try {

					String fenceId = jsonData.getString("fence_id");

					api.removeFenceFromDB(fenceId);


					// The topic is built from the id the same way fence_member_new builds it, so
					// the unsubscribe matches the earlier subscribe. Posting to messageHandler
					// makes manager.unsubscribe run on that Handler's thread, not the caller's.
					final String fenceTopic = MQTTUtil.formatTopic("broadcast", "fence@" + fenceId);
					this.messageHandler.sendMessage(this.messageHandler.obtainMessage(4098,
							new String[] { fenceTopic }));


				} catch (Exception e) {
					e.printStackTrace();
				}


			} else if("fence_member_new".equals(subType)){

				SGFence fence  = new SGFence();
				try {

					fence.setFenceUri(jsonData.getString("fence_id"));
					fence.setDisplayName(jsonData.getString("fence_name"));
					// Times are joined as strings: start_hour "08" and start_minute "30" give
					// "083001", because "01" is always appended.
					fence.setStartTime(jsonData.getString("start_hour") + jsonData.getString("start_minute") + "01");
					fence.setEndTime(jsonData.getString("end_hour") + jsonData.getString("end_minute") + "01");

					final JSONArray locations = jsonData.getJSONArray("locations");
					for (int j = 0; j < locations.length(); j++) {

						final JSONObject loc = locations.getJSONObject(j);
						// Each point keeps its displaySort value; nothing here sorts by it or by
						// array order.
						fence.addPoint(new FencePoint(loc.getDouble("latitude"), loc.getDouble("longitude"), loc.getInt("displaySort")));

					}

					// The fence is saved before the subscribe is posted, so a parse error leaves
					// neither in place.
					api.saveFenceToDB(fence);

					// Subscribes at AT_MOST_ONCE, which qosToInt turns into 0 inside
					// messageHandler.
					final Topic topic = new Topic(UTF8Buffer.utf8(MQTTUtil.formatTopic("broadcast",
							"fence@" + fence.getFenceUri())), QoS.AT_MOST_ONCE);
					this.messageHandler.sendMessage(this.messageHandler.obtainMessage(4097,
							new Topic[] { topic }));


				} catch (Exception e) {
					e.printStackTrace();
				}


			} else if("fence_modify".equals(subType)){


				try {

					String fenceId = jsonData.getString("fence_id");
					SGFence fence = api.getFenceById(fenceId);
					// Changes to a fence that isn't stored locally are ignored.
					if (fence != null) {

						fence.setStartTime(jsonData.getString("start_hour") + jsonData.getString("start_minute") + "01");
						fence.setEndTime(jsonData.getString("end_hour") + jsonData.getString("end_minute") + "01");

						fence.setDisplayName(jsonData.getString("fence_name"));
						api.saveFenceToDB(fence);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


			} else if("fence_member_rule_modify".equals(subType)){

				try {

					String fenceId = jsonData.getString("fence_id");
					SGFence fence = api.getFenceById(fenceId);
					// The rule and frequency are stored as the strings received, with no parsing.
					if (fence != null) {

						fence.setFanceMemberRule(jsonData.getString("fence_member_rule"));
						fence.setCheckFrequency(jsonData.getString("fence_frequency"));

						api.saveFenceToDB(fence);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


			}
		}
	}

	protected void handleXunJianDiff(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onXunJianDiffArrived:"
				+ " content ==== " + content);

		if (api != null) {

			String subType = content.getSubType();
			JSONObject jsonData = content.getData();

			Point point;
			Plan plan;
			Task task;
			Route route;
			long id;

			// Only JSONException is caught here, so any other exception goes back to the caller.
			try {
				if("route".equals(subType)){

					id = jsonData.getLong("id");

					// An unknown route id creates a new Route, so this sub-type both adds and
					// edits routes.
					route = api.getRouteById(id);
					if(route == null){
						route = new Route();
						route.setRoute_id(id);
					}
					route.setRoute_name(jsonData.getString("name"));
					route.setRoute_remarks(jsonData.getString("remark"));
					route.setRoute_boss_phone(jsonData.getString("phone"));
					route.setRoute_boss_name(jsonData.getString("executor"));
					JSONArray pointJsonArray = jsonData.getJSONArray("list");

					// Each point maps to its index in the payload list, which keeps the route
					// order; the third entry maps to 2.
					Map<Point,Integer> pointList = new HashMap<>();
					for(int i=0;i<pointJsonArray.length();i++){
						final JSONObject pointJson = pointJsonArray.getJSONObject(i);
						point = new Point();
						point.setPoint_id(pointJson.getLong("id"));
						point.setPoint_nfcId(pointJson.getString("nfcId"));
						point.setPoint_nfcName(pointJson.getString("nfcName"));
						point.setPoint_remarks(pointJson.getString("remark"));
						point.setPoint_type(pointJson.getInt("type"));
						point.setPoint_hasGps(pointJson.getInt("hasGps") == 0 ? true : false);
						point.setPoint_code(pointJson.getString("code"));
						point.setPoint_gpsValidDistance(pointJson.getInt("gpsValidDistance"));
						point.setPoint_name(pointJson.getString("name"));

						pointList.put(point,i);
					}
					route.setRoute_points(pointList);
					api.updateRouteToDB(route);
					notifyRouteChange(route);


				} else if("plan_add".equals(subType) || "plan_update".equals(subType)){

					// plan_add always builds a fresh Plan, while plan_update returns from the
					// whole method when the plan isn't stored.
					id = jsonData.getLong("plan_id");
					if("plan_add".equals(subType)){
						plan = new Plan();
						plan.setPlan_id(id);
					} else if("plan_update".equals(subType)) {
						plan = api.getPlanById(id);
						if (plan == null) {
							return;
						}
					} else {
						plan = null;
					}

					plan.setPlan_name(jsonData.getString("plan_name"));
					// plan_follow_order is true only for the exact string "1".
					plan.setPlan_follow_order("1".equals(jsonData.getString("plan_follow_order")));
					plan.setPlan_begin_date(jsonData.getLong("plan_begin_date"));
					plan.setPlan_work_begin_time(jsonData.getLong("start_time"));
					plan.setPlan_end_date(jsonData.getLong("plan_end_date"));
					plan.setPlan_work_end_time(jsonData.getLong("end_time"));
					plan.setPlan_interval(jsonData.getInt("plan_times"));
					// workers is split on commas, so "3,5" becomes ["3","5"]. Trailing empty
					// strings are dropped by split, so "3," gives ["3"]. The result is a
					// fixed-size list.
					plan.setWorkers(Arrays.asList(jsonData.getString("workers").split(",")));
					plan.setRoute_id(jsonData.getLong("route_id"));
					api.updatePlanToDB(plan);
					notifyPlanChange(plan);


				} else if("plan_delete".equals(subType) || "plan_end".equals(subType)){

					// Both sub-types remove the plan from the database first. plan_end then calls
					// notifyPlanEnded and plan_delete calls notifyPlanRemoved. An unknown plan id
					// does nothing.
					id = jsonData.getLong("plan_id");
					plan = api.getPlanById(id);
					if(plan != null){
						api.removePlanFromDB(plan);

						if(!"plan_delete".equals(subType)){
							notifyPlanEnded(plan);
						} else {
							notifyPlanRemoved(plan);
						}
					}

				} else if("plan_add_record".equals(subType)){



					// The whole batch is built before anything is saved, so one bad record stops
					// both the save and the notification for all of them.
					JSONArray recordJSONArray = jsonData.getJSONArray("list");

					List<History> histories = new ArrayList<>();
					for(int i=0;i< recordJSONArray.length();i++){
						final JSONObject recordJson = recordJSONArray.getJSONObject(i);
						History history = new History();
						history.setHistory_planBatchNo(recordJson.getLong("plan_batch_no"));
						history.setHistory_id(recordJson.getLong("plan_record_id"));
						history.setPlan_id(recordJson.getLong("plan_id"));
						history.setPlan_name(recordJson.getString("plan_name"));
						history.setPoint_id(recordJson.getLong("point_id"));
						history.setPoint_name(recordJson.getString("point_name"));
						history.setPoint_id(recordJson.getLong("point_id"));
						history.setHistory_startTime(recordJson.getLong("start_time"));
						history.setHistory_endTime(recordJson.getLong("end_time"));
						history.setHistory_workers(recordJson.getString("workers"));
						histories.add(history);
					}
					api.saveHistoriesToDB(histories);
					notifyPlanRecordNew(histories);

				} else if("point_update".equals(subType)){

					id = jsonData.getLong("id");
					// Like route, point_update creates the point when it isn't stored.
					point = api.getPointById(id);
					if(point == null){
						point = new Point();
						point.setPoint_id(id);
					}
					point.setPoint_name(jsonData.getString("name"));
					point.setPoint_code(jsonData.getString("code"));
					point.setPoint_type(jsonData.getInt("type"));
					point.setPoint_nfcId(jsonData.getString("nfc_id"));
					point.setPoint_nfcName(jsonData.getString("nfc_name"));
					point.setPoint_gpsValidDistance(jsonData.getLong("gps_valid_distance"));
					// offline_patrol 1 gives true and any other number gives false; gps_status is
					// stored as its decimal string.
					point.setPoint_offline_support(1 == jsonData.getInt("offline_patrol") ? true : false);
					point.setPoint_state(""+jsonData.getInt("gps_status"));
					point.setPoint_remarks(jsonData.getString("remark"));

					api.savePointToDB(point);
					notifyPointChange(point);


				} else if("task_add".equals(subType)){

					// task_add doesn't check for an existing task; it builds one from the payload
					// and saves it.
					task = new Task();
					task.setTask_id(jsonData.getLong("task_id"));
					task.setTask_title(jsonData.getString("task_title"));
					task.setTask_initiator(jsonData.getString("task_initiator"));
					task.setTask_executor(jsonData.getString("task_executor"));
					task.setTask_start_time(jsonData.getLong("task_start_time"));
					task.setTask_finish_time(jsonData.getLong("task_finish_time"));
					task.setTask_feedback(jsonData.getInt("task_feedback"));
					task.setTask_detail(jsonData.getString("task_detail"));
					task.setTask_state(jsonData.getString("task_state"));
					api.saveTaskToDB(task);
					notifyTaskNew(task);

				} else if("task_delete".equals(subType)){

					// Deleting a task that isn't stored is ignored.
					id = jsonData.getLong("task_id");
					task = api.getTaskById(id);
					if(task != null){
						api.removeTaskFromDB(task);
						notifyTaskDelete(task);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			MLog.i("DefaultMqttHandler","api is null");
		}
	}

	 // 用户信息更新
	protected synchronized void handleUserDiff(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onUserDiffArrived:"
				+ "content====" + content);

		if (api != null) {

			String subType = content.getSubType();
			JSONObject jsonData = content.getData();

			// presence_update is only passed on to observers; nothing is stored.
			if("presence_update".equals(subType)){

				try {
					String userId = jsonData.getString("user_id");
					String presence = jsonData.getString("presence");

					this.notifyUserPresenceChange(userId,presence);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if("user_info_modify".equals(subType)){

				String userId = null;

				try {
					userId = jsonData.getString("user_id");

					// The user is built from the payload alone rather than loaded from the
					// database. That same object is then written as friend, as group member info
					// and as user info before observers are told.
					SGUser user = new SGUser();

					if (user != null) {
						user.setuId(userId);
						user.setUname(jsonData.getString("user_name"));
						user.setRname(jsonData.getString("user_nickname"));
						user.setSex(jsonData.getInt("sex"));
						user.setPhoto(jsonData.getString("avatar_big"));
						user.setIntro(jsonData.getString("sign"));
						user.setProvince(jsonData.getInt("province"));
						user.setCity(jsonData.getInt("city"));

						api.saveFriendToDB(user);
						api.updateGroupMemberInfo(user);
						api.updateSGUserInfo(user);
						notifyFriendInfoModified(user);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	//审核申请
	protected void handleAudit(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onAuditArrived:"
				+ api);

		if (api != null) {

			String subType = content.getSubType();
			JSONObject jsonData = content.getData();

			// Audit messages are only stored, and no observer is notified for either kind;
			// apply_handled needs no action.
			if("audit_friend_apply".equals(subType)){ //新好友申请


				AuditMessage audit = new AuditMessage();

				try {

					// The message time is multiplied by 1000 before it is stored, so 1700 becomes
					// 1700000; the long literal makes the multiplication use long.
					audit.setCreateTime(content.getTime() * 1000l);

					audit.setAuditMessageId(jsonData
							.getString("audit_message_id"));
					audit.setAuditMessage(jsonData
							.getString("audit_message"));
					audit.setUserId(jsonData.getString("user_id"));
					audit.setUserIcon(jsonData.getString("user_photo"));
					audit.setUserNickname(jsonData.getString("user_nickname"));
					audit.setUserName(jsonData.getString("user_name"));
					audit.setType("friend_apply");

					api.saveAuditToDB(audit);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}else if("audit_group_apply".equals(subType)){ //新入群申请


				AuditMessage audit = new AuditMessage();

				try {

					audit.setCreateTime(content.getTime() * 1000l);
					// A group application also carries group_id and is typed group_apply.
					audit.setGroupId(jsonData.getString("group_id"));
					audit.setAuditMessageId(jsonData
							.getString("audit_message_id"));
					audit.setAuditMessage(jsonData
							.getString("audit_message"));
					audit.setUserId(jsonData.getString("user_id"));
					audit.setUserIcon(jsonData.getString("user_photo"));
					audit.setUserNickname(jsonData.getString("user_nickname"));
					audit.setUserName(jsonData.getString("user_name"));
				 audit.setType("group_apply");

					api.saveAuditToDB(audit);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}else if("apply_handled".equals(subType)){ //申请已处理，无需操作
			}
		}
	}

	// 好友更新
	protected synchronized void handleFriendDiff(SGMQTTContent content) {

		MLog.i("DefaultMqttHandler", "onUserDiffArrived:"
				+ api);

		if (api != null) {

			String subType = content.getSubType();
			JSONObject jsonData = content.getData();

			if("friend_add".equals(subType)){

				SGUser friend = new SGUser();
				// A parse failure returns before anything is saved. The save and the notify come
				// after the try, so an exception from them goes back to the caller.
				try {
					friend.setuId(jsonData.getString("user_id"));
					friend.setUname(jsonData.getString("user_name"));
					friend.setRname(jsonData.getString("user_nickname"));
					friend.setSex(jsonData.getInt("sex"));
					friend.setPhoto(jsonData.getString("avatar_tiny"));
					friend.setIntro(jsonData.getString("intro"));
					friend.setProvince(jsonData.getInt("province"));
					friend.setCity(jsonData.getInt("city"));
					friend.setIsFriend(true);

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				MLog.i("DefaultMqttHandler", "friend_add:" + friend);
				api.saveFriendToDB(friend);
				notifyFriendNew(friend);


			}else if("friend_remove".equals(subType)){

				try {
					// Only users already known to api can be removed. The stored user, not the
					// payload, is deleted and passed to observers.
					String uid = jsonData.getString("user_id");
					SGUser delFriend = api.getUserById(uid);
					MLog.i("DefaultMqttHandler", "friend_remove:" + delFriend);
					if (delFriend != null) {
						api.deleteFriendFromDB(delFriend);
						notifyFriendRemoved(delFriend);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Receives the user object that was loaded before it was deleted.
	 */
	protected synchronized void notifyFriendRemoved(SGUser friend){

		MLog.i("DefaultMqttHandler", "onFriendRemove:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onFriendRemove(friend);
			}
		}
	}

	protected synchronized void notifyFriendNew(SGUser friend) {

		MLog.i("DefaultMqttHandler", "onFriendNew:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onFriendNew(friend);
			}
		}
	}

	/**
	 * Used both for group_delete and when the current user is removed from a group.
	 */
	protected synchronized void notifyGroupRemoved(SGGroup group){

		MLog.i("DefaultMqttHandler", "onGroupRemoved:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onGroupRemoved(group);
			}
		}
	}

	protected synchronized void notifyGroupAdded(SGGroup group) {

		MLog.i("DefaultMqttHandler", "onGroupAdded:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onGroupAdded(group);
			}
		}
	}

	/**
	 * The map is keyed by uid and may be empty.
	 */
	protected synchronized void notifyGroupMemberModified(Map<String, SGGroupMember> groupMemberMap){

		MLog.i("DefaultMqttHandler", "onGroupMemberModified:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onGroupMemberModified(groupMemberMap);
			}
		}
	}

	/**
	 * histories keeps the order of the payload's list.
	 */
	protected synchronized void notifyPlanRecordNew(List<History> histories){

		MLog.i("DefaultMqttHandler", "onHistorysNew:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onPlanRecordNew(histories);
			}
		}
	}

	/**
	 * presence is the raw string from the payload.
	 */
	protected synchronized void notifyUserPresenceChange(String userId, String presence) {
		MLog.i("DefaultMqttHandler", "onUserPresenceChange:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onUserPresenceChange(userId,presence);
			}
		}
	}

	/**
	 * removedMembers maps id to nickname; this is never called when the current user was among the
	 * removed members.
	 */
	protected synchronized void notifyGroupMemberRemoved(SGGroup group,
														 Map<String, String> removedMembers) {

		MLog.i("DefaultMqttHandler", "onGroupMemberRemoved:" + observers);

		if (observers != null)
		{
			for (IMqttObserver obs : observers) {
				obs.onGroupMemberRemoved(group,removedMembers);
			}
		}
	}



	// 4097: subscribe to topics, 4098: unsubscribe from topics
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Other what values are ignored.
			switch (msg.what) {
				case 4097: {
					// For 4097, msg.obj must be a Topic[], as handleFenceDiff posts it. Names and
					// QoS levels are copied into parallel arrays, so index i in each describes the
					// same topic.
					Topic[] topicArray = (Topic[]) msg.obj;
					String[] topic_names = new String[topicArray.length];
					int[] topic_qoss = new int[topicArray.length];
					for (int i = 0; i < topic_names.length; i++) {
						topic_names[i] = topicArray[i].name().toString();
						topic_qoss[i] = qosToInt(topicArray[i].qos());
					}
					manager.subscribe(topic_names, topic_qoss);
					break;
				}
				case 4098: {
					// For 4098, msg.obj is a String[] of topic names, as posted by the fence
					// removal branch.
					String[] topic_names = (String[]) msg.obj;
					manager.unsubscribe(topic_names);
					break;
				}
			}
		}
	};
}
