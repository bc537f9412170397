/*
 * Puts users whose presence is exactly the string online ahead of everyone else and uses pinyin
 * name order inside each of the two groups. A null or any other presence counts as offline.
 */
package com.android.shuguotalk.sort;

import com.android.shuguotalk_lib.user.SGUser;

import java.util.Comparator;

public class UserComparator implements Comparator<Object> {

	@Override
	public int compare(Object object1, Object object2) {
		SGUser user1 = (SGUser) object1;
		SGUser user2 = (SGUser) object2;
        String presence1 = user1.getPresence();
        String presence2 = user2.getPresence();
		int result = user1.getPinyinName().compareTo(user2.getPinyinName());
		if ("online".equals(presence1) && "online".equals(presence2))// 根据拼音排序
			return result;
		if ("online".equals(presence1))// 在线用户在前
			return -1;
		if ("online".equals(presence2))// 在线用户在前
			return 1;
		return result;
	}
}
