/*
 * Declares the video order code service: fetching, keeping and saving codes, and notifying
 * observers; start and stop bracket its use.
 */
package com.android.shuguotalk_lib.video;

import com.android.shuguotalk_lib.Startable;

import java.util.List;
import java.util.Map;

public interface IVideoOrderCodeService extends Startable {
	public void getNewOrderCodeFromSerer(Map<String, String> params);

	public List<VideoOrderCode> getUsedVideoCode();

	/**
	 * 保存已生成的房间码
	 * 
	 * @param orderCode
	 */
	public void saveNewVideoCode(String orderCode);

	/**
	 * Interface fields are implicitly public static final, so this is a shared constant of 6.
	 */
	public int max_show_size = 6;

	public void registerObserver(IVideoOrderCodeObserver observer);

	public void unregisterObserver(IVideoOrderCodeObserver observer);

}
