/*
 * Lists server broadcasts and opens the detail screen for a tapped entry. onCreate first shows the
 * broadcasts already cached by the API, sorted. It then registers two observers and asks the
 * server for a fresh list. A successful fetch result replaces the list contents and posts
 * MSG_UPDATE_UI to mHandler, whose notifyDataSetChanged refreshes the adapter, sorts the list and
 * toggles the no-data placeholder. A new broadcast pushed over MQTT, or a tap on the title-bar
 * refresh button, triggers the same server request again. Both observers are removed in onDestroy.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.sort.ComparatorFactory;
import com.android.shuguotalk.view.SessionViewHolder;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.broadcast.IBroadcastObserver;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 服务端服务公告列表
 *
 */
public class ServerBroadCastListActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "BroadCastListActivity";
	/**
	 * The only message mHandler acts on; any other what value is ignored.
	 */
	private static final int MSG_UPDATE_UI = 1;
	/**
	 * Shared backing list: the adapter reads it directly, and the observer and onCreate are the
	 * only places that fill it.
	 */
	private List<BroadcastItem> broadcasts = new ArrayList<BroadcastItem>();
	private BroadcastAdapter mAdapter;
	private ListView broadcastList;
	private PullToRefreshListView pullToRefreshListView;
	private API api;

	private ImageView titleOneBtn;


	/**
	 * Result 0 replaces the list, 1 shows a network-unreachable toast, and 2 shows the server's
	 * message; any other code is logged only.
	 */
	private IBroadcastObserver broadcastObserver = new IBroadcastObserver() {
		@Override
		public void onBroadcastGetEvent(int result, Collection<BroadcastItem> broadcastItems, String mess)
		{
			MLog.i(TAG, "onBroadcastGetEvent:result="+result+",broadcasts="+broadcastItems+",msg="+mess);
			switch (result)
			{
			//获取成功
			case 0:
				// The list is cleared before adding, so a fetch replaces the old entries rather
				// than adding duplicates to them.
				broadcasts.clear();
				broadcasts.addAll(broadcastItems);
				if (mHandler != null) {
					// The UI refresh is posted to mHandler, which was created with the main
					// thread's looper when the activity was constructed, so the adapter is
					// notified on that thread.
					mHandler.sendEmptyMessage(MSG_UPDATE_UI);
				}
				break;

				//网络无法连接
			case 1:
				showToast(getString(R.string.toast_network_unreachable));
				break;

				//操作失败
			case 2:
				showToast(mess);
				break;
			}
		}
	};

	IMqttObserver mqttObserver = new IMqttObserver()
	{
		@Override
		protected void onBroadcastNew(BroadcastItem broadcast) {		//有新的服务公告
			super.onBroadcastNew(broadcast);
			MLog.d(TAG, "onBroadcastNew:" + broadcast);
			// A push is not inserted directly; the whole list is re-fetched and arrives through
			// broadcastObserver.
			updateBroadcasts();		//更新到最新的广播公告列表
		}
	};

	private void notifyDataSetChanged() {

		MLog.i(TAG, "notifyDataSetChanged:");

		if (null != mAdapter) {
			MLog.i(TAG, "notifyDataSetChanged: mAdapter");
			mAdapter.notifyDataSetChanged();
		}

		// A non-empty list hides the placeholder and is re-sorted; an empty one, such as after a
		// fetch returning zero items, shows it.
		if (broadcasts.size() >= 1) {
			MLog.i(TAG, "notifyDataSetChanged: refresh");
			hideNoDate();
			Collections.sort(broadcasts, ComparatorFactory.forType(BroadcastItem.class));
		} else {
			MLog.i(TAG, "notifyDataSetChanged: no data");
			showNoDate();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_UI:
				notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Reads broadcasts live, and the item id is simply the row position.
	 */
	class BroadcastAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return broadcasts.size();
		}

		@Override
		public BroadcastItem getItem(int position) {
			return broadcasts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MLog.i(TAG, "BroadcastAdapter: getView!");
			SessionViewHolder holder;
			if (convertView != null) {
				// A recycled row keeps its SessionViewHolder in the view tag, so no lookup by view
				// id is repeated.
				holder = (SessionViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(ServerBroadCastListActivity.this).inflate(R.layout.list_item_broadcast, null);
				holder = new SessionViewHolder(convertView);
				convertView.setTag(holder);

				// The summary is cleared only on a newly inflated row.
				holder.summaryView.setText("");
			}

			BroadcastItem bro = getItem(position);
			MLog.i(TAG, "getView:"+ position +"," + bro);
			// For a null item the row keeps its previous texts. For example, a recycled row that
			// last showed position 3 would still show item 3's title at position 7.
			if (bro != null) {
				holder.titleView.setText(bro.getmTitle());
				holder.summaryView.setText(bro.getmCreatTime());
			}
			return convertView;
		}
	}

	private void setupView() {
		MLog.i(TAG, "setupView");

		// The refresh button is built in code and placed on the title bar's right side, with the
		// same margin on all four sides.
		titleOneBtn = new ImageView(this);
		titleOneBtn.setImageResource(R.drawable.show_refresh_btn);
		titleOneBtn.setOnClickListener(this);
		LinearLayout.LayoutParams titleLParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int titleLeftPadding = (int) getResources().getDimension(R.dimen.common_padding_4px);
		titleLParams.setMargins(titleLeftPadding, titleLeftPadding, titleLeftPadding, titleLeftPadding);
		addRightSideView(titleOneBtn, titleLParams);

		broadcastList = (ListView)findViewById(R.id.broadcast_list);
		mAdapter = new BroadcastAdapter();
		broadcastList.setAdapter(mAdapter);

		broadcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BroadcastItem bro = mAdapter.getItem(position);
				if (bro != null)
				{
					MLog.i(TAG, "broadcastList.setOnItemClickListener: bro = "+bro);
					Navigator.startBroadcastDetail(ServerBroadCastListActivity.this, bro);
				}
			}
		});
	}

	/**
	 * Only sends the request. The list changes when broadcastObserver later receives an event.
	 */
	private void updateBroadcasts() {
		String uid = api.getCurrentUid();
		MLog.i(TAG, "updateBroadcasts: Uid = "+uid);
		api.getBroadcastFromServer(uid);
	}

	@Override
	public void onClick(View v) {
		MLog.i(TAG, "onClick: view.id = " + v.getId());

		if (titleOneBtn == v) {
			updateBroadcasts();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MLog.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.broadcast_layout);
		setTitleStr(getString(R.string.str_setting_broadcast));

		api = TalkEnvironment.getInstance().getApi();
		// Cached broadcasts are shown straight away, so the screen is not empty while the server
		// request runs.
		Collection<BroadcastItem> broadcastsCur =  api.getBroadcasts();
		if (broadcastsCur != null)
		{
			broadcasts.addAll(broadcastsCur);
			Collections.sort(broadcasts, ComparatorFactory.forType(BroadcastItem.class));
		}

		// setupView must run before any update is posted, so that mAdapter exists when
		// notifyDataSetChanged runs.
		setupView();
		// Observers are registered before updateBroadcasts, so a reply to that request is not
		// missed.
		api.registerObserver(broadcastObserver);
		api.registerObserver(mqttObserver);
		updateBroadcasts();
	}

	@Override
	protected void onDestroy() {
		MLog.i(TAG, "onDestroy");
		super.onDestroy();
		// Unregistering stops callbacks from posting updates or toasts after the activity is
		// destroyed.
		api.unregisterObserver(broadcastObserver);
		api.unregisterObserver(mqttObserver);
	}

	/**
	 * Key events are passed to BaseActivity unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

}
