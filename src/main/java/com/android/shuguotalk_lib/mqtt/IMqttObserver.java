/*
 * Defines the callbacks an MQTT observer can receive: routes, tasks, plans, points and history
 * records, device login and presence, GPS and video status, chat message updates, friends, groups,
 * group members and broadcasts. Every hook has an empty body and the class has no abstract
 * methods. A subclass therefore overrides only the events it needs and silently ignores the rest.
 * Observers reach the messaging layer through MqttManager.addObserver, which hands them to the
 * configured MqttDispatcher.
 */
package com.android.shuguotalk_lib.mqtt;

import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.Task;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * mqtt消息观察者
 */
public abstract class IMqttObserver {

    protected void onRouteChange(Route route) {
    }

    protected void onTaskNew(Task task) {
    }

    protected void onTaskDelete(Task task) {
    }

    protected void onPlanChange(Plan plan) {
    }

    protected void onPlanEnd(Plan plan) {
    }

    protected void onPlanDelete(Plan plan) {
    }

    protected void onPointChange(Point point) {
    }

    /**
     * The records arrive together as one list rather than one call per record.
     */
    protected void onPlanRecordNew(List<History> mList) {
    }

    protected void onSipLogout(String deviceID) {

    }

    /**
     * 已登陆通知他人登录事件。
     */
    protected void otherDeviceLogin(String deviceID) {
    }

    protected void initGps(boolean isOnline, String qos) {

    }

    protected void needLocation() {

    }

    /**
     * The device reference comes first, then the online flag, then the live flag; the wrapper
     * forwards them in this order.
     */
    protected void onLiveVideoNotify(String ref, boolean isOnline, boolean isLive) {
    }

    protected void onVideoStatusNotify(String ref, String quitTime, boolean onlineStatus, String onlineStatusFrom, String onlineStatusTo) {
    }

    protected void onUserPresenceChange(String deviceID, String otherDeviceId) {

    }

    /**
     * 群消息更新，某个群的消息有更新则调这个方法。
     */
    protected void onGroupMessageUpdate(long groupid, JSONObject body) {

    }

    /**
     * 普通单人聊天（O2O聊天）消息更新，有单聊信息则调这个方法
     *
     * @param timestamp 更新时间戳
     */
    protected void onO2OMessageUpdate(long timestamp, JSONObject message) {

    }

    protected void onFriendNew(SGUser user) {

    }

    protected void onFriendInfoModified(SGUser user) {

    }

    protected void onFriendRemove(SGUser user) {

    }

    protected void onGroupAdded(SGGroup group) {

    }

    protected void onGroupRemoved(SGGroup group) {

    }

    protected void onGroupInfoModified(SGGroup group) {

    }

    protected void onBroadcastNew(BroadcastItem item) {

    }

    protected void onGroupMemberAdded(SGGroup group, Map<String, String> srcidNicknameMAp) {

    }

    /**
     * @param mlist 这个是srcid_nickname的对应表
     */
    protected void onGroupMemberRemoved(SGGroup gm, Map<String, String> mlist) {

    }

    /**
     * Keyed by String, unlike the add and remove hooks, which pass a group plus a String-to-String
     * map.
     */
    protected void onGroupMemberModified(Map<String, SGGroupMember> groupMembers) {
    }
}
