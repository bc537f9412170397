package com.android.shuguotalk_lib.api.supports;

import android.content.Context;

import com.android.shuguotalk_lib.location.ILocationObserver;
import com.android.shuguotalk_lib.location.SGLocation;

/**
 * 位置数据操作接口
 * 
 */
public interface ILocationMethods {

	/**
	 * 三分钟
	 */
	public static final int MIN_FREQUENCE_TIME = 3 * 60 * 1000;

	/**
	 * 网络定位
	 */
	public static final int NET_LOCATION = 0x00000001;
	
	/**
	 * GPS定位
	 */
	public static final int GPS_LOCATION = 0x00000010;
	
	/**
	 * 取消获取位置信息
	 * @param observer
	 */
	public void cancelGetLocation(ILocationObserver observer);
	
	/**
	 * 查看GPS是否打开
	 */
	public boolean isGPSOpen();
	
	
	/**
	 * 获取位置信息
	 * @param observer 回调通知
	 */
	public void getLocation(ILocationObserver observer);
	
	/**
	 * 汇报位置信息
	 * @param location
	 */
	public void reportLocation(SGLocation location);
	
	/**
	 * 设置本次的计时, 当某一次应用从SDK API获取位置信息的时候，只间隔了
	 * 几分钟，那么启动SDK数据库里存放的位置信息启动的时间值就需要重置
	 */
	public void resetState();
	
	/**
	 * 设置所有关闭GPS通知而闲置的操作，设置为true，则尽管开启，设置为false，闲置状态回到正常
	 * @param is_enable
	 */
	public void setGpsAlwayEnable(Class<?> obj, boolean is_enable);
	
	/**
	 * 指定支持方式
	 * @param option
	 */
	public void supportOption(Context context, int option);
}
