/*
 * Declares storing users one at a time or in bulk, updating one, and reading all of them as a map
 * keyed by string.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.user.SGUser;

import java.util.Collection;
import java.util.Map;

public interface UserDbService {
	void insertUser(SGUser u);

	void saveUsers(Collection<SGUser> list);

	Map<String, SGUser> getUserMap();

	void updateUser(SGUser u);
}
