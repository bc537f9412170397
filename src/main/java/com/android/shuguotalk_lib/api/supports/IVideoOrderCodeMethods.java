/*
 * Declares the contract for requesting a new order code from the server, saving codes once used
 * and listing them back. IVideoOrderCodeObserver listeners are registered and removed alongside
 * these calls.
 */
package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.video.IVideoOrderCodeObserver;
import com.android.shuguotalk_lib.video.VideoOrderCode;

import java.util.List;

public interface IVideoOrderCodeMethods {

	/**
	 * Fixed at 6 and, as an interface field, shared by every implementer.
	 */
	public static final int max_show_size = 6;
	
	/**
	 * 从服务器获取新的订单号
	 */
	public void getNewOrderCodeFromSerer();
	
	/**
	 * 保存使用过的订单号
	 * @param value
	 */
	public void saveNewVideoCode(String value);
	
	/**
	 * 获取使用过的订单号
	 * @return 	historyOrderCode(16) + "\'" + datetime(17)  + "\'";
	 */
	public List<VideoOrderCode> getUsedVideoCode();
	
	/**
	 * 注册监视方法
	 */
	public void registerObserver(IVideoOrderCodeObserver observer);
	
	/**
	 * 注销监视方法
	 */
	public void unregisterObserver(IVideoOrderCodeObserver observer);
}
