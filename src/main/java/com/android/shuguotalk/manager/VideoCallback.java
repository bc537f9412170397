/*
 * Listener for live video start, loss and reconnect, and playback request or failure.
 */
package com.android.shuguotalk.manager;

public interface VideoCallback {
	/**
	 * 云视频一直无法连接时
	 */
	void liveVideoOff();
	/**
	 * 云视频播放出错
	 */
	void VideoPlayOff();
	/**
	 * 云视频开播
	 */
	void liveVideoOn(String VideoLink);
	/**
	 * 云视频播放请求
	 */
	void videoPlayOn();
	/**
	 * 云视频重连
	 */
	void liveVideoReconnect(String VideoLink);
}
