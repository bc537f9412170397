/*
 * Shows the user's friends in a pull-to-refresh list and keeps that list current from server and
 * push events. onAttach must run first, because it sets mActivity and api, which onCreateView
 * uses. onCreateView loads the friends that api.getAllFriends returns, builds the views, and
 * registers two observers, which onDestroyView unregisters. The shared friends list is the
 * adapter's only source: the observers add, remove or replace entries in it, searchStringChange
 * rebuilds it as a filtered copy, and notifyDataSetChanged sorts it before the adapter redraws.
 * Each row opens a talk screen. Its photo opens the user's details, and its PTT icon makes that
 * one-to-one session the primary one.
 */
package com.android.shuguotalk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.SubscribeManager;
import com.android.shuguotalk.sort.ComparatorFactory;
import com.android.shuguotalk.view.SessionViewHolder;
import com.android.shuguotalk.view.refresh.PullToRefreshBase;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.fenvavia.ngn.sip.PocSessionType;

/**
 * Friends
 */
public class FriendListFragment extends BaseFragment {
	private final static String TAG = "FriendListFragment";

	/**
	 * Set in onAttach by casting the host Context, so hosting this fragment in anything other than
	 * MainActivity throws ClassCastException.
	 */
	private MainActivity mActivity;
	private API api;

	/**
	 * Reads the outer friends list directly, so positions are plain indexes into it and getItemId
	 * returns the position itself.
	 */
	class FriendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public SGUser getItem(int index) {
			return friends.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * A recycled row may have shown a different user, so every field, its visibility and both
		 * click listeners are set again on each call rather than only when the row is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			SessionViewHolder holder;
			View view = null;
			if (convertView != null) {
				view = convertView;
				holder = (SessionViewHolder) view.getTag();
			} else {
				view = LayoutInflater.from(mActivity).inflate(
						R.layout.list_item_group, null);
				holder = new SessionViewHolder(view);
				view.setTag(holder);
				// Clearing summaryView's drawables happens only at inflation; recycled rows keep
				// that cleared state through their tag holder.
				holder.summaryView.setCompoundDrawables(null, null, null, null);
			}

			final SGUser user = getItem(position);

			MLog.i(TAG, "getView:" + position + "," + user);
			if (user != null) {
				// The last argument is true only when the presence string is exactly "online"; a
				// null or any other status passes false.
				holder.photoIcon.setImageUrl(mActivity, user.getPhoto(),
						R.mipmap.default_icon_user,
						"online".equals(user.getPresence()));
				holder.titleView.setText(user.getRname());
				final long sessionId = TalkUtil.getSessionId(user.getuId(),
						PocSessionType.one2one);
				// The session id comes from the friend's uId and the one2one type. With no
				// connected session the row shows the username; with one it shows the session's
				// talk text and the PTT icon instead.
				if (!TalkUtil.isConnected(sessionId)) {
					holder.sessionInfo.setVisibility(View.GONE);
					holder.pttIcon.setVisibility(View.GONE);
					holder.summaryView.setVisibility(View.VISIBLE);
					holder.summaryView.setText(user.getUname());
				} else {
					holder.summaryView.setVisibility(View.GONE);
					holder.sessionInfo.setVisibility(View.VISIBLE);
					holder.sessionInfo.setText(TalkUtil.getSessionTalkText(user.getuId(),PocSessionType.one2one));

					holder.pttIcon.setVisibility(View.VISIBLE);
					// The icon is drawn selected only when this row's session id equals
					// TalkEnvironment's current primary session id.
					holder.pttIcon
							.setImageResource(sessionId == TalkEnvironment
									.getInstance().getPrimarySessionId() ? R.mipmap.ptt_selected
									: R.mipmap.ptt_unselected);
				}
				// Both text views are highlighted with the fragment's current searchString, so
				// matches stay marked while a search is active.
				AppUtil.highlightText(holder.titleView, AppUtil.themeColor,
						searchString);
				AppUtil.highlightText(holder.summaryView, AppUtil.themeColor,
						searchString);

				holder.photoIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MLog.i(TAG, "setOnClickListener:"
								+ System.identityHashCode(user));
						Navigator.startUserDetail(mActivity, user.getuId());
					}
				});

				// Only the tapped icon is switched to selected here; the icon of the previously
				// primary row keeps its old image until that row is drawn again.
				holder.pttIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TalkEnvironment.getInstance().setPrimarySessionId(
								sessionId);
						((ImageView) v)
								.setImageResource(R.mipmap.ptt_selected);
					}
				});
			}

			return view;
		}
	}

	private FriendAdapter mAdapter;
	private ListView friendList;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Shared by the adapter, both observers and the search filter; every change to it is followed
	 * by posting message 2 to myHandler.
	 */
	private List<SGUser> friends = new ArrayList<SGUser>();

	private View mChildView;

	/**
	 * Every callback does nothing but log an error while the fragment is not added.
	 */
	private IMqttObserver mqttObserver = new IMqttObserver() {
		@Override
		public void onFriendNew(final SGUser user) {
			if (FriendListFragment.this.isAdded()) {
				MLog.i(TAG, "onFriendNew:"
						+ System.identityHashCode(user));
				// The duplicate check relies on SGUser's equals, so a friend already in the list
				// is not saved, subscribed or announced a second time.
				if(!friends.contains(user)){
					api.saveFriendToDB(user);
					friends.add(user);
					// 获取这个联系人的在线状态
					api.getUserPresenceFromServer(user.getuId());
					SubscribeManager.getInstance().subscribeUser(user);

					// Message 1 carries the localised tip text as its obj.
					myHandler.sendMessage(myHandler.obtainMessage(
							1,
							mActivity.getString(R.string.tip_friend_added,
									user.getRname())));
				}
			} else {
				MLog.e(TAG, "not added");
			}
		}

		@Override
		public void onFriendRemove(SGUser user) {
			if (FriendListFragment.this.isAdded()) {
				// Unlike onFriendDelete, this path also removes the friend from the local database
				// before dropping it from the list.
				if(friends.contains(user)){
					api.deleteFriendFromDB(user);
					TalkUtil.hangUpSession(user.getuId(),
							PocSessionType.one2one);
					SubscribeManager.getInstance().unsubscribeUserBroadcast(
							user.getuId());
					friends.remove(user);

					myHandler.sendMessage(myHandler.obtainMessage(
							1,
							mActivity.getString(R.string.tip_friend_removed,
									user.getRname())));
				}
			} else {
				MLog.e(TAG, "not added");
			}
		}

		@Override
		public void onUserPresenceChange(String from, String status) {
			if (FriendListFragment.this.isAdded()) {
				// The user is looked up through api rather than in friends, and a user that api
				// does not know is ignored.
				SGUser user = api.getUserById(from);
				// Sends a redraw only when the presence actually changes. A presence of null on a
				// known user counts as different from any set status.
				if (user != null && !TextUtils.equals(user.getPresence(), status)) {
					user.setPresence(status);
					myHandler.sendMessage(myHandler
							.obtainMessage(2));
				}
			} else {
				MLog.e(TAG, "not added");
			}
		}

		@Override
		public void onFriendInfoModified(SGUser friend) {
			if (FriendListFragment.this.isAdded()) {
				// The list itself is left unchanged; only message 2 is posted.
				myHandler.sendEmptyMessage(2);
			} else {
				MLog.e(TAG, "not added");
			}
		}
	};

	private IUserObserver userObserver = new IUserObserver() {
		@Override
		public void onFriendPrefenceGet(SGUser friend) {
			MLog.i(TAG,"onFriendPrefenceGet:" + System.identityHashCode(friend));
			if (FriendListFragment.this.isAdded()) {
				//删除旧的
				friends.remove(friend);
				//加入新的
				friends.add(friend);
				myHandler.sendEmptyMessage(2);
			} else {
				MLog.e(TAG, "not added");
			}
		}

		@Override
		public void onFriendsUpdateEvent(int result, Collection<SGUser> friends, String msg) {
			MLog.i(TAG,"onFriendsUpdateEvent:result=" + result + ",friends="
					+ friends + ",msg=" + msg);
			if (FriendListFragment.this.isAdded()) {
				mActivity.hideProgressDialog(R.string.wait_str_update_friends);
				// Result 0 replaces the whole list and re-syncs subscriptions, 1 shows the network
				// toast and 2 shows the server's msg. Any other value only hides the progress
				// dialog.
				switch (result) {
				case 0:
					FriendListFragment.this.friends.clear();
					FriendListFragment.this.friends.addAll(friends);
					myHandler.sendEmptyMessage(2);
					SubscribeManager.getInstance().subscribeUserDiff(
							friends);
					break;
				case 1:
					showToast(getString(R.string.toast_network_unreachable));
					break;
				case 2:
					showToast(msg);
					break;
				}
			} else {
				MLog.e(TAG, "not added");
			}
		}

		@Override
		public void onFriendDelete(int result, SGUser friend, String msg) {
			MLog.i(TAG,"onFriendDelete:result=" + result + ",msg=" + msg);
			if (FriendListFragment.this.isAdded()) {
				switch (result) {
				case 0:
					MLog.i(TAG,"onFriendDelete:result=" + result + ",msg=" + msg + ","
							+ System.identityHashCode(friend));
					TalkUtil.hangUpSession(friend.getuId(),
							PocSessionType.one2one);
					FriendListFragment.this.friends.remove(friend);
					myHandler.sendEmptyMessage(2);
					// 删除联系人以后把广播订阅删掉
					SubscribeManager.getInstance().unsubscribeUserBroadcast(
							friend.getuId());
					break;
				case 1:
					showToast(getString(R.string.toast_network_unreachable));
					break;
				case 2:
					showToast(msg);
					break;
				}
			} else {
				MLog.e(TAG, "not added");
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MLog.i(TAG, "onCreateView");
		mChildView = inflater.inflate(R.layout.fragmen_group_list, container,
				false);
		mDefaultPage = mChildView;

		// A null result means the cached list is not replaced; the server request for that case is
		// sent only after the observers are registered, so its reply reaches userObserver.
		Collection<SGUser> rcvd = api.getAllFriends();
		if (rcvd != null) {
			friends.clear();
			friends.addAll(rcvd);
			SubscribeManager.getInstance().subscribeUserDiff(rcvd);
		}

		setupView();
		api.registerObserver(userObserver);
		api.registerObserver(mqttObserver);
		if (rcvd == null) {
			updateFriends();
		}
		return mChildView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		api.unregisterObserver(userObserver);
		api.unregisterObserver(mqttObserver);
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		mActivity = (MainActivity) context;
		api = TalkEnvironment.getInstance().getApi();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void setupView() {
		pullToRefreshListView = (PullToRefreshListView) mChildView
				.findViewById(R.id.group_list);

		friendList = pullToRefreshListView.getListView();

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						updateFriends();
						// 500ms 后结束下拉刷新状态
						new Handler().postDelayed(new Runnable() {
							public void run() {
								pullToRefreshListView.onRefreshComplete();
							}
						}, 500);

						pullToRefreshListView
								.setLastUpdatedLabel(TimeUtils
										.getCurrentTimeString());
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});
		// Posted before the adapter exists; notifyDataSetChanged therefore checks mAdapter for
		// null.
		myHandler.sendEmptyMessage(2);

		mAdapter = new FriendAdapter();
		friendList.setAdapter(mAdapter);

		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
					long position) {
				// Starts the talk screen with type 2 and a single-member list holding this
				// friend's uId.
				final SGUser user = mAdapter.getItem(index);
				if (user != null) {
					ArrayList<String> members = new ArrayList<String>();
					members.add(user.getuId());
					Navigator.startTalkActivity(mActivity,
							2, members);
				}
			}
		});
	}

	/**
	 * The progress dialog shown here is hidden in onFriendsUpdateEvent, whatever the result code.
	 */
	private void updateFriends() {
		mActivity.showProgressDialog(R.string.wait_str_update_friends);
		api.updateFriendsFromServer();
	}

	@Override
	public void refreshed() {
		updateFriends();
	}

	/**
	 * Sorts friends in place with the SGUser comparator before redrawing. With an empty list it
	 * disables pull-to-refresh and passes page state 1 to updatePageState; otherwise it passes 0.
	 */
	@Override
	protected void notifyDataSetChanged() {
		Collections.sort(friends,
				ComparatorFactory.forType(SGUser.class));
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		if(pullToRefreshListView != null){
			pullToRefreshListView.setPullRefreshEnabled(friends.size() > 0);
		}
		updatePageState(friends.size() > 0 ? 0 : 1);
	}

	@Override
	public void notifySessionInfo(long sessionId, PocSessionType type) {
		// A null type counts as a match, so any session change without a type also triggers a
		// redraw.
		if (type == null || PocSessionType.one2one == type) {
			if(myHandler !=null){
				myHandler.sendEmptyMessage(2);
			}
		}
	}
	
	@Override
	protected void searchStringChange(){
		// The filter always starts from api's full collection, not from the current list, so
		// clearing the search restores every friend api holds.
		Collection<SGUser> allFriends = api.getAllFriends();
		if(!TextUtils.isEmpty(searchString)){
			List<SGUser> filtered = new ArrayList<SGUser>();
			if(allFriends != null){
				for(SGUser friend: allFriends){
					// Matching is a case-sensitive substring test on the real name or username.
					// For example, "li" matches a real name "Ali" but not "LI".
					if(friend.getRname().contains(searchString) 
							|| friend.getUname().contains(searchString)){
						filtered.add(friend);
					}
				}
			}
			// A non-empty search with a null collection from api leaves the list empty.
			friends.clear();
			friends.addAll(filtered);
		}else{
			friends.clear();
			if(allFriends != null){
				friends.addAll(allFriends);
			}
		}
		myHandler.sendEmptyMessage(2);
	}
}
