/*
 * Picks the comparator for a list's element class by exact class identity, so a subclass of a
 * listed type, or any unlisted type, gets null and callers must handle that. SessionItem lists get
 * the name-only SessionItemComparator; PrimarySessionComparator is not returned here.
 */
package com.android.shuguotalk.sort;

import com.android.shuguotalk.VideoRate;
import com.android.shuguotalk.fragment.SessionListFragment;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.Comparator;

public class ComparatorFactory {
	public static Comparator<Object> forType(Class<?> type) {
		if (type == SGGroup.class) {
			return new GroupComparator();
		}
		if (type == SGUser.class) {
			return new UserComparator();
		}
		if (type == SGGroupMember.class) {
			return new GroupMemberComparator();
		}
		if (type == BroadcastItem.class) {
			return new BroadcastItemComparator();
		}
		if (type == VideoRate.class) {
			return new SizeComparator();
		}
		if (type ==  SessionListFragment.SessionItem.class) {
			return new SessionItemComparator();
		}
		return null;
	}
}
