/*
 * Acts as one front door for the app, passing each call on to one of many feature services: login,
 * groups, users, admins, uploads, downloads, fences, audits, broadcasts, inspection tasks,
 * configuration, video order codes, MQTT and the POC voice engine. A subclass supplies the
 * concrete services through the abstract build methods. start builds and starts any service whose
 * field is still null, and destory stops and clears several of them. setAccessToken stores the
 * OAuth token and fills tokenMap, which nearly every server request receives. Many calls read the
 * current uid from that token, so a token must be set before those calls and before start. Most
 * forwarding methods check their service field first and, when it is null, do nothing or return a
 * fallback such as null, 0, -1, false or true.
 */
package com.android.shuguotalk_lib.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.BaseController;
import com.android.shuguotalk_lib.admin.Admin;
import com.android.shuguotalk_lib.admin.IAdminObserver;
import com.android.shuguotalk_lib.admin.IAdminService;
import com.android.shuguotalk_lib.audit.AuditMessage;
import com.android.shuguotalk_lib.audit.IAuditObserver;
import com.android.shuguotalk_lib.audit.IAuditService;
import com.android.shuguotalk_lib.startup.LibraryInitializer;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.broadcast.IBroadcastObserver;
import com.android.shuguotalk_lib.broadcast.IBroadcastService;
import com.android.shuguotalk_lib.config.CityItem;
import com.android.shuguotalk_lib.config.IConfigObserver;
import com.android.shuguotalk_lib.config.IConfigService;
import com.android.shuguotalk_lib.config_pre.IPreConfigObserver;
import com.android.shuguotalk_lib.config_pre.IPreConfigService;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.download.DownloadResource;
import com.android.shuguotalk_lib.download.IDownloadObserver;
import com.android.shuguotalk_lib.download.IDownloadService;
import com.android.shuguotalk_lib.fence.IFenceObserver;
import com.android.shuguotalk_lib.fence.IFenceService;
import com.android.shuguotalk_lib.fence.SGFence;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.IGroupService;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.location.ILocationObserver;
import com.android.shuguotalk_lib.location.ILocationService;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.mqtt.MqttManager;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.netstate.NetChangeObserver;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;
import com.android.shuguotalk_lib.oauth.IOAuthObserver;
import com.android.shuguotalk_lib.oauth.IOAuthService;
import com.android.shuguotalk_lib.oauth.OAuthToken;
import com.android.shuguotalk_lib.upload.IUploadObserver;
import com.android.shuguotalk_lib.upload.IUploadService;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;
import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.IUserService;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.video.IVideoOrderCodeObserver;
import com.android.shuguotalk_lib.video.IVideoOrderCodeService;
import com.android.shuguotalk_lib.video.VideoOrderCode;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.IXunJianService;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.PointInspects;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocTalkService;

/**
 * Abstract because every build method below is left to a subclass; the public calls it overrides
 * come from the API interface it implements.
 */
public abstract class QuanonorAPI implements API {
    /**
     * Log tag passed to every MLog call in this class.
     */
    private static final String TAG = "QuanonorAPI";
    /**
     * Context stored by the constructor; getDeviceId, checkVersionFromServer, start (for the
     * device id) and destory use it, while the services themselves are started with the context
     * passed to start.
     */
    protected Context mContext;
    /**
     * Service fields stay null until start builds them through the matching build method. Each
     * method here checks its field, so a call made before start, or after destory has cleared a
     * field, quietly falls back instead of failing.
     */
    protected IOAuthService oAuthService;
    protected IGroupService groupService;
    protected ILocationService locationService;
    protected IUserService userService;
    protected IAdminService adminService;
    protected IUploadService uploadService;
    protected IFenceService fenceService;
    protected IAuditService auditService;
    /**
     * Obtained from NetworkStateReceiver.getReceiver rather than from a build method, and
     * registered on the start context; the net change observer methods forward to it.
     */
    protected NetworkStateReceiver netStateMethods;
    protected IBroadcastService mBroadcastService;
    protected IXunJianService xjService;
    protected IConfigService configService;
    protected IPreConfigService preConfigService;
    protected IDownloadService downloadService;
    /**
     * start calls setDeviceId on this field without a null check, so a subclass must assign it
     * before start runs; every MQTT method further down checks it for null.
     */
    protected MqttManager mqttService;
    /**
     * Current login token set by setAccessToken. getCurrentUid and many server requests read its
     * uid, and its token and secret go into tokenMap, BaseController and the POC register service.
     */
    private OAuthToken mOAuthToken;
    protected IVideoOrderCodeService videoOrderCodeService;
    protected IPocCallService mPocCallService;
    protected IPocTalkService mPocTalkService;
    protected IPocRegisterService mPocRegisterService;
    /**
     * Built in start only while still null.
     */
    protected IDBService mDatabaseService = null;
    /**
     * Cached device identifier, filled lazily from TelephonyManager the first time getDeviceId,
     * checkVersionFromServer or start finds it empty, then reused.
     */
    protected String deviceId;
    /**
     * OAuth credentials for server requests. setAccessToken clears this map and puts the keys
     * oauth_token and oauth_token_secret; the same map instance is handed to each service call.
     */
    private Map<String, String> tokenMap = new HashMap<String, String>();
    protected IAdminService mAdminService;

    /**
     * Only stores the context; no service exists until start runs.
     */
    public QuanonorAPI(Context context) {
        this.mContext = context;
    }

    /**
     * Factory hooks, one per feature. start invokes buildConfigService, buildLocationService and
     * the other service builders only for fields that are still null, and then starts the returned
     * service with the start context.
     */
    protected abstract MqttManager buildMqttService();

    /**
     * buildDBService is called from start when mDatabaseService is null, and again from
     * setAccessToken whenever an OAuth service exists.
     */
    protected abstract IDBService buildDBService();

    protected abstract IOAuthService buildOAuthService();

    protected abstract IGroupService buildGroupService();

    protected abstract IUploadService buildFileUploadService();

    protected abstract ILocationService buildLocationService();

    protected abstract IUserService buildUserService();

    protected abstract IAdminService buildAdminService();

    protected abstract IFenceService buildFenceService();

    protected abstract IAuditService buildAuditService();

    protected abstract IBroadcastService buildBroadcastService();

    protected abstract IXunJianService buildXunJianService();

    protected abstract IConfigService buildConfigService();

    protected abstract IPreConfigService buildPreConfigService();

    protected abstract IDownloadService buildDownloadService();

    protected abstract IVideoOrderCodeService buildVedioOrderCodeService();

    /**
     * Both address setters call static HttpURLs methods and touch no service field, so they may be
     * used before start.
     */
    @Override
    public void setConfigServerAddress(String host, int port, String _cx) {
        HttpURLs.setConfigServerAddress(host, port, _cx);
    }

    @Override
    public void setUpgradeServerAddress(String host, int port, String _cx) {
        HttpURLs.setUpgradeServerAddress(host, port, _cx);
    }

    /**
     * Sends the version together with the current tokenMap; nothing happens while preConfigService
     * is null.
     */
    @Override
    public void loadConfigFromServer(String version) {
        if (preConfigService != null) {
            preConfigService.loadConfigFromServer(version, tokenMap);
        }
    }

    /**
     * Pushes the address into HttpURLs, with the HTTPS port, and into BaseController, without it,
     * so both request paths point at the same host; _cx is passed through unchanged to each.
     */
    @Override
    public void setServerAddress(String host, int port, int portHttps, String _cx) {
        HttpURLs.setServerAddress(host, port, portHttps, _cx);
        MLog.d(TAG, "setServerAddress pro = " + _cx);
        BaseController.initHost(host, port, _cx);
    }

    /**
     * The login methods return nothing, so any outcome reaches the caller only through the OAuth
     * service; registerObserver(IOAuthObserver) below hooks into that same service.
     */
    @Override
    public void doLogin(String username, String password) {
        MLog.i(TAG, "oAuthService=" + oAuthService);
        if (oAuthService != null)
            oAuthService.doLogin(username, password);
    }

    @Override
    public void doLoginByKey(String username, String key) {
        MLog.i(TAG, "oAuthService  doLoginByKey=" + oAuthService);
        if (oAuthService != null)
            oAuthService.doLoginByKey(username, key);
    }

    /**
     * 传扩展参数登录
     */
    @Override
    public void doLoginExt(String username, String password, Map<String, Object> extMap) {
        MLog.i(TAG, "oAuthService=" + oAuthService);
        if (oAuthService != null)
            oAuthService.doLoginExt(username, password, extMap);
    }

    /**
     * Reads mOAuthToken.getUid() without a null check, so setAccessToken must have stored a token
     * first. The uid is passed exactly as getUid returns it, while the friend, group, fence and
     * upload requests wrap it in String.valueOf.
     */
    @Override
    public void updateTaskListFromServer() {
        if (xjService != null) {
            xjService.updateTaskListFromServer(mOAuthToken.getUid(), tokenMap);
        }
    }

    @Override
    public void getDeparmentChildById(String ID, String seq) {
        if (userService != null)
            userService.getDeparmentChildById(ID, seq, tokenMap);
    }

    /**
     * Sends the logged-in user's uid from the stored token, so like addFriend and createGroup it
     * depends on an earlier setAccessToken.
     */
    @Override
    public void updateFriendsFromServer() {
        if (userService != null) {
            userService.updateFriendsFromServer(String.valueOf(mOAuthToken.getUid()), tokenMap);
        }
    }

    @Override
    public void getUserFromServer(String uid) {
        MLog.i(TAG, "getUserFromServer:" + userService + "," + uid);
        if (userService != null) {
            userService.getUserFromServer(uid, tokenMap);
        }
    }

    @Override
    public void getUserPresenceFromServer(String uid) {
        if (userService != null) {
            userService.getUserPresenceFromServer(uid, tokenMap);
        }
    }

    @Override
    public void updateSGUserInfo(SGUser sgUser) {
        if (userService != null) {
            userService.updateSGUserInfo(sgUser);
        }
    }

    @Override
    public void updateGroupMemberInfo(SGUser sgUser) {
        if (groupService != null) {
            groupService.updateGroupMemberInfo(sgUser);
        }
    }

    /**
     * Unlike the other uid-based requests, this one also checks mOAuthToken, so calling it before
     * login simply does nothing apart from the log line.
     */
    @Override
    public void updateGroupFromServer() {
        MLog.i(TAG, "updateGroupFromServer:groupService=" + groupService
                + ",mOAuthToken=" + mOAuthToken);
        if (groupService != null && mOAuthToken != null) {
            groupService.updateGroupFromServer(String.valueOf(mOAuthToken.getUid()), tokenMap);
        }
    }

    /**
     * Falls back to an empty string rather than null when no group service exists, so the result
     * can be used as a string directly; the name lookups below return null instead.
     */
    @Override
    public String getPhotoFromGroupMember(String uid) {
        if (groupService == null) {
            return "";
        }
        return groupService.getPhotoFromGroupMember(uid);
    }

    @Override
    public String getMemberUsername(String uid) {
        if (groupService == null) {
            return null;
        }
        return groupService.getMemberUsername(uid);
    }

    @Override
    public String getMemberRsername(String mobile) {
        if (groupService == null) {
            return null;
        }
        return groupService.getMemberRsername(mobile);
    }

    @Override
    public String getMemberDisplayName(String gid, String uid) {
        if (groupService == null) {
            return null;
        }
        return groupService.getMemberDisplayName(gid, uid);
    }

    /**
     * Read accessors like this return whatever the service returns, or null before start, so
     * callers must handle a null collection.
     */
    @Override
    public Collection<SGGroup> getGroups() {
        if (groupService == null) {
            return null;
        }
        return groupService.getGroups();
    }

    @Override
    public SGUser getUserById(String uid) {
        MLog.i(TAG, "getUserById:" + userService);
        if (userService == null) {
            return null;
        }
        return userService.getUserById(uid);
    }

    /**
     * Only the location service is reset here; every other service keeps its state.
     */
    @Override
    public void resetState() {
        if (locationService != null)
            locationService.resetState();
    }

    @Override
    public SGGroup getGroupByRoomId(String mucid) {
        if (groupService == null) {
            return null;
        }
        return groupService.getGroupByRoomId(mucid);
    }

    @Override
    public SGGroup getGroupById(String gid) {
        if (groupService == null) {
            return null;
        }
        return groupService.getGroupById(gid);
    }

    /**
     * Forwards to the user service's getFiends method; returns null before start.
     */
    @Override
    public Collection<SGUser> getAllFriends() {
        if (userService == null) {
            return null;
        }
        return userService.getFiends();
    }

    @Override
    public Map<String, SGUser> getAllFriendsMap() {
        if (userService == null) {
            return null;
        }
        return userService.getAllFriendsMap();
    }

    @Override
    public Admin getAdminById(String uid) {
        if (adminService == null) {
            return null;
        }
        return adminService.getAdminById(uid);
    }

    /**
     * adminService.getAdmins is called twice, once for the log line and once for the return value,
     * so the logged list and the returned list come from separate calls.
     */
    @Override
    public List<Admin> getAdmins() {
        if (adminService == null) {
            return null;
        }
        MLog.i(TAG, "getAdmins: " + adminService.getAdmins());
        return adminService.getAdmins();
    }

    /**
     * Group-changing requests carry tokenMap for authentication and return nothing to the caller.
     */
    @Override
    public void deleteGroup(String gid) {
        if (groupService != null) {
            groupService.deleteGroup(gid, tokenMap);
        }
    }

    @Override
    public void deleteMembers(String gid, List<String> members) {
        if (groupService != null) {
            groupService.deleteMembers(gid, members, tokenMap);
        }
    }

    @Override
    public void addMembers(String gid, List<String> user) {
        if (groupService != null) {
            groupService.addMembers(gid, user, tokenMap);
        }
    }

    @Override
    public void exitGroup(String gid) {
        if (groupService != null)
            groupService.exitGroup(gid, tokenMap);
    }

    /**
     * Passes the new level index and the member's previous role preRole through unchanged,
     * together with the group and user ids.
     */
    @Override
    public void changeManageLevel(String gid, String uid, int index, int preRole) {
        if (groupService != null) {
            groupService.changeManageLevel(gid, uid, index, preRole, tokenMap);
        }
    }

    @Override
    public void changeMemberName(String gid, String username, String memo) {
        if (groupService != null) {
            groupService.changeMemberName(gid, username, memo, tokenMap);
        }
    }

    /**
     * The old and new passwords go to the user service as given, along with tokenMap.
     */
    @Override
    public void changePassword(String oldPwd, String newPwd) {
        if (userService != null) {
            userService.changePassword(oldPwd, newPwd, tokenMap);
        }
    }

    @Override
    public void addFriend(String uid) {
        if (userService != null) {
            userService.addFriend(String.valueOf(mOAuthToken.getUid()), uid, tokenMap);
        }
    }

    @Override
    public void deleteFriend(String uid) {
        if (userService != null) {
            userService.deleteFriend(uid, tokenMap);
        }
    }

    /**
     * Each register and unregister pair forwards to the service that owns that observer type. An
     * observer registered before start is dropped, because the service field is still null and
     * nothing is queued for later.
     */
    @Override
    public void registerObserver(IOAuthObserver observer) {
        if (oAuthService != null) {
            oAuthService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IOAuthObserver observer) {
        if (oAuthService != null) {
            oAuthService.unregisterObserver(observer);
        }
    }

    @Override
    public void registerObserver(IUserObserver observer) {
        if (userService != null) {
            userService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IUserObserver observer) {
        if (userService != null) {
            userService.unregisterObserver(observer);
        }
    }

    @Override
    public void registerObserver(IGroupObserver observer) {
        if (groupService != null) {
            groupService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IGroupObserver observer) {
        if (groupService != null) {
            groupService.unregisterObserver(observer);
        }
    }

    /**
     * Not an API override. It wraps one numeric uid in a one-element string list, so uid 42
     * becomes ["42"], and then reuses the bulk deleteMembers request.
     */
    public void deleteMember(String gid, int uid) {
        if (groupService != null) {
            List<String> members = new ArrayList<String>();
            members.add(String.valueOf(uid));
            groupService.deleteMembers(gid, members, tokenMap);
        }
    }

    /**
     * Forwards to the service's getMembers; the members are not returned here, so the caller must
     * obtain them from the group service afterwards.
     */
    @Override
    public void getGroupMember(String gid) {
        if (groupService != null) {
            groupService.getMembers(gid, tokenMap);
        }
    }

    /**
     * page and type are forwarded unchanged with tokenMap; paging is handled inside the group
     * service.
     */
    @Override
    public void getGroupMembersByPage(String gid, int page, int type) {
        if (groupService != null) {
            groupService.getGroupMembersByPage(gid, page, type, tokenMap);
        }
    }

    /**
     * The creator uid comes from the stored token, so setAccessToken must run before a group is
     * created.
     */
    @Override
    public void createGroup(SGGroup sgGgroup) {
        if (groupService != null) {
            groupService.createGroup(String.valueOf(mOAuthToken.getUid()), sgGgroup, tokenMap);
        }
    }

    /**
     * Unlike createGroup, the uid here is supplied by the caller rather than taken from the stored
     * token.
     */
    @Override
    public void searchUserByString(String uid, String value) {
        if (userService != null) {
            userService.searchUserFromServer(uid, value, tokenMap);
        }
    }

    @Override
    public void searchGroupFromServer(String value) {
        if (groupService != null) {
            groupService.searchGroupFromServer(value, tokenMap);
        }
    }

    @Override
    public void getGroupLiveList(String gid) {
        if (groupService != null) {
            groupService.getGroupLiveList(gid, tokenMap);
        }
    }

    /**
     * The DB helpers for groups, members and friends take no tokenMap, unlike the server requests
     * around them.
     */
    @Override
    public void saveGroupToDB(SGGroup group) {
        if (groupService != null) {
            groupService.saveGroupToDB(group);
        }
    }

    @Override
    public void saveGroupMemberToDB(SGGroupMember member) {
        if (groupService != null) {
            groupService.saveGroupMemberToDB(member);
        }
    }

    @Override
    public void removeGroupFromDB(String gid) {
        if (groupService != null) {
            groupService.removeGroupFromDB(gid);
        }
    }

    @Override
    public void removeGroupMembersFromDB(String gid, Collection<String> members) {
        if (groupService != null) {
            groupService.removeGroupMembersFromDB(gid, members);
        }
    }


    @Override
    public void saveFriendToDB(SGUser user) {
        if (userService != null) {
            userService.saveFriendToDB(user);
        }
    }

    @Override
    public void deleteFriendFromDB(SGUser user) {
        if (userService != null) {
            userService.deleteFriendFromDB(user);
        }
    }

    /**
     * cmd is passed through unchanged with tokenMap; its meaning is defined by the user service.
     */
    @Override
    public void saveUserDetailChange(SGUser user, String cmd) {
        if (userService != null) {
            userService.saveUserDetailChange(user, cmd, tokenMap);
        }
    }

    @Override
    public void saveGroupDetail(SGGroup group, String cmd) {
        if (groupService != null) {
            groupService.saveGroupDetail(group, cmd, tokenMap);
        }
    }

    /**
     * Returns 0 when no upload service exists, while uploadFile and uploadPhoto return -1, so
     * callers must compare against the fallback of the method they used. The uid comes from the
     * stored token.
     */
    @Override
    public long newUpload(UploadFileInfo info) {
        if (uploadService == null) {
            return 0;
        }
        return uploadService.newUpload(String.valueOf(mOAuthToken.getUid()), info, tokenMap);
    }

    /**
     * filetype and the path are forwarded unchanged; the returned long comes straight from the
     * upload service.
     */
    @Override
    public long uploadFile(String filepath, int filetype) {
        if (uploadService == null) {
            return -1;
        }
        return uploadService.uploadFile(filepath, filetype, tokenMap);
    }

    @Override
    public long uploadPhoto(Bitmap bitmap, int filetype) {
        if (uploadService == null) {
            return -1;
        }
        return uploadService.uploadPhoto(bitmap, filetype, tokenMap);
    }


    /**
     * Follows the same rules as newUpload: it returns 0 without an upload service and needs a
     * stored token for the uid.
     */
    @Override
    public long newOfflineVideoUpload(UploadOfflineVideoInfo info) {
        if (uploadService == null) {
            return 0;
        }
        return uploadService.newOfflineVideoUpload(String.valueOf(mOAuthToken.getUid()), info, tokenMap);
    }

    /**
     * Forwards to the service's updateOfflineVideo with no tokenMap.
     */
    @Override
    public void updateOfflineVideoTask(String task, String path) {
        if (uploadService != null) {
            uploadService.updateOfflineVideo(task, path);
        }
    }

    @Override
    public void updateConfigFromServer() {
        if (configService != null) {
            configService.updateConfigFromServer(tokenMap);
        }
    }

    /**
     * 重传上传任务
     */
    @Override
    public void retryUpload(UploadFileInfo uploadInfo, boolean isSimpleUpload) {
        if (uploadService != null) {
            uploadService.retryUpload(String.valueOf(mOAuthToken.getUid()), uploadInfo, tokenMap, isSimpleUpload);
        }
    }

    /**
     * Overload that adds a title; it also returns 0 without an upload service and reads the uid
     * from the stored token.
     */
    @Override
    public long newUpload(UploadFileInfo info, String title) {
        if (uploadService == null) {
            return 0;
        }
        return uploadService.newUpload(String.valueOf(mOAuthToken.getUid()), info, tokenMap, title);
    }

    /**
     * Returns true when no upload service exists, so a caller deciding on automatic retries sees
     * retries as enabled before start; isUploading falls back to false instead.
     */
    @Override
    public boolean isEnableAutoRetry(long nodeId) {
        if (uploadService == null) {
            return true;
        }
        return uploadService.isEnableAutoRetry(nodeId);
    }

    @Override
    public boolean isUploading(long mId) {
        if (uploadService == null) {
            return false;
        }
        return uploadService.isUploading(mId);
    }

    /**
     * isDel is forwarded unchanged to the upload service.
     */
    @Override
    public void cancelUpload(long tid, boolean isDel) {
        if (uploadService != null) {
            uploadService.cancelUpload(tid, isDel);
        }
    }

    @Override
    public UploadFileInfo getFileInfoById(long taskId) {
        if (uploadService == null) {
            return null;
        }
        return uploadService.getFileInfoById(taskId);
    }

    @Override
    public Collection<UploadFileInfo> getUploadInfoByType(int type) {
        if (uploadService == null) {
            return null;
        }
        return uploadService.getUploadInfoByType(type);
    }

    /**
     * Returns the service's map from loadUploadOfflineVideoDB, or null before start.
     */
    @Override
    public Map<Long, UploadOfflineVideoInfo> loadOfflineVideoUploadDB() {
        if (uploadService == null) {
            return null;
        }
        return uploadService.loadUploadOfflineVideoDB();
    }

    @Override
    public Map<Long, UploadFileInfo> loadUploadDB() {
        if (uploadService == null) {
            return null;
        }
        return uploadService.loadUploadDB();
    }

    /**
     * The list of node ids is forwarded as given; nothing happens without an upload service.
     */
    @Override
    public void deleteUpload(List<Long> nodeId) {
        if (uploadService != null) {
            uploadService.deleteUpload(nodeId);
        }
    }

    @Override
    public void deleteOfflineVideo(List<Long> nodeId) {
        if (uploadService != null) {
            uploadService.deleteOfflineVideo(nodeId);
        }
    }

    /**
     * Sends the location with tokenMap; before start the report is silently dropped.
     */
    @Override
    public void reportLocation(SGLocation location) {
        if (locationService != null) {
            locationService.reportLocation(location, tokenMap);
        }
    }

    /**
     * Reports false before start, the same answer as a closed GPS.
     */
    @Override
    public boolean isGPSOpen() {
        if (locationService == null)
            return false;
        return locationService.isGPSOpen();
    }

    @Override
    public void getAdminsFromServer() {
        if (adminService != null) {
            adminService.getAdminsFromServer(tokenMap);
        }
    }

    @Override
    public void registerObserver(IAdminObserver observer) {
        if (adminService != null) {
            adminService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IAdminObserver observer) {
        if (adminService != null) {
            adminService.unregisterObserver(observer);
        }
    }

    @Override
    public void registerObserver(IUploadObserver observer) {
        if (uploadService != null) {
            uploadService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IUploadObserver observer) {
        if (uploadService != null) {
            uploadService.unRegisterObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IConfigObserver observer) {
        if (configService != null) {
            configService.unregisterObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IPreConfigObserver observer) {
        if (preConfigService != null) {
            preConfigService.unregisterObserver(observer);
        }
    }

    @Override
    public void registerObserver(IConfigObserver observer) {
        if (configService != null) {
            configService.registerObserver(observer);
        }
    }

    @Override
    public void registerObserver(IPreConfigObserver observer) {
        if (preConfigService != null) {
            preConfigService.registerObserver(observer);
        }
    }

    /**
     * Returns true as soon as the resource is handed to the download service, not when the
     * download finishes; false only means no download service exists. stopDownload,
     * continueDownload and deleteDownload follow the same rule.
     */
    @Override
    public boolean newDownload(final DownloadResource newSource) {
        MLog.i(TAG, "newDownload downloadService=" + downloadService);
        if (downloadService == null) {
            return false;
        }
        downloadService.newDownload(newSource);
        return true;
    }

    @Override
    public boolean stopDownload(final DownloadResource resource) {
        if (downloadService == null) {
            return false;
        }
        downloadService.stopDownload(resource);
        return true;
    }

    @Override
    public boolean continueDownload(final DownloadResource resource) {
        if (downloadService == null) {
            return false;
        }
        downloadService.continueDownload(resource);
        return true;
    }

    @Override
    public boolean deleteDownload(final DownloadResource resource) {
        if (downloadService == null) {
            return false;
        }
        downloadService.deleteDownload(resource);
        return true;
    }

    @Override
    public DownloadResource getDownloadResourceByUrl(String url) {
        if (downloadService == null) {
            return null;
        }
        return downloadService.getDownloadResourceByUrl(url);
    }

    @Override
    public void registerObserver(IDownloadObserver observer) {
        if (downloadService != null) {
            downloadService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IDownloadObserver observer) {
        if (downloadService != null) {
            downloadService.unregisterObserver(observer);
        }
    }

    /**
     * Stops and clears the config, fence, location, group, user, admin and broadcast services in
     * that order, then tears down the shared database helper and the library initializer. Clearing
     * a field matters because start only builds a service whose field is null, so a later start
     * creates fresh instances for these seven; fields not cleared here keep their instances across
     * a restart.
     */
    @Override
    public void destory() {
        MLog.i(TAG, "destory");
        if (configService != null) {
            configService.stop();
            configService = null;
        }
        if (fenceService != null) {
            fenceService.stop();
            fenceService = null;
        }
        if (locationService != null) {
            locationService.stop();
            locationService = null;
        }
        if (groupService != null) {
            groupService.stop();
            groupService = null;
        }
        if (userService != null) {
            userService.stop();
            userService = null;
        }
        if (adminService != null) {
            adminService.stop();
            adminService = null;
        }
        if (mBroadcastService != null) {
            mBroadcastService.stop();
            mBroadcastService = null;
        }
        DefaultDBServiceImpl.destroy();
        // Reaches the LibraryInitializer instance through the constructor context, not a start
        // context.
        LibraryInitializer.getInstance(mContext).destroy();
    }

    @Override
    public void getLocation(ILocationObserver observer) {
        if (locationService != null) {
            locationService.getLocation(observer);
        }
    }

    @Override
    public void cancelGetLocation(ILocationObserver observer) {
        if (locationService != null) {
            locationService.cancelGetlLocation(observer);
        }
    }

    /**
     * The class and flag are forwarded to the location service unchanged.
     */
    @Override
    public void setGpsAlwayEnable(Class<?> clzz, boolean enable) {
        if (locationService != null) {
            locationService.setGpsAlwayEnable(clzz, enable);
        }

    }

    /**
     * Asks for TelephonyManager by the literal service name "phone", the value of
     * Context.TELEPHONY_SERVICE, only while deviceId is empty. Once a non-empty id is stored it is
     * returned without another system call; an empty result means the next call tries again.
     */
    @Override
    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ((TelephonyManager) mContext.getSystemService("phone")).getDeviceId();
        }
        return deviceId;
    }

    /**
     * Fills deviceId the same lazy way before sending it with the url, current version and package
     * name; without preConfigService neither the lookup nor the request happens.
     */
    @Override
    public void checkVersionFromServer(String url, int currentVersion, String packageName) {
        if (preConfigService != null) {
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = ((TelephonyManager) mContext.getSystemService("phone")).getDeviceId();
            }
            preConfigService.checkVersionFromServer(url, currentVersion, packageName, deviceId);
        }
    }

    /**
     * Stores the array reference directly in the static HttpURLs.snsServers field, so later
     * changes to the caller's array show up there too.
     */
    @Override
    public void initSNSServer(String[] servers) {
        HttpURLs.snsServers = servers;
    }

    /**
     * The context and option are forwarded to the location service; nothing happens before start.
     */
    @Override
    public void supportOption(Context context, int option) {
        if (locationService != null) {
            locationService.supportOption(context, option);
        }
    }

    /**
     * Sends the stored uid as a string, so a token must be set first.
     */
    @Override
    public void updateFenceFromServer() {
        if (fenceService != null) {
            fenceService.updateFenceFromServer(String.valueOf(mOAuthToken.getUid()), tokenMap);
        }
    }

    /**
     * Returns the fence service's ids, or null before start.
     */
    @Override
    public Collection<String> getAllFenceID() {
        if (fenceService == null) {
            return null;
        }
        return fenceService.getAllFenceID();
    }

    @Override
    public SGFence getFenceById(String id) {
        if (fenceService == null) {
            return null;
        }
        return fenceService.getFenceById(id);
    }

    @Override
    public void saveFenceToDB(SGFence sgFence) {
        if (fenceService != null) {
            fenceService.saveFenceToDB(sgFence);
        }
    }

    @Override
    public void removeFenceFromDB(String fid) {
        if (fenceService != null) {
            fenceService.removeFenceFromDB(fid);
        }
    }

    @Override
    public void registerObserver(IFenceObserver observer) {
        if (fenceService != null) {
            fenceService.registerObserver(observer);
        }
    }

    @Override
    public void unRegisterObserver(IFenceObserver observer) {
        if (fenceService != null) {
            fenceService.unRegisterObserver(observer);
        }
    }

    /**
     * Separate from updateConfigFromServer: this one sends a version string along with tokenMap.
     */
    @Override
    public void updateFunctionConfigFromServer(String version) {
        if (configService != null) {
            configService.updateFunctionConfigFromServer(version, tokenMap);
        }
    }

    /**
     * Returns the audit service's messages, or null before start.
     */
    @Override
    public Collection<AuditMessage> getAllAuditMessage() {
        if (auditService == null) {
            return null;
        }
        return auditService.getAllAuditMessage();
    }

    /**
     * system of message reading state update
     */
    @Override
    public void updateReadState() {
        if (auditService != null) {
            auditService.updateReadState();
        }
    }

    @Override
    public void deleteAuditMessages(List<String> auditIdList) {
        if (auditService != null) {
            auditService.deleteAuditMessages(auditIdList);
        }
    }

    /**
     * Returns 0 before start, which callers cannot tell apart from having no unread messages.
     */
    @Override
    public int getUnreadMessageCount() {
        if (auditService == null) {
            return 0;
        }
        return auditService.getUnreadMessageCount();
    }

    /**
     * acceptApply and rejectApply both send the stored uid as getUid returns it, together with the
     * audit id and tokenMap, so a token must already be set.
     */
    @Override
    public void acceptApply(String auditId) {
        if (auditService != null) {
            auditService.acceptApply(mOAuthToken.getUid(), auditId, tokenMap);
        }
    }

    @Override
    public void rejectApply(String auditId) {
        if (auditService != null) {
            auditService.rejectApply(mOAuthToken.getUid(), auditId, tokenMap);
        }
    }

    /**
     * Stores an audit by calling the audit service's newAuditMessage.
     */
    @Override
    public void saveAuditToDB(AuditMessage audit) {
        if (auditService != null) {
            auditService.newAuditMessage(audit);
        }
    }

    @Override
    public void registerObserver(IAuditObserver observer) {
        if (auditService != null) {
            auditService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IAuditObserver observer) {
        if (auditService != null) {
            auditService.unregisterObserver(observer);
        }
    }

    /**
     * filter_uid is forwarded as given with tokenMap.
     */
    @Override
    public void getBroadcastFromServer(String filter_uid) {
        if (mBroadcastService != null) {
            mBroadcastService.getBroadcastFromServer(filter_uid, tokenMap);
        }
    }

    /**
     * The broadcast accessors return the service's data, or null before start; the map is keyed by
     * integer id, matching getBroadcastById.
     */
    @Override
    public Collection<BroadcastItem> getBroadcasts() {
        if (mBroadcastService == null) {
            return null;
        }
        return mBroadcastService.getBroadcasts();
    }

    @Override
    public Map<Integer, BroadcastItem> getAllBroadcastMap() {
        if (mBroadcastService == null) {
            return null;
        }
        return mBroadcastService.getAllBroadcastMap();
    }

    @Override
    public BroadcastItem getBroadcastById(int id) {
        if (mBroadcastService == null) {
            return null;
        }
        return mBroadcastService.getBroadcastById(id);
    }

    @Override
    public void registerObserver(IBroadcastObserver observer) {
        if (mBroadcastService != null) {
            mBroadcastService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IBroadcastObserver observer) {
        if (mBroadcastService != null) {
            mBroadcastService.unregisterObserver(observer);
        }
    }

    /**
     * Sets everything up in one pass. It caches the device id, hands it to the MQTT manager,
     * builds and starts each missing service with the given context, registers the network
     * receiver, builds the database service, and then starts the POC engine. Each block checks its
     * field first, so a second call keeps the existing instances and only fills gaps, such as
     * those left by destory.
     */
    @Override
    public void start(Context context) {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ((TelephonyManager) mContext.getSystemService("phone")).getDeviceId();
        }
        MLog.i(TAG, "Quanonor api start " + deviceId);
        // The device id reaches the MQTT manager before any other service starts.
        mqttService.setDeviceId(deviceId);
        if (configService == null) {
            configService = buildConfigService();
            configService.start(context);
        }
        if (locationService == null) {
            locationService = buildLocationService();
            locationService.start(context);
        }
        if (groupService == null) {
            groupService = buildGroupService();
            groupService.start(context);
        }
        if (userService == null) {
            userService = buildUserService();
            MLog.i(TAG, "userService = " + userService);
            userService.start(context);
        }
        if (adminService == null) {
            adminService = buildAdminService();
            adminService.start(context);
        }
        if (uploadService == null) {
            uploadService = buildFileUploadService();
            uploadService.start(context);
        }
        // The fence service is linked to locationService right after it starts, which is why
        // location is built earlier in this sequence; moving this block above the location block
        // would give the fence service a null location handler on the first start.
        if (fenceService == null) {
            fenceService = buildFenceService();
            fenceService.start(context);
            fenceService.registerLocationHandler(locationService);
        }
        if (auditService == null) {
            auditService = buildAuditService();
            auditService.start(context);
        }
        // The receiver comes from the shared getReceiver instance and is registered only while
        // this field is null; destory does not clear it.
        if (netStateMethods == null) {
            netStateMethods = NetworkStateReceiver.getReceiver();
            netStateMethods.registerNetworkStateReceiver(context);
        }
        if (mBroadcastService == null) {
            mBroadcastService = buildBroadcastService();
            mBroadcastService.start(context);
        }
        if (xjService == null) {
            xjService = buildXunJianService();
            xjService.start(context);
        }
        if (videoOrderCodeService == null) {
            videoOrderCodeService = buildVedioOrderCodeService();
            videoOrderCodeService.start(context);
        }

        // Built here but, unlike the services above, not started.
        if (mDatabaseService == null) {
            mDatabaseService = buildDBService();
        }
        // The engine is started on every call to start, not only the first; the call, talk and
        // register services are then fetched from it.
        NgnEngine.getInstance().start();
        mPocCallService = NgnEngine.getInstance().getCallService();
        mPocTalkService = NgnEngine.getInstance().getTalkService();
        mPocRegisterService = NgnEngine.getInstance().getRegisterService();
        // Hands the stored token and secret to the POC register service; mOAuthToken is read
        // without a null check here, so setAccessToken must come before start.
        mPocRegisterService.setAuthToken(mOAuthToken.getToken(),mOAuthToken.getSecret());
    }

    /**
     * Works only after start has obtained netStateMethods; before that the observer is dropped.
     */
    @Override
    public void registerNetChangeObserver(NetChangeObserver observer) {
        if (netStateMethods != null) {
            netStateMethods.registerObserver(observer);
        }
    }

    @Override
    public void unRegisterNetChangeObserver(NetChangeObserver observer) {
        if (netStateMethods != null) {
            netStateMethods.removeRegisterObserver(observer);
        }
    }

    /**
     * The only forwarding method here that logs when its service is missing; note the argument
     * order, tokenMap first and then open.
     */
    @Override
    public void reportGpsState(boolean open) {
        if (configService != null) {
            configService.reportGpsState(tokenMap, open);
        } else {
            MLog.d(TAG, "reportGpsState  configService is null");
        }
    }

    /**
     * The inspection accessors below return the service's lists or objects, or null (0 for counts)
     * before start.
     */
    @Override
    public List<Task> getTaskList() {
        if (xjService == null) {
            return null;
        }
        return xjService.getTaskList();
    }

    @Override
    public Task getTaskById(long taskId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getTaskById(taskId);
    }

    @Override
    public void removeTaskFromDB(Task task) {
        if (xjService != null) {
            xjService.removeTaskFromDB(task);
        }
    }

    @Override
    public void saveTaskToDB(Task task) {
        if (xjService != null) {
            xjService.saveTaskToDB(task);
        }
    }

    @Override
    public List<Task_Feedback> getTaskFeedbackForTask(long taskId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getTaskFeedbackForTask(taskId);
    }

    @Override
    public void registerObserver(XunJianObserver observer) {
        if (xjService != null) {
            xjService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(XunJianObserver observer) {
        if (xjService != null) {
            xjService.unregisterObserver(observer);
        }
    }

    /**
     * Requests a task's feedback from the server with tokenMap, while feedbackForTask below passes
     * a feedback object without tokenMap.
     */
    @Override
    public void updateTaskFeedbackForTask(long taskId) {
        if (xjService != null) {
            xjService.updateTaskFeedbackForTask(taskId, tokenMap);
        }
    }

    @Override
    public void feedbackForTask(Task_Feedback taskFeedback) {
        if (xjService != null) {
            xjService.feedbackForTask(taskFeedback);
        }
    }

    /**
     * The NFC id is sent with tokenMap to refresh the matching point.
     */
    @Override
    public void updatePointByNFCId(String nfcId) {
        if (xjService != null) {
            xjService.updatePointByNFCId(nfcId, tokenMap);
        }
    }

    @Override
    public void savePointToDB(Point point) {
        if (xjService != null) {
            xjService.savePointToDB(point);
        }
    }


    /**
     * Sends the stored uid as a string, so a token must already be set.
     */
    @Override
    public void updatePlansFromServer() {
        if (xjService != null) {
            xjService.updatePlansFromServer(String.valueOf(mOAuthToken.getUid()), tokenMap);
        }
    }

    @Override
    public List<Route> getAllRoutes() {
        if (xjService == null) {
            return null;
        }
        return xjService.getAllRoutes();
    }


    @Override
    public List<Plan> getAllPlans() {
        if (xjService == null) {
            return null;
        }
        return xjService.getAllPlans();
    }


    @Override
    public void updateRouteToDB(Route route) {
        if (xjService != null) {
            xjService.updateRouteToDB(route);
        }
    }

    @Override
    public void updatePlanToDB(Plan plan) {
        if (xjService != null) {
            xjService.updatePlanToDB(plan);
        }
    }

    @Override
    public void removePlanFromDB(Plan plan) {
        if (xjService != null) {
            xjService.removePlanFromDB(plan);
        }
    }

    /**
     * pageIndex and isOldVersion are passed through; the paging rules belong to the inspection
     * service.
     */
    @Override
    public List<History> getLocalHistoriesByPage(long mTaskID, int pageIndex,
                                                 boolean isOldVersion) {
        if (xjService == null) {
            return null;
        }
        return xjService.getLocalHistoriesByPage(mTaskID, pageIndex, isOldVersion);
    }

    /**
     * Filters by task, point list and the time window from mStarttime to mEndTime, all forwarded
     * unchanged.
     */
    @Override
    public List<History> getLocalHistoryForPlan(long mTaskID,
                                                List<Long> mPointList, long mStarttime, long mEndTime) {
        if (xjService == null) {
            return null;
        }
        return xjService.getLocalHistoryForPlan(mTaskID, mPointList, mStarttime, mEndTime);
    }

    /**
     * Goes to the fence service rather than any audio or call service.
     */
    @Override
    public void keepSilentIntime() {
        if (fenceService != null) {
            fenceService.keepSilentIntime();
        }
    }

    @Override
    public List<PointInspects> getChecksByPointId(long pointId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getChecksByPointId(pointId);
    }

    @Override
    public void saveHistoriesToDB(List<History> history) {
        if (xjService != null) {
            xjService.saveHistoriesToDB(history);
        }
    }

    @Override
    public void uploadCheckResult(History history) {
        if (xjService != null) {
            xjService.uploadCheckResult(history, tokenMap);
        }
    }

    /**
     * Returns the configuration map for a code, or null before start.
     */
    @Override
    public Map<String, String> getConfigByCode(String code) {
        if (configService == null) {
            return null;
        }
        return configService.getConfigByCode(code);
    }

    /**
     * Returns cities keyed by integer id for the given parent id, or null before start.
     */
    @Override
    public Map<Integer, CityItem> getCitysByPid(int pid) {
        if (configService == null) {
            return null;
        }
        return configService.getCitysByPid(pid);
    }

    @Override
    public int getHistoryTotalCount() {
        if (xjService == null) {
            return 0;
        }
        return xjService.getHistoryTotalCount();
    }

    @Override
    public Route getRouteById(long routeId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getRouteById(routeId);
    }

    @Override
    public List<Plan> getPlansByRouteId(long routeId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getPlansByRouteId(routeId);
    }

    @Override
    public List<Plan> getPlansByPointId(long pointId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getPlansByPointId(pointId);
    }

    @Override
    public void updateChecksByPointFromServer(long node_id) {
        if (xjService != null) {
            xjService.updateChecksByPointFromServer(node_id, tokenMap);
        }
    }

    /**
     * ping mqtt
     */
    @Override
    public void checkPing() {
        // The manager reference is logged before the null check, so a missing MQTT manager shows
        // up as null in the log.
        MLog.i(TAG, "checkPing " + mqttService);
        if (mqttService != null) {
            mqttService.checkPing();
        }
    }

    /**
     * The video order code methods follow the same null-check pattern; only
     * getNewOrderCodeFromSerer sends tokenMap.
     */
    @Override
    public List<VideoOrderCode> getUsedVideoCode() {
        if (videoOrderCodeService == null) {
            return null;
        }
        return videoOrderCodeService.getUsedVideoCode();
    }

    @Override
    public void getNewOrderCodeFromSerer() {
        if (videoOrderCodeService != null) {
            videoOrderCodeService.getNewOrderCodeFromSerer(tokenMap);
        }
    }

    @Override
    public void saveNewVideoCode(String code) {
        if (videoOrderCodeService != null) {
            videoOrderCodeService.saveNewVideoCode(code);
        }
    }

    @Override
    public void registerObserver(IVideoOrderCodeObserver observer) {
        if (videoOrderCodeService != null) {
            videoOrderCodeService.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IVideoOrderCodeObserver observer) {
        if (videoOrderCodeService != null) {
            videoOrderCodeService.unregisterObserver(observer);
        }
    }

    @Override
    public History getHistoryById(long historyId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getHistoryById(historyId);
    }

    @Override
    public History getHistoryByNFCId(String nfcID, long planID) {
        if (xjService == null) {
            return null;
        }
        return xjService.getHistoryByNFCId(nfcID, planID);
    }

    @Override
    public Point getPointById(long pointID) {
        if (xjService == null) {
            return null;
        }
        return xjService.getPointById(pointID);
    }

    @Override
    public Point getPointByNFCId(String nfcID) {
        if (xjService == null) {
            return null;
        }
        return xjService.getPointByNFCId(nfcID);
    }

    @Override
    public Plan getPlanById(long planID) {
        if (xjService == null) {
            return null;
        }
        return xjService.getPlanById(planID);
    }

    @Override
    public List<History> getHistoryByPointId(long pointId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getHistoryByPointId(pointId);
    }

    @Override
    public List<History> getHistoryByPlanId(long planId) {
        if (xjService == null) {
            return null;
        }
        return xjService.getHistoryByPlanId(planId);
    }

    /**
     * Connection settings go straight to the manager; keepAlive is a short because the manager's
     * start takes it as one.
     */
    @Override
    public void mqttStart(String domain, int port, boolean sslEnable, short keepAlive) {
        MLog.i(TAG, "mqttStart " + domain + ":" + port + "," + mqttService);
        if (mqttService != null) {
            mqttService.start(domain, port, sslEnable, keepAlive);
        }
    }

    /**
     * Stops the MQTT connection only; no other service is touched, and the manager can be started
     * again with mqttStart.
     */
    @Override
    public void mqttStop() {
        if (mqttService != null) {
            mqttService.stop();
        }
    }

    /**
     * The topics and Qos arrays are forwarded as given, so each topic should line up with its Qos
     * entry by index.
     */
    @Override
    public void subscribe(String[] topics, int[] Qos) {
        if (mqttService != null) {
            mqttService.subscribe(topics, Qos);
        }
    }

    @Override
    public void unSubscribe(String[] topics) {
        if (mqttService != null) {
            mqttService.unsubscribe(topics);
        }
    }

    /**
     * Uses getCurrentUid, which yields null when no token is stored, so going online before
     * setAccessToken passes a null uid to the manager; offLine behaves the same way.
     */
    @Override
    public void onLine() {
        if (mqttService != null) {
            mqttService.goOnline(getCurrentUid());
        }
    }

    @Override
    public void offLine() {
        if (mqttService != null) {
            mqttService.goOffline(getCurrentUid());
        }
    }

    @Override
    public void registerObserver(IMqttObserver observer) {
        MLog.i(TAG, "registerObserver mqttService=" + mqttService);
        if (mqttService != null) {
            mqttService.addObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(IMqttObserver ob) {
        if (mqttService != null) {
            mqttService.removeObserver(ob);
        }
    }

    /**
     * Logs the full message before publishing; nothing is sent without a manager.
     */
    @Override
    public void publishToTopic(String topic, String msg) {
        MLog.i(TAG, "publishToTopic " + topic + "," + msg + "," + mqttService);
        if (mqttService != null) {
            mqttService.publish(topic, msg);
        }
    }

    /**
     * Stores the token first so every later request and getCurrentUid sees it, then tells the
     * OAuth service and calls buildDBService when that service exists. With a non-null token it
     * also rebuilds tokenMap and passes uid, token and secret to BaseController; a null token
     * clears mOAuthToken but leaves tokenMap and BaseController holding the earlier values.
     */
    @Override
    public void setAccessToken(OAuthToken oauthToken) {
        this.mOAuthToken = oauthToken;
        MLog.i(TAG, "setAccessToken:" + oauthToken);
        if (oAuthService != null) {
            oAuthService.setOAuthToken(oauthToken);
            buildDBService();
        }
        if (mOAuthToken != null) {
            // Clearing first means a new token replaces, rather than adds to, the two keys: after
            // logging in as another user, only that user's token and secret are in the map.
            tokenMap.clear();
            tokenMap.put("oauth_token", mOAuthToken.getToken());
            tokenMap.put("oauth_token_secret", mOAuthToken.getSecret());
            BaseController.setAuth(mOAuthToken.getUid(), mOAuthToken.getToken(), mOAuthToken.getSecret());
        }
    }

    /**
     * Returns null until setAccessToken has stored a token.
     */
    @Override
    public String getCurrentUid() {
        if (mOAuthToken == null) {
            return null;
        }
        return mOAuthToken.getUid();
    }

    /**
     * 根据类名调用方法
     */
    public static Object getObject(String className, String methodName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Class.forName resolves the fully qualified name with this class's loader and throws
        // ClassNotFoundException if it is absent.
        Class<?> clazz = Class.forName(className);
        // getMethod finds only public methods, inherited ones included; here it looks for one
        // taking no parameters.
        Method method = clazz.getMethod(methodName);
        MLog.i(TAG, "getObject:" + className + "," + method);
        // Invoking with a null receiver works only for a static method; an instance method throws
        // NullPointerException, and any exception thrown inside the target comes back wrapped in
        // InvocationTargetException.
        return method.invoke(null);

    }

    /**
     * Overload that looks up a public method taking exactly one Context parameter and calls it
     * statically with obj, for example a static getInstance(Context) factory; if obj is not a
     * Context, invoke throws IllegalArgumentException.
     */
    public static Object getObject(String className, String methodName, Object obj) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        Method method = clazz.getMethod(methodName, Context.class);
        MLog.i(TAG, "getObject:" + className + "," + method);
        return method.invoke(null, obj);
    }

}
