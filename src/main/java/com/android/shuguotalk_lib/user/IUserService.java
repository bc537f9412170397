package com.android.shuguotalk_lib.user;

import com.android.shuguotalk_lib.Startable;

import java.util.Collection;
import java.util.Map;

/**
 * Network methods return at once; results arrive through IUserObserver callbacks.
 */
public interface IUserService extends Startable{

    /**
     * 更新好友列表
     */
    void updateFriendsFromServer(String userId, Map<String, String> params);

    /**
     * 更改用户信息
     *
     * @param user 修改后的用户信息
     * @param params
     */
    void saveUserDetailChange(SGUser user, String provinceCity, Map<String, String> params);
    void changePassword(String oldPassword, String newPassword, Map<String, String> params);

    /**
     * 添加好友
     *
     * @param user
     * @param params
     */
    void addFriend(String userId, String user, Map<String, String> params);

    /**
     * 根据用户id获取用户信息
     *
     * @param user
     * @param params
     */
    void getUserFromServer(String user, Map<String, String> params);
    
    /**
     * Result is delivered via onCompanyStructGeted with the data as text.
     */
    void getDeparmentChildById(String departmentId,String page, Map<String, String> params);

    /**
     * 删除好友
     *
     * @param userId 要删除的好友id
     * @param params
     */
    void deleteFriend(String userId, Map<String, String> params);

    /**
     * 获取用户在线状态等信息
     *
     * @param uid
     * @param params
     */
    void getUserPresenceFromServer(String uid, Map<String, String> params);

    /**
     * Null before start(); otherwise a live view of the cached friends.
     */
    Collection<SGUser> getFiends();
    Map<String, SGUser> getAllFriendsMap();
    /**
     * Reloads all friends from the database before looking up the id.
     */
    SGUser getUserById(String uid);

    /**
     * 搜索用户接口
     *
     * @param keywords
     * @param startUid
     * @param params
     */
    void searchUserFromServer(String keywords, String startUid, Map<String, String> params);

    void saveFriendToDB(SGUser sgUser);
    /**
     * Removes from both the in-memory cache and the database.
     */
    void deleteFriendFromDB(SGUser sgUser);

    /**
     * 用传入的昵称和头像更新维护的好友对象并保存到数据库
     *
     * @param sgUser
     */
    void updateSGUserInfo(SGUser sgUser);

    /**
     * Adding an observer already registered has no effect.
     */
    void registerObserver(IUserObserver observer);
    void unregisterObserver(IUserObserver observer);

}
