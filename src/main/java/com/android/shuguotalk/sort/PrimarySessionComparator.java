/*
 * Puts the primary session first and sorts the rest by name with a Chinese-locale Collator.
 */
package com.android.shuguotalk.sort;

import android.text.TextUtils;

import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.fragment.SessionListFragment;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class PrimarySessionComparator implements Comparator<Object> {
	
	/**
	 * Read once in the constructor, so an instance keeps ordering by the primary session that was
	 * set when it was created.
	 */
	private long primarySessionId;
	
	public PrimarySessionComparator() {
		primarySessionId = TalkEnvironment.getInstance().getPrimarySessionId();
	}

	@Override
	public int compare(Object  lhs, Object  rhs) {
		
		SessionListFragment.SessionItem ss = (SessionListFragment.SessionItem) lhs;
		SessionListFragment.SessionItem rr = (SessionListFragment.SessionItem) rhs;
		
		Collator comparator = Collator.getInstance(Locale.CHINA);
		// If lhs is the primary session the result is -1 without looking at rhs; otherwise, rhs
		// being primary gives 1.
		if (ss.sessionId != primarySessionId) {
			if (rr.sessionId != primarySessionId) {
				// Two non-primary items with a null or empty name on either side compare as 0,
				// which keeps their relative order in a stable sort.
				if (!TextUtils.isEmpty(ss.name) && !TextUtils.isEmpty(rr.name)) {
					if (comparator.compare(ss.name, rr.name) < 0) {
						return -1;
					} else {
						if (comparator.compare(ss.name, rr.name) > 0) {
							return 1;
						} else {
							return 0;
						}
					}
				}
			} else {
				return 1;
			}
		} else {
			return -1;
		}
		return 0;
	}
}
