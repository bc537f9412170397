/*
 * Declares the callbacks that report the outcome of group and member operations. Every callback
 * takes an int state first, and eight of the twelve also carry a request id string that ties the
 * event to the call that caused it.
 */
package com.android.shuguotalk_lib.group;

import com.android.shuguotalk_lib.video.data.SGLiveVideo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IGroupObserver {
	public void onGroupCreated(int state, SGGroup group, String reqid);
	public void onGroupsUpdateEvent(int state, Collection<SGGroup> groups, String reqid);	
	public void onGroupDeleted (int state, SGGroup group, String reqid);
	public void onMemberAdded(int state, String groupid, Collection<SGGroupMember> contacts, String reqid);
	/**
	 * Unlike most callbacks here, a name change carries no request id, so a listener can only
	 * place it by group and member id.
	 */
	public void onMemberNameChanged(int state, String groupid, String memberId, String name);
	public void onMemberDeleted (int state, String groupid, Collection<SGGroupMember> contacts, String reqid);	
    public void onGroupSearchResult(int state, List<SGGroup> groups, String reqid);
	public void onMemberLevelChange (int state, String groupId, String memberId, String manageLevel);	
	public void onGroupExited (int state, SGGroup group, String reqid);
	/**
	 * Member data arrives here as one raw result string keyed by request id, not as parsed
	 * SGGroupMember objects.
	 */
	public void onMemberGeted (int state, String requestId, String result);
	/**
	 * Paged member results carry the group id instead of a request id.
	 */
	public void onGroupMemberGetedByPage (int state , Collection<SGGroupMember> groupMember, int[] manageInfo, String groupId);

	public void onLiveVideoList(int state, ArrayList<SGLiveVideo> list);
}
