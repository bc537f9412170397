/*
 * Keeps an in-memory map of groups and their members in step with a group web API and a local
 * database, and reports results to registered observers. Each public request method adds its own
 * fields to the caller's base parameters, posts them, and attaches a GroupResponseHandler tagged
 * with an action name and that request's argument. The handler's onSuccess or onFailure then picks
 * the private method that updates the map and database and, for most actions, calls every observer
 * with a status code: 0 for success, 1 for a transport failure, 2 when the server's status is not
 * 1 (with its msg), and 3 when the reply cannot be read. Normal groups also get a numeric order
 * string, the lowest free number. Orders past channelCount are moved back into free slots when
 * there is room. start must run before anything touches the map or database, because both are
 * created there.
 */
package com.android.shuguotalk_lib.group;

import android.content.Context;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.video.data.SGLiveVideo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultGroupServiceImpl
  implements IGroupService
{
  /**
   * Zero-length array used only as the monitor getInstance holds while it creates the singleton.
   */
  private static final byte[] lock = new byte[0];
  private static DefaultGroupServiceImpl instance = null;
  /**
   * Number of visible slots for group orders. Nothing in this class assigns it, so it stays 16.
   */
  private int channelCount = 16;
  /**
   * Groups keyed by group id. It is null until start creates it, and assignGroupOrder and
   * updateGroupChannels lock this map object itself while they read orders.
   */
  private Map<String, SGGroup> groups;
  /**
   * Database service obtained in start. Every persistence step in this class goes through it.
   */
  private IDBService dbService;
  /**
   * Observer list that registerObserver creates on first use. It is null until then, which is why
   * each notify method checks it for null.
   */
  List<IGroupObserver> observers;

  private DefaultGroupServiceImpl()
  {
  }

  /**
   * Builds a group from one server JSON object, storing roomId, which arrives as a number, as its
   * decimal string. A missing or mistyped key throws inside the try, so the method logs it and
   * returns null rather than a partial group. Callers must therefore handle null.
   */
  private SGGroup parseGroup(JSONObject paramJSONObject)
  {
    SGGroup localSGGroup = new SGGroup();
    try
    {
      localSGGroup.setGroupId(paramJSONObject.getString("groupId"));
      localSGGroup.setRoomId(Integer.toString(paramJSONObject.getInt("roomId")));
      localSGGroup.setDisplayName(paramJSONObject.getString("displayName"));
      localSGGroup.setSign(paramJSONObject.getString("sign"));
      localSGGroup.setGroupLevel(paramJSONObject.getInt("groupLevel"));
      localSGGroup.setChannelCode(paramJSONObject.getString("channelCode"));
      localSGGroup.setWaveLength(paramJSONObject.getString("waveLength"));
      localSGGroup.setMemberCount(paramJSONObject.getInt("memberCount"));
      localSGGroup.setOwner(paramJSONObject.getString("creator"));
      localSGGroup.setType(paramJSONObject.getString("type"));
      localSGGroup.setOwneruname(paramJSONObject.getString("creatoruname"));
      localSGGroup.setOwnerrname(paramJSONObject.getString("creatorrname"));
      localSGGroup.setLogo(paramJSONObject.getString("logo"));
      return localSGGroup;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Turns the rows of a member array into members of the given group and skips rows whose groupId
   * differs. An empty or fully filtered array gives an empty list. Unlike parseGroup, a missing
   * key throws JSONException to the caller.
   */
  private Collection<SGGroupMember> parseMembers(JSONArray paramJSONArray, String paramString)
    throws JSONException
  {
    ArrayList localArrayList = new ArrayList();
    for (int i = 0; ; i++)
    {
      if (i >= paramJSONArray.length())
        return localArrayList;
      JSONObject localJSONObject = paramJSONArray.getJSONObject(i);
      if (!paramString.equals(localJSONObject.getString("groupId")))
        continue;
      SGGroupMember localSGGroupMember = new SGGroupMember();
      localSGGroupMember.setGroupId(paramString);
      localSGGroupMember.setUid(localJSONObject.getString("uid"));
      localSGGroupMember.setBname(localJSONObject.getString("bname"));
      localSGGroupMember.setUname(localJSONObject.getString("uname"));
      localSGGroupMember.setRname(localJSONObject.getString("rname"));
      localSGGroupMember.setManageLevel(localJSONObject.getInt("manageLevel"));
      localSGGroupMember.setTalkLevel(localJSONObject.getInt("talkLevel"));
      localSGGroupMember.setPhoto(localJSONObject.getString("avatar_big"));
      localArrayList.add(localSGGroupMember);
    }
  }

  /**
   * Parses a reply body. Malformed text is logged and yields null, so the first getInt in
   * onSuccess then throws inside that branch's try block.
   */
  private JSONObject parseJson(String paramString)
  {
    JSONObject localJSONObject = null;
    try
    {
      localJSONObject = new JSONObject(paramString);
      return localJSONObject;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return localJSONObject;
  }

  // Moves groups whose order lies beyond the channel count into free visible slots.
  private void updateGroupChannels()
  {
    // Locks the map object, the same monitor assignGroupOrder uses for its reads, while orders are
    // read and rewritten.
    synchronized (this.groups) {
      MLog.i("DefaultGroupServiceImpl", "updateGroupChannel size = " + this.groups.size() + " channel info = " + this.channelCount);
      // With more groups than slots some must stay out of view, so nothing is moved.
      if (this.groups.size() > this.channelCount) {
        return;
      }

      ArrayList localArrayList = new ArrayList();
      HashSet localHashSet = new HashSet();
      // Iterates a copy of the values and ignores groups without an order. The rest are split into
      // overflow groups, whose order is above channelCount, and a set of taken slot numbers kept
      // as strings. A non-numeric order throws NumberFormatException here.
      Iterator iterator = new ArrayList(groups.values()).iterator();
      while (true) {
        if (iterator.hasNext()) {
          SGGroup group = (SGGroup)iterator.next();
          if (TextUtils.isEmpty(group.getGroupOrder())) {
            continue;
          }
          if (Integer.parseInt(group.getGroupOrder()) > this.channelCount)
            localArrayList.add(group);
          else
            localHashSet.add(group.getGroupOrder());
        }
        else
        {
          MLog.i("DefaultGroupServiceImpl", "updateGroupChannel invisible group size = " + localArrayList.size());
          MLog.i("DefaultGroupServiceImpl", "visible group num:" + localHashSet.toString());
          // Walks slots 1 to channelCount, giving each free slot to the next overflow group in
          // list order and stopping once the list is empty. Example with channelCount 16: orders
          // 1, 2, 3 and 20 leave 4 as the first free slot, so the group at 20 becomes 4. Overflow
          // groups beyond the free slots keep their orders.
          for (int i = 1; ; i++)
          {
            if (i >= 1 + this.channelCount) {
              break;
            }
            if (localHashSet.contains(Integer.toString(i)))
              continue;
            if (localArrayList.size() <= 0) {
              break;
            }
            ((SGGroup)localArrayList.get(0)).setGroupOrder(Integer.toString(i));
            localArrayList.remove(0);
          }
          return;
        }
      }
    }
  }

  /**
   * Handles the createGroup outcome. A parsed group not yet in the map is added and inserted into
   * the database. Every observer then gets onGroupCreated with the status, even when the group is
   * null on the error paths.
   */
  private synchronized void addGroup(int paramInt, SGGroup paramSGGroup, String paramString)
  {
    
      if ((paramSGGroup != null) && (!this.groups.containsKey(paramSGGroup.getGroupId()))) {
        this.groups.put(paramSGGroup.getGroupId(), paramSGGroup);

        this.dbService.insertGroup(paramSGGroup);
      }
      if ((this.observers != null) && (this.observers.size() > 0)) {
        Iterator localIterator = this.observers.iterator();
        while (true) {
          if (!localIterator.hasNext()) {
            break;
          }
          IGroupObserver localIGroupObserver = (IGroupObserver)localIterator.next();
          localIGroupObserver.onGroupCreated(paramInt, paramSGGroup, paramString);
        }
      }
    
  }

  /**
   * Handles deleteGroup and exitGroup outcomes. Only status 0 with a group drops that group from
   * the map and the database. The flag, true for deleteGroup, decides whether observers get
   * onGroupDeleted or onGroupExited.
   */
  private synchronized void removeGroup(int paramInt, SGGroup paramSGGroup, String paramString, boolean paramBoolean)
  {
    
      if ((paramInt == 0) && (paramSGGroup != null)) {
        if (this.groups.containsKey(paramSGGroup.getGroupId())) {
          this.groups.remove(paramSGGroup.getGroupId());
        }
        this.dbService.deleteGroup(paramSGGroup.getGroupId());
      }
      if ((this.observers != null) && (this.observers.size() > 0)) {
        if (paramBoolean) {
          for (Iterator localIterator = this.observers.iterator(); localIterator.hasNext(); )
          {
            IGroupObserver localIGroupObserver2 = (IGroupObserver)localIterator.next();
            localIGroupObserver2.onGroupDeleted(paramInt, paramSGGroup, paramString);
          }
        } else {
          for (Iterator localIterator = this.observers.iterator(); localIterator.hasNext(); ) {
            IGroupObserver localIGroupObserver1 = (IGroupObserver)localIterator.next();
            localIGroupObserver1.onGroupExited(paramInt, paramSGGroup, paramString);
          }
        }
      }
    
  }

  /**
   * Tells observers that the member fetch for a group id finished. On success, replaceMembers has
   * already rebuilt that group's members.
   */
  private synchronized void notifyMemberGet(int paramInt, String paramString1, String paramString2)
  {
    
      if ((this.observers != null) && (this.observers.size() > 0)) {
        Iterator localIterator = this.observers.iterator();
        while (true) {
          if (!localIterator.hasNext()) {
            break;
          }
          IGroupObserver localIGroupObserver = (IGroupObserver)localIterator.next();
          localIGroupObserver.onMemberGeted(paramInt, paramString1, paramString2);
        }
      }
    
  }

  /**
   * Passes the parsed live video list to each observer and logs each observer it reaches.
   */
  private synchronized void notifyLiveVideoList(int paramInt, ArrayList<SGLiveVideo> paramArrayList)
  {
    if ((this.observers != null) && (this.observers.size() > 0)) {
      Iterator localIterator = this.observers.iterator();
      while (true) {
        if (!localIterator.hasNext()) {
          break;
        }
        IGroupObserver localIGroupObserver = (IGroupObserver)localIterator.next();
        MLog.i("DefaultGroupServiceImpl", "onGroupLiveVidoList observer = " + localIGroupObserver);
        localIGroupObserver.onLiveVideoList(paramInt, paramArrayList);
      }
    }
  }

  /**
   * Saves the whole current map, not the passed collection, to the database before observers hear
   * the status. On error paths the collection is null, but the map is still saved.
   */
  private synchronized void notifyGroupsUpdate(int paramInt, Collection<SGGroup> paramCollection, String paramString)
  {
    
      this.dbService.saveGroups(groups.values());
      if ((this.observers != null) && (this.observers.size() > 0)) {
        Iterator localIterator = this.observers.iterator();
        while (true) {
          if (!localIterator.hasNext())
            break;
          IGroupObserver localIGroupObserver = (IGroupObserver)localIterator.next();
          localIGroupObserver.onGroupsUpdateEvent(paramInt, paramCollection, paramString);
        }
      }
    
  }

  /**
   * Serves both member edits, with the array holding group id, uid and new value as built by
   * changeManageLevel or changeMemberName. On success, the locally found member gets the value as
   * its manage level (parsed as an int) when the flag is set, or as its bname otherwise, and is
   * written back. Observers get the new value on success and the server's message, or null,
   * otherwise, whether or not the member was found locally.
   */
  private synchronized void notifyMemberChanged(int paramInt, String[] paramArrayOfString, boolean paramBoolean, String paramString)
  {
    SGGroup localSGGroup = (SGGroup)this.groups.get(paramArrayOfString[0]);
    SGGroupMember localSGGroupMember = localSGGroup == null ? null : localSGGroup.getMember(paramArrayOfString[1]);
    if ((paramInt == 0) && (localSGGroupMember != null)) {
      if (paramBoolean)
        localSGGroupMember.setManageLevel(Integer.parseInt(paramArrayOfString[2]));
      else
        localSGGroupMember.setBname(paramArrayOfString[2]);
      this.dbService.insertGroupMember(localSGGroupMember);
    }
    if (this.observers != null) {
      for (IGroupObserver localIGroupObserver : this.observers) {
        String str = paramInt == 0 ? paramArrayOfString[2] : paramString;
        if (paramBoolean)
          localIGroupObserver.onMemberLevelChange(paramInt, paramArrayOfString[0], paramArrayOfString[1], str);
        else
          localIGroupObserver.onMemberNameChanged(paramInt, paramArrayOfString[0], paramArrayOfString[1], str);
      }
    }
  }

  /**
   * Forwards search results with the searched key. On error paths the list is null.
   */
  private synchronized void notifyGroupSearchResult(int paramInt, List<SGGroup> paramList, String paramString)
  {
    if (this.observers != null) {
      for (IGroupObserver localIGroupObserver : this.observers) {
        localIGroupObserver.onGroupSearchResult(paramInt, paramList, paramString);
      }
    }
  }

  // Puts a group fetched from the server in place of the local one, keeping the members already loaded.
  private synchronized void replaceGroup(SGGroup paramSGGroup)
  {
    SGGroup localSGGroup = (SGGroup)this.groups.get(paramSGGroup.getGroupId());
    // A group not yet in the map has no members to carry over, so the new object starts with
    // whatever it parsed.
    if ((localSGGroup != null) && (localSGGroup.getMembers() != null)) {
      for (SGGroupMember localSGGroupMember : localSGGroup.getMembers())
        paramSGGroup.addMember(localSGGroupMember);
    }
    // For a normal group, saveGroupToDB then copies the order of the group already in the map,
    // puts the new object in its place and updates the database.
    saveGroupToDB(paramSGGroup);
  }

  private synchronized void notifyGroupMembersByPage(int paramInt, Collection<SGGroupMember> paramCollection, int[] paramArrayOfInt, String paramString) {
    if ((this.observers != null) && (this.observers.size() > 0)) {
      Iterator localIterator = this.observers.iterator();
      while (true) {
        if (!localIterator.hasNext()) {
          break;
        }
        IGroupObserver localIGroupObserver = (IGroupObserver)localIterator.next();
        localIGroupObserver.onGroupMemberGetedByPage(paramInt, paramCollection, paramArrayOfInt, paramString);
      }
    }
  }

  /**
   * Gives a normal group an order and leaves other types as they are. A group already in the map
   * with an order keeps that order. Otherwise it takes the lowest positive number no group uses,
   * or one past the highest when none is free.
   */
  private void assignGroupOrder(SGGroup paramSGGroup) {
    if (!"normal".equals(paramSGGroup.getType())) {
      return;
    }
    Object localObject = null;
    // Copies the values under the map's lock, so the scan below works on a snapshot.
    synchronized (this.groups) {
      if (this.groups.size() > 0)
        localObject = new ArrayList(this.groups.values());
    }

    // With no groups at all, the first slot is free.
    if ((localObject == null) || (((List)localObject).size() < 1)) {
      paramSGGroup.setGroupOrder("1");
      return;
    }
    SGGroup localSGGroup;
    synchronized (this.groups) {
      localSGGroup = (SGGroup)this.groups.get(paramSGGroup.getGroupId());
    }
    // Example: existing orders 1, 2 and 4 give j 4, and the loop stops at 3. Orders 1 and 2 run
    // the loop to its end, leaving i at 3. Groups that all lack orders leave j at 1 and give 1.
    if ((localSGGroup == null) || (TextUtils.isEmpty(localSGGroup.getGroupOrder()))) {
      int i = 1;
      int j = 1;
      HashSet localHashSet = new HashSet();

      Iterator localIterator = ((List)localObject).iterator();
      while (localIterator.hasNext()) {
        SGGroup localSGGroup1 = (SGGroup)localIterator.next();
        if (TextUtils.isEmpty(localSGGroup1.getGroupOrder()))
          continue;
        localHashSet.add(localSGGroup1.getGroupOrder());
        if (j < Integer.parseInt(localSGGroup1.getGroupOrder()))
          j = Integer.parseInt(localSGGroup1.getGroupOrder());
      }

      // first free order number, or one past the highest used
      for (i = 1; i < j + 1; i++) {
        if (!localHashSet.contains(String.valueOf(i)))
          break;
      }

      localObject = String.valueOf(i);
      MLog.d("DefaultGroupServiceImpl", "set groupOrders=" + paramSGGroup.getDisplayName() + ',' + (String)localObject);

      paramSGGroup.setGroupOrder((String)localObject);
      // When the highest order seen exceeds channelCount while the map holds fewer groups than
      // slots, overflow groups are moved back into free slots. The group just ordered takes part
      // only if it is already in the map.
      if ((j > this.channelCount) && (this.groups.size() < this.channelCount))
        updateGroupChannels();
    } else {
      // Copies the stored order, so a group replaced by a new object stays in the same slot.
      paramSGGroup.setGroupOrder(localSGGroup.getGroupOrder());
    }
  }

  /**
   * Rebuilds the map from the server's full group list. Every current id starts on a stale list
   * and is struck off when the reply contains it. A parsed group that replaces a known id takes
   * over its order and members. Example: local A and B with reply B and C leave the map holding B
   * and C, and A is deleted from the database.
   */
  private synchronized void replaceGroups(JSONArray paramJSONArray)
  {
    HashMap localHashMap = new HashMap();
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = this.groups.keySet().iterator();
    while (true) {
      if (!localIterator.hasNext()) {
        try {
          for (int i = 0; ; i++)
          {
            if (i >= paramJSONArray.length()) {
              break;
            }
            // A group that fails to parse is skipped, so a known group whose entry is malformed
            // stays on the stale list and is dropped.
            SGGroup localSGGroup = parseGroup(paramJSONArray.getJSONObject(i));
            if (localSGGroup != null) {
              SGGroup localSGGroup4 = (SGGroup)this.groups.get(localSGGroup.getGroupId());
              if (localSGGroup4 != null) {
                localSGGroup.setGroupOrder(localSGGroup4.getGroupOrder());
                if (localSGGroup4.getMembers() != null) {
                  for (SGGroupMember localSGGroupMember : localSGGroup4.getMembers())
                    localSGGroup.addMember(localSGGroupMember);
                }
              }
              localHashMap.put(localSGGroup.getGroupId(), localSGGroup);
              localArrayList.remove(String.valueOf(localSGGroup.getGroupId()));
            }
          }

          MLog.i("DefaultGroupServiceImpl", "after parseGroupList:" + localHashMap.values());
          // The map is cleared only after the whole array has been read, so an exception while
          // reading leaves the map as it was.
          this.groups.clear();
          this.groups.putAll(localHashMap);
          // New groups are not written here. The updateGroupFromServer path later saves the whole
          // map through notifyGroupsUpdate.
          if (localArrayList.size() > 0)
            this.dbService.deleteGroups(localArrayList);
          return;
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return;
        }
      }
      String str = (String)localIterator.next();
      localArrayList.add(String.valueOf(str));
    }
  }

  /**
   * Handles deleteMembers outcomes. On status 0, each requested member is removed by uid from the
   * local group, and observers then get onMemberDeleted with the request's member list. The
   * callback sits inside the null check, so a call without a group reaches no observer.
   */
  private synchronized void removeMembers(int paramInt, SGGroup paramSGGroup, String paramString)
  {
 
      if (paramSGGroup != null) {
        SGGroup localSGGroup = (SGGroup)this.groups.get(paramSGGroup.getGroupId());
        Iterator localIterator1 = paramSGGroup.getMembers().iterator();
        while (true) {
          if (!localIterator1.hasNext()) {
            if (this.observers == null)
              break;
            if (this.observers.size() <= 0) {
              break;
            }
            Iterator localIterator2 = this.observers.iterator();
            while (localIterator2.hasNext()) {
              IGroupObserver localIGroupObserver = (IGroupObserver)localIterator2.next();
              localIGroupObserver.onMemberDeleted(paramInt, paramSGGroup.getGroupId(), paramSGGroup.getMembers(), paramString);
            }
            break;
          }

          SGGroupMember localSGGroupMember = (SGGroupMember)localIterator1.next();
          if (paramInt == 0)
            localSGGroup.removeMember(localSGGroupMember.getUid());
        }
      }
    
  }

  /**
   * Writes a group from the server to the database only when its id is already in the map. The map
   * entry itself is not replaced.
   */
  private synchronized void updateGroupInDb(SGGroup paramSGGroup)
  {
    
      if ((paramSGGroup != null) && (this.groups.containsKey(paramSGGroup.getGroupId())))
        this.dbService.updateGroup(paramSGGroup);
    
  }

  /**
   * Clears the group's members, rebuilds them from the rows with its groupId, then saves that list
   * for the group. An unknown group id changes nothing. A malformed row throws after the clear,
   * which leaves the members partly rebuilt and unsaved.
   */
  private synchronized void replaceMembers(JSONArray paramJSONArray, String paramString)
    throws JSONException
  {
    
      if (this.groups.containsKey(paramString)) {
        SGGroup localSGGroup = (SGGroup)this.groups.get(paramString);
        localSGGroup.removeAllMembers();
        for (int i = 0; i < paramJSONArray.length(); i++) {
          JSONObject localJSONObject = paramJSONArray.getJSONObject(i);
          if (!paramString.equals(localJSONObject.getString("groupId"))) {
            continue;
          }
          SGGroupMember localSGGroupMember = new SGGroupMember();
          localSGGroupMember.setGroupId(paramString);
          localSGGroupMember.setUid(localJSONObject.getString("uid"));
          localSGGroupMember.setBname(localJSONObject.getString("bname"));
          localSGGroupMember.setUname(localJSONObject.getString("uname"));
          localSGGroupMember.setRname(localJSONObject.getString("rname"));
          localSGGroupMember.setManageLevel(localJSONObject.getInt("manageLevel"));
          localSGGroupMember.setTalkLevel(localJSONObject.getInt("talkLevel"));
          localSGGroupMember.setPhoto(localJSONObject.getString("avatar_big"));
          localSGGroup.addMember(localSGGroupMember);
        }

        this.dbService.saveGroupMembers(localSGGroup.getGroupId(), localSGGroup.getMembers());
      }
    
  }

  /**
   * Handles addMembers outcomes. The request group holds members that carry only uid and group id.
   * As in removeMembers, observers are reached only when a group is passed.
   */
  private synchronized void notifyMembersAdded(int paramInt, SGGroup paramSGGroup, String paramString)
  {
    
      if (paramSGGroup != null) {
        SGGroup localSGGroup = (SGGroup)this.groups.get(paramSGGroup.getGroupId());
        Iterator localIterator1 = paramSGGroup.getMembers().iterator();
        while (true) {
          if (!localIterator1.hasNext()) {
            if ((this.observers == null) || (this.observers.size() <= 0)) {
              break;
            }
            Iterator localIterator2 = this.observers.iterator();
            while (localIterator2.hasNext()) {
              IGroupObserver localIGroupObserver = (IGroupObserver)localIterator2.next();
              localIGroupObserver.onMemberAdded(paramInt, paramSGGroup.getGroupId(), paramSGGroup.getMembers(), paramString);
            }
            break;
          }

          SGGroupMember localSGGroupMember = (SGGroupMember)localIterator1.next();
          // The request's members carry only their uids: a member the group's push has already
          // brought, with his names, is kept.
          if (paramInt == 0 && localSGGroup.getMember(localSGGroupMember.getUid()) == null)
            localSGGroup.addMember(localSGGroupMember);
        }
      }
    
  }

  public static DefaultGroupServiceImpl getInstance()
  {
    // Creates the single instance on the first call while holding the lock.
    if (instance == null) {
      synchronized (lock) {
        instance = new DefaultGroupServiceImpl();
      }
    }
    return instance;
  }

  /**
   * Sends one request for all uids. On success, the handler merges the new members into the local
   * group and tells observers.
   */
  @Override
  public void addMembers(String paramString, List<String> paramList, Map<String, String> paramMap)
  {
    // An empty list sends nothing, and no observer is called.
    if (paramList.size() > 0) {
      RequestParams localRequestParams = new RequestParams(paramMap);
      localRequestParams.put("groupId", String.valueOf(paramString));

      String str1 = "";
      // Temporary group with one member per uid, handed to the handler so a success can merge
      // those members into the local group.
      SGGroup localSGGroup = new SGGroup();
      localSGGroup.setGroupId(paramString);
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext()) {
        String str2 = (String)localIterator.next();
        SGGroupMember localSGGroupMember = new SGGroupMember();
        localSGGroupMember.setUid(str2);
        localSGGroupMember.setGroupId(paramString);
        localSGGroup.addMember(localSGGroupMember);
        str1 = str1 + str2 + ",";
      }
      // Drops the trailing comma, so uids 7 and 9 give 7,9. The size check above guarantees the
      // string is not empty here.
      localRequestParams.put("uids", str1.substring(0, str1.length() - 1));

      MLog.i("DefaultGroupServiceImpl", "addMembers:" + localRequestParams);
      GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("addMembers", localSGGroup);
      new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=addMember"), localRequestParams, localGroupResponseHandler);
    }
  }

  @Override
  public void changeManageLevel(String paramString1, String paramString2, int paramInt1, int paramInt2, Map<String, String> paramMap)
  {
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("groupId", paramString1);
    localRequestParams.put("uid", paramString2);
    localRequestParams.put("manageLevel", String.valueOf(paramInt1));
    localRequestParams.put("memberLevel", String.valueOf(paramInt2));
    MLog.i("DefaultGroupServiceImpl", "changeManageLevel:" + localRequestParams);
    // Both levels are sent, but the handler's array keeps only the new manage level, which
    // notifyMemberChanged stores on success.
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("changeManageLevel", new String[] { paramString1, paramString2, String.valueOf(paramInt1) });
    new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=changeManageLevel"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public void changeMemberName(String paramString1, String paramString2, String paramString3, Map<String, String> paramMap)
  {
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("groupId", paramString1);
    localRequestParams.put("uid", paramString2);
    localRequestParams.put("bname", paramString3);
    MLog.i("DefaultGroupServiceImpl", "changeMemberName:" + localRequestParams);
    // The array's third item is the new name, which is stored as the member's bname on success.
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("changeMemberName", new String[] { paramString1, paramString2, paramString3 });
    new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=changeMemberName"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public void createGroup(String paramString, SGGroup paramSGGroup, Map<String, String> paramMap)
  {
    // Nothing is added locally until the server returns the created group, so the handler carries
    // no argument.
    AsyncHttpClient localAsyncHttpClient = new AsyncHttpClient();
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("displayName", paramSGGroup.getDisplayName());
    localRequestParams.put("sign", paramSGGroup.getSign());
    localRequestParams.put("groupLevel", String.valueOf(paramSGGroup.getGroupLevel()));
    // channelCode is sent only when groupLevel is not -1.
    if (paramSGGroup.getGroupLevel() != -1)
      localRequestParams.put("channelCode", paramSGGroup.getChannelCode());
    localRequestParams.put("waveLength", paramSGGroup.getWaveLength());
    localRequestParams.put("creator", paramString);
    localRequestParams.put("type", paramSGGroup.getType());
    if (paramSGGroup.getMemberIds() != null) {
      // Strips the first and last characters of the ids' string form, so a standard collection's
      // [a, b] is sent as a, b.
      String str = paramSGGroup.getMemberIds().toString();
      localRequestParams.put("uids", str.substring(1, str.length() - 1));
    }
    MLog.i("DefaultGroupServiceImpl", "createGroup:" + localRequestParams);
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("createGroup", null);
    localAsyncHttpClient.post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=create"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public void deleteGroup(String paramString, Map<String, String> paramMap)
  {
    // Only a group known locally is sent. An unknown id makes no request and gets no callback.
    SGGroup localSGGroup = (SGGroup)this.groups.get(paramString);
    MLog.i("DefaultGroupServiceImpl", "deleteGroup:" + localSGGroup);
    if (localSGGroup != null) {
      AsyncHttpClient localAsyncHttpClient = new AsyncHttpClient();
      RequestParams localRequestParams = new RequestParams(paramMap);
      localRequestParams.put("groupId", paramString);
      MLog.i("DefaultGroupServiceImpl", "deleteGroup:" + localRequestParams);
      GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("deleteGroup", localSGGroup);
      localAsyncHttpClient.post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=delete"), localRequestParams, localGroupResponseHandler);
    }
  }

  @Override
  public void deleteMembers(String paramString, List<String> paramList, Map<String, String> paramMap)
  {
    if (paramList.size() > 0) {
      AsyncHttpClient localAsyncHttpClient = new AsyncHttpClient();
      RequestParams localRequestParams = new RequestParams(paramMap);
      localRequestParams.put("groupId", String.valueOf(paramString));
      // Collects the local member object for each uid into a temporary group, so removeMembers can
      // remove them and report them. The uid list's order drives both the string and the lookups.
      SGGroup localSGGroup1 = (SGGroup)this.groups.get(paramString);
      SGGroup localSGGroup2 = new SGGroup();
      String str = "";
      Iterator localIterator = paramList.iterator();
      for (int i = 0; localIterator.hasNext(); i++) {
        str = str + localIterator.next() + ",";
        localSGGroup2.setGroupId(paramString);
        localSGGroup2.addMember(localSGGroup1.getMember((String)paramList.get(i)));
      }

      // Drops the trailing comma, as in addMembers.
      localRequestParams.put("uids", str.substring(0, str.length() - 1));

      MLog.i("DefaultGroupServiceImpl", "deleteMembers:" + localRequestParams);
      GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("deleteMembers", localSGGroup2);
      localAsyncHttpClient.post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=deleteMember"), localRequestParams, localGroupResponseHandler);
    }
  }

  @Override
  public void exitGroup(String paramString, Map<String, String> paramMap)
  {
    AsyncHttpClient localAsyncHttpClient = new AsyncHttpClient();
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("groupId", paramString);
    // The request goes out even when the id is unknown locally, in which case the handler carries
    // null.
    SGGroup localSGGroup = (SGGroup)this.groups.get(paramString);
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("exitGroup", localSGGroup);
    MLog.i("DefaultGroupServiceImpl", "exitGroup " + localRequestParams);
    localAsyncHttpClient.post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=quit"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public SGGroup getGroupById(String paramString)
  {
    // Returns null before start has created the map.
    if (this.groups == null) {
      return null;
    }
    return (SGGroup)this.groups.get(paramString);
  }

  @Override
  public SGGroup getGroupByRoomId(String paramString)
  {
    // Linear scan comparing room ids as strings. The first match in map iteration order wins.
    if (this.groups != null) {
      Iterator localIterator = this.groups.values().iterator();

      while (localIterator.hasNext()) {
        SGGroup localSGGroup = (SGGroup)localIterator.next();
        if (paramString.equals(localSGGroup.getRoomId())) {
          return localSGGroup;
        }
      }
    }
    return null;
  }

  @Override
  public void getGroupFromServer(String paramString, Map<String, String> paramMap)
  {
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("groupId", paramString);
    MLog.i("DefaultGroupServiceImpl", "getGroupFromServer:" + localRequestParams);
    // The id travels with the handler, so the success callback can pass it to observers along with
    // the refreshed map.
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("getGroupFromServer", paramString);
    new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=info"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public void getGroupLiveList(String paramString, Map<String, String> paramMap)
  {
    AsyncHttpClient localAsyncHttpClient = new AsyncHttpClient();
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("groupId", paramString);
    SGGroup localSGGroup = (SGGroup)this.groups.get(paramString);
    // onSuccess builds SGLiveVideo items from data.list. onFailure has no branch for this action.
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("groupLiveList", localSGGroup);
    MLog.i("DefaultGroupServiceImpl", "groupLiveList " + localRequestParams);
    localAsyncHttpClient.post(HttpURLs.getAPIAddress("&mod=MobileUserMediaFile&act=findStreamingList"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public void getGroupMembersByPage(String paramString, int paramInt1, int paramInt2, Map<String, String> paramMap)
  {
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("groupId", paramString);
    // Page and size are sent as given. The reply's nowPage and totalPages come back to observers.
    localRequestParams.put("page", String.valueOf(paramInt1));
    localRequestParams.put("size", String.valueOf(paramInt2));

    MLog.i("DefaultGroupServiceImpl", "getGroupMembersByPage:" + localRequestParams);
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("getGroupMembersByPage", paramString);
    new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=membersByPage"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public Collection<SGGroup> getGroups()
  {

      // Returns the map's live values view, not a copy, so later changes to the map show through
      // it.
      if (this.groups == null) {
        return null;
      }
      return this.groups.values();

  }

  @Override
  public String getMemberDisplayName(String paramString) {
    // Returns the display name from the first group, in map iteration order, that has this uid, or
    // null. The empty-string prefix turns a null uid into the text null.
    String str = null;
    Iterator localIterator = this.groups.values().iterator();
    while (localIterator.hasNext()) {
      SGGroupMember localSGGroupMember = ((SGGroup)localIterator.next()).getMember("" + paramString);
      if (localSGGroupMember != null) {
        str = localSGGroupMember.getDisplayName();
        break;
      }
    }

    return str;

  }

  @Override
  public String getMemberDisplayName(String paramString1, String paramString2)
  {
    // Looks in one group only and returns null when the group or the member is missing.
    SGGroup localSGGroup = (SGGroup)this.groups.get(paramString1);
    if (localSGGroup != null) {
      SGGroupMember localSGGroupMember = localSGGroup.getMember(paramString2);
      if (localSGGroupMember != null)
        return localSGGroupMember.getDisplayName();
    }
    return null;
  }

  @Override
  public String getMemberRsername(String paramString)
  {
      // Same first-match search as getMemberDisplayName, returning the member's rname.
      String str = null;
      Iterator localIterator = this.groups.values().iterator();
      while (localIterator.hasNext()) {
        SGGroupMember localSGGroupMember = ((SGGroup)localIterator.next()).getMember(paramString);
        if (localSGGroupMember != null) {
          str = localSGGroupMember.getRname();
          break;
        }
      }
      return str;

  }

  @Override
  public String getMemberUsername(String paramString)
  {
      // Same first-match search, returning the member's uname.
      String str = null;
      Iterator localIterator = this.groups.values().iterator();
      while (localIterator.hasNext()) {
        SGGroupMember localSGGroupMember = ((SGGroup)localIterator.next()).getMember("" + paramString);
        if (localSGGroupMember != null) {
          str = localSGGroupMember.getUname();
          break;
        }
      }
      return str;

  }

  @Override
  public void getMembers(String paramString, Map<String, String> paramMap)
  {
    RequestParams localRequestParams = new RequestParams(paramMap);
    localRequestParams.put("groupId", paramString);
    MLog.i("DefaultGroupServiceImpl", "getMembers:" + localRequestParams);
    // The group id is the handler's argument, so replaceMembers knows which rows to keep.
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("getMembers", paramString);
    new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=members"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public String getPhotoFromGroupMember(String paramString) {
    // Unlike the name lookups, this returns an empty string, not null, when no group has the
    // member.
    String str = "";
    Iterator localIterator = this.groups.values().iterator();
    while (localIterator.hasNext()) {
      SGGroupMember localSGGroupMember = ((SGGroup)localIterator.next()).getMember(paramString);
      if (localSGGroupMember != null) {
        str = localSGGroupMember.getPhoto();
        break;
      }
    }

    return str;
  }

  @Override
  public synchronized void registerObserver(IGroupObserver paramIGroupObserver)
  {
    // Creates the list on first use and ignores an observer that is already registered, so each
    // observer is called once per event.
    if (this.observers == null)
      this.observers = new ArrayList();
    if (!this.observers.contains(paramIGroupObserver))
      this.observers.add(paramIGroupObserver);
  }

  @Override
  public void removeGroupFromDB(String paramString)
  {
    
      // Drops the group from the map and deletes it through the list-based delete, without a
      // server request or an observer call.
      ArrayList localArrayList = new ArrayList();
      localArrayList.add(paramString);
      this.groups.remove(paramString);
      this.dbService.deleteGroups(localArrayList);
    
  }

  @Override
  public void removeGroupMembersFromDB(String paramString, Collection<String> paramCollection)
  {
    // Passes the group id and uids straight to the database service. The map is not touched.
    this.dbService.updateGroupMembers(paramString, paramCollection);
  }

  @Override
  public void saveGroupDetail(SGGroup paramSGGroup, String paramString, Map<String, String> paramMap)
  {
    AsyncHttpClient localAsyncHttpClient = new AsyncHttpClient();
    RequestParams localRequestParams = new RequestParams(paramMap);
    // The new logo comes from the separate argument, not from the group.
    localRequestParams.put("groupId", paramSGGroup.getGroupId());
    localRequestParams.put("displayName", paramSGGroup.getDisplayName());
    localRequestParams.put("sign", paramSGGroup.getSign());
    localRequestParams.put("groupLevel", String.valueOf(paramSGGroup.getGroupLevel()));
    localRequestParams.put("channelCode", paramSGGroup.getChannelCode());
    localRequestParams.put("waveLength", paramSGGroup.getWaveLength());
    localRequestParams.put("creator", paramSGGroup.getOwner());
    localRequestParams.put("type", paramSGGroup.getType());
    localRequestParams.put("logo", paramString);

    // On success, the server's copy reaches the database only through updateGroupInDb. No observer
    // is told, and onFailure has no branch for this action.
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("saveGroupDetailChange", paramSGGroup);
    MLog.i("DefaultGroupServiceImpl", "saveGroupDetailChange " + localRequestParams);
    localAsyncHttpClient.post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=update"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public void saveGroupMemberToDB(SGGroupMember paramSGGroupMember)
  {
    // Writes straight to the database. The map is not updated.
    this.dbService.insertGroupMember(paramSGGroupMember);
  }

  @Override
  public void saveGroupToDB(SGGroup paramSGGroup)
  {
      // The order is assigned before the put, so a group being replaced is looked up under its old
      // entry and keeps that order.
      assignGroupOrder(paramSGGroup);

      this.groups.put(paramSGGroup.getGroupId(), paramSGGroup);

      // Uses updateGroup, not the insertGroup that addGroup uses.
      this.dbService.updateGroup(paramSGGroup);

  }

  @Override
  public void searchGroupFromServer(String paramString, Map<String, String> paramMap) {
    RequestParams localRequestParams = new RequestParams(paramMap);
    // The key travels with the handler and goes back to observers with the results.
    localRequestParams.put("key", paramString);
    MLog.i("DefaultGroupServiceImpl", "searchGroupFromServer:" + localRequestParams);
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("searchGroupFromServer", paramString);
    new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=search"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public void start(Context paramContext) {
    MLog.i("DefaultGroupServiceImpl", "start");
    // Each call starts a new empty map and discards the groups held before. The map is then handed
    // to the database service.
    this.groups = new HashMap();
    this.dbService = DefaultDBServiceImpl.getInstance(paramContext);
    // The log line after this prints whatever the map holds once saveGroupMap returns.
    this.dbService.saveGroupMap(this.groups);
    MLog.i("DefaultGroupServiceImpl", "allGroups:" + this.groups);
  }

  @Override
  public void stop()
  {
  }

  @Override
  public synchronized void unregisterObserver(IGroupObserver paramIGroupObserver)
  {
    
      if ((this.observers != null) && (this.observers.contains(paramIGroupObserver)))
        this.observers.remove(paramIGroupObserver);
    
  }

  @Override
  public void updateGroupFromServer(String paramString, Map<String, String> paramMap)
  {
    AsyncHttpClient localAsyncHttpClient = new AsyncHttpClient();
    RequestParams localRequestParams = new RequestParams(paramMap);
    // The reply's data array is the full group list that replaceGroups rebuilds the map from.
    localRequestParams.put("user_id", paramString);
    MLog.i("DefaultGroupServiceImpl", "updateGroupFromServer:" + localRequestParams);
    GroupResponseHandler localGroupResponseHandler = new GroupResponseHandler("updateGroupFromServer", null);
    localAsyncHttpClient.post(HttpURLs.getAPIAddress("&mod=MobileGroup&act=find"), localRequestParams, localGroupResponseHandler);
  }

  @Override
  public synchronized void updateGroupMemberInfo(SGUser paramSGUser) {
    // Copies the user's rname and photo onto the matching member in every group that has this uid,
    // and writes each copy to the database.
    Iterator localIterator = this.groups.values().iterator();
    while (localIterator.hasNext()) {
      SGGroupMember localSGGroupMember = ((SGGroup)localIterator.next()).getMember(paramSGUser.getuId());
      if (localSGGroupMember != null) {
        localSGGroupMember.setRname(paramSGUser.getRname());
        localSGGroupMember.setPhoto(paramSGUser.getPhoto());
        this.dbService.insertGroupMember(localSGGroupMember);
      }
    }
  }

  // Dispatches a server response to the matching callback by action name.
  class GroupResponseHandler extends AsyncHttpResponseHandler
  {
    /**
     * Action name chosen by the request method. Both callbacks compare it against fixed strings to
     * pick a branch.
     */
    final String actionName;
    /**
     * Request context whose type depends on the action: an SGGroup for group and member edits, a
     * String id or search key, a String array for member changes, or null.
     */
    final Object requestArg;

    public GroupResponseHandler(String paramString, Object paramObject)
    {
      this.actionName = paramString;
      this.requestArg = paramObject;
    }

    @Override
    public void onFailure(Throwable paramThrowable, String paramString)
    {
      // Transport failures report status 1. groupLiveList, saveGroupDetailChange and
      // getGroupMembersByPage have no branch here, so their observers hear nothing on failure.
      super.onFailure(paramThrowable, paramString);
      paramThrowable.printStackTrace();
      MLog.i("DefaultGroupServiceImpl", this.actionName + " onFailure:" + paramString);
      if ("updateGroupFromServer".equals(this.actionName))
        DefaultGroupServiceImpl.this.notifyGroupsUpdate(1, null, null);
      else if ("createGroup".equals(this.actionName))
        DefaultGroupServiceImpl.this.addGroup(1, null, null);
      else if (("deleteGroup".equals(this.actionName)) || ("exitGroup".equals(this.actionName)))
        DefaultGroupServiceImpl.this.removeGroup(1, (SGGroup)this.requestArg, null, "deleteGroup".equals(this.actionName));
      else if ("deleteMembers".equals(this.actionName))
        DefaultGroupServiceImpl.this.removeMembers(1, (SGGroup)this.requestArg, null);
      else if ("addMembers".equals(this.actionName))
        DefaultGroupServiceImpl.this.notifyMembersAdded(1, (SGGroup)this.requestArg, null);
      else if ("getMembers".equals(this.actionName))
        DefaultGroupServiceImpl.this.notifyMemberGet(1, (String)this.requestArg, null);
      else if (("changeManageLevel".equals(this.actionName)) || ("changeMemberName".equals(this.actionName)))
        DefaultGroupServiceImpl.this.notifyMemberChanged(1, (String[])this.requestArg, "changeManageLevel".equals(this.actionName), null);
      else if ("searchGroupFromServer".equals(this.actionName))
        DefaultGroupServiceImpl.this.notifyGroupSearchResult(1, null, null);
      else if ("getGroupFromServer".equals(this.actionName))
        DefaultGroupServiceImpl.this.notifyGroupsUpdate(1, null, null);
          
    }

    @Override
    public void onSuccess(int paramInt, String paramString)
    {
      super.onSuccess(paramInt, paramString);

      MLog.i("DefaultGroupServiceImpl", this.actionName + " onSuccess:" + paramInt + ',' + paramString);
      // When this is null, the first getInt below throws inside the branch's try and leads to that
      // branch's status 3 path. groupLiveList's catch only logs.
      JSONObject localJSONObject = DefaultGroupServiceImpl.this.parseJson(paramString);
      if ("updateGroupFromServer".equals(this.actionName))
        try {
          if (1 == localJSONObject.getInt("status")) {
            // Rebuilds the map first, then walks it so that groups which arrived without an order
            // get one, in map iteration order. Known groups keep the order replaceGroups copied.
            // Example: known orders 1 and 2 plus two new normal groups give the new ones 3 and 4.
            DefaultGroupServiceImpl.this.replaceGroups(localJSONObject.getJSONArray("data"));
            Iterator localIterator = DefaultGroupServiceImpl.this.groups.values().iterator();
            while (localIterator.hasNext()) {
              SGGroup localSGGroup2 = (SGGroup)localIterator.next();
              DefaultGroupServiceImpl.this.assignGroupOrder(localSGGroup2);
            }

            // notifyGroupsUpdate saves the whole map, including the newly ordered groups.
            DefaultGroupServiceImpl.this.notifyGroupsUpdate(0, DefaultGroupServiceImpl.this.groups.values(), null);
          }
          else {
            DefaultGroupServiceImpl.this.notifyGroupsUpdate(2, null, localJSONObject.getString("msg"));
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.notifyGroupsUpdate(3, null, null);
        }
      else if ("createGroup".equals(this.actionName))
        try {
          if (1 == localJSONObject.getInt("status"))
          {
            JSONObject localJSONObject2 = localJSONObject.getJSONObject("data");
            // Data that fails to parse gives a null group, which addGroup skips while still
            // reporting status 0.
            SGGroup localSGGroup1 = DefaultGroupServiceImpl.this.parseGroup(localJSONObject2);
            DefaultGroupServiceImpl.this.addGroup(0, localSGGroup1, null);
          } else {
            DefaultGroupServiceImpl.this.addGroup(2, null, localJSONObject.getString("msg"));
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.addGroup(3, null, null);
        }
      else if (("deleteGroup".equals(this.actionName)) || ("exitGroup".equals(this.actionName)))
        try {
          // Only the success path passes the stored group, which lets removeGroup drop it from the
          // map and database.
          if (1 == localJSONObject.getInt("status"))
            DefaultGroupServiceImpl.this.removeGroup(0, (SGGroup)this.requestArg, null, "deleteGroup".equals(this.actionName));
          else {
            // Error paths pass no group, so removeGroup only notifies observers.
            DefaultGroupServiceImpl.this.removeGroup(2, null, localJSONObject.getString("msg"), "deleteGroup".equals(this.actionName));
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.removeGroup(3, null, null, "deleteGroup".equals(this.actionName));
        }
      else if ("deleteMembers".equals(this.actionName))
        try {
          // Success passes the temporary group built in deleteMembers.
          if (1 == localJSONObject.getInt("status"))
            DefaultGroupServiceImpl.this.removeMembers(0, (SGGroup)this.requestArg, null);
          else {
            DefaultGroupServiceImpl.this.removeMembers(2, null, localJSONObject.getString("msg"));
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.removeMembers(3, null, null);
        }
      else if ("addMembers".equals(this.actionName))
        try {
          // On success, the uid-only members are merged into the local group unless a member with
          // that uid is already present.
          if (1 == localJSONObject.getInt("status"))
            DefaultGroupServiceImpl.this.notifyMembersAdded(0, (SGGroup)this.requestArg, null);
          else {
            DefaultGroupServiceImpl.this.notifyMembersAdded(2, null, localJSONObject.getString("msg"));
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.notifyMembersAdded(3, null, null);
        }
      else if ("getMembers".equals(this.actionName))
        try {
          if (1 == localJSONObject.getInt("status"))
          {
            JSONArray localJSONArray = localJSONObject.getJSONArray("data");
            // Members are replaced before observers are told, so observers read the new list.
            DefaultGroupServiceImpl.this.replaceMembers(localJSONArray, (String)this.requestArg);
            DefaultGroupServiceImpl.this.notifyMemberGet(0, (String)this.requestArg, null);
          } else {
            DefaultGroupServiceImpl.this.notifyMemberGet(2, null, localJSONObject.getString("msg"));
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.notifyMemberGet(3, null, null);
        }
      else if ("saveGroupDetailChange".equals(this.actionName))
        try {
          if (1 == localJSONObject.getInt("status"))
          {
            JSONObject localJSONObject1 = localJSONObject.getJSONObject("data");
            SGGroup localSGGroup3 = DefaultGroupServiceImpl.this.parseGroup(localJSONObject1);
            DefaultGroupServiceImpl.this.updateGroupInDb(localSGGroup3);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      else if ("getGroupMembersByPage".equals(this.actionName))
        try {
          if (1 == localJSONObject.getInt("status"))
          {
            JSONArray localJSONArray = localJSONObject.getJSONArray("data");
            // Page members are parsed for observers only and are not stored in the group or the
            // database.
            Collection localCollection = DefaultGroupServiceImpl.this.parseMembers(localJSONArray, (String)this.requestArg);
            int i = localJSONObject.getInt("totalPages");
            int j = localJSONObject.getInt("nowPage");
            // The array holds the current page first, then the total pages.
            DefaultGroupServiceImpl.this.notifyGroupMembersByPage(0, localCollection, new int[] { j, i }, null);
          }
          else {
            DefaultGroupServiceImpl.this.notifyGroupMembersByPage(2, null, null, localJSONObject.getString("msg"));
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.notifyGroupMembersByPage(3, null, null, null);
        }
      else if (("changeManageLevel".equals(this.actionName)) || ("changeMemberName".equals(this.actionName)))
        try {
          // The request array is passed on every path, so notifyMemberChanged can always read the
          // group id and uid from it.
          if (1 == localJSONObject.getInt("status"))
            DefaultGroupServiceImpl.this.notifyMemberChanged(0, (String[])this.requestArg, "changeManageLevel".equals(this.actionName), null);
          else
            DefaultGroupServiceImpl.this.notifyMemberChanged(2, (String[])this.requestArg, "changeManageLevel".equals(this.actionName), localJSONObject.getString("msg"));
        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.notifyMemberChanged(3, (String[])this.requestArg, "changeManageLevel".equals(this.actionName), null);
        }
      else if ("searchGroupFromServer".equals(this.actionName))
        try {
          if (1 == localJSONObject.getInt("status"))
          {
            JSONArray localJSONArray = localJSONObject.getJSONArray("data");
            ArrayList localArrayList = new ArrayList();
            // Entries that fail to parse are added to the list as null.
            for (int i = 0; i < localJSONArray.length(); i++)
              localArrayList.add(DefaultGroupServiceImpl.this.parseGroup(localJSONArray.getJSONObject(i)));
            DefaultGroupServiceImpl.this.notifyGroupSearchResult(0, localArrayList, (String)this.requestArg);
          } else {
            DefaultGroupServiceImpl.this.notifyGroupSearchResult(2, null, localJSONObject.getString("msg"));
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.notifyGroupSearchResult(3, null, null);
        }
      else if ("getGroupFromServer".equals(this.actionName))
        try {
          if (1 == localJSONObject.getInt("status"))
          {
            // The refreshed group replaces the local one but keeps its members and order.
            // Observers then get the whole map together with the requested id.
            DefaultGroupServiceImpl.this.replaceGroup(DefaultGroupServiceImpl.this.parseGroup(localJSONObject.getJSONObject("data")));
            DefaultGroupServiceImpl.this.notifyGroupsUpdate(0, DefaultGroupServiceImpl.this.groups.values(), (String)this.requestArg);
          } else {
            DefaultGroupServiceImpl.this.notifyGroupsUpdate(2, null, localJSONObject.getString("msg"));
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          DefaultGroupServiceImpl.this.notifyGroupsUpdate(3, null, null);
        }
      else if ("groupLiveList".equals(this.actionName)) {
        // The list is built before the try, so a non-success status can still hand observers an
        // empty list.
        ArrayList localArrayList = new ArrayList();
        try {
          MLog.i("DefaultGroupServiceImpl", "groupLiveList result = " + localJSONObject.getInt("status"));
          if (1 == localJSONObject.getInt("status")) {
            JSONObject localJSONObject1 = localJSONObject.getJSONObject("data");
            JSONArray localJSONArray = localJSONObject1.getJSONArray("list");
            for (int i = 0; i < localJSONArray.length(); i++) {
              JSONObject localJSONObject2 = localJSONArray.getJSONObject(i);
              SGLiveVideo localSGLiveVideo = new SGLiveVideo();
              // uid arrives as a number and is stored as its decimal string.
              localSGLiveVideo.setUid(Long.toString(localJSONObject2.getLong("uid")));
              localSGLiveVideo.setVideoUrl(localJSONObject2.getString("fileUrl"));
              localSGLiveVideo.setWorkmode(localJSONObject2.getString("workmode"));
              localArrayList.add(localSGLiveVideo);
            }
            DefaultGroupServiceImpl.this.notifyLiveVideoList(0, localArrayList);
          } else {
            // A non-success status is reported as 3 with the empty list, not as 2 with the server
            // message.
            DefaultGroupServiceImpl.this.notifyLiveVideoList(3, localArrayList);
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          
        }
        
      }
    }
  }
}
