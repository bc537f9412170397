package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.Collection;
import java.util.Map;

/**
 * 用户操作模块接口
 * 用户模块相关的服务器访问，均有本类进行处理
 */
public interface IUserMethods {
	/**
	 * (被调用后在IUserObserver的回调方法中返回结果
	 * 向服务器获取指定用户的信息
	 * @param userId
	 */
	public void getUserFromServer(String userId);

	/**
	 * Asks the server for the user's presence; the result, like getUserFromServer, comes through
	 * IUserObserver.
	 */
	public void getUserPresenceFromServer(String userId);

	/**
	 * 修改密码 
	 * @param oldPassword 旧密码
	 * @param newPassword 新密码
	 */
	public void changePassword(String oldPassword,String newPassword);
	
	/**
	 * 从本地数据库，获取指定用户详细信息对象 
	 * 与服务器无交互
	 * @param user_id
	 * @return 用户详细信息对象
	 */
	public SGUser getUserById(String user_id);


	/**
	 * Refreshes the friend list from the server; getAllFriends and getAllFriendsMap read the local
	 * copy.
	 */
	public void updateFriendsFromServer();
	
	/**(post)
	 * 向服务器添加一个好友
	 * @param user_name
	 */
	public void addFriend(String user_name);
	
	/**
	 * 删除好友
	 * @param user_name
	 */
	public void deleteFriend(String user_name);
	
	/**
	 * 从本地数据库获取所有的好友
	 * @return
	 */
	public Map<String, SGUser> getAllFriendsMap();

	/**
	 * 获取全部好友
	 * @return
	 */
	public Collection<SGUser> getAllFriends();
	
	/**
	 * 保存好友记录
	 * @param su
	 */
	public void saveFriendToDB(SGUser su);
	
	/**
	 * 向服务器发送用户修改的信息
	 * @param user
	 * @param urlvalue
	 */
	public void saveUserDetailChange(SGUser user,String urlvalue);
	
	/**
	 * 修改本地数据库中的用户信息
	 * 与服务器无交互
	 * @param user
	 */
	public void updateSGUserInfo(SGUser user);
	
	/**
	 * 查询指定部门指定级别的部门列表
	 * @param departmentId 上级部门ID
	 * @param level 部门级别
	 */
	public void getDeparmentChildById(String departmentId,String level);

	/**
	 * Deletes only the local friend record; deleteFriend is the call that goes to the server.
	 */
	public void deleteFriendFromDB(SGUser su);
	
	/**
	 * 搜索用户
	 * @param keyword 搜索关键字
	 * @param pages 分页页数
	 */
	public void searchUserByString(String keyword, String pages);
	
	/**
	 * 注册个人中心结果回调
	 * @param observer
	 */
	public void registerObserver(IUserObserver observer);
	
	/**
	 * 取消注册个人中心结果回调
	 * @param observer
	 */
	public void unregisterObserver(IUserObserver observer);
}
