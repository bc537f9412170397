package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.broadcast.IBroadcastObserver;

import java.util.Collection;
import java.util.Map;

/**
 * 广播模块操作接口
 * 处理广播消息的入库，离线上载等下载
 */
public interface IBroadcastMethods {

	/**
	 * 从服务器获取广播列表
	 * @param syncId
	 */
	public void getBroadcastFromServer(String syncId);
	
	/**
	 * 获取全部广播
	 * @return
	 */
	public Map<Integer, BroadcastItem> getAllBroadcastMap();

	/**
	 * 根据广播ID获取广播详细信息
	 * @param item_id
	 * @return
	 */
	public BroadcastItem getBroadcastById(int item_id);

	/**
	 * 获取广播项列表
	 * @return
	 */
	public Collection<BroadcastItem> getBroadcasts();
	
	/**
	 * 注册广播结果回调通知
	 * @param observer
	 */
	public void registerObserver(IBroadcastObserver observer);
	
	/**
	 * 注销广播结果回调通知
	 * @param observer
	 */
	public void unregisterObserver(IBroadcastObserver observer);
}
