package com.android.shuguotalk_lib.user;

import java.util.Collection;
import java.util.List;

/**
 * Every callback has an empty body, so observers override only what they need.
 */
public abstract class IUserObserver {
	/**
	 * 搜索用户结果（搜索用户）
	 * @param actionState 搜索结果状态
	 * @param totalCount 搜索结果总数
	 * @param users 该搜索结果
	 * @param msgTip 该搜索结果提示
	 */
	public void onSearchUserResult(int actionState, long totalCount, List<SGUser> users, String msgTip) {};

	/**
	 * 好友列表更新（强制从服务器拉取）
	 * @param actionState 查询状态
	 * @param friends 好友列表信息
	 * @param msgTip 提示
	 */
	public void onFriendsUpdateEvent(int actionState, Collection<SGUser> friends, String msgTip) {};
	/**
	 * 好友属性获取结果（获取用户在线状态等）
	 * @param friend 好友属性信息
	 */
	public void onFriendPrefenceGet(SGUser friend) {};
	/**
	 * actionState: 0 success, 2 server rejected (msgTip holds the message), 3 parse error.
	 */
	public void onUserGet(int actionState, SGUser user, String msgTip){};
	public void onPasswordChanged(int actionState, String msgTip){};
	public void onFriendAdd(int actionState, String msgTip){};
	public void onFriendDelete(int actionState, SGUser user, String msgTip){};
	/**
	 * No notifier in the user service ever calls this.
	 */
	public void onFriendModify(int actionState, String msgTip){};
	/**
	 * On success msgTip carries the raw department data text, not a message; state 1 means the
	 * request failed.
	 */
	public void onCompanyStructGeted(int actionState, String msgTip){};
}
