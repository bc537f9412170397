/*
 * Base class for one location request: a subclass implements NotifyLocation and sets two flags
 * that tell the service which providers to ask and which results to accept. By default it wants a
 * network fix and does not wait for GPS.
 */
package com.android.shuguotalk_lib.location;

/**
 * 定位结果通知接口
 *
 */
public abstract class ILocationObserver
{
	protected boolean needWaitGPS = false;//是否等待gps信号，如果为false,尽快返回网络位置，true,等待gps信号
	protected boolean needNetLocation = true;//是否需要网络位置
	/**
	 * Held for callers; nothing in this class acts on it.
	 */
	protected long nextTime=0;
	
	/**
	 * 
	 * @param location 得到的位置信息
	 */
	public abstract void NotifyLocation(SGLocation location);
	
	public long getNextTime() 
	{
		return nextTime;
	}
	
	/**
	 * @return 是否需要 网络位置
	 */
	public boolean isNeedNetLocation()
	{
		return needNetLocation;
	}
	
	/**
	 * @return 是否需要等待gps位置结果
	 */
	public boolean isNeedWaitGPS() 
	{
		return needWaitGPS;
	}
	
	/**
	 * @param needNetLocation true需要网络位置，false不需要
	 */
	public void setNeedNetLocation(boolean needNetLocation)
	{
		this.needNetLocation = needNetLocation;
	}
	
	/**
	 * @param needWaitGPS 如果为false,尽快返回网络位置，true,等待gps信号
	 */
	public void setNeedWaitGPS(boolean needWaitGPS)
	{
		this.needWaitGPS = needWaitGPS;
	}
	
	public void setNextTime(long time)
	{
		this.nextTime = time;
	}
}
