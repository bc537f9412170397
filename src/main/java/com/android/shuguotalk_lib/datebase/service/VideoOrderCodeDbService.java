/*
 * Declares the contract that VideoOrderCodeDao implements: insert a code, or fill a caller's list
 * with recent codes bounded by num.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.video.VideoOrderCode;

import java.util.List;

public interface VideoOrderCodeDbService {
	void insert2(VideoOrderCode videoOrder);

	void loadLastVideoOrders(List<VideoOrderCode> codes, int num);
}
