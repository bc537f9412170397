package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.Collection;
import java.util.List;

/**
 * 群组模块操作接口
 * 包括源一，源二，从本地数据库获取群组等操作
 */
public interface IGroupMethods {

	/**
	 * 请求搜索结果
	 * @param keyword
	 */
	public void searchGroupFromServer(final String keyword);
	
	/**
	 * 向服务器获取群组详情
	 */
	public void updateGroupFromServer();
	
	/**
	 * 向服务器获取群成员详情，这个不常用
	 * @param groupId
	 */
	public void getGroupMember(String groupId);
	
	/**
	 * (群组少用）过滤获取所有的群成员
	 * 判断群成员在当前用户所管理的群能看到的群组内，如果它在当前用户管理范围之外，直接过滤掉
	 * @param groupId
	 */
	public void getGroupMembersByPage(String groupId,int currentPage,final int pagesize);
	
	/**
	 * 获取所有群组
	 * @return
	 */
	public Collection<SGGroup> getGroups();
	
	/**
	 * 获取群组对象
	 * @param group_id
	 * @return
	 */
	public SGGroup getGroupById(String group_id);
	
	/**
	 * 获取群组信息
	 * @param room_id
	 * @return
	 */
	public SGGroup getGroupByRoomId(String room_id);
	
	/**
	 * 将群组信息保存到本地
	 * @param group
	 */
	public void saveGroupToDB(SGGroup group);
	
	/**
	 * 将群组信息变更保存到本地
	 * @param group
	 * @param full_id
	 */
	public void saveGroupDetail(SGGroup group, String full_id);
	
	/**
	 * 保存群成员信息到本地
	 * @param member
	 */
	public void saveGroupMemberToDB(SGGroupMember member);
	
	/**
	 * 删除群成员
	 * @param group_id
	 * @param ids
	 */
	public void removeGroupMembersFromDB(final String group_id,
			Collection<String> ids);
	
	/**
	 * 删除群组
	 * @param group_id
	 */
	public void removeGroupFromDB(String group_id);
	
	/**
	 * 获取群成员信息
	 * @param room_id
	 * @param user_id
	 * @return
	 */
	public String getMemberDisplayName(String room_id, String user_id);

	/**
	 * 获取群成员用户名
	 * @param room_id
	 * @return
	 */
	public String getMemberUsername(String room_id);
	/**
	 * Declared beside getMemberUsername with the same room_id parameter; the two are separate
	 * methods, so implementations must supply both.
	 */
	public String getMemberRsername(String room_id);
	
	/**
	 * 群成员头像
	 * @param room_id
	 * @return
	 */
	public String getPhotoFromGroupMember(String room_id);
	
	/**
	 * 改变群成员在群里的显示名称
	 * @param group_id
	 * @param room_id
	 * @param newDisplayName
	 */
	public void changeMemberName(final String group_id,
			String room_id, String newDisplayName);

	/**
	 * 注册群组回调通知
	 * @param observer
	 */
	public void registerObserver(IGroupObserver observer);
	
	/**
	 * 注销群组回调通知
	 * @param observer
	 */
	public void unregisterObserver(IGroupObserver observer);
	
	/**
	 * 创建群组
	 * 创建成功后的结果回调在IGroupObserver中有定义
	 * @param group 需要创建的群组对象
	 */
	public void createGroup(SGGroup group);
	
	/**
	 * 解散群组
	 * @param group_id 群组ID
	 */
	public void deleteGroup(String group_id);
	
	/**
	 * 退出群组 
	 * @param group_id 群组ID
	 */
	public void exitGroup(String group_id);
	
	/**
	 * Requests the live list for the given group from the server; as with the other group calls,
	 * results come back through IGroupObserver.
	 */
	public void getGroupLiveList(String group_id);
	
	/**
	 * 添加群成员
	 * @param group_id 群组ID
	 * @param user_ids 群成员追加UserId的List
	 */
	public void addMembers(String group_id,List<String> user_ids);
	
	/**
	 * Applies a user's changed details to that user's group member records.
	 */
	public void updateGroupMemberInfo(SGUser user);

	/**
	 * 删除群成员
	 * @param group_id 群组ID
	 * @param user_ids 被删除的群成员UserId的List
	 */
	public void deleteMembers(String group_id,List<String> user_ids);
	
	/**
	 * 设置群成员管理等级，频道授权，暂停听他人组发言等
	 * @param group_id 群组ID
	 * @param member_id 被设置的群成员UserId
	 * @param actorLevel 操作类型
	 * @param actorValue 操作值
	 */
	public void changeManageLevel(String group_id,String member_id,int actorLevel, int actorValue);
	
}
