/*
 * Sorts session items by name with a Collator for Locale.CHINA and reduces the result to -1, 0 or
 * 1.
 */
package com.android.shuguotalk.sort;

import android.text.TextUtils;

import com.android.shuguotalk.fragment.SessionListFragment;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SessionItemComparator implements Comparator<Object> {

	@Override
	public int compare(Object object1, Object object2) {
		SessionListFragment.SessionItem user1 = (SessionListFragment.SessionItem) object1;
		SessionListFragment.SessionItem user2 = (SessionListFragment.SessionItem) object2;
		Collator comparator = Collator.getInstance(Locale.CHINA);
		// 根据拼音排序
		int result = 0;
		if (!TextUtils.isEmpty(user1.name) && !TextUtils.isEmpty(user2.name)) {

			if (comparator.compare(user1.name, user2.name) >= 0) {
				if (comparator.compare(user1.name, user2.name) > 0)
					result = 1;
			} else {
				result = -1;
			}

		}

		return result;
	}
}
