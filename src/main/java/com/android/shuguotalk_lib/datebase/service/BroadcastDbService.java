/*
 * Declares saving broadcast items and reading them back in a map keyed by integer.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.broadcast.BroadcastItem;

import java.util.Collection;
import java.util.Map;

public interface BroadcastDbService {
	Map<Integer, BroadcastItem> getBroadcasts();

	void saveBroadcasts(Collection<BroadcastItem> broadcasts);
}
