/*
 * Manages the signed-in user's friend list and the user-related server requests, keeping an
 * in-memory uid-to-SGUser map in step with the database and passing results to registered
 * observers. A lazily created singleton holds the shared state: the observer list, the friends map
 * and the database service. start(Context) must run first, because it binds dbService and loads
 * the map, and several methods use both without null checks. Each request method builds
 * RequestParams from the caller's params plus its own fields and posts them with a
 * UserResponseHandler tagged by an action string. That handler parses the reply, updates the map
 * or database where needed and calls the matching notify method. The notify methods and map
 * mutators are synchronized on the instance, so observer callbacks run while that lock is held.
 */
package com.android.shuguotalk_lib.user;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有关好友的管理
 */
public class DefaultUserServiceImpl implements IUserService {

    /**
     * Changed and iterated only inside methods synchronized on this instance; registerObserver
     * uses contains, so an observer that is equal to one already present is not added twice.
     */
    private List<IUserObserver> observers = new ArrayList<IUserObserver>();

    /**
     * Keyed by uid. It stays null until start or the first notifyFriendsUpdate, and getUserById
     * replaces it with the database map when the current one is null.
     */
    Map<String,SGUser> friends = null;

    private static DefaultUserServiceImpl instance;
    /**
     * Zero-length array used only as a monitor for the second check in getInstance.
     */
    private final static byte[] lock = new byte[0];

    /**
     * The outer null check skips locking once the instance exists; the inner check under the lock
     * stops two racing first callers from each building an instance.
     */
    public static DefaultUserServiceImpl getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DefaultUserServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Assigned only by start; methods that save or update users depend on it being set.
     */
    private IDBService dbService;

    private DefaultUserServiceImpl() {}

    /**
     * uid, sex, uname, rname, avatar_big, province and city are required, and a missing one throws
     * JSONException, which aborts the whole parseUsers or parseFriends call.
     */
    private SGUser parseUser(JSONObject userJson) throws JSONException {
        SGUser user = new SGUser();
        user.setuId(userJson.getString("uid"));
        user.setSex(userJson.getInt("sex"));
        user.setUname(userJson.getString("uname"));
        user.setRname(userJson.getString("rname"));
        user.setPhoto(userJson.getString("avatar_big"));
        user.setProvince(userJson.getInt("province"));
        user.setCity(userJson.getInt("city"));
        // "signature" takes priority over "sign". For example, {"sign":"hi"} gives intro "hi", a
        // reply with both keys uses signature, and a reply with neither leaves intro null.
        if (!userJson.has("signature")) {
        	if (userJson.has("sign"))
        		user.setIntro(userJson.getString("sign"));
        } else user.setIntro(userJson.getString("signature"));
        // Optional keys; any that are absent stay null, except presence, which keeps SGUser's
        // default "offline".
        if (userJson.has("department_id"))user.setDepartmentId(userJson.getString("department_id"));
        if (userJson.has("department_name"))user.setDepartmentName(userJson.getString("department_name"));
        if (userJson.has("company_id"))user.setCompanyId(userJson.getString("company_id"));
        if (userJson.has("company_code"))user.setCompanyCode(userJson.getString("company_code"));
        if (userJson.has("presence"))user.setPresence(userJson.getString("presence"));
        return user;
    }

    /**
     * Keeps the server's array order, which matters because search results are passed on as a
     * List.
     */
    private List<SGUser> parseUsers(JSONArray jsonArray) throws JSONException {
        List<SGUser> sgUsers = new ArrayList<SGUser>();
        for (int i = 0; i < jsonArray.length(); i++) {
            sgUsers.add(parseUser(jsonArray.getJSONObject(i)));
        }
        return sgUsers;
    }

    /**
     * Returns null instead of throwing when the body is not a JSON object; onSuccess treats null
     * as a failed reply.
     */
    private JSONObject parseJson(String str) {
        JSONObject json = null;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private synchronized void notifySearchUserResult(int actionState, long totalCount, List<SGUser> sgUsers, String msgTip) {
        for (IUserObserver observer : observers) {
            observer.onSearchUserResult(actionState, totalCount, sgUsers, msgTip);
        }
    }

    private synchronized void notifyUserGet(int actionState, SGUser user, String msgTip) {
        for (IUserObserver observer : observers) {
            observer.onUserGet(actionState, user, msgTip);
        }
    }
    private synchronized void notifyPasswordChanged(int actionState, String msgTip) {
        for (IUserObserver observer : observers) {
            observer.onPasswordChanged(actionState, msgTip);
        }
    }

    /**
     * Clears and refills the existing map rather than replacing it, so values views already handed
     * to observers show the new content. A null friendsMap, which every failure state passes,
     * empties the list in memory and leaves the database untouched. Observers receive the live
     * values view, not a copy.
     */
    private synchronized void notifyFriendsUpdate(int actionState, Map<String,SGUser> friendsMap, String msgTip) {
        if (friends != null) friends.clear();
        else friends = new HashMap<String, SGUser>();
        if (friendsMap != null){
            friends.putAll(friendsMap);
            // 保存到数据库
            dbService.saveUsers(friendsMap.values());
        }
        for (IUserObserver observer : observers) {
            observer.onFriendsUpdateEvent(actionState, friends.values(), msgTip);
        }
    }

    private synchronized void notifyFriendPrefenceGet(SGUser user) {
        for (IUserObserver observer : observers) {
            observer.onFriendPrefenceGet(user);
        }
    }

    /**
     * If the array repeats a uid, the later entry overwrites the earlier one. Iteration order
     * follows HashMap, not the server.
     */
    private Map<String,SGUser> parseFriends(JSONArray friendsArray) throws JSONException{
        Map<String,SGUser> friendsMap = new HashMap<String, SGUser>();
        SGUser friend = null;
        for (int i = 0; i < friendsArray.length(); i++) {
            friend = parseUser(friendsArray.getJSONObject(i));
            MLog.i("DefaultUserServiceImpl","parseFriends put :"+friend.getuId());
            friendsMap.put(friend.getuId(),friend);
        }
        return friendsMap;
    }

    private synchronized void notifyFriendDelete(int actionState, SGUser updatedUser, String msgTip) {
        for (IUserObserver observer : observers) {
            observer.onFriendDelete(actionState, updatedUser, msgTip);
        }
    }

    private synchronized void notifyFriendAdd(int actionState, String msgTip) {
        for (IUserObserver observer : observers) {
            observer.onFriendAdd(actionState, msgTip);
        }
    }
    private synchronized void notifyCompanyStructGeted(int actionState, String msgTip) {
        for (IUserObserver observer : observers) {
            observer.onCompanyStructGeted(actionState, msgTip);
        }
    }

    /**
     * Builds on the caller's params, adds the requesting and target ids, and reports only through
     * notifyFriendAdd from the handler.
     */
    @Override
    public void addFriend(String uId, String firendUId, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("user_id", uId);
        // firendUId is a String, so this resolves to String.valueOf(Object), and a null id is sent
        // as the text "null".
        requestParams.put("uids", String.valueOf(firendUId));
        MLog.i("DefaultUserServiceImpl", "addFriend =" + requestParams);
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=sendAddFriendApply"), requestParams,new UserResponseHandler("addFriend"));
    }
    @Override
    public void changePassword(String oldPassword, String newPassword, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("old_password", oldPassword);
        requestParams.put("password", newPassword);
        MLog.i("DefaultUserServiceImpl", "changePassword");
        // The handler reports this result only when the reply parses as JSON; otherwise no
        // observer is called.
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=modifyPwd"), requestParams,new UserResponseHandler("changePassword"));
    }

    @Override
    public synchronized void deleteFriend(String uId, Map<String, String> params) {
        SGUser user = friends.get(uId);
        if (user == null)return;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("uid", uId);
        MLog.i("DefaultUserServiceImpl", "deleteFriend =" + requestParams);
        // The looked-up SGUser travels with the handler so the reply can remove it locally and
        // hand the same object to observers.
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=deleteFriend"), requestParams,new UserResponseHandler("deleteFriend",user));
    }

    @Override
    public synchronized void deleteFriendFromDB(SGUser sgUser){
        friends.remove(sgUser.getuId());
        dbService.updateUser(sgUser);
    }

    @Override
    public void getDeparmentChildById(String departmentId, String page, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("departmentId", departmentId);
        requestParams.put("page", page);
        MLog.i("DefaultUserServiceImpl", "getDeparmentChildById =" + requestParams);
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=getUserContact"), requestParams,new UserResponseHandler("getDeparmentChildById"));
    }

    @Override
    public synchronized Collection<SGUser> getFiends() {
        if (friends != null)return friends.values();
        else return null;
    }

    @Override
    public Map<String, SGUser> getAllFriendsMap() {
        return friends;
    }

    @Override
    public synchronized SGUser getUserById(String userId) {
    	MLog.i("DefaultUserServiceImpl", "getUserById: ");
        SGUser friend = null;
        // Refreshes the existing map in place, so values views handed out earlier stay valid.
        // Reloads the whole friend table from the database on every lookup.
        Map<String, SGUser> userMap = dbService.getUserMap();
        if (friends != null && userMap != null) {
            friends.clear();
            friends.putAll(userMap);
        } else {
            friends = userMap;
        }
        // An empty or null map gives a null result without a lookup.
        if (friends != null && friends.size() > 0) {
            friend = friends.get(userId);
        }
        MLog.i("DefaultUserServiceImpl", "getUserById:"+userId+",result:"+friend);
        return friend;
    }

    @Override
    public void getUserFromServer(String uId, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("user_id", uId);
        MLog.i("DefaultUserServiceImpl", "getUserFromServer =" + requestParams);
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=info"), requestParams,new UserResponseHandler("getUserFromServer"));
    }
    @Override
    public void getUserPresenceFromServer(String uid, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("uid", uid);
        MLog.i("DefaultUserServiceImpl", "getUserPresenceFromServer =" + requestParams);
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=getUserPresence"), requestParams,new UserResponseHandler("getUserPresenceFromServer"));
    }

    @Override
    public synchronized void registerObserver(IUserObserver observer) {
        if (!observers.contains(observer))observers.add(observer);
    }

   @Override
    public synchronized void saveFriendToDB(SGUser sgUser){
        // Overwrites any in-memory entry with the same uid before inserting into the database.
        friends.put(sgUser.getuId(), sgUser);
        dbService.insertUser(sgUser);
   }

    @Override
    public void saveUserDetailChange(SGUser updatedUser, String provinceCity, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("displayName", updatedUser.getRname());
        requestParams.put("sex", ""+updatedUser.getSex());
        // Joins the two codes, e.g. province 11 and city 3 give "11,3".
        requestParams.put("city_ids", updatedUser.getProvince()+","+updatedUser.getCity());
        // Wraps the names in double quotes, e.g. A B becomes "A B" with the quote characters
        // included in the value.
        requestParams.put("city_names", "\""+provinceCity+"\"");
        requestParams.put("sign", updatedUser.getIntro());
        MLog.i("DefaultUserServiceImpl", "saveUserDetailChange =" + requestParams);
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=update"), requestParams,new UserResponseHandler("saveUserDetailChange"));
    }

    @Override
    public void searchUserFromServer(String keywords, String startUid, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("key", keywords);
        // Asks for up to 100 matches per request; startUid is passed through unchanged.
        requestParams.put("size", String.valueOf(100));
        requestParams.put("startUid", startUid);
        MLog.i("DefaultUserServiceImpl", "updateFriendsFromServer =" + requestParams);
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=findByName"), requestParams,new UserResponseHandler("searchUserFromServer"));
    }

    @Override
    public void updateFriendsFromServer(String userId, Map<String, String> params) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("user_id", userId);
        MLog.i("DefaultUserServiceImpl", "updateFriendsFromServer =" + requestParams);
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=friends"), requestParams,new UserResponseHandler("updateFriendsFromServer"));
    }

    @Override
    public void updateSGUserInfo(SGUser updatedUser) {
        SGUser user = getUserById(updatedUser.getuId());
        if (user != null) {
            user.setRname(updatedUser.getRname());
            user.setPhoto(updatedUser.getPhoto());
            dbService.insertUser(user);
        }
    }
    @Override
    public void start(Context context) {
        // Must run before any method that reads friends or dbService.
        dbService = DefaultDBServiceImpl.getInstance(context);
        friends = dbService.getUserMap();
    }

    @Override
    public void stop() {

    }

    @Override
    public synchronized void unregisterObserver(IUserObserver observer) {
        if (observers.contains(observer))observers.remove(observer);
    }

    /**
     * One handler per request. action selects the branch in onSuccess and onFailure, and user is
     * non-null only for deleteFriend.
     */
    class UserResponseHandler extends AsyncHttpResponseHandler {

        final SGUser user;

        final String action;

        public UserResponseHandler(String action, SGUser user) {
            this.action = action;
            this.user = user;
        }

        public UserResponseHandler(String action) {
            this(action, null);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error,content);
            error.printStackTrace();
            if ("updateFriendsFromServer".equals(action)) {
                notifyFriendsUpdate(1, null, null);
            } else if ("getDeparmentChildById".equals(action)) {
            	// Catches exceptions thrown by observer callbacks so they do not escape the HTTP
            	// callback.
            	try {
					notifyCompanyStructGeted(1, null);
				} catch (Exception e) {
					e.printStackTrace();
				} 
            }
        }

        // 服务器返回 status 为 1 表示成功；通知状态 0 成功、2 失败、3 异常
        @Override
        public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            MLog.i("DefaultUserServiceImpl", action + ",statusCode=" + statusCode + ",content=" + content);
            // Parsed once for all branches. When json is null, every else branch's json.getString
            // throws, and branches that catch and notify report state 3.
            JSONObject json = parseJson(content);
            if ("updateFriendsFromServer".equals(action)) {
                try {
                    // Example: {"status":0,"msg":"x"} reaches state 2 with "x", while a data entry
                    // missing a required key throws and gives state 3 with a cleared list.
                    if (json != null && 1 == json.getInt("status")) {
                        Map<String, SGUser> friendsMap = parseFriends(json.getJSONArray("data"));
                        notifyFriendsUpdate(0, friendsMap, null);
                    } else {
                        notifyFriendsUpdate(2, null, json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFriendsUpdate(3,null, null);
                }
            } else if ("searchUserFromServer".equals(action)) {
                try {
                    if (json != null && 1 == json.getInt("status")) {
                        JSONObject dataObj = json.getJSONObject("data");
                        long totalCount = dataObj.getLong("totalCount");
                        // When totalCount is 0 the list is null, not empty, so observers must
                        // handle null users.
                        List<SGUser> searchedUsers = totalCount > 0 ? parseUsers(dataObj.getJSONArray("list")) : null;
                        notifySearchUserResult(0, totalCount, searchedUsers, null);
                    } else {
                        notifySearchUserResult(2, 0, null, json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifySearchUserResult(3,0, null, null);
                }
            } else if ("addFriend".equals(action)) {
                try {
                    if (json != null && 1 == json.getInt("status")) {
                        notifyFriendAdd(0, null);
                    } else {
                        notifyFriendAdd(2, json .getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFriendAdd(3, null);
                }
            } else if ("getUserFromServer".equals(action)) {
                try {
                    if (json != null && 1 == json.getInt("status")) {
                        SGUser user = parseUser(json.getJSONObject("data"));
                        notifyUserGet(0,user, null);
                        MLog.i("DefaultUserServiceImpl", "onSuccess : user=="+user);
                    } else {
                        notifyUserGet(2, null, json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyUserGet(3, null, null);
                }
            } else if ("deleteFriend".equals(action)) {
                // 从数据库的friends表删除该好友
                deleteFriendFromDB(user);
                try {
                    if (json != null && 1 == json.getInt("status")) {
                        notifyFriendDelete(0, user, null);
                    } else {
                        notifyFriendDelete(2, user,json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFriendDelete(3,user ,null);
                }
            } else if ("getUserPresenceFromServer".equals(action)) {
                try {
                    if (json != null && 1 == json.getInt("status")) {
                        JSONObject dataObj = json.getJSONObject("data");
                        // The numeric uid is turned back into a map key, e.g. 1005 becomes "1005".
                        // Presence for anyone not in friends is dropped without notification.
                        long uid = dataObj.getLong("uid");
                        SGUser user ;
                        // Uses the same lock as the synchronized methods, because this callback
                        // reads the map while other calls may refill it.
                        synchronized (DefaultUserServiceImpl.this) {
                            user = friends.get(String.valueOf(uid));
                        }
                        if (user != null) {
                            user.setPresence(dataObj.getString("presence"));
                            notifyFriendPrefenceGet(user);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if ("changePassword".equals(action)) {
                // A reply that does not parse, or a JSON error, produces no notification at all
                // for a password change.
                if (json != null) {
    			    try {
    				    if (1 == json.getInt("status")) {
    					    notifyPasswordChanged(0, null);
    				    } else {
    					    notifyPasswordChanged(2, json.getString("msg"));
    				    }
    			    } catch (Exception e) {
    				    e.printStackTrace();
    			    }
                }
            }else if ("getDeparmentChildById".equals(action) && json != null) {
            	 try {
                     if (1 == json.getInt("status")) {
                         notifyCompanyStructGeted(0, json.getString("data"));
                     } else {
                         notifyCompanyStructGeted(2, json.getString("msg"));
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
			}
        }
    }
}
