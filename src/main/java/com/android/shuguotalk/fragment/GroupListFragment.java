/*
 * Displays the user's talk groups in a pull-to-refresh list and keeps that list in step with API
 * callbacks, MQTT pushes, call-service conference updates and record-talk state. Every event
 * handler changes the shared mGroups list under its own lock, then posts a message so the adapter
 * is refilled from a sorted copy. onAttach must run first: it sets mActivity and api and registers
 * the group observer, the MQTT observer, the broadcast receiver and the record-talk observer,
 * which onDetach releases. onCreateView relies on api to get the call service and register a
 * CallObserver, which onDestroyView removes. The code also checks that a default SOS group of type
 * "warning" exists, and asks the user to pick one when it does not.
 */
package com.android.shuguotalk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.SelectDialog2;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.PocRecordTalkManager;
import com.android.shuguotalk.manager.SubscribeManager;
import com.android.shuguotalk.sort.ComparatorFactory;
import com.android.shuguotalk.view.SessionViewHolder;
import com.android.shuguotalk.view.refresh.PullToRefreshBase;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.video.data.SGLiveVideo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;

public class GroupListFragment extends BaseFragment implements IGroupObserver {

    private static final String TAG = "GroupListFragment";
    /**
     * The working list shown by the adapter. It holds either every group from the API or the
     * subset matching a search. Writers lock on the list itself. notifyDataSetChanged sorts it in
     * place before copying it into the adapter.
     */
    private List<SGGroup> mGroups = new ArrayList<>();
    private Boolean isFresh = false;
    /**
     * Message code handled by mHandle. CallObserver posts it when conference info arrives.
     */
    private static final int EVENT_UPDATE_LIST = 0x3001;
    /**
     * Set in onCreateView, so it is still null between onAttach and the first view; onResume
     * checks for that.
     */
    private IPocCallService mCallService = null;
    private PullToRefreshListView pullToRefreshListView;
    private ListView groupList;
    private GroupListAdapter mAdapter;
    private View mChildView;
    private API api;
    private MainActivity mActivity;
    /**
     * Group id of the default SOS group, reloaded from TalkEnvironment in checkSOSGroup and
     * notifyDataSetChanged. getView compares each group id with it to decide whether the SOS icon
     * shows.
     */
    private String currentSosId;
    /**
     * Maps a room id, as a string, to an insertion-ordered map of uid to state for the people
     * talking in that room. getView shows the first key of a room's map as the current talker.
     */
    private Map<String, LinkedHashMap<String, String>> recordTalkState = new HashMap<>();
    private PocRecordTalkManager recordTalkManager;
    private CallObserver mCallObserver;


    /**
     * Makes mHandler run checkSOSGroup, so the SOS dialog is always built on the handler's thread.
     */
    protected static final int MSG_CHECK_SOS = 0x1001;


    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * creates the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK_SOS:
                    checkSOSGroup();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered under "sg_room_invidle" in onAttach. A "start" event adds the uid to its room's
     * map and "complete" removes it; any other state leaves the map as it was.
     */
    private PocRecordTalkManager.TalkObserverCallback recordTalkObserver = new PocRecordTalkManager.TalkObserverCallback() {
        @Override
        public void onStateChange(String state, String roomId, String uid) {
            super.onStateChange(state, roomId, uid);
            MLog.i(TAG, "onStateChange:roomId=" + roomId + ",state=" + state
                    + ",uid=" + uid);
            // Example: "start" u1, then "start" u2 in room 7 gives {u1, u2}, and getView names u1.
            // After "complete" u1 the map is {u2}, and u2 is shown.
            LinkedHashMap<String, String> stringStringLinkedHashMap = recordTalkState
                    .get(roomId);
            if ("complete".equals(state)) {
                if (stringStringLinkedHashMap != null) {
                    stringStringLinkedHashMap.remove(uid);
                }
            } else if ("start".equals(state)) {
                // The first "start" for a room creates its map. A second "start" for the same uid
                // keeps that uid's original position, so the order of talkers holds.
                if (stringStringLinkedHashMap == null) {
                    stringStringLinkedHashMap = new LinkedHashMap<>();
                }
                stringStringLinkedHashMap.put(uid, state);
            }
            // The map is put back even when it did not change. For a "complete" in a room with no
            // entry this stores null, which getView treats the same as a missing entry and shows
            // idle.
            recordTalkState.put(roomId, stringStringLinkedHashMap);
            MLog.i(TAG, "onStateChange:recordTalkState="
                    + recordTalkState);
            if (myHandler != null) {
                // Code 2 is the message this class sends to the inherited myHandler after every
                // change that should redraw the list.
                myHandler.sendEmptyMessage(2);
            }
        }
    };


    /**
     * Registered for these two actions in onAttach and unregistered in onDetach. Both actions lead
     * to notifyDataSetChanged, which re-sorts the list and redraws it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("shuguotalk.group.detail_change".equals(intent.getAction())) {
                notifyDataSetChanged();
            } else if ("shuguotalk.primary.session.change".equals(intent.getAction())) {
                MLog.i(TAG, "onReceive: EVENT_SET_PRIMARY_SESSION_CHANGE");
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Receives pushed group events. Each method acts only while isAdded() is true and otherwise
     * just logs, because this observer stays registered from onAttach until onDetach.
     */
    private IMqttObserver mqttObserver = new IMqttObserver() {

        @Override
        public void onGroupAdded(SGGroup group) {
            if (isAdded()) {
                MLog.i(TAG, "onGroupAdded:" + group);
                // Duplicate checks rely on SGGroup.equals. A group already in the list is not
                // added twice and produces no tip.
                if (!mGroups.contains(group)) {
                    synchronized (mGroups) {
                        mGroups.add(group);
                    }
                    // Large groups get no chat session here. For any other group, a chat is opened
                    // by room id, but only when TalkUtil.canInvite allows it.
                    if (!"large".equals(group.getType())) {
                        if (TalkUtil.canInvite(mActivity, String.valueOf(group.getRoomId()))) {
                            mCallService.makeChatByRoomId(group.getRoomId());
                        }
                    }
                    SubscribeManager.getInstance().subscribeGroup(group);
                    // Message 1 carries the formatted tip text as its obj.
                    myHandler.sendMessage(myHandler.obtainMessage(
                            1,
                            mActivity.getString(R.string.tip_group_added,
                                    group.getDisplayName())));
                    api.getGroupMember(group.getGroupId());
                }
                // This runs whether or not the group was new, so every add event checks the SOS
                // choice again.
                mHandler.sendEmptyMessage(MSG_CHECK_SOS);
            } else {
                MLog.e(TAG, "not added");
            }
        }

        @Override
        public void onGroupInfoModified(SGGroup group) {
            if (isAdded()) {
                MLog.i(TAG, "onGroupInfoModified:" + group);
                // mGroups is left as it is; this only asks for a redraw.
                myHandler.sendMessage(myHandler
                        .obtainMessage(2));
            } else {
                MLog.e(TAG, "not added");
            }
        }

        @Override
        public void onGroupMemberAdded(SGGroup group, Map<String, String> members) {
            if (isAdded()) {
                MLog.i(TAG, "onGroupMemberAdded:" + group);
                // An empty member map produces no tip.
                if (members.size() > 0) {
                    // members.values() is passed as a format argument, so the tip shows the
                    // collection's toString form, for example "[a, b]".
                    myHandler.sendMessage(myHandler.obtainMessage(
                            1,
                            mActivity.getString(R.string.tip_group_member_added,
                                    members.values(), group.getDisplayName())));
                }
            } else {
                MLog.e(TAG, "not added");
            }
        }

        @Override
        public void onGroupMemberModified(
                Map<String, SGGroupMember> members) {
            // Only logs; neither the list nor the display changes.
            if (isAdded()) {
                MLog.i(TAG, "onGroupMemberModified:" + members);
            } else {
                MLog.e(TAG, "not added");
            }
        }

        @Override
        public void onGroupMemberRemoved(SGGroup group, Map<String, String> members) {
            if (isAdded()) {
                MLog.i(TAG, "onGroupMemberRemoved:" + members);
                if (members.size() > 0) {
                    myHandler.sendMessage(myHandler.obtainMessage(
                            1,
                            mActivity.getString(
                                    R.string.tip_group_member_removed,
                                    members.values(), group.getDisplayName())));
                }
            } else {
                MLog.e(TAG, "not added");
            }
        }

        @Override
        public void onGroupRemoved(SGGroup group) {
            if (isAdded()) {
                MLog.i(TAG, "onGroupRemoved:" + group);
                if (mGroups.contains(group)) {
                    // The group's chat session is hung up before the group leaves the list, while
                    // the group object is still at hand.
                    hangOffGroup(group);
                    MLog.i(TAG, "onGroupRemoved: ===onGroupRemoved before" + group);
                    synchronized (mGroups) {
                        mGroups.remove(group);
                    }
                    MLog.i(TAG, "onGroupRemoved: ===onGroupRemoved after" + group);
                    SubscribeManager.getInstance().subscribeGroupById(group.getGroupId());
                    myHandler.sendMessage(myHandler.obtainMessage(
                            1,
                            mActivity.getString(R.string.tip_group_removed,
                                    group.getDisplayName())));
                    MLog.i(TAG, "onGroupRemoved: ===MSG_FRESH_AND_TOAST");
                }
                // Posted like the add path, so any SOS dialog this opens is created on the
                // handler's thread.
                mHandler.sendEmptyMessage(MSG_CHECK_SOS);
            } else {
                MLog.e(TAG, "not added");
            }
        }
    };


    /**
     * Example: with no stored id the picker opens at once. When a stored id resolves to a group of
     * type "warning" (exact match), nothing happens. When it resolves to a group of any other
     * type, the id is cleared and the picker opens. When the API has no such group, the picker
     * opens without this method clearing the id.
     */
    private void checkSOSGroup() {
        currentSosId = TalkEnvironment.getInstance().getDefaultSOSGroup();
        if (TextUtils.isEmpty(currentSosId)) {
            showSetSOSGroupDialog();
            return;
        }
        // When the list is empty nothing is shown and the stored id is kept. A later
        // MSG_CHECK_SOS, sent after groups arrive, runs this check again.
        if (mGroups.size() > 0) {
            SGGroup groupById = api.getGroupById(currentSosId);
            if (groupById != null) {
                if ("warning".equals(groupById.getType()))
                    return;
                TalkEnvironment.getInstance().setDefaultSOSGroup("");
                currentSosId = TalkEnvironment.getInstance().getDefaultSOSGroup();
            }
            showSetSOSGroupDialog();

        }

    }

    /**
     * Keeps its own copy of the groups, refilled only by setGroups. The ListView therefore reads a
     * snapshot that does not change while observers edit mGroups, and each setGroups call must be
     * followed by notifyDataSetChanged.
     */
    class GroupListAdapter extends BaseAdapter {
        private List<SGGroup> groups = new ArrayList<SGGroup>();

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public SGGroup getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable across re-sorts.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SessionViewHolder holder;
            // Recycled rows carry their SessionViewHolder as the view tag, so the layout is
            // inflated only for new rows.
            if (convertView != null) {
                holder = (SessionViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(
                        R.layout.list_item_group, null);
                holder = new SessionViewHolder(convertView);
                convertView.setTag(holder);
            }

            final SGGroup group = getItem(position);
            if (group != null) {
                AppUtil.highlightText(holder.titleView, AppUtil.themeColor,
                        searchString);
                // The chat session is keyed by the room id as a string; the same key is used to
                // look up recordTalkState.
                final String uri = String.valueOf(group.getRoomId());
                final long sessionId = TalkUtil.getSessionId(uri,
                        PocSessionType.chat);
                MLog.i(TAG, group.getDisplayName() + ",uri=" + uri
                        + ",sessionId=" + sessionId);
                // A session id of -1 means no chat session exists, so the group counts as
                // connected only when a session exists and TalkUtil reports it connected.
                boolean isConnected = sessionId != -1
                        && TalkUtil.isConnected(sessionId);
                boolean isLarge = "large".equals(group.getType());
                holder.photoIcon.setImageUrl(mActivity, group.getLogo(),
                        R.mipmap.default_icon_group, isConnected);
                holder.titleView.setText(group.getDisplayName());
                holder.sosIcon.setVisibility(group.getGroupId().equals(currentSosId) ? View.VISIBLE
                        : View.GONE);
                // Connected groups and large groups show a status line. Every other group shows
                // only its member count.
                if (isConnected || isLarge) {
                    holder.summaryView.setVisibility(View.GONE);
                    holder.sessionInfo.setVisibility(View.VISIBLE);
                    // 增加显示人数的地方
                    List<IPocSession> allSessions = mCallService.getAllSessions();
                    String sessionTitle = "";
                    if (allSessions != null && allSessions.size() > 0) {
                        for (IPocSession session : allSessions) {
                            String groupIdFromSession = NgnUriUtils.getUserName(session.getPocIdentity());
                            if (String.valueOf(group.getRoomId()).equals(groupIdFromSession)) {
                                String onlineStr = String.valueOf(session.getParticipantSize()) + "/" + group.getMemberCount();
                                sessionTitle = String.format(getString(R.string.session_join_info), onlineStr);
                                break;
                            }
                        }
                    }
                    // Connected rows show the PTT icon and the session's talk text, followed by
                    // the join info.
                    if (isConnected) {
                        holder.pttIcon.setVisibility(View.VISIBLE);
                        MLog.i(TAG,
                                "getView: ============"
                                        + TalkUtil.getSessionTalkText(uri,
                                        PocSessionType.chat));
                        holder.sessionInfo.setText(TalkUtil.getSessionTalkText(uri,
                                PocSessionType.chat) + sessionTitle);
                    } else {
                        // A large group that is not connected hides the PTT icon and takes its
                        // status from recordTalkState instead of a live session.
                        if (isLarge) {
                            holder.pttIcon.setVisibility(View.GONE);
                            MLog.i(TAG, "recordTalkState = "
                                    + recordTalkState);
                            LinkedHashMap<String, String> stringStringLinkedHashMap = recordTalkState
                                    .get(uri);
                            MLog.i(TAG, "roomid = " + group.getRoomId()
                                    + ",talkState=" + stringStringLinkedHashMap);
                            MLog.i(TAG,
                                    "getView: " + Configuration.getInstance().getISB());
                            if (stringStringLinkedHashMap != null) {
                                Iterator<String> talkers = stringStringLinkedHashMap
                                        .keySet().iterator();
                                // The first key is the earliest talker still present. A missing
                                // real name falls back to the unknow_name string.
                                if (talkers.hasNext()) {
                                    String s = talkers.next();
                                    String formatted = mActivity.getString(R.string.who_talk);
                                    String realName = AppUtil.getRealName(
                                            s);
                                    String talker = TextUtils.isEmpty(realName) ? mActivity
                                            .getString(R.string.unknow_name)
                                            : realName;
                                    holder.sessionInfo.setText(String.format(formatted,
                                            talker));
                                } else {
                                    MLog.i(TAG, "idle ");
                                    holder.sessionInfo.setText(getResources().getString(
                                            R.string.state_idle) + sessionTitle);
                                }
                            } else {
                                // When the room has no entry at all, the row shows plain idle
                                // without the join info.
                                holder.sessionInfo.setText(R.string.state_idle);
                            }

                        }
                    }
                    // The icon is shown as selected only when this row's session is the primary
                    // session in TalkEnvironment.
                    holder.pttIcon.setImageResource(sessionId == TalkEnvironment
                            .getInstance().getPrimarySessionId() ? R.mipmap.ptt_selected
                            : R.mipmap.ptt_unselected);
                } else {
                    // Rows that are neither connected nor large hide the status line and the PTT
                    // icon and show the member count.
                    holder.sessionInfo.setVisibility(View.GONE);
                    holder.pttIcon.setVisibility(View.GONE);
                    holder.summaryView.setVisibility(View.VISIBLE);
                    holder.summaryView.setText("" + group.getMemberCount());
                }
                // Listeners are created again on every bind, so a recycled row always acts on the
                // group it now shows.
                holder.photoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.startGroupDetail(mActivity, group.getGroupId());
                    }
                });
                holder.pttIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the PTT icon makes this group and its session the primary ones.
                        // Later redraws then show this row's icon as selected.
                        TalkEnvironment.getInstance().setPrimaryGroupId(
                                group.getGroupId());
                        TalkEnvironment.getInstance().setPrimarySessionId(
                                sessionId);
                    }
                });
            }
            return convertView;
        }

        /**
         * Copies the elements rather than keeping the caller's list, so later edits to mGroups
         * reach the adapter only through another setGroups call.
         */
        public void setGroups(List<SGGroup> groups) {
            this.groups.clear();
            this.groups.addAll(groups);
        }

    }

    /**
     * Observers and the receiver are registered here and released in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MLog.i(TAG, "onAttach");
        // The cast means this fragment can attach only to a MainActivity; any other host throws
        // ClassCastException.
        mActivity = (MainActivity) context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("shuguotalk.group.detail_change");
        filter.addAction("shuguotalk.primary.session.change");
        mActivity.registerReceiver(mReceiver, filter);
        // api is set here and used in onCreateView, so attaching must happen before the view is
        // created.
        api = TalkEnvironment.getInstance().getApi();
        api.registerObserver(this);
        api.registerObserver(mqttObserver);
        recordTalkManager = PocRecordTalkManager.getInstance();
        // The key string must match the one passed to unregisterObserver in onDetach.
        recordTalkManager.registerObserver2("sg_room_invidle", recordTalkObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        MLog.i(TAG, "onCreateView");
        // The call service is looked up by name through api, which onAttach has already set.
        mCallService = (IPocCallService) api.getService("PocCallService");
        // A CallObserver is registered with each view and unregistered in onDestroyView.
        mCallObserver = new CallObserver();
        // Registered under id -1L, the same id onDestroyView uses to unregister it.
        mCallService.registerObserver(-1L, mCallObserver);
        mChildView = inflater.inflate(R.layout.fragmen_group_list, container, false);
        mDefaultPage = mChildView;
        // When the API already holds groups they fill the list at once and the SOS check is
        // queued. When it returns null, a server fetch starts after setupView, and its result
        // arrives in onGroupsUpdateEvent.
        Collection<SGGroup> groups = api.getGroups();
        if (groups != null) {
            synchronized (mGroups) {
                mGroups.clear();
                mGroups.addAll(groups);
            }
            // Passes the full collection to SubscribeManager's diff subscription for these groups.
            SubscribeManager.getInstance().subscribeGroupDiff(groups);
            mHandler.sendEmptyMessage(MSG_CHECK_SOS);
        }
        setupView();
        if (groups == null) {
            updateGroupFromServer();
        }
        return mChildView;
    }

    /**
     * Closes the search, hides the soft keyboard and shows a progress dialog, which
     * onGroupsUpdateEvent hides whatever the result.
     */
    private void updateGroupFromServer() {
        toogleSearch(true);
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs mChildView to exist, so this can run only once onCreateView has inflated it.
        imm.hideSoftInputFromWindow(mChildView.getWindowToken(), 0);
        mActivity.showProgressDialog(R.string.wait_str_update_group);
        api.updateGroupFromServer();
    }

    private void setupView() {
        pullToRefreshListView = (PullToRefreshListView) mChildView
                .findViewById(R.id.group_list);
        groupList = pullToRefreshListView.getListView();
        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        updateGroupFromServer();
                        toogleSearch(true);
                        // The refresh indicator is closed after a fixed 500 ms, without waiting
                        // for the server reply.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshListView.onRefreshComplete();
                            }
                        }, 500);
                        pullToRefreshListView.setLastUpdatedLabel(TimeUtils.getCurrentTimeString());
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                    }

                });
        // A tap opens the talk screen only when TalkUtil.canInvite allows it for the group's room.
        // The group id is passed as the single participant.
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SGGroup g = mAdapter.getItem(position);
                if (TalkUtil.canInvite(mActivity, String.valueOf(g.getRoomId()))) {
                    ArrayList<String> participant = new ArrayList<>();
                    participant.add(String.valueOf(g.getGroupId()));

                    // Ordinary groups pass code 4 to Navigator.startTalkActivity and large groups
                    // pass code 5.
                    if (!"large".equals(g.getType())) {
                        TalkUtil.getSessionId(String.valueOf(g.getRoomId()), PocSessionType.chat);
                        Navigator.startTalkActivity(mActivity, 4, participant);
                        MLog.i(TAG, "onItemClick: groupId==== " + participant.toString());
                    } else {
                        Navigator.startTalkActivity(mActivity, 5, participant);

                    }

                }
            }
        });

        // The adapter is created here, so until setupView runs, notifyDataSetChanged skips the
        // adapter because mAdapter is still null.
        mAdapter = new GroupListAdapter();
        mAdapter.setGroups(mGroups);
        groupList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        toogleSearch(true);

    }

    /**
     * A second handler, used only for conference updates. Unlike notifyDataSetChanged, it copies
     * mGroups into the adapter without sorting it again.
     */
    private Handler mHandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_UPDATE_LIST:
                    mAdapter.setGroups(mGroups);

                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Call state changes are ignored. Conference info, which carries participant counts, queues a
     * refill so getView reads the new session participant sizes.
     */
    private class CallObserver implements PocCallObserver {
        public void handleCall(long callId, PocCallState state) {
        }

        public void handleConferenceInfo(long callId, List<ConferenceInfoItem> participants) {
            mHandle.sendEmptyMessage(EVENT_UPDATE_LIST);
        }
    }

    @Override
    public void notifySessionInfo(long sessionId, PocSessionType type) {
        MLog.i(TAG, "notifySessionInfo " + type + "myHandler====" + myHandler);
        // Only chat sessions, prearranged sessions or a null type cause a redraw, and only once
        // the inherited myHandler exists.
        if ((type == null || PocSessionType.chat == type || PocSessionType.prearranged == type)
                && myHandler != null) {
            myHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView, so each view has exactly one CallObserver.
        mCallService.unRegisterObserver(-1L, mCallObserver);
        // The group observer and mqttObserver stay until onDetach. Group and MQTT events can
        // therefore arrive while no view exists.
        Collection<SGGroup> groups = api.getGroups();
        if (groups != null && groups.size() > 0) {
            // A fresh ArrayList of the groups is passed in, not the collection returned by the
            // API.
            SubscribeManager.getInstance().subscribeGroupDiff(
                    new ArrayList<>(groups));
        }
    }

    @Override
    public void onDetach() {
        // Releases the four registrations made in onAttach, using the same observer objects and
        // the same record-talk key.
        super.onDetach();
        MLog.i(TAG, "onDetach");
        api.unregisterObserver(this);
        api.unregisterObserver(mqttObserver);
        mActivity.unregisterReceiver(mReceiver);
        recordTalkManager.unregisterObserver("sg_room_invidle", recordTalkObserver);
    }

    /**
     * Result codes: 0 is success, 1 shows network unreachable, 2 shows the server's message, 3
     * shows a data error, and any other code shows nothing.
     */
    @Override
    public void onGroupCreated(int result, SGGroup group, String msg) {
        if (isAdded()) {
            if (result == 0) {
                if (group != null) {
                    showToast(getString(R.string.result_group_create_success,
                            group.getDisplayName()));
                    // The group is added and subscribed only when it is new. The SOS check below
                    // runs in both cases.
                    if (!mGroups.contains(group)) {
                        synchronized (mGroups) {
                            mGroups.add(group);
                        }
                        MLog.i(TAG, "onGroupCreated:" + result + ","
                                + group + "," + msg);
                        if (myHandler != null) {
                            myHandler.sendEmptyMessage(2);
                        }
                        SubscribeManager.getInstance().subscribeGroup(
                                group);
                    }
                    mHandler.sendEmptyMessage(MSG_CHECK_SOS);
                }
            } else if (1 == result) {
                showToast(getString(R.string.toast_network_unreachable));
            } else if (2 == result) {
                showToast(msg);
            } else if (3 == result) {
                showToast(getString(R.string.toast_data_error));
            }
        } else {
            MLog.e(TAG, "not added");
        }
    }

    /**
     * Uses the same result codes as onGroupCreated.
     */
    @Override
    public void onGroupDeleted(int result, SGGroup group, String msg) {
        MLog.i(TAG, "onGroupDeleted:result=" + result + ",msg=" + msg + "," + group);

        // On success the chat session is hung up before the isAdded check, so the call ends even
        // when the fragment has no UI.
        if (result == 0) {
            hangOffGroup(group);
        }
        if (isAdded()) {
            if (result == 0) {
                if (group != null) {
                    showToast(getString(R.string.result_group_delete_success,
                            group.getDisplayName()));
                    if (mGroups.contains(group)) {
                        hangOffGroup(group);
                        synchronized (mGroups) {
                            mGroups.remove(group);
                        }
                        MLog.i(TAG, "onGroupDeleted:" + result + "," + group
                                + "," + msg);
                        if (myHandler != null) {
                            myHandler.sendEmptyMessage(2);
                        }
                        SubscribeManager.getInstance().subscribeGroupById(
                                group.getGroupId());
                    }
                    mHandler.sendEmptyMessage(MSG_CHECK_SOS);
                }
            } else if (1 == result) {
                showToast(getString(R.string.toast_network_unreachable));
            } else if (2 == result) {
                showToast(msg);
            } else if (3 == result) {
                showToast(getString(R.string.toast_data_error));
            }
        } else {
            MLog.e(TAG, "not added");
        }
    }

    /**
     * Mirrors onGroupDeleted: on success the session is hung up at once, and the list and tip
     * change only while the fragment is added.
     */
    @Override
    public void onGroupExited(int result, SGGroup group, String msg) {
        MLog.i(TAG, "onGroupExited:result=" + result + ",msg=" + msg + "," + group);

        if (result == 0) {
            hangOffGroup(group);
        }
        if (isAdded()) {
            if (result == 0) {
                if (group != null) {
                    showToast(getString(R.string.result_group_exited_success,
                            group.getDisplayName()));
                    if (mGroups.contains(group)) {
                        hangOffGroup(group);
                        synchronized (mGroups) {
                            mGroups.remove(group);
                        }
                        MLog.i(TAG, "onGroupExited:" + result + "," + group
                                + "," + msg);
                        if (myHandler != null) {
                            myHandler.sendEmptyMessage(2);
                        }
                        SubscribeManager.getInstance().subscribeGroupById(
                                group.getGroupId());
                    }
                    mHandler.sendEmptyMessage(MSG_CHECK_SOS);
                }
            } else if (1 == result) {
                showToast(getString(R.string.toast_network_unreachable));
            } else if (2 == result) {
                showToast(msg);
            } else if (3 == result) {
                showToast(getString(R.string.toast_data_error));
            }
        } else {
            MLog.e(TAG, "not added");
        }
    }

    /**
     * Ends the group's chat session, found by its room id as the session URI.
     */
    private void hangOffGroup(SGGroup group) {
        MLog.i(TAG, "hangOffGroup: ====" + group.getRoomId());
        String sessionUri = String.valueOf(group.getRoomId());
        PocSessionType sessionType = PocSessionType.chat;
        MLog.i(TAG, "hangOffGroup: ====" + sessionUri);
        TalkUtil.hangUpSession(sessionUri, sessionType);
    }

    @Override
    public void onGroupMemberGetedByPage(int result,
                                         Collection<SGGroupMember> members, int[] pages, String msg) {

    }

    @Override
    public void onGroupSearchResult(int result, List<SGGroup> groups,
                                    String msg) {

    }

    /**
     * The progress dialog from updateGroupFromServer is hidden for every result code. On success
     * mGroups is replaced by the server's groups and resubscribed as a diff.
     */
    @Override
    public void onGroupsUpdateEvent(int result,
                                    Collection<SGGroup> groups, String msg) {
        MLog.i(TAG, "onGroupsUpdateEvent:" + result + "," + groups + "," + msg);
        if (isAdded()) {
            mActivity.hideProgressDialog(R.string.wait_str_update_group);
            if (result == 0) {
                synchronized (mGroups) {
                    mGroups.clear();
                    mGroups.addAll(groups);
                }
                if (myHandler != null) {
                    myHandler.sendEmptyMessage(2);
                }
                SubscribeManager.getInstance().subscribeGroupDiff(groups);
            } else if (1 == result) {
                showToast(getString(R.string.toast_network_unreachable));
            } else if (2 == result) {
                showToast(msg);
            } else if (3 == result) {
                showToast(getString(R.string.toast_data_error));
            }
        } else {
            MLog.e(TAG, "not added");
        }
    }

    @Override
    public void onLiveVideoList(int result, ArrayList<SGLiveVideo> videos) {

    }

    /**
     * Uses a different scheme from the group callbacks: 0 is success, 1 and 3 show fixed messages,
     * and every other code, including 2, shows the server's msg.
     */
    @Override
    public void onMemberAdded(int result, String gid, Collection<SGGroupMember> members, String msg) {
        MLog.i(TAG, "onMemberAdded:result=" + result + ",msg=" + msg + "," + members);

        if (isAdded()) {
            if (result == 0) {
                showToast(getString(R.string.result_add_groupmember_success));
            } else if (result == 1) {
                showToast(getString(R.string.toast_network_unreachable));
            } else if (result == 3) {
                showToast(getString(R.string.toast_data_error));
            } else {
                showToast(msg);
            }
        } else {
            MLog.e(TAG, "not added");
        }
    }

    /**
     * Uses the same result scheme as onMemberAdded.
     */
    @Override
    public void onMemberDeleted(int result, String gid, Collection<SGGroupMember> members, String msg) {
        MLog.i(TAG, "onMemberDeleted:result=" + result + ",msg=" + msg + "," + members);

        if (isAdded()) {
            if (result == 0) {
                showToast(getString(R.string.result_delete_groupmember_success));
            } else if (result == 1) {
                showToast(getString(R.string.toast_network_unreachable));
            } else if (result == 3) {
                showToast(getString(R.string.toast_data_error));
            } else {
                showToast(msg);
            }
        } else {
            MLog.e(TAG, "not added");
        }
    }

    @Override
    public void onMemberGeted(int result, String groupId, String uid) {
        // Applies the current user's talk settings to the group whose members arrived.
        setGroupTalkLevel(groupId);
    }

    /**
     * Sets the current user's talk level as the session's POC TB priority and the group level as
     * the session level. Nothing happens for a large group, when the user is not a member, or when
     * no chat session exists. The call service is fetched from api here, so this does not depend
     * on mCallService having been set.
     */
    private void setGroupTalkLevel(String groupId) {
        SGGroup group = api.getGroupById(groupId);
        if (group != null) {
            if (!"large".equals(group.getType())) {
                SGGroupMember member = group.getMember(api.getCurrentUid());
                if (member != null) {
                    String uri = String.valueOf(group.getRoomId());
                    IPocSession session = ((IPocCallService) api
                            .getService("PocCallService")).getSession(uri,
                            PocSessionType.chat);
                    if (session != null) {
                        MLog.i(TAG,
                                "session talk level = " + member.getTalkLevel() + ",session level:" + group.getGroupLevel());
                        session.setPocTBPriority(member.getTalkLevel());
                        session.setSessionLevel(group.getGroupLevel());
                    }
                }
            }
        }
    }

    @Override
    public void onMemberLevelChange(int result, String groupId, String uid, String changedTalkLevel) {

    }

    @Override
    public void onMemberNameChanged(int result, String groupId, String uid, String name) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume. Default groups are attached only when the network is up and
        // onCreateView has already obtained the call service.
        notifyDataSetChanged();
        if (NetworkStateReceiver.isNetworkAvailable() && mCallService != null) {
            mCallService.attachDefaultGroups();
        }
    }

    /**
     * Sorts mGroups in place under its lock with the SGGroup comparator and reloads the SOS id so
     * the icons match it. This may run before the view exists, for example from mReceiver; the
     * null checks skip the adapter and list until setupView has run.
     */
    @Override
    protected void notifyDataSetChanged() {
        synchronized (mGroups) {
            MLog.i(TAG, "notifyDataSetChanged: " + mGroups.size());
            Collections.sort(mGroups, ComparatorFactory.forType(SGGroup.class));
            currentSosId = TalkEnvironment.getInstance().getDefaultSOSGroup();
            if (mAdapter != null) {
                mAdapter.setGroups(mGroups);
                mAdapter.notifyDataSetChanged();
            }
            if (pullToRefreshListView != null) {
                // Pull-to-refresh works only while the list has at least one group.
                pullToRefreshListView.setPullRefreshEnabled(mGroups.size() > 0);
            }
            // Page state 0 is used when groups exist and 1 when the list is empty.
            updatePageState(mGroups.size() > 0 ? 0 : 1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The search is turned off each time the fragment starts.
        toogleSearch(false);
    }

    /**
     * Filters by substring of the display name, case-sensitive, over all groups from
     * api.getGroups(). An empty query reloads everything from api.getGroups().
     */
    @Override
    protected synchronized void searchStringChange() {
        // The method is synchronized and also locks on mGroups, which every other writer uses.
        // notifyDataSetChanged runs after the lock is released and takes it again to sort.
        synchronized (mGroups) {
            if (!TextUtils.isEmpty(searchString)) {
                List<SGGroup> result = new ArrayList<>();
                Collection<SGGroup> all = api.getGroups();
                if (all != null) {
                    for (SGGroup g : all) {
                        // Example: with groups "Team A" and "team b", the query "eam" keeps both,
                        // while "Team" keeps only "Team A".
                        if (g.getDisplayName().contains(searchString)) {
                            result.add(g);
                        }
                    }
                }
                mGroups.clear();
                mGroups.addAll(result);

            } else {
                mGroups.clear();
                Collection<SGGroup> c = api.getGroups();
                if (c != null) {
                    mGroups.addAll(c);
                }

            }

        }
        notifyDataSetChanged();
    }

    /**
     * Collects the groups whose type is "warning" in any letter case, as a map of id to display
     * name. The stored SOS id is cleared before the picker opens, so when no such group exists, no
     * dialog appears and the id stays empty.
     */
    private void showSetSOSGroupDialog() {
        Collection<SGGroup> groups = api.getGroups();
        Map<String, String> data = new HashMap<>();
        for (SGGroup group : groups) {

            if ("warning".equalsIgnoreCase(group.getType())) {
                data.put(group.getGroupId(), group.getDisplayName());
            }
        }
        TalkEnvironment.getInstance().setDefaultSOSGroup("");
        if (data.size() > 0) {
            final SelectDialog2 dialog = new SelectDialog2(mActivity);
            dialog.showMapOptions(getString(R.string.choose_sos_group), data, null);
            dialog.setActionListener(new BaseDialog.DialogListener() {
                @Override
                public void onDialogDismiss(boolean isPositive) {
                    // The choice is read back when the dialog is dismissed, whichever button
                    // closed it. Only a non-null selection is stored and followed by a redraw, so
                    // the new SOS icon appears.
                    Object selected = dialog.initViews();
                    if (selected != null) {
                        String groupId = (String) selected;
                        TalkEnvironment.getInstance().setDefaultSOSGroup(groupId);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public boolean onPositiveClick() {
                    return true;
                }

                @Override
                public boolean onNagitiveClick() {
                    return true;
                }
            });
        }
    }

    @Override
    public void refreshed() {
        // The base class's refresh callback starts the same server reload that pulling down does.
        updateGroupFromServer();
    }

}
