package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.fence.IFenceObserver;
import com.android.shuguotalk_lib.fence.SGFence;

import java.util.Collection;

/**
 * 围栏操作模块接口
 * 
 */
public interface IFrenceMethods {

	/**
	 * 开启安静时段检查
	 */
	public void keepSilentIntime();
	
	/**
	 * 获取所有的围栏ID
	 * @return
	 */
	public Collection<String> getAllFenceID();
	
	/**
	 * 根据围栏ID获取围栏信息
	 * @param fence_id
	 * @return
	 */
	public SGFence getFenceById(String fence_id);
	
	/**
	 * 从服务器更新围栏信息
	 */
	public void updateFenceFromServer();
	
	/**
	 * 保存围栏信息
	 * @param fence
	 */
	public void saveFenceToDB(SGFence fence);
	
	/**
	 * 根据围栏ID，删除围栏信息
	 */
	public void removeFenceFromDB(String fence_id);
	
	/**
	 * 注册围栏模块结果回调
	 * @param observer
	 */
	public void registerObserver(IFenceObserver observer);
	
	/**
	 * 注销围栏模块结果回调
	 * @param observer
	 */
	public void unRegisterObserver(IFenceObserver observer);
}
