/*
 * Declares storing locations, reading them filtered by an int type, and clearing all of them.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.location.SGLocation;

import java.util.List;

public interface LocationDbService {
	void insertLocation(SGLocation location);

	void saveLocation(SGLocation location, boolean isMulti);

	List<SGLocation> getLocations(int type);

	void clearLocations();
}
