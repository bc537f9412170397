package com.android.shuguotalk_lib.video;

/**
 * Every callback has an empty body, so subclasses override only what they need.
 */
public abstract class IVideoOrderCodeObserver {
	/***
	 * 
	 * @param state
	 *            0 success,2 failure
	 * @param videoCode
	 *            ：当前创建的房间码
	 * @param msg
	 *            失败时服务器返回的消息
	 * 
	 */
	public void onCreateVideoCodeResult(int state, VideoOrderCode videoCode,
			String msg) {

	}
}
