/*
 * Declares the contract for adding and removing NetChangeObserver listeners that an implementation
 * keeps for network-state changes.
 */
package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.netstate.NetChangeObserver;

public interface INetStateMethods {

	/**
	 * 注册网络状态改变的监听对象
	 */
	public void registerNetChangeObserver(NetChangeObserver observer);
	
	/**
	 * 取消注册网络状态改变的监听对象
	 */
	public void unRegisterNetChangeObserver(NetChangeObserver observer);
}
