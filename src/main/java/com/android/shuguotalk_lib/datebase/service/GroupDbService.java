/*
 * Declares storage for groups and their members, one at a time or in bulk from collections or an
 * id-keyed map.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GroupDbService {
	void insertGroup(SGGroup g);

	void deleteGroup(String gId);

	void insertGroupMember(SGGroupMember m);

	void saveGroups(Collection<SGGroup> oldGroups);

	void saveGroupMap(Map<String, SGGroup> groupMap);

	void deleteGroups(List<String> deletedGroupIds);

	void updateGroup(SGGroup g);

	/**
	 * Members are passed together with the id of the group they belong to.
	 */
	void saveGroupMembers(String groupId, Collection<SGGroupMember> members);

	/**
	 * Takes the ids of members to remove from the given group, not member objects.
	 */
	void updateGroupMembers(String groupId, Collection<String> deletedMemberIds);
}
