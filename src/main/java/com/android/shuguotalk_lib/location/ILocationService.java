package com.android.shuguotalk_lib.location;

import android.content.Context;

import com.android.shuguotalk_lib.Startable;

import java.util.Map;

public interface ILocationService extends Startable
{
	/**
	 * 3 * 60 * 1000 = 180000 ms, the minimum location interval of three minutes.
	 */
	final static int MIN_FREQUENCE_TIME = 3*60*1000;//最小定位时间3分钟
	/**
	 * Bit flags for supportOption. They occupy separate bits (1 and 16), so both can be combined
	 * with OR.
	 */
	final static int NET_LOCATION = 1 << 0;//网络位置
	final static int GPS_LOCATION = 1 << 4;//gps位置

	final static String COORTYPE_BD = "bd09ll";//百度坐标系，纬度、经度
	final static String COORTYPE_GC = "gcj02";//国测局坐标，火星坐标
	void cancelGetlLocation(ILocationObserver callback);//取消定位
	
	/**
	 * 获得位置
	 * @param callback 回调函数，获得结果通知以后
	 */
	public void getLocation(ILocationObserver callback);//获得定位
	public boolean isGPSOpen();//是否可以用gps定位
	
	/**
	 * 上报位置
	 * @param location 需要上报的地址
	 * @param userCookies 额外的参数，上报用户相关信息用
	 */
	public void reportLocation(SGLocation location,Map<String, String> userCookies);
	
	/**
	 * 重置定位信息
	 */
	public void resetState();
	
	/**
	 * 设置坐标系类型
	 * @param coorType 坐标系类型
	 */
	public void setCoorType(String coorType);//设置坐标系，百度坐标系或者国测局坐标系
	
	/**
	 * 设置gps服务打开状态
	 * @param activityClass 当前的activity类型
	 * @param enable 是否打开gps服务
	 */
	void setGpsAlwayEnable(Class<?> activityClass, boolean enable); //设置gps是否一直打开
	
	/**
	 * 设置定位支持类型
	 * @param context 上下文
	 * @param optionFlag 支持类型
	 */
	void supportOption(Context context, int optionFlag);//设置支持定位的种类（gps,net）
}
