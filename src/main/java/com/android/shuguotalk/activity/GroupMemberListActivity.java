/*
 * Shows the members of one group in a pull-to-refresh list and lets the user switch to inviting
 * friends or to calling and removing members. onCreate looks up the group from the "groupId"
 * intent extra, fills the member list from local data and registers as a group observer. Server
 * fetches, additions and deletions answer through the observer callbacks, which reload the list
 * through memberChanged. mMode decides whether the adapter shows group members or all friends, and
 * selectedItems holds the uids picked in the current mode. onDestroy unregisters the observer.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.sort.ComparatorFactory;
import com.android.shuguotalk.view.ItemViewHolder;
import com.android.shuguotalk.view.refresh.PullToRefreshBase;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.video.data.SGLiveVideo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;

/**
 * 展示群成员列表，并提供群成员呼叫和邀请功能
 */
public class GroupMemberListActivity extends BaseActivity implements View.OnClickListener, IGroupObserver {

    private static final String TAG = "GroupMemberListActivity";
    private PullToRefreshListView pullToRefreshListView;
    private ListView memberList;
    private Button inviteBtn, callBtn, removeBtn, okBtn, cancelBtn;
    private MemberAdapter mAdapter;
    private String selfId;
    /**
     * Three screen modes; only ADD makes the adapter show friends instead of members and lets
     * onItemClick pick rows.
     */
    enum MODE { NORMAL, CALL_DELETE, ADD }
    private MODE mMode = MODE.NORMAL;
    private LinearLayout call_remove_lay;
    private LinearLayout ok_cancel_lay;
    private API api;
    private Map<String, SGUser> friends;       //好友
    private String groupId;
    private SGGroup group;
    /**
     * Uids picked by the user, kept as strings, and handed to the add, delete and call actions; in
     * ADD mode they are built by appending "" to getuId().
     */
    private List<String> selectedItems = new ArrayList<String>();
    /**
     * Data behind the list in NORMAL and CALL_DELETE mode; allFriends backs ADD mode. Both are
     * sorted in notifyDataSetChanged.
     */
    private List<SGGroupMember> members = new ArrayList<SGGroupMember>();
    private List<SGUser> allFriends = new ArrayList<SGUser>();


    /*
           呼叫组群成员
     */
    private void startCall() {
        // Copies the selection into a new list for the talk screen, since mode switches and
        // refreshes clear selectedItems.
        ArrayList<String> talkers = new ArrayList<String>();
        for (String uid : selectedItems) {
            talkers.add(uid);
        }
        Navigator.startTalkActivity(GroupMemberListActivity.this, 2, talkers);
    }

    /**
     * 切换到呼叫/删除模式，准备删除组成员
     */
    private void switchToCallDelete() {
        // Pull refresh is turned off because updateGroupMembers clears selectedItems, which would
        // drop the user's picks.
        pullToRefreshListView.setPullRefreshEnabled(false);
        setTitleStr(getString(R.string.title_group_member, group.getDisplayName()));
        mMode = MODE.CALL_DELETE;
        call_remove_lay.setVisibility(View.VISIBLE);
        inviteBtn.setVisibility(View.GONE);
        ok_cancel_lay.setVisibility(View.GONE);
        // The remove button is shown only when the group owner's uid equals the current user's
        // uid.
        removeBtn.setVisibility(group.getOwner().equals(selfId) ? View.VISIBLE : View.GONE);
    }

    /**
     * 切换到邀请模式
     */
    private void switchToAdd() {
        pullToRefreshListView.setPullRefreshEnabled(false);
        setTitleStr(getString(R.string.str_invite_member));
        mMode = MODE.ADD;
        ok_cancel_lay.setVisibility(View.VISIBLE);
        call_remove_lay.setVisibility(View.GONE);
        inviteBtn.setVisibility(View.GONE);
        selectedItems.clear();
        // The friend list is fetched again each time invite mode is entered; a null result leaves
        // it empty, which shows the no-data view.
        Collection<SGUser> tmp = api.getAllFriends();
        allFriends.clear();
        if (null != tmp) {
            allFriends.addAll(tmp);
        }
        // Uses the activity's own notifyDataSetChanged, which also sorts allFriends and toggles
        // the no-data view.
        this.notifyDataSetChanged();
    }

    /**
     * 切换组一般模式，正常模式需要允许下拉刷新
     */
    private void switchToNornaml(boolean needRefresh) {
        pullToRefreshListView.setPullRefreshEnabled(true);
        setTitleStr(getString(R.string.title_group_member, group.getDisplayName()));
        mMode = MODE.NORMAL;
        inviteBtn.setVisibility(View.VISIBLE);
        call_remove_lay.setVisibility(View.GONE);
        ok_cancel_lay.setVisibility(View.GONE);
        selectedItems.clear();
        // Cancel passes true because the adapter must switch back from friends to members.
        if (needRefresh) {
            this.notifyDataSetChanged();
        }
    }

    private void setupView() {
        pullToRefreshListView = findViewById(R.id.group_member_list);
        memberList = pullToRefreshListView.getListView();
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Starts a server fetch whose result arrives later in onMemberGeted.
                updateGroupMembers();
                // The pull indicator is closed after a fixed 500 ms, whether or not the server has
                // answered.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onPullDownRefreshComplete();
                    }
                }, 500);
                pullToRefreshListView.setLastUpdatedLabel(TimeUtils.getCurrentTimeString());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        mAdapter = new MemberAdapter();
        memberList.setAdapter(mAdapter);
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // In invite mode a friend who is not yet a member is picked or dropped.
                if (MODE.ADD.equals(mMode) && item instanceof SGUser) {
                    String uid = ((SGUser) item).getuId() + "";
                    // Current members are never picked. For anyone else remove() returns true if
                    // the uid was already picked, so a first tap adds it and a second tap drops
                    // it.
                    if (group.getMember(uid) == null && !selectedItems.remove(uid)) {
                        selectedItems.add(uid);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        inviteBtn = findViewById(R.id.invite_member);
        inviteBtn.setOnClickListener(this);
        call_remove_lay = findViewById(R.id.call_remove_lay);
        callBtn = call_remove_lay.findViewById(R.id.call_members);
        callBtn.setOnClickListener(this);
        removeBtn = call_remove_lay.findViewById(R.id.remove_members);
        removeBtn.setOnClickListener(this);
        ok_cancel_lay = findViewById(R.id.ok_cancel_lay);
        okBtn = ok_cancel_lay.findViewById(R.id.menu_ok);
        okBtn.setOnClickListener(this);
        cancelBtn = ok_cancel_lay.findViewById(R.id.menu_cancel);
        cancelBtn.setOnClickListener(this);
    }

    /*
        群成员变化后刷新群成员
     */
    private void memberChanged() {
        // Locks on the activity while the group is read and members is replaced; the list refresh
        // runs after the lock is released.
        synchronized (this) {
            // Reads the group from the api again rather than using the field, so the member
            // collection reflects the latest change.
            SGGroup group = api.getGroupById(groupId);
            if (group != null) {
                Collection<SGGroupMember> grpMembers = group.getMembers();
                MLog.i(TAG, "memberChanged:" + grpMembers);
                if (grpMembers != null) {
                    String roomId = group.getRoomId();
                    // Looks up the call service by the name "PocCallService".
                    IPocCallService pocCallService = (IPocCallService) api.getService("PocCallService");
                    // When a chat session for the group's room is open, its talk priority is
                    // synced with the current user's talk level, while he is still in the group.
                    IPocSession pocSession = pocCallService.getSession(roomId, PocSessionType.chat);
                    SGGroupMember self = group.getMember(api.getCurrentUid());
                    if (pocSession != null && self != null) {
                        pocSession.setPocTBPriority(self.getTalkLevel());
                        MLog.i(TAG, "update talk level " + pocSession.getPocTBPriority());
                    }
                    // The list is replaced, not merged; if the group or its member collection is
                    // null, the old list stays.
                    members.clear();
                    members.addAll(grpMembers);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 用户选择好组员后更新群成员
     */
    private void addMembers() {
        // With nothing picked, a toast is shown and the screen stays open.
        if (selectedItems.size() <= 0) {
            showToast(getString(R.string.tip_none_was_new_add));
            return;
        }
        // The request is sent and the screen closes without waiting for the server's answer.
        api.addMembers(groupId, selectedItems);
        finish();
    }

    private void removeMembers() {
        api.deleteMembers(groupId, selectedItems);
        finish();
    }

    /**
     * Every method reads mMode on each call, so after a mode change notifyDataSetChanged must run
     * before the list shows the right rows and count.
     */
    class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            MODE mode = GroupMemberListActivity.this.mMode;
            if (!MODE.ADD.equals(mode)) {
                return members.size();
            }
            return allFriends.size();
        }

        @Override
        public Object getItem(int position) {
            MODE mode = GroupMemberListActivity.this.mMode;
            if (!MODE.ADD.equals(mode)) {
                return members.get(position);
            }
            return allFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply row positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A recycled row keeps its ItemViewHolder in the view tag; a new row is inflated and
            // tagged once.
            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(GroupMemberListActivity.this).
                        inflate(R.layout.listitem_group_member, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            }
            // Clears any listener left on a recycled checkbox before setChecked runs below.
            holder.checkBox.setOnCheckedChangeListener(null);
            MODE mode = GroupMemberListActivity.this.mMode;
            if (!MODE.ADD.equals(mode)) {
                MLog.i(TAG, "getView: no");
                SGGroupMember mem = (SGGroupMember) getItem(position);
                if (mem != null) {
                    holder.photoIcon.setImageUrl(GroupMemberListActivity.this, AppUtil.
                            getUserPhoto(mem.getUid()), R.mipmap.default_icon_user);
                    // The current user's own row shows the "me" string instead of a display name.
                    holder.titleView.setText(
                            selfId.equals(mem.getUid()) ?
                            getString(R.string.who_me) : mem.getDisplayName());
                    holder.summaryView.setText(mem.getUname());
                    holder.checkBox.setVisibility(selfId.equals(mem.getUid()) ? View.GONE : View.GONE);
                    holder.checkBox.setChecked(selectedItems.contains(mem.getUid()));
                }
            } else {
                SGUser user = (SGUser) getItem(position);
                if (user != null) {
                    MLog.i(TAG, "getView: is");
                    holder.photoIcon.setImageUrl(GroupMemberListActivity.this, user.getPhoto(), R.mipmap.default_icon_user);
                    holder.titleView.setText(user.getRname());
                    holder.summaryView.setText(user.getUname());
                    holder.checkBox.setTag(user.getuId());
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // Friends who already belong to the group show as checked even though they are
                    // not in selectedItems.
                    int isMember = group.getMember(user.getuId() + "") == null ? 0 : 1;
                    holder.checkBox.setChecked(selectedItems.contains(user.getuId() + "") || isMember != 0);
                }
            }
            // Checkboxes only reflect state and never take touches; a tap on a friend's row picks
            // or drops him (onItemClick).
            holder.checkBox.setEnabled(false);
            holder.checkBox.setClickable(false);
            return convertView;
        }
    }

    /**
     * Picks the list for the current mode, sorts it with the comparator from ComparatorFactory and
     * shows the no-data view when it is empty.
     */
    private void notifyDataSetChanged() {
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
        if (!MODE.ADD.equals(mMode)) {
            if (members.size() >= 1) {
                hideNoDate();
                Collections.sort(members, ComparatorFactory.forType(SGGroupMember.class));
            } else {
                showNoDate();
            }
        } else {
            if (allFriends.size() >= 1) {
                hideNoDate();
                Collections.sort(allFriends, ComparatorFactory.forType(SGUser.class));
            } else {
                showNoDate();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_group_member_list);
        api = TalkEnvironment.getInstance().getApi();
        selfId = api.getCurrentUid();
        groupId = getIntent().getStringExtra("groupId");
        // An unknown group id shows a toast and closes the screen, so the views are never set up.
        this.group = api.getGroupById(groupId);
        if (null != group) {
            setTitleStr(getString(R.string.title_group_member, group.getDisplayName()));
            Collection<SGGroupMember> localMembers = group.getMembers();
            MLog.i(TAG, "localMembers=" + localMembers);
            if (localMembers != null) {
                members.addAll(localMembers);
                Collections.sort(members, ComparatorFactory.forType(SGGroupMember.class));
            }
            setupView();
            friends = api.getAllFriendsMap();
            api.registerObserver(this);
            // The server is asked only when the local collection is null; an empty but non-null
            // collection is not fetched again.
            if(null == localMembers) {
                //本地没有群成员时从服务器获取
                updateGroupMembers();
            }
        } else {
            showToast(getString(R.string.tip_group_not_exist));
            finish();
        }
    }

    //更新群成员
    private void updateGroupMembers() {
        // The progress dialog is hidden in onMemberGeted.
        showProgressDialog(R.string.wait_str_getting_members);
        api.getGroupMember(groupId);
        selectedItems.clear();
    }

    @Override
    public void onClick(View v) {
        // The ids are distinct, so at most one branch runs per click.
        if (v.getId() == R.id.invite_member) {
            switchToAdd();
        }
        if (v.getId() == R.id.call_members) {  //呼叫
            // The screen closes after the talk screen is launched.
            startCall();
            finish();
        }
        if (v.getId() == R.id.remove_members) {
            removeMembers();    //删除群成员
        }

        if (v.getId() == R.id.menu_ok) {
            addMembers();
        }
        if (v.getId() == R.id.menu_cancel) {
            switchToNornaml(true);
        }
    }

    @Override
    public void onMemberGeted(int reason, String groupId, String reasonPhrase) {
        MLog.i(TAG, "onMemberGeted:" + reason + ",groupId=" + groupId + ",msg=" + reasonPhrase);
        // The dialog is hidden before the group id check, so an answer for another group also
        // closes it.
        hideProgressDialog(R.string.wait_str_getting_members);
        if (TextUtils.isEmpty(groupId) || !groupId.equals(this.groupId)) {
            return;
        }
        // 0 reloads the members, 1 and 3 show fixed error toasts, and any other code shows the
        // server's phrase.
        switch (reason) {
            case 0:
                memberChanged();
                break;
            case 1:
                showToast("network error");
                break;
            case 3:
                showToast(getString(R.string.toast_data_error));
                break;
            default:
                showToast(reasonPhrase);
                break;

        }
    }

    @Override
    public void onMemberAdded(int reason, String gid, Collection<SGGroupMember> members, String reasonPhrase) {
        MLog.i(TAG, "onMemberAdded:" + reason + ",groupUid=" + gid + ",msg=" + reasonPhrase);
        if (TextUtils.isEmpty(gid) || !gid.equals(this.groupId)) {
            return;
        }
        switch (reason) {
            case 0:
                memberChanged();
                break;
            case 1:
                showToast("network error");
                break;
            case 3:
                showToast(getString(R.string.toast_data_error));
                break;
            default:
                showToast(reasonPhrase);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops group callbacks from reaching this activity after it is destroyed.
        api.unregisterObserver(this);
    }

    @Override
    public void onMemberDeleted(int reason, String gid, Collection<SGGroupMember> members, String reasonPhrase) {
        MLog.i(TAG, "onMemberDeleted:" + reason + ",groupUid=" + gid + ",msg=" + reasonPhrase);
        if (TextUtils.isEmpty(gid) || !gid.equals(this.groupId)) {
            return;
        }
        switch (reason) {
            case 0:
                memberChanged();
                break;
            case 1:
                showToast("network error");
                break;
            case 3:
                showToast(getString(R.string.toast_data_error));
                break;
            default:
                showToast(reasonPhrase);
                break;

        }
    }

    /**
     * This and the remaining observer callbacks are left empty.
     */
    @Override
    public void onMemberLevelChange(int reason, String gid, String title, String reasonPhrase) {

    }

    @Override
    public void onMemberNameChanged(int reason, String gid, String title, String reasonPhrase) {

    }

    @Override
    public void onGroupsUpdateEvent(int code, Collection<SGGroup> sgGroups, String msg) {

    }

    @Override
    public void onGroupCreated(int reason, SGGroup group, String reasonPhrase) {

    }

    @Override
    public void onGroupDeleted(int reason, SGGroup group, String reasonPhrase) {

    }

    @Override
    public void onGroupExited(int reason, SGGroup group, String reasonPhrase) {

    }

    @Override
    public void onGroupSearchResult(int reason, List<SGGroup> groups, String reasonPhrase) {

    }

    @Override
    public void onLiveVideoList(int reason, ArrayList<SGLiveVideo> sgLiveVideoList) {

    }

    @Override
    public void onGroupMemberGetedByPage(int reason, Collection<SGGroupMember> groupMembers, int[] members, String reasonPhrase) {

    }
}
