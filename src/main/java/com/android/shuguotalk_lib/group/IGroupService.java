/*
 * Declares the group service: server requests that each take a map of extra parameters, observer
 * registration, local lookups, and database persistence of groups and members. The request methods
 * return void, so their outcomes cannot come back as return values. The IGroupObserver instances
 * registered here declare a matching callback for most requests, such as onGroupCreated for
 * createGroup and onGroupSearchResult for searchGroupFromServer. It extends Startable, so
 * implementations also follow that start contract.
 */
package com.android.shuguotalk_lib.group;

import com.android.shuguotalk_lib.Startable;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IGroupService extends Startable {
	public void updateGroupMemberInfo(SGUser user);
	
	public void getMembers(String groupId, Map<String, String> params);
    /**
     * num and start select one page of members; the page is reported through
     * onGroupMemberGetedByPage along with the group id.
     */
    public void getGroupMembersByPage(String groupId, int num, int start, Map<String, String> params);	
    public void getGroupFromServer(String groupId, Map<String, String> params); 
    public void updateGroupFromServer(String roomId, Map<String, String> params);
    public void searchGroupFromServer(String searchString, Map<String, String> params);
    public void saveGroupDetail(SGGroup group, String groupXml, Map<String, String> params);
	public void createGroup(String accountId, SGGroup group, Map<String, String> params);
	public void deleteGroup(String accountId, Map<String, String> params);
	public void addMembers(String accountId,  List<String> members, Map<String, String> params);
	public void changeMemberName(String accountId, String memberId, String name, Map<String, String> params);
	public void deleteMembers(String accountId, List<String> contacts, Map<String, String> params);
	/**
	 * Levels are passed as ints here, while onMemberLevelChange reports the level as a String.
	 */
	public void changeManageLevel(String accountId, String manageId, int manageLevel, int memberLevel,
			Map<String, String> params);
	public void exitGroup(String accountId, Map<String, String> params);
	
	public void registerObserver(IGroupObserver observer);
	public void unregisterObserver(IGroupObserver observer);
	
	/**
	 * Groups can be looked up by either of the two ids that SGGroup stores separately, groupId and
	 * roomId.
	 */
	public SGGroup getGroupById (String groupId);
	public SGGroup getGroupByRoomId (String roomId);
	
	public void saveGroupMemberToDB (SGGroupMember member);
	public void saveGroupToDB (SGGroup group);
	public void removeGroupFromDB (String groupId);
	public void removeGroupMembersFromDB (String groupId, Collection<String> members);
	/**
	 * The one-argument form takes no group, while the overload below resolves the name within one
	 * given group.
	 */
	public String getMemberDisplayName (String memberId);
	public String getMemberDisplayName (String groupId, String memberId);
	public Collection<SGGroup> getGroups();
	
	public String getMemberUsername(String mId);
	public String getMemberRsername(String mId);
	public String getPhotoFromGroupMember(String memberId) ;
	
	public void getGroupLiveList (String account, Map<String, String> extra) ;
}
