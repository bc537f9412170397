/*
 * Shows the push-to-talk sessions that the call service reports as connected, one row per session,
 * and lets the user pick the primary session from each row's button. The call observer,
 * notifySessionInfo and a broadcast receiver each post messages to a Handler. The handler rebuilds
 * mListData from the service through getSessionData and getSessionItem, sorts it, copies it into
 * the adapter and notifies the adapter. getSessionItem drops sessions that are not CONNECTED, and
 * it hangs up chat sessions whose room id matches no group. onCreateView must run first because it
 * creates the list, the adapter and the service reference and registers listeners, and
 * onDestroyView unregisters them.
 */
package com.android.shuguotalk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.activity.SGKeyguardActivity;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.sort.ComparatorFactory;
import com.android.shuguotalk.sort.PrimarySessionComparator;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.user.SGUser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;

public class SessionListFragment extends BaseFragment
{
    private static final String TAG = "SessionListFragment";

    private ListView mSessionListView;

    /**
     * Rebuilt from the call service on each refresh. The adapter keeps its own copy, so a change
     * shows on screen only after setmListData and a notify.
     */
    private ArrayList<SessionItem> mListData = null;

    private SessionAdapter mAdapter = null;

    /**
     * Fetched in onCreateView from the API by service name, and used by every data method below.
     */
    private IPocCallService mCallService = null;

    private API api = null;

    private PullToRefreshListView pullToRefreshListView;

    private View mChildView;

    /**
     * Set in onAttach and used to register the receiver, inflate rows and detect the lock screen.
     */
    private Activity mActivity;
    
    //本地刷新
    private static final int EVENT_UPDATE_LIST = 0x3001;
    /**
     * EVENT_UPDATE_SESSION carries a boxed Long session id in obj. EVENT_REMOVE_ITEM_FROM_LIST
     * carries a SessionItem that has only sessionId set, which is enough because equals compares
     * only that field.
     */
    private static final int EVENT_UPDATE_SESSION = 0x3002;
    private static final int EVENT_REMOVE_ITEM_FROM_LIST = 0x3003;

    /**
     * Returns true when the list has no child views. Otherwise it checks whether the last attached
     * child ends at or above the list's bottom: a child bottom of 820 against a list bottom of 800
     * gives false, and 780 gives true.
     */
    public boolean isLastItemShown(int firstIndex)
    {
        int bottom = mSessionListView.getChildCount();
        if (bottom < 1)
        {
            return true;
        }
        View childView = mSessionListView.getChildAt(bottom - 1);
        return childView == null ? false : !(childView.getBottom() > mSessionListView.getBottom());
    }

    /**
     * 画面数据初始化
     */
    private void getSessionData()
    {
        // Leaves the current list untouched when the fragment is detached, because getString and
        // the item builder need an attached fragment.
        if (!isAdded())
        {
            return;
        }

        List<IPocSession> list = mCallService.getAllSessions();

        MLog.i(TAG, "getSessionData: list=="+list.size());

        // Clearing before rebuilding means a session that is no longer connected, or a chat with
        // no group, simply drops out of the list.
        mListData.clear();

        for (int i = 0; i < list.size(); i++)
        {
            IPocSession session = list.get(i);
            if (session != null)
            {

                // The session is looked up again by id, and the result is null unless its call
                // state is CONNECTED.
                SessionItem item = getSessionItem(session.getId());
                MLog.i(TAG, "getSessionData: item=="+item);
                if (item != null)
                {
                  mListData.add(item);
                }
            }
        }

        MLog.i(TAG, "session11 list size = " + mListData.size());
        SessionItem[] lists = new SessionItem[mListData.size()];
        mListData.toArray(lists);

        // The normal screen sorts with the factory comparator for SessionItem, and the keyguard
        // screen sorts with PrimarySessionComparator. Both sort an array copy, which is then
        // copied back in order.
        if (!isLockScreen())
        {
            Arrays.sort(lists, 0, lists.length, ComparatorFactory.forType(SessionItem.class));
        }
        else // 解锁页面显示排序特殊处理
        {
            Arrays.sort(lists, 0, lists.length, new PrimarySessionComparator());
        }
            mListData.clear();
        for (int i = 0; i < lists.length; i++)
        {
          mListData.add(lists[i]);
        }
        MLog.i(TAG, "session list size = " + mListData.size());

        // Passes 1 when no rows remain and 0 otherwise; for example, zero connected sessions gives
        // 1.
        updatePageState(mListData.size() <= 0 ? 1 : 0);
    }

    /**
     * Builds a row for one session id. It returns null when the fragment is detached, when the
     * service has no such session, or when the call is not CONNECTED.
     */
    private SessionItem getSessionItem(long sessionId)
    {
        if (!isAdded())
        {
            return null;
        }

        SessionItem item = new SessionItem();

        IPocSession session = mCallService.getSession(sessionId);

        if (session != null && mCallService.getCallState(session.getId()) == PocCallState.CONNECTED)
        {
            item.sessionType = session.getSessionType();

            item.sessionId = session.getId();

            // The info line is the talk-state text followed by the join-info template filled with
            // the participant count, so three participants put "3" into that template.
            item.sessionInfo = TalkUtil.getTalkStateText(item.sessionId, item.sessionType);
            item.sessionInfo += String.format(getString(R.string.session_join_info), String.valueOf(session.getParticipantSize()));
            String uid = null;
            // For a chat session, the user part of the session identity is used as a room id. If
            // no group matches it, the call is hung up and null is returned, so the session both
            // ends and leaves the list.
            if (item.sessionType == PocSessionType.chat)
            {
                // 群组
                uid = NgnUriUtils.getUserName(session.getPocIdentity());

                SGGroup group = api.getGroupByRoomId(uid);
                if (group== null)
                {
                    MLog.i(TAG, "getSessionItem: 使用roomId接入群组是在这里断开的吗？"+sessionId+", uid =="+uid);
                    mCallService.hangUpCall(sessionId);
                    return null;
                }

                item.name = group.getDisplayName();
                item.photoUri = group.getLogo();
                item.imGroupId =group.getGroupId();
            }
            else if (item.sessionType == PocSessionType.one2one)
            {
                // 单聊
                uid = NgnUriUtils.getUserName(session.getPocIdentity());
                // The name comes from AppUtil.getRealName and falls back to the unknown-name
                // string. A user the API can't find gets the default user icon instead of a photo.
                SGUser user = api.getUserById(uid);
                item.name = AppUtil.getRealName(uid);
                if(TextUtils.isEmpty(item.name)) item.name = getString(R.string.unknow_name);
                if (user == null)
                {
                  item.defaultIcon = R.mipmap.default_icon_user;
                }
                else
                {
                  item.photoUri = user.getPhoto();
                }
            }
            else if (item.sessionType == PocSessionType.adhoc)
            {
                // 广播

	            String uri = session.getFromUri();
                MLog.i(TAG, "getSessionItem: uri = "+uri);
	            // An ad hoc session prefers its from-URI. When that is null, it uses the first ad
	            // hoc list entry, and when that list is also empty, the URI stays null.
	            if(uri == null){
	                List<String> adhocList = session.getAdHocList();
                    MLog.i(TAG, "adhocList ==="+adhocList);
	                if(adhocList.size() > 0) uri = adhocList.get(0);
	            }

	            String name = AppUtil.getRealName(uri);
                MLog.i(TAG, "getSessionItem: name = "+name);

                if(TextUtils.isEmpty(name))
                {
                            name = getString(R.string.unknow_name);
                        }
                // The resolved name, or the unknown-name fallback, is inserted into the ad hoc
                // name template.
                item.name = String.format(getString(R.string.session_adhoc_name), name);
                item.defaultIcon = R.mipmap.default_icon_adhoc_online;
            }

			// uid stays null for ad hoc sessions and for any other session type, because only the
			// chat and one2one branches assign it.
			item.uid = uid;
            return item;
        }

        return null;
    }

    /**
     * 是否锁屏
     */
    private boolean isLockScreen()
    {
        return mActivity instanceof SGKeyguardActivity;
    }

    /**
     * Rebuilds the list at once and then queues EVENT_UPDATE_LIST, which rebuilds it again and
     * pushes it into the adapter. Removing earlier pending messages first folds repeated calls
     * into one refresh.
     */
    protected void notifyDataSetChanged()
    {
        synchronized (mListData)
        {
            if (mAdapter != null)
            {
                getSessionData();
                mHandle.removeMessages(EVENT_UPDATE_LIST);
                mHandle.sendEmptyMessage(EVENT_UPDATE_LIST);
            }
        }
    };

    public void refreshed()
    {

    }

    /**
     * 搜索内容变化
     */
    protected void searchStringChange()
    {

    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        mActivity = (Activity) activity;
        MLog.i(TAG, "onAttach ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        mChildView = inflater.inflate(R.layout.fragmen_group_list, container, false);

        pullToRefreshListView = (PullToRefreshListView) mChildView.findViewById(R.id.group_list);
        pullToRefreshListView.setPullRefreshEnabled(false);
        mSessionListView = pullToRefreshListView.getListView();

        // mListData, api and mCallService must exist before getSessionData runs, and the adapter
        // is filled from the freshly built list.
        mDefaultPage = mChildView;
        mListData = new ArrayList<SessionItem>();
        api = TalkEnvironment.getInstance().getApi();
        mCallService = (IPocCallService) api.getService("PocCallService");
        getSessionData();
        mAdapter = new SessionAdapter();
        mAdapter.setmListData(mListData);
        mSessionListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The observer turns call state and conference updates into handler messages.
        mCallService.registerObserver(-1L, callObserver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("shuguotalk.primary.session.change");
        // A primary-session change triggers a full refresh so every row's PTT icon reflects the
        // new primary session.
        mActivity.registerReceiver(mReceiver, filter);

    	// Row clicks open the talk screen only outside the keyguard activity.
    	if(!isLockScreen())
        {
    		mSessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    		{
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    			{

    				// The clicked row is read from mListData by position, not from the adapter's
    				// copy.
    				SessionItem item = mListData.get(position);
    				if(item != null)
    				{

    				    ArrayList<String> ids  = new ArrayList<String>();
                        IPocSession session = mCallService.getSession(item.sessionId);

    				    if(session != null){

                            // For chat and one2one sessions, ids holds the group id found by room
                            // id, if any; for any other type it holds every entry of the ad hoc list.
                            if(item.sessionType == PocSessionType.chat || item.sessionType == PocSessionType.one2one){
                                String uid = NgnUriUtils.getUserName(session.getPocIdentity());
                                SGGroup group= api.getGroupByRoomId(uid);
                                if (group != null)
                                {
                                    ids.add(group.getGroupId());
                                }
                            }else
                            {
                                if (session.getFromUri() == null)
                                {
                                    List<String> adhocList = session.getAdHocList();
                                    for (int i = 0; i < adhocList.size(); i++)
                                    {
                                        ids.add(adhocList.get(i));
                                    }
                                }else
                                {
                                    List<String> adhocList = session.getAdHocList();
                                    for (int i = 0; i < adhocList.size(); i++)
                                    {
                                        ids.add(adhocList.get(i));
                                    }

                                }
                            }
                        }
    				    MLog.i(TAG, "onItemClick: 定位定位type = "+PocSessionType.convert2Int(item.sessionType)
                                +", ids = "+ids+", sessionId = "+ item.sessionId);

    					// TalkActivity receives the session type as its integer form, the
    					// collected ids, and the session id.
    					Intent i = new Intent(mActivity, TalkActivity.class);
    					i.putExtra("type", PocSessionType.convert2Int(item.sessionType));
    					i.putExtra("ids", ids);
    					i.putExtra("sessionId", item.sessionId);
    					startActivity(i);
    				}
    			}
    		});
    	}

        return mChildView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Undoes both registrations from onCreateView, so each created view must be paired with
        // exactly one destroy.
        mActivity.unregisterReceiver(mReceiver);
        mCallService.unRegisterObserver(callObserver);
    }

   
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("shuguotalk.primary.session.change".equals(intent.getAction()))
            {
                mHandle.sendEmptyMessage(EVENT_UPDATE_LIST);
            }
        }
    };

    /**
     * Orders items by name using a Collator for Locale.CHINA. If either name is empty, the result
     * is 0, so that item ties with anything. Otherwise it returns -1, 0 or 1, for example -1 when
     * the collator ranks the first name lower.
     */
    public class Comparents implements Comparator<Object>
    {
        @Override
        public int compare(Object arg0, Object arg1)
        {
            int result = 0;
            SessionItem session1 = (SessionItem) arg0;
            SessionItem session2 = (SessionItem) arg1;
            Collator cmp = Collator.getInstance(Locale.CHINA);

            if (!TextUtils.isEmpty(session1.name) && !TextUtils.isEmpty(session2.name))
            {
                if (cmp.compare(session1.name, session2.name) >= 0)
                {
                    if (cmp.compare(session1.name, session2.name) > 0)
                    {
                        result = 1;
                    }
                }
                else
                {
                    result = -1;
                }
            }
            return result;
        }
    }

    private CallObserver callObserver = new CallObserver();

    private class CallObserver implements PocCallObserver
    {
        @Override
        public void handleCall(long sessionId, PocCallState state)
        {
            MLog.i(TAG, "handleCall  state = " + state);

            // Any state other than DISCONNECTED refreshes that one session. A disconnect queues
            // removal of the matching row and then a full refresh, and the queue order ensures the
            // removal is handled first.
            if (state != PocCallState.DISCONNECTED)
            {

                mHandle.sendMessage(mHandle.obtainMessage(EVENT_UPDATE_SESSION, sessionId));
            }
            else
            {
                SessionItem item = new SessionItem();
                item.sessionId = sessionId;
                Message msg = new Message();
                msg.obj = item;
                msg.what = EVENT_REMOVE_ITEM_FROM_LIST;
                mHandle.sendMessage(msg);
                //通话数目和需要显示的不一致
                mHandle.removeMessages(EVENT_UPDATE_LIST);
                mHandle.sendEmptyMessage(EVENT_UPDATE_LIST);
            }
        }

        @Override
        public void handleConferenceInfo(long sessionId, List<ConferenceInfoItem> conferenceInfoItems)
        {
            // Conference changes can change the participant count, so the session's info line is
            // recomputed.
            mHandle.sendMessage(mHandle.obtainMessage(EVENT_UPDATE_SESSION, sessionId));
        }

    }

    @Override
    public void notifySessionInfo(long sessionId, PocSessionType type)
    {
        // Only the session id is forwarded; the row refresh reads the type from the stored item or
        // from the service.
        mHandle.sendMessage(mHandle.obtainMessage(EVENT_UPDATE_SESSION, sessionId));
    }

    /**
     * 随时更新sessionId的信息
     */
    private void updateSessionInfo(long sessionId)
    {
        MLog.i(TAG, "handleCall  updateSessionInfo sessionId " + sessionId);

        if (!isAdded())
        {
            return;
        }

        SessionItem s = new SessionItem();
        s.sessionId = sessionId;

        int i = mListData.indexOf(s);
        if (i < 0)
        {
            // 下面这一步完成session 接入状态的更新
            SessionItem session = getSessionItem(sessionId);
            if (session != null)
            {
                synchronized (mListData)
                {
                    mListData.add(session);
                }
            }
        }
        else
        {
            s = mListData.get(i);
            s.sessionInfo = TalkUtil.getTalkStateText(sessionId, s.sessionType);
            MLog.i(TAG, "updateSessionInfo: item.sessionInfo = "+s.sessionInfo);
            IPocSession session = mCallService.getSession(sessionId);
            if(session!=null){
                s.sessionInfo =  s.sessionInfo + String.format(getString(R.string.session_join_info), String.valueOf(session.getParticipantSize()));
            }
        }
        mHandle.removeMessages(EVENT_UPDATE_LIST);
        mHandle.sendEmptyMessage(EVENT_UPDATE_LIST);
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * the fragment. All list rebuilds and adapter updates happen through it.
     */
    private Handler mHandle = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case EVENT_UPDATE_LIST:
                {
                    MLog.i(TAG,"handleMessage EVENT_UPDATE_LIST size = " + mListData.size());
                    // Rebuilds from the service, copies the result into the adapter's own list,
                    // then redraws.
                    getSessionData();
                    mAdapter.setmListData(mListData);
                    mAdapter.notifyDataSetChanged();
                }
                    break;
                case EVENT_UPDATE_SESSION:
                {
                    // The obj is the boxed Long that obtainMessage stored.
                    long sessionId = (Long) msg.obj;
                    updateSessionInfo(sessionId);
                }
                    break;
                case EVENT_REMOVE_ITEM_FROM_LIST:
                    {
                        SessionItem item = (SessionItem) msg.obj;
                        synchronized (mListData)
                        {
                            mListData.remove(item);                            
                        }
                    }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Identity is the session id alone. equals and hashCode both use only sessionId, so list
     * lookups and removals work with placeholder items.
     */
    public class SessionItem
    {
        public String name;

        public String uid;

        public String photoUri;

        public long sessionId;

        public PocSessionType sessionType;

        public int defaultIcon;

        public String imGroupId;

        /**
         * 组播，会话成员，已加入组播的用户
         */
        public String sessionInfo;

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            SessionItem that = (SessionItem) o;
            return sessionId == that.sessionId;
        }

        @Override
        public int hashCode()
        {
            // Folds the high and low 32 bits together, the same way Long.hashCode does; for
            // example, sessionId 5 hashes to 5.
            return (int) (sessionId ^ (sessionId >>> 32));
        }
    }

    /**
     * Keeps its own list. setmListData replaces that list's contents, so later changes to
     * mListData don't reach the rows until it is called again.
     */
    private class SessionAdapter extends BaseAdapter
    {
        private ArrayList<SessionItem> listData = new ArrayList<SessionItem>();

        public int getCount()
        {
            return listData.size();
        }

        public SessionItem getItem(int i)
        {
            // Positions past the end give null, and getView then leaves the row's contents as they
            // were.
            if (i >= listData.size())
                return null;
            return listData.get(i);
        }

        public void setmListData(ArrayList<SessionItem> listData)
        {
            this.listData.clear();
            this.listData.addAll(listData);
        }

        public long getItemId(int i)
        {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup)
        {

            final ViewHolder holder;
            if (view != null)
            {
                // A recycled row already carries its ViewHolder as its tag.
                holder = (ViewHolder) view.getTag();
            }
            else if (mActivity == null)
            {
                holder = null;
            }
            else
            {
                view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_session, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            final SessionItem item = getItem(position);

            MLog.i(TAG, "getView: item===="+item);

            if (item != null)
            {
                holder.title.setText(item.name);

                // Non-ad-hoc rows load photoUri with the ad hoc icon as the fallback image. Ad hoc
                // rows pass no URL, so only that icon shows.
                if (item.sessionType != PocSessionType.adhoc)
                {
                    holder.photoIcon.setImageUrl(mActivity, item.photoUri, R.mipmap.default_icon_adhoc_online, true);
                }
                else
                {
                    holder.photoIcon.setImageUrl(mActivity, null, R.mipmap.default_icon_adhoc_online, true);
                }

                holder.sessionInfo.setVisibility(View.VISIBLE);
                holder.sessionInfo.setText(item.sessionInfo);

                holder.summary.setVisibility(View.GONE);


                holder.pttIcon.setVisibility(View.VISIBLE);
                // The selected icon marks the row whose session id equals the primary session id
                // held in TalkEnvironment.
                holder.pttIcon.setImageResource(item.sessionId == TalkEnvironment.getInstance().getPrimarySessionId() ? R.mipmap.ptt_selected
                        : R.mipmap.ptt_unselected);

                // The id is stored on the icon and read back at click time. A click sets the
                // primary group id for chat sessions, then sets the primary session id. On the
                // keyguard, it also scrolls the list to the top.
                holder.pttIcon.setTag(item.sessionId);
                holder.pttIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(PocSessionType.chat.equals(item.sessionType)){
                            TalkEnvironment.getInstance().setPrimaryGroupId(item.imGroupId);
                        }
                        TalkEnvironment.getInstance().setPrimarySessionId((Long) v.getTag());
                        if(isLockScreen()){
                        	mSessionListView.setSelection(0);
                        }
                    }
                });
                
            }

            return view;
        }

    }

    public void onTouchFromKeyguard(MotionEvent motionEvent)
    {
        // Forwards a touch event from the keyguard screen into the session list so it can scroll
        // and handle taps there.
        try{
    		mSessionListView.dispatchTouchEvent(motionEvent);
    	}catch (Exception e){
    		// touch dispatch failures are ignored
    	}
    }

    /**
     * Looks up each row's child views once, when the row is inflated, so recycled rows skip the
     * findViewById calls.
     */
    private class ViewHolder
    {

        public RoundImageView photoIcon;

        public TextView title;

        public TextView summary;

        public ImageView pttIcon;

        public ImageView liveIcon;

        public TextView sessionInfo;

        public ViewHolder(View view)
        {
            photoIcon = (RoundImageView) view.findViewById(R.id.photo_icon);
            title = (TextView) view.findViewById(R.id.title);
            summary = (TextView) view.findViewById(R.id.summary);
            pttIcon = (ImageView) view.findViewById(R.id.ptt_icon);
            liveIcon = (ImageView) view.findViewById(R.id.live_video_icon);
            sessionInfo = (TextView) view.findViewById(R.id.session_info);
        }
    }
}
