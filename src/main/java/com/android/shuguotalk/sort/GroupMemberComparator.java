/*
 * Sorts group members in ascending order of their pinyin names, with no other key.
 */
package com.android.shuguotalk.sort;

import com.android.shuguotalk_lib.group.SGGroupMember;

import java.util.Comparator;

public class GroupMemberComparator implements Comparator<Object> {

	@Override
	public int compare(Object  object1, Object  object2) {

		SGGroupMember user1 =(SGGroupMember)object1;
		SGGroupMember user2 =(SGGroupMember)object2;
		int result =user1.getPinyinName().compareTo(user2.getPinyinName());
		return result;
	}
}
