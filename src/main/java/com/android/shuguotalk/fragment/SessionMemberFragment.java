/*
 * Shows the people in one talk session in a list, marks which of them are connected to the POC
 * call session, and lets the user tick other people to start a call. onCreate reads the talk type,
 * session id and id list from the arguments. onCreateView builds the list, registers the observers
 * and fills talkMembers through initData. updateParticipant or showSearchResult then marks
 * connected members and sorts them. Callbacks from group, user, MQTT and call observers change the
 * shared talkMembers list and post EVENT_ADAPTER_NOTIFY to mHandler. The handler copies the list
 * into TalkAdapter and reports the participant count to the OnSessionInfoChangeListener. Most
 * writers lock on talkMembers itself.
 */
package com.android.shuguotalk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.account.AccountInfo;
import com.android.shuguotalk.dialog.CallBackDialog;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.ItemViewHolder;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.video.data.SGLiveVideo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.nsq.INsqSession;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;

/**
 * Acts as the click listener for the four action buttons. Its host learns about joins and
 * selection changes through setOnSessionInfoChangeListener.
 */
public class SessionMemberFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SessionMemberFragment";
    /**
     * These Bundle keys are written by newInstance and read back in onCreate.
     */
    private static final String ARG_TALK_TYPE = "ARG_TALK_TYPE";
    private static final String ARG_SESSION_ID = "ARG_SESSION_ID";
    private static final String ARG_IDS = "ARG_IDS";
    /**
     * These are the message codes for mHandler. EVENT_ADAPTER_NOTIFY copies talkMembers into the
     * adapter, and EVENT_GET_NEW_USERINFO applies a fetched SGUser to its row.
     */
    private static final int EVENT_ADAPTER_NOTIFY = 11;
    private static final int EVENT_GET_NEW_USERINFO = 12;
    private Context mContext;
    private IPocCallService mPocCallService = null;
    private IPocTalkService mPocTalkService = null;
    private API api;
    /**
     * Stays -1 until onCreate reads the arguments. It selects the initData branch, which video
     * updates apply, how getView titles rows, and whether search is hidden.
     */
    private int mTalkType = -1;
    /**
     * -1 means no session is set yet. onCreate only takes the argument value while it is still -1,
     * so a value given earlier through setSessionId is kept.
     */
    private long mSessionId = -1;
    /**
     * onCreate replaces this list with the argument list. For talk types 4 and 5 the first entry
     * is the group id used by every group lookup. Type 1 uses the first entry as the peer uid, and
     * type 2 uses every entry as a member uid.
     */
    private List<String> mIds = new ArrayList<>();
    private Configuration mConfiguration = null;
    /**
     * Holds the uids the user has ticked, in the order they were ticked. A uid appears once at
     * most. The list drives the button bar and the call started from button_call.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * This is the master row list. Observer callbacks and mHandler change it, while the adapter
     * only ever holds a copy made in setTalkMembers.
     */
    private List<TalkListItem> talkMembers = new ArrayList<>();
    private OnSessionInfoChangeListener mListener;
    // View of layout
    private ListView memberList;
    /**
     * This bar is visible only while selectedIds is non-empty (see onSelectedUserChange).
     */
    private LinearLayout button_content;
    private Button buttonCall;
    private Button buttonMessage;
    private Button buttonCancel;
    private Button buttonCallback;
    private TalkAdapter mAdapter;


    /**
     * Handles MQTT callbacks that change a member's details, the membership of the displayed
     * group, or a member's video stream state.
     */
    private IMqttObserver videoObserver = new IMqttObserver() {

        @Override
        protected void onFriendInfoModified(SGUser sgUser) {
            super.onFriendInfoModified(sgUser);
            MLog.i(TAG, "onFriendInfoModified: " + sgUser+"talkMeber===="+talkMembers);
            TalkListItem listItem = new TalkListItem(sgUser.getuId(), null, null, null);
            int modifiedSGUserIndex = talkMembers.indexOf(listItem);
            MLog.i(TAG, "onFriendInfoModified: modifiedSGUserIndex = " + modifiedSGUserIndex);
            if (modifiedSGUserIndex != -1) {
                TalkListItem sameItemFrom = talkMembers.get(modifiedSGUserIndex);
                sameItemFrom.name    = sgUser.getRname();
                sameItemFrom.photoUri  = sgUser.getPhoto();
                sameItemFrom.phoneNum  = sgUser.getUname();
            }
            mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
        }

        @Override
        public void onGroupMemberAdded(SGGroup group, Map<String, String> addedMembers) {
            if (isAdded()) {
                MLog.i(TAG, "onGroupMemberAdded: group = " + group + "\n addedMembers = " + addedMembers);
                if (mIds.get(0).equals(group.getGroupId())) {
                    synchronized (talkMembers) {
                        for (String uid : addedMembers.keySet()) {
                            SGGroupMember groupMember = group.getMember(uid);
                            TalkListItem addMember = new TalkListItem(groupMember.getUid(), groupMember.getDisplayName(),
                                    AppUtil.getUserPhoto(groupMember.getUid()), groupMember.getUname());
                            addMember.talkLevel = groupMember.getTalkLevel();
                            MLog.i(TAG, "onGroupMemberAdded: uid = " + uid);
                            // indexOf returns -1 only when the member is not in the list. Any
                            // result of 0 or more, including the head of the list, is treated as
                            // already added.
                            if (talkMembers.indexOf(addMember) < 0) {//  当talkMembers不包含此成员
                                // 当 item是自己  然后转换自己到最上面
                                if (addMember.uid == mConfiguration.getUserID() && talkMembers.size() > 0) {
                                    talkMembers.add(0, addMember);
                                } else {
                                    talkMembers.add(addMember);
                                }
                            } else {
                                MLog.i(TAG, "onGroupMemberAdded: uid( " + uid + " ) already added!");
                            }
                        }
                    }
                    // Removing pending messages first merges a burst of membership changes into a
                    // single adapter refresh.
                    mHandler.removeMessages(EVENT_ADAPTER_NOTIFY);
                    mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
                }
            } else {
                MLog.e(TAG, "not added");
            }
        }

        @Override
        public void onGroupMemberRemoved(SGGroup group, Map<String, String> removedMap) {
            if (isAdded()) {
                MLog.i(TAG, "onGroupMemberRemoved: group = " + group + "\n removedMap = " + removedMap);
                if (mIds.get(0).equals(group.getGroupId())) {
                    synchronized (talkMembers) {
                        for (String uid : removedMap.keySet()) {
                            TalkListItem removeMember = new TalkListItem(uid, null, null, null);
                            int indexFrom = talkMembers.indexOf(removeMember);
                            // Any listed member is removed, including the head entry, usually
                            // the local user after sorting, when its uid is in removedMap.
                            if (indexFrom >= 0) {
                                MLog.i(TAG, "onGroupMemberRemoved: uid = " + uid);
                                talkMembers.remove(indexFrom);
                            }
                        }
                    }
                    // Removing pending messages first merges a burst of removals into a single
                    // refresh.
                    mHandler.removeMessages(EVENT_ADAPTER_NOTIFY);
                    mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
                }
            } else {
                MLog.e(TAG, "not added");
            }

        }

        @Override
        protected void onVideoStatusNotify(String user_id, String url, boolean blVideoFlag, String videoWorkMode, String groupID) {
            // 群组视频通话中获取的是 roomID, 其它为groupId
            String id = null;
            if (2 == mTalkType) {
                INsqSession session = (INsqSession) NgnEngine.getInstance().getmNsqMainManagerService().getSession(mSessionId);
                id = session.getAdHocGroupId();
            } else if (4 == mTalkType) {
                // Appending an empty string turns the numeric room id into text, so that equals
                // can compare it with groupID.
                id = api.getGroupById(mIds.get(0)).getRoomId() + "";
            }
            MLog.i(TAG, "onVideoStatusNotify  videoOn = " + blVideoFlag +
                    ", type =" + mTalkType + ", user_id" + user_id + "groupID===" + groupID + "roomId===" + id);
            if (5 == mTalkType) {// 直播视频不用在这更新
                return;
            }
            // A notice for some other group or room is ignored, and so is one for a user with no
            // row. Only a matching row gets the new flag, URL and work mode.
            if (id != null && id.equals(groupID)) {
                TalkListItem videoTag = new TalkListItem(user_id, null, null, null);
                int videoID = talkMembers.indexOf(videoTag);
                if (videoID >= 0) {
                    TalkListItem video = talkMembers.get(videoID);
                    video.blVideoFlag = blVideoFlag;
                    video.videoUrl = url;
                    video.videoWorkMode = videoWorkMode;
                    mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
                }
            }
        }

    };
    /**
     * Of these callbacks, only onMemberGeted and onLiveVideoList change the list. The rest are
     * empty.
     */
    private IGroupObserver groupObserver = new IGroupObserver() {

        @Override
        public void onGroupCreated(int error, SGGroup sggroup, String msg) {
        }

        @Override
        public void onMemberAdded(int error, String GroupId, Collection<SGGroupMember> members, String msg) {

        }

        @Override
        public void onMemberGeted(int error, String GroupId, String msg) {
            if (!isAdded()) {
                return;
            }
            if (mIds == null || mIds.size() == 0) {
                MLog.i(TAG, "session info size is 0");
                return;
            }
            if (!TextUtils.isEmpty(GroupId) && GroupId.equals(mIds.get(0))) {
                if (0 == error) {
                    synchronized (talkMembers) {
                        SGGroup group = api.getGroupById(GroupId);
                        /* 根据自己在群组中的talklevel设置当前集群的优先级*/
                        IPocSession currentSession = mPocCallService.getSession(mSessionId);
                        // Only while the current user is still a member of the group.
                        SGGroupMember currentMember = group.getMember(api.getCurrentUid());
                        if (currentSession != null && currentMember != null) {
                            int tbPriority = currentMember.getTalkLevel();
                            currentSession.setPocTBPriority(tbPriority);
                            MLog.i(TAG, "update talk level " + currentSession.getPocTBPriority());
                        }
                        // The list is rebuilt from scratch. Rows made here take the photo from the
                        // member record and keep the default talkLevel of 0, unlike the rows built
                        // in initData.
                        talkMembers.clear();
                        Collection<SGGroupMember> temp = group.getMembers();
                        List<SGGroupMember> groupMembers = new ArrayList<>();
                        if (temp != null) {
                            groupMembers.addAll(temp);
                        }
                        for (int i = 0; i < groupMembers.size(); i++) {
                            SGGroupMember groupMember = groupMembers.get(i);
                            TalkListItem listItem = new TalkListItem(groupMember.getUid(), groupMember.getDisplayName(), groupMember.getPhoto(), groupMember.getUname());
                            talkMembers.add(listItem);
                        }
                        // This call marks live participants, sorts the list and posts the refresh.
                        updateParticipant();
                    }
                }
            }
        }

        @Override
        public void onMemberLevelChange(int error, String GroupId, String uId, String msg) {

        }

        @Override
        public void onGroupSearchResult(int error, List<SGGroup> groupList, String errorInfo) {
        }

        @Override
        public void onGroupDeleted(int error, SGGroup group, String msg) {

        }

        @Override
        public void onMemberDeleted(int error, String GroupId, Collection<SGGroupMember> members, String msg) {

        }

        @Override
        public void onGroupMemberGetedByPage(int error, Collection<SGGroupMember> group, int[] userIdFrom, String msg) {
        }

        @Override
        public void onLiveVideoList(int errorCode, ArrayList<SGLiveVideo> videoList) {
            MLog.i(TAG, "onLiveVideoList size = " + videoList.size());
            for (int i = 0; i < videoList.size(); i++) {
                SGLiveVideo video = videoList.get(i);
                if (video != null) {
                    TalkListItem vTag = new TalkListItem(video.getUid(), null, null, null);
                    int id = talkMembers.indexOf(vTag);
                    if (id >= 0) {
                        TalkListItem v = talkMembers.get(id);
                        v.blVideoFlag = true;
                        v.videoUrl = video.getVideoUrl();
                        v.videoWorkMode = video.getWorkmode();
                        mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
                    }
                }
            }
        }

        @Override
        public void onGroupsUpdateEvent(int error, Collection<SGGroup> group, String msg) {

        }

        @Override
        public void onGroupExited(int error, SGGroup group, String msg) {

        }

        @Override
        public void onMemberNameChanged(int errorCode, String groupId, String uId, String errorInfo) {

        }
    };

    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * fragment. Messages posted from observer callbacks therefore run there, one at a time.
     */
    private Handler mHandler = new Handler() {//处理刷新等工作

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Only the first row whose uid matches is updated, and the handler returns right
                // after queuing a refresh. If no row matches, nothing is posted.
                case EVENT_GET_NEW_USERINFO:// 获取到用户信息后更新列表
                    Bundle data = msg.getData();
                    SGUser sgUser = (SGUser) msg.obj;
                    synchronized (talkMembers) {
                        for (TalkListItem talkListItem : talkMembers) {
                            if (talkListItem.uid.equals(sgUser.getuId())) {
                                talkListItem.photoUri = sgUser.getPhoto();
                                talkListItem.name = sgUser.getRname();
                                talkListItem.phoneNum = sgUser.getUname();
                                mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
                                return;
                            }
                        }
                    }

                    break;
                // setTalkMembers copies the rows and redraws the list. The fragment's own
                // notifyDataSetChanged, called next, only reports the participant count to the
                // listener.
                case EVENT_ADAPTER_NOTIFY://  通知界面刷新
                    synchronized (talkMembers) {
                        if (mAdapter != null) {
                            mAdapter.setTalkMembers(talkMembers);
                            notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param talkType  talk type of the session
     * @param sessionId id of the session
     * @param ids       ids of the session members or group
     * @return A new instance of fragment SessionMemberFragment.
     */
    public static SessionMemberFragment newInstance(int talkType, long sessionId, ArrayList<String> ids) {

        // The arguments go through a Bundle, so onCreate reads them back whenever the system
        // recreates the fragment.
        SessionMemberFragment fragment = new SessionMemberFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TALK_TYPE, talkType);
        args.putLong(ARG_SESSION_ID, sessionId);
        args.putStringArrayList(ARG_IDS, ids);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void searchStringChange() {
        if (!TextUtils.isEmpty(searchString)) {
            SGGroup group = api.getGroupById(mIds.get(0));
            if (group != null) {
                Collection<SGGroupMember> temp = group.getMembers();
                List<SGGroupMember> groupMembers = new ArrayList<>();
                List<SGGroupMember> resultMembers = new ArrayList<>();
                if (temp != null) {
                    groupMembers.addAll(temp);
                }
                for (int i = 0; i < groupMembers.size(); i++) {
                    MLog.i(TAG, "searchStringChange: groupMembers.get(i).getRname() = " + groupMembers.get(i).getUname());
                    if (groupMembers.get(i).getDisplayName().contains(searchString) || groupMembers.get(i).getUname().contains(searchString)) {
                        resultMembers.add(groupMembers.get(i));
                    }
                }
                // The list is cleared only after filtering, so a null group leaves the current
                // list in place.
                talkMembers.clear();
                for (int i = 0; i < resultMembers.size(); i++) {
                    SGGroupMember groupMember = resultMembers.get(i);
                    TalkListItem listItem = new TalkListItem(groupMember.getUid(),
                            groupMember.getDisplayName(),
                            AppUtil.getUserPhoto(groupMember.getUid()), groupMember.getUname() );
                    listItem.talkLevel = groupMember.getTalkLevel();
                    // 当 item是自己  然后转换自己到最上面
                    if (listItem.uid == mConfiguration.getUserID() && talkMembers.size() > 0) {
                        talkMembers.add(0, listItem);
                    } else {
                        talkMembers.add(listItem);
                    }
                }
                showSearchResult();
            }
        } else {
            SGGroup group = api.getGroupById(mIds.get(0));
            if (group != null) {
                Collection<SGGroupMember> temp = group.getMembers();
                List<SGGroupMember> groupMembers = new ArrayList<>();
                // If no members are cached, a fetch is requested unless the group type is "large".
                // The list then stays empty until onMemberGeted rebuilds it.
                if (temp == null) {
                    if (!"large".equals(group.getType())) {
                        api.getGroupMember(group.getGroupId());
                    }
                } else {
                    groupMembers.addAll(temp);
                }
                talkMembers.clear();
                for (int i = 0; i < groupMembers.size(); i++) {
                    SGGroupMember groupMember = groupMembers.get(i);
                    TalkListItem listItem = new TalkListItem(groupMember.getUid(),
                            groupMember.getDisplayName(),
                            AppUtil.getUserPhoto(groupMember.getUid()), groupMember.getUname());
                    listItem.talkLevel = groupMember.getTalkLevel();
                    // 当 item是自己  然后转换自己到最上面
                    if (listItem.uid == mConfiguration.getUserID() && talkMembers.size() > 0) {
                        talkMembers.add(0, listItem);
                    } else {
                        talkMembers.add(listItem);
                    }
                }

                showSearchResult();
            }
        }
    }

    /**
     * Fills talkMembers according to the talk type. Type 1 adds the peer and then the local user,
     * type 2 adds every id, and types 4 and 5 add the group's members. Any other type leaves the
     * list empty. Every filled branch ends in updateParticipant, which sorts the list and queues
     * the refresh.
     */
    private void initData() {
        talkMembers.clear();
        switch (mTalkType) {
            case 1:
                // When the user record is not yet stored locally, the name falls back to AppUtil's
                // lookup, then to the "unknown" string. The phone number comes from
                // AppUtil.getUserName.
                SGUser user = api.getUserById(mIds.get(0));//  此处user可能未空  因为user可能还未下载到本地 ...
                MLog.i(TAG, "TALK_TYPE_ONE2ONE user = " + mIds.get(0) + "  user = " + user);
                if (user == null) {
                    String userName = AppUtil.getRealName(mIds.get(0));
                    if (TextUtils.isEmpty(userName)) {
                        userName = getString(R.string.unknow_name);
                    }
                    talkMembers.add(new TalkListItem(mIds.get(0), userName, null, AppUtil.getUserName(mIds.get(0))));
                } else {
                    talkMembers.add(new TalkListItem(user.getuId(), user.getDisplayName(), user.getPhoto(), user.getUname()));
                }
                // The local user is appended last here, and sortTalkListItem then moves that row
                // to the head.
                String userid = mConfiguration.getUserID();
                String photoUri = TalkEnvironment.getInstance().getAccount().getPhoto();
                talkMembers.add(new TalkListItem(userid, AppUtil.getRealName(userid), photoUri, mConfiguration.getUserName()));
                updateParticipant();
                break;
            case 2:
                // The fallback is the same as in type 1, except that the photo is also looked up
                // through AppUtil.
                synchronized (talkMembers) {
                    for (int i = 0; i < mIds.size(); i++) {
                        SGUser friend = api.getUserById(mIds.get(i));
                        MLog.i(TAG, "TALK_TYPE_ADHOC user = " + mIds.get(i) + "  user = " + friend);
                        if (friend == null) {
                            String name = AppUtil.getRealName(mIds.get(i));
                            if (TextUtils.isEmpty(name)) {
                                name = getString(R.string.unknow_name);
                            }
                            String phoneNumber = AppUtil.getUserName(mIds.get(i));
                            String photo = AppUtil.getUserPhoto(mIds.get(i));
                            MLog.i(TAG, "initData: photoUri ====" + photo);
                            talkMembers.add(new TalkListItem(mIds.get(i), name, photo, phoneNumber));
                        } else {
                            talkMembers.add(new TalkListItem(friend.getuId(), friend.getDisplayName(), friend.getPhoto(), friend.getUname()));
                        }
                    }
                }
                updateParticipant();
                break;
            case 4:
            case 5:
                // An unknown group leaves the list empty and skips updateParticipant, so no
                // refresh is queued from here.
                SGGroup group = api.getGroupById(mIds.get(0));
                if (group != null) {
                    Collection<SGGroupMember> temp = group.getMembers();
                    List<SGGroupMember> groupMembers = new ArrayList<>();
                    // When the member cache is empty, a fetch is requested unless the group is
                    // "large". The result arrives through groupObserver.onMemberGeted.
                    if (temp == null) {
                        if (!"large".equals(group.getType())) {
                            api.getGroupMember(group.getGroupId());
                        }
                    } else {
                        groupMembers.addAll(temp);
                    }
                    for (int i = 0; i < groupMembers.size(); i++) {
                        SGGroupMember groupMember = groupMembers.get(i);
                        TalkListItem listItem = new TalkListItem(groupMember.getUid(),
                                groupMember.getDisplayName(),
                                AppUtil.getUserPhoto(groupMember.getUid()), groupMember.getUname());
                        listItem.talkLevel = groupMember.getTalkLevel();
                        // 当 item是自己  然后转换自己到最上面
                        if (listItem.uid == mConfiguration.getUserID() && talkMembers.size() > 0) {
                            talkMembers.add(0, listItem);
                        } else {
                            talkMembers.add(listItem);
                        }
                    }
                    updateParticipant();// 更新连线状态
                }
                break;
        }
    }

    /**
     * The adapter is attached before initData runs, so the refresh that initData queues finds a
     * non-null mAdapter.
     */
    private void initUI(View rootView) {
        memberList = (ListView) rootView.findViewById(R.id.persion_join_list);
        button_content = (LinearLayout) rootView.findViewById(R.id.button_content);
        buttonCall = (Button) rootView.findViewById(R.id.button_call);
        buttonMessage = (Button) rootView.findViewById(R.id.button_message);
        buttonCancel = (Button) rootView.findViewById(R.id.button_cancel);
        buttonCallback = (Button) rootView.findViewById(R.id.button_callback);

        mAdapter = new TalkAdapter();
        memberList.setAdapter(mAdapter);
        // A row click toggles its checkbox only while that checkbox is visible, which getView
        // hides on the local user's row. The uid comes from the checkbox tag that getView sets.
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MLog.i(TAG, "talk onItemClick position = " + position);
                CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
                if (check.getVisibility() == View.VISIBLE) {
                    check.setChecked(!check.isChecked());
                    if (check.getTag() != null) {
                        boolean ch = check.isChecked();
                        String uid = (String) check.getTag();
                        // The contains checks keep each uid in selectedIds at most once, even if a
                        // recycled row is clicked twice.
                        if (ch && !selectedIds.contains(uid)) {
                            selectedIds.add(uid);
                        } else if (!ch && selectedIds.contains(uid)) {
                            selectedIds.remove(uid);
                        }
                        onSelectedUserChange();

                    }
                }
            }
        });
        buttonCall.setOnClickListener(this);
        buttonMessage.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonCallback.setOnClickListener(this);
        toogleSearch(true);
    }

    /**
     * 选择的用户变化时
     */
    private void onSelectedUserChange() {
        MLog.i(TAG, "onSelectedUserChange: selectedIds = " + selectedIds);
        int selectsize = selectedIds.size();//只显示选中的人数
        //选中的用户 根据长度变化 改变界面显示
        if (mListener != null) {
            mListener.onSelectedChange(selectsize);
        }

        if (selectsize <= 0) {
            button_content.setVisibility(View.GONE);
        } else {
            button_content.setVisibility(View.VISIBLE);
            if (selectedIds.size() > 1) {
                buttonMessage.setVisibility(View.GONE);
                buttonCallback.setVisibility(View.GONE);
            } else {
                buttonMessage.setVisibility(View.GONE);
                buttonCallback.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the dialog with the given uid list and lets initViews set it up.
     */
    private void showCallBackDialog(List<String> idList) {
        CallBackDialog dialog = new CallBackDialog(getActivity(), idList);
        dialog.initViews();
    }

    /**
     * 排序参与列表
     */
    private void sortTalkListItem() {
        synchronized (talkMembers) {
            Collections.sort(talkMembers, new Comparator<TalkListItem>() {// 排序
                @Override
                public int compare(TalkListItem o1, TalkListItem o2) {
                    if (o1.blConference == o2.blConference) {
                        Collator collator = Collator.getInstance();
                        return collator.getCollationKey(o1.name).compareTo(collator.getCollationKey(o2.name));
                    }
                    return o1.blConference ? -1 : 1;
                }
            });
            AccountInfo account = TalkEnvironment.getInstance().getAccount();
            // The replacement row takes uid, photo and login name from the account and gets the
            // "me" label. Only blConference is copied from the old row, so talkLevel and the video
            // fields revert to their defaults.
            TalkListItem myItem = new TalkListItem(account.getUid(), getString(R.string.who_me), account.getPhoto(), account.getLoginName());
            int indexFrom = talkMembers.indexOf(myItem);
            // At index 0 the row is left as is, and when the row is missing nothing is inserted.
            if (indexFrom > 0) {
                myItem.blConference = talkMembers.get(indexFrom).blConference;
                talkMembers.remove(indexFrom);
                talkMembers.add(0, myItem);
            }
        }
    }

    /**
     * With no session, every row is marked not connected. Otherwise each participant is matched by
     * uid and marked connected. A participant with no row is appended as a new connected row, with
     * name, phone and photo looked up through AppUtil. Rows absent from the participant list keep
     * whatever flag they had.
     */
    private void updateParticipant() {
        IPocSession session = mPocCallService.getSession(mSessionId);
        MLog.i(TAG, "updateParticipant " + session);
        if (session == null) {
            for (int i = 0; i < talkMembers.size(); i++) {
                talkMembers.get(i).blConference = false;
            }
        } else {
            List<String> list = session.getParticipants();//   用户列表是个uri列表
            MLog.i(TAG, "updateParticipant: list = " + list);
            synchronized (talkMembers) {
                for (int i = 0; i < list.size(); i++) {// create list item when meet the update participant
                    // NgnUriUtils.getUserName reduces each participant URI to its user part, which
                    // is the form stored in TalkListItem.uid.
                    String uid = NgnUriUtils.getUserName(list.get(i));
                    int indexTo;
                    TalkListItem listItem = new TalkListItem(uid, null, null, null);
                    indexTo = talkMembers.indexOf(listItem);
                    if (indexTo < 0) {
                        listItem.blConference = true;
                        listItem.name = AppUtil.getRealName(listItem.uid);
                        listItem.phoneNum = AppUtil.getUserName(listItem.uid);
                        listItem.photoUri = AppUtil.getUserPhoto(listItem.uid);

                        if (TextUtils.isEmpty(listItem.name)) {
                            listItem.name = getString(R.string.unknow_name);
                        }

                        talkMembers.add(listItem);
                    } else {
                        talkMembers.get(indexTo).blConference = true;
                    }
                }
            }
        }
        sortTalkListItem();
        mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
    }

    @Override
    protected void notifyDataSetChanged() {
        IPocSession session = mPocCallService.getSession(mSessionId);
        int size = 0;
        if (session != null) {
            MLog.i(TAG, "notifyDataSetChanged: mSessionId = " + mSessionId + ", session.getId() = " + session.getId());
            if (mSessionId == session.getId()) {
                size = session.getParticipantSize();
            }
        }
        MLog.i(TAG, "notify participant size = " + size);
        if (mListener != null) {
            mListener.onJoinInfoChange(size);
        }
    }

    public void setOnSessionInfoChangeListener(OnSessionInfoChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves mCallObserver from the old session to the new one, and a negative id leaves it
     * unregistered. Before onCreate mPocCallService is still null, so only the id is stored.
     * onCreateView registers the observer later.
     */
    public void setSessionId(long sessionId) {
        MLog.i(TAG, "setSessionId:" + sessionId);
        if (mSessionId >= 0) {
            if (mPocCallService != null) {
                mPocCallService.unRegisterObserver(mSessionId, mCallObserver);
            }
        }
        mSessionId = sessionId;
        if (mSessionId >= 0) {
            if (mPocCallService != null) {
                mPocCallService.registerObserver(mSessionId, mCallObserver);
            }
        }
    }

    @Override
    public void notifySessionInfo(long sessionId, PocSessionType mediaType) {

    }

    @Override
    public void refreshed() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfiguration = Configuration.getInstance();
        Bundle bundle = getArguments();
        api = TalkEnvironment.getInstance().getApi();
        mPocCallService = (IPocCallService) api.getService("PocCallService");
        mPocTalkService = (IPocTalkService) api.getService("PocTalkService");
        if (bundle != null) {
            mTalkType = bundle.getInt(ARG_TALK_TYPE);
            // A session id set earlier through setSessionId takes priority over the argument.
            if (mSessionId == -1) {
                mSessionId = bundle.getLong(ARG_SESSION_ID);
            }
            mIds = bundle.getStringArrayList(ARG_IDS);
            MLog.i(TAG, "onCreate:mIds" + mIds);
        }
        MLog.i(TAG, "onCreate:" + mSessionId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(null != mAdapter){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_session_member, container, false);
        mDefaultPage = rootView;
        initUI(rootView);
        api.registerObserver(groupObserver);
        api.registerObserver(userObserver);
        initData();
        if (!(mSessionId < 0)) {
            // This registration uses the same non-negative test that onDestroyView uses to
            // unregister it.
            mPocCallService.registerObserver(mSessionId, mCallObserver);
        }
        // Requests the group's live video list, which comes back through
        // groupObserver.onLiveVideoList and flags the uploaders' rows.
        if (mTalkType == 5 || mTalkType == 4) {
            SGGroup group = api.getGroupById(mIds.get(0));
            if (group != null) {
                api.getGroupLiveList(group.getGroupId());// 获取视频列表
            }
        }
        api.registerObserver(videoObserver);
        if (2 == mTalkType) {// 自组群不可使用搜索
            searchViewLay.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        api.unregisterObserver(groupObserver);
        if (!(mSessionId < 0)) {
            mPocCallService.unRegisterObserver(mSessionId, mCallObserver);
        }
        api.unregisterObserver(videoObserver);
        api.unregisterObserver(userObserver);
    }

    @Override
    public void onClick(View v) {
        if (!isAdded()) {
            return;
        }
        if (v.getId() == R.id.message_btn) {
            Navigator.startMessageActivity(mContext, mTalkType, mIds);
        } else if (v.getId() == R.id.button_call) {
            MLog.i(TAG, "onClick: ============== button call   selectedIds = " + selectedIds);
            // The call gets a copy: the selection is cleared once it starts (the intent need not
            // have copied its extras yet), but onSelectedUserChange is not called, so the button
            // bar keeps its last state.
            Navigator.startTalkActivity(mContext, 2, new ArrayList<String>(selectedIds));
            selectedIds.clear();
        } else if (v.getId() == R.id.button_message) {//  单个短信
            if (selectedIds.size() > 0) {
                // Chat starts with the first selected uid only.
                Navigator.startChatWithUser(mContext, selectedIds.get(0));
            }
        } else if (v.getId() == R.id.button_cancel) {
            selectedIds.clear();
            onSelectedUserChange();
        } else if (v.getId() == R.id.button_callback) {
            // The selection is cleared and the bar updated right after the dialog is built.
            showCallBackDialog(selectedIds);
            selectedIds.clear();
            onSelectedUserChange();
        }
    }

    /**
     * 更新数据
     */
    public void showSearchResult() {
        IPocSession session = mPocCallService.getSession(mSessionId);
        MLog.i(TAG, "showSearchResult " + session);
        if (session == null) {
            for (int i = 0; i < talkMembers.size(); i++) {
                talkMembers.get(i).blConference = false;
            }
        } else {
            List<String> list = session.getParticipants();
            MLog.i(TAG, "showSearchResult: list = " + list);
            synchronized (talkMembers) {
                for (int i = 0; i < list.size(); i++) {
                    String uid = NgnUriUtils.getUserName(list.get(i));// list 中为 sip:user3@platform，需要转换成 user3 模式
                    int indexTo;
                    TalkListItem listItem = new TalkListItem(uid, null, null, null);
                    indexTo = talkMembers.indexOf(listItem);
                    if (indexTo >= 0) {
                        talkMembers.get(indexTo).blConference = true;
                    }
                }
            }
        }
        sortTalkListItem();
        mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
    }

    /**
     * Of these callbacks, only handleConferenceInfo acts. handleCall is empty.
     */
    private PocCallObserver mCallObserver = new PocCallObserver() {
        @Override
        public void handleCall(long sessionId, PocCallState status) {

        }

        @Override
        public void handleConferenceInfo(final long sessionId, final List<ConferenceInfoItem> changeList) {
            MLog.i(TAG, "handleConferenceInfo mSessionId = " + mSessionId + ",sessionId=" + sessionId);
            if (mPocCallService.getSession(sessionId) == null) {
                //ignore when session is null
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            MLog.i(TAG, "handleConferenceInfo not added");
                            return;
                        }
                        // Changes for any session other than the one shown are dropped.
                        if (mSessionId == sessionId) {
                            MLog.i(TAG, "handleConferenceInfo");
                            if (talkMembers == null) {
                                updateParticipant();
                            } else {
                                int indexTo;
                                synchronized (talkMembers) {
                                    // A change for an unknown uid adds a connected row only if
                                    // that change is an enter, and a leave for an unknown uid is
                                    // ignored. A known row's blConference is set to the change's
                                    // enter flag.
                                    for (int i = 0; i < changeList.size(); i++) {// update blConference
                                        String uid = NgnUriUtils.getUserName(changeList.get(i).userUri);
                                        MLog.i(TAG, "handleConferenceInfo, uid=" + uid);
                                        TalkListItem listItem = new TalkListItem(uid, null, null, null);
                                        indexTo = talkMembers.indexOf(listItem);
                                        if (indexTo < 0) {// talkMembers 可能为空  先构建一个
                                            if (changeList.get(i).enter) {//  创建并赋值
                                                listItem.blConference = true;
                                                listItem.name = AppUtil.getRealName(listItem.uid);
                                                listItem.phoneNum = AppUtil.getUserName(listItem.uid);
                                                listItem.photoUri = AppUtil.getUserPhoto(listItem.uid);

                                                if (TextUtils.isEmpty(listItem.name)) {
                                                    listItem.name = getString(R.string.unknow_name);
                                                }
                                                talkMembers.add(listItem);
                                                MLog.i(TAG, "handleConferenceInfo, talkMembers.add: item=" + listItem);
                                            }
                                        } else {
                                            talkMembers.get(indexTo).blConference = changeList.get(i).enter;//  更新连接状态
                                        }
                                    }
                                    // 判断自己在连接否
                                    String photoUri = TalkEnvironment.getInstance().getAccount().getPhoto();
                                    String uidMe = TalkEnvironment.getInstance().getAccount().getUid();
                                    TalkListItem listItemMe = new TalkListItem(uidMe, null, photoUri, null);
                                    int myConnection = talkMembers.indexOf(listItemMe);
                                    if (myConnection < 0) {
                                        listItemMe.blConference = true;  // 此处的用户即为自己
                                        listItemMe.name = getString(R.string.who_me);
                                        talkMembers.add(listItemMe);
                                    } else {
                                        talkMembers.get(myConnection).blConference = true;
                                    }
                                }
                                sortTalkListItem();
                                mHandler.sendEmptyMessage(EVENT_ADAPTER_NOTIFY);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * onJoinInfoChange receives the session participant count from notifyDataSetChanged.
     * onSelectedChange receives the size of selectedIds.
     */
    public interface OnSessionInfoChangeListener {
        void onJoinInfoChange(int joinCount);

        void onSelectedChange(int SelectedCount);
    }

    /**
     * Adapter for List view
     */
    class TalkAdapter extends BaseAdapter {
        List<TalkListItem> mTalkMembers = new ArrayList<>();

        @Override
        public int getCount() {
            if (mTalkMembers != null) {
                return mTalkMembers.size();
            } else {
                return 0;
            }
        }

        /**
         * Returns null for a position past the end, and getView then leaves that recycled view as
         * it was.
         */
        @Override
        public Object getItem(int position) {
            if (mTalkMembers != null) {
                if (position < mTalkMembers.size()) {
                    return mTalkMembers.get(position);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View cacheView, ViewGroup parent) {
            ItemViewHolder holder;
            if (cacheView != null) {
                holder = (ItemViewHolder) cacheView.getTag();
            } else {
                cacheView = LayoutInflater.from(mContext).inflate(R.layout.listitem_group_member, null);
                holder = new ItemViewHolder(cacheView);
                cacheView.setTag(holder);
            }
            TalkListItem talkItem = (TalkListItem) getItem(position);
            MLog.i(TAG, "talk list getView i = " + position + " item = " + talkItem);
            if (talkItem != null) {
                holder.photoIcon.setImageUrl(mContext, talkItem.photoUri, R.mipmap.default_icon_user, talkItem.blConference);
                if (!talkItem.uid.equals(mConfiguration.getUserID())) {
                    if (mTalkType != 4) {
                        holder.titleView.setText(talkItem.name);
                    } else {
                        holder.titleView.setText(AppUtil.getRealName(talkItem.uid));
                    }
                } else {
                    holder.titleView.setText(R.string.who_me);
                }
                holder.summaryView.setText(talkItem.phoneNum);
                MLog.i(TAG, "getView: " + talkItem.phoneNum + "name" + talkItem.name);
                // The checkbox cannot be clicked or enabled, so it changes only through the row
                // click handler. Its checked state is restored from selectedIds on every bind,
                // because views are recycled.
                holder.checkBox.setClickable(false);
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(selectedIds.contains(talkItem.uid));
                holder.checkBox.setTag(talkItem.uid);
                if (!talkItem.uid.equals(mConfiguration.getUserID())) {//  不是自己
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                if (!talkItem.blVideoFlag) {//  视频按钮是否可见
                    holder.videoFlag.setVisibility(View.GONE);
                } else {
                    MLog.i(TAG, "inWorkmode = " + AppUtil.isWorkMode(TalkApplication.getContext()) + "  videoworkmode = " + talkItem.videoWorkMode);
                    // The video button shows when a URL exists, unless the stream has work mode
                    // "yes" and the device is not in work mode. Otherwise the button is hidden.
                    if (!TextUtils.isEmpty(talkItem.videoUrl) && !(!AppUtil.isWorkMode(TalkApplication.getContext()) && talkItem.videoWorkMode.equals("yes"))) {
                        holder.videoFlag.setVisibility(View.VISIBLE);
                        holder.videoFlag.setTag(talkItem);
                        // The click checks work mode again, because it may have changed between
                        // binding the row and the click.
                        holder.videoFlag.setOnClickListener(new View.OnClickListener() {//  视频按钮点击事件
                            @Override
                            public void onClick(View v) {
                                TalkListItem tag = (TalkListItem) v.getTag();
                                if (AppUtil.isWorkMode(TalkApplication.getContext()) || !tag.videoWorkMode.equals("yes")) {
                                    Navigator.startVideoActivity(getActivity(), mTalkType, mIds, tag.videoUrl);
                                } else {
                                    Toast.makeText(TalkApplication.getContext(), R.string.msg_live_video_forbidden, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        holder.videoFlag.setVisibility(View.GONE);
                    }
                }
            }
            return cacheView;
        }

        /**
         * Copies the items into this adapter's own list and redraws.
         */
        public void setTalkMembers(List<TalkListItem> items) {
            mTalkMembers.clear();
            mTalkMembers.addAll(items);
            notifyDataSetChanged();
        }
    }


    /**
     * A row's identity is its uid alone, through equals and hashCode. A probe item that carries
     * only a uid therefore finds the row with indexOf. equals calls uid.equals, so uid must not be
     * null on the item it is called on.
     */
    private class TalkListItem {
        public String uid;
        public String name;
        public String photoUri;
        public String phoneNum;
        public boolean blConference = false;
        public int talkLevel;
        public boolean blVideoFlag = false;
        public String videoUrl = null;
        /**
         * The default "no" makes getView's check for "yes" false until a video notice sets the
         * real mode.
         */
        public String videoWorkMode = "no";


        public TalkListItem(String uid, String name, String photoUri, String phoneNum) {
            this.uid = uid;
            this.name = name;
            this.photoUri = photoUri;
            this.phoneNum = phoneNum;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TalkListItem item = (TalkListItem) o;

            return uid.equals(item.uid);

        }

        @Override
        public int hashCode() {
            return uid.hashCode();
        }

        @Override
        public String toString() {
            return "TalkListItem{" +
                    "uid='" + uid + '\'' +
                    ", name='" + name + '\'' +
                    ", photoUri='" + photoUri + '\'' +
                    ", phoneNum='" + phoneNum + '\'' +
                    ", blConference=" + blConference +
                    ", talkLevel=" + talkLevel +
                    ", blVideoFlag=" + blVideoFlag +
                    ", videoUrl='" + videoUrl + '\'' +
                    ", videoWorkMode='" + videoWorkMode + '\'' +
                    '}';
        }
    }

    /**
     * On a successful fetch, passes the user to mHandler, so the row update runs on the handler's
     * thread rather than the callback's.
     */
    private IUserObserver userObserver = new IUserObserver() {
        @Override
        public void onUserGet(int reason, SGUser user, String msg) {
            MLog.i(TAG, "onUserGet:" + reason + ",msg=" + msg + "," + user);
            if (reason == 0 && user != null) {// 用户名/手机号 先设置显示出来, name 获取到后还需要设置
                Message reMessage = new Message();
                reMessage.obj = user;
                reMessage.what = EVENT_GET_NEW_USERINFO;
                mHandler.sendMessage(reMessage);
            }
        }
    };


}
