/*
 * Wraps another IMqttObserver and forwards each hook declared by IMqttObserver to it unchanged,
 * with the same arguments in the same order. The wrapper can be registered wherever an
 * IMqttObserver is expected while the wrapped object does the work. No state is kept besides the
 * delegate reference, and nothing is filtered, reordered or transformed on the way. A subclass can
 * override a single hook to intercept it, and call super to keep the forwarding.
 */
package com.android.shuguotalk_lib.mqtt;

import com.android.shuguotalk_lib.alert.AlertMessage;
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

public class IBOLEMQTTObserver extends IMqttObserver {
    /**
     * Target of every forwarded call. It is assigned once in the constructor and never replaced,
     * so all events reach the same observer for the wrapper's lifetime.
     */
    final IMqttObserver delegate;

    /**
     * Protected, so only subclasses or classes in this package can create the wrapper. The
     * argument is stored without a null check, so a null delegate makes the first forwarded event
     * throw NullPointerException.
     */
    protected IBOLEMQTTObserver(IMqttObserver ibmqttObserver) {
        this.delegate = ibmqttObserver;
    }

    @Override
    protected void onRouteChange(Route route) {
        delegate.onRouteChange(route);
    }

    /**
     * 新任务
     */
    @Override
    protected void onTaskNew(Task task) {
        delegate.onTaskNew(task);
    }

    @Override
    protected void onTaskDelete(Task task) {
        delegate.onTaskDelete(task);
    }

    @Override
    protected void onPlanChange(Plan plan) {
        delegate.onPlanChange(plan);
    }

    @Override
    protected void onPlanEnd(Plan plan) {
        delegate.onPlanEnd(plan);
    }

    @Override
    protected void onPlanDelete(Plan plan) {
        delegate.onPlanDelete(plan);
    }

    @Override
    protected void onPointChange(Point point) {
        delegate.onPointChange(point);
    }

    @Override
    protected void onPlanRecordNew(List<History> mList) {
        delegate.onPlanRecordNew(mList);
    }

    @Override
    protected void otherDeviceLogin(String deviceID) {
        delegate.otherDeviceLogin(deviceID);
    }


    @Override
    protected void onUserPresenceChange(String key, String presence) {
        // Arguments are passed by position, so the first and second values land in the base hook's
        // first and second parameters whatever they are named here.
        delegate.onUserPresenceChange(key, presence);
    }

    @Override
    protected void onSipLogout(String deviceID) {
        delegate.onSipLogout(deviceID);
    }

    @Override
    protected void initGps(boolean isOnline, String qos) {
        delegate.initGps(isOnline, qos);
    }

    @Override
    protected void needLocation() {
        delegate.needLocation();
    }

    @Override
    protected void onLiveVideoNotify(String pdeviceID, boolean isonline, boolean isLive) {
        delegate.onLiveVideoNotify(pdeviceID, isonline, isLive);
    }

    @Override
    protected void onVideoStatusNotify(String pdeviceID, String quitTime, boolean onlineStatus, String onlineStatusFrom, String onlineStatusTo) {
        delegate.onVideoStatusNotify(pdeviceID, quitTime, onlineStatus, onlineStatusFrom, onlineStatusTo);
    }


    @Override
    protected void onGroupMessageUpdate(long groupid, JSONObject jObj) {
        delegate.onGroupMessageUpdate(groupid, jObj);
    }

    @Override
    protected void onO2OMessageUpdate(long timestamp, JSONObject jObj) {
        delegate.onO2OMessageUpdate(timestamp, jObj);
    }

    /**
     * Not declared by IMqttObserver, so it overrides nothing and is not forwarded. Calling it on
     * this wrapper has no effect, and the delegate never sees the alert.
     */
    public void onAlertMessageCome(AlertMessage mMsg) {
    }

    @Override
    protected void onFriendNew(SGUser user) {
        delegate.onFriendNew(user);
    }

    @Override
    protected void onFriendInfoModified(SGUser user) {
        delegate.onFriendInfoModified(user);
    }

    @Override
    protected void onFriendRemove(SGUser user) {
        delegate.onFriendRemove(user);
    }

    @Override
    protected void onGroupAdded(SGGroup group) {
        delegate.onGroupAdded(group);
    }

    @Override
    protected void onGroupRemoved(SGGroup group) {
        delegate.onGroupRemoved(group);
    }

    @Override
    protected void onGroupInfoModified(SGGroup group) {
        delegate.onGroupInfoModified(group);
    }

    @Override
    protected void onBroadcastNew(BroadcastItem item) {
        delegate.onBroadcastNew(item);
    }

    @Override
    protected void onGroupMemberAdded(SGGroup group, Map<String, String> srcidNicknameMAp) {
        // The nickname map is handed over as the same reference, so any change the delegate makes
        // to it is visible to the caller.
        delegate.onGroupMemberAdded(group, srcidNicknameMAp);
    }

    @Override
    protected void onGroupMemberRemoved(SGGroup group, Map<String, String> srcidNicknameMAp) {
        delegate.onGroupMemberRemoved(group, srcidNicknameMAp);
    }

    @Override
    protected void onGroupMemberModified(Map<String, SGGroupMember> groupMembers) {
        delegate.onGroupMemberModified(groupMembers);
    }
}
