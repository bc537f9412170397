/*
 * Orders broadcast items newest first by comparing the second item's creation time with the
 * first's, which reverses the natural compareTo order.
 */
package com.android.shuguotalk.sort;

import com.android.shuguotalk_lib.broadcast.BroadcastItem;

import java.util.Comparator;

public class BroadcastItemComparator implements Comparator<Object> {

	@Override
	public int compare(Object object1, Object object2) {
		BroadcastItem user1 = (BroadcastItem) object1;
		BroadcastItem user2 = (BroadcastItem) object2;
//按照接收时间降序
		int robotId1 = user2.getmCreatTime().compareTo(user1.getmCreatTime()) ;

		return robotId1;
	}
}
