/*
 * Shows one list of videos for a task inside a VideoListActivity, in one of two modes picked by a
 * type argument. newInstance stores the type and task number as arguments, onAttach reads them
 * back, and onCreateView picks the adapter: NotCompleteAdapter for any type other than
 * TYPE_COMPLETE, otherwise VideoListAdapter with paging buttons. VideoListAdapter reports paging
 * state back through the UpdatePageInfo callbacks, which update the buttons, a status text and the
 * first tab's title. Pull gestures and the two buttons call the same adapter methods, and
 * onDestroyView unregisters the NotCompleteAdapter observer.
 */
package com.android.shuguotalk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.adapter.BaseFlagAdapter;
import com.android.shuguotalk.adapter.NotCompleteAdapter;
import com.android.shuguotalk.adapter.VideoListAdapter;
import com.android.shuguotalk.activity.VideoListActivity;
import com.android.shuguotalk.view.refresh.PullToRefreshBase;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.utils.TimeUtils;

public class VideoListFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "VideoListFragment";
	private static final String ARG_TYPE = "ARG_TYPE";
	private static final String ARG_TASKNO = "ARG_TASKNO";
	/**
	 * Only this value selects the paged adapter; TYPE_NOT_COMPLETE and any other non-empty value
	 * get NotCompleteAdapter.
	 */
	public static final String TYPE_COMPLETE = "TYPE_COMPLETE";
	public static final String TYPE_NOT_COMPLETE = "TYPE_NOT_COMPLETE";
	private String mTaskNo = null;
	private PullToRefreshListView videoList;
	private VideoListActivity activity;
	private BaseFlagAdapter mAdapter;
	private Button pre_page, next_page;
	private RelativeLayout page_options_lay;
	private TextView show_text;

	/**
	 * Build the fragment here, since onAttach reads both values from the arguments bundle set
	 * below.
	 */
	public static VideoListFragment newInstance(String fragmenttype,
			String taskNo) {
		VideoListFragment f = new VideoListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, fragmenttype);
		args.putString(ARG_TASKNO, taskNo);
		f.setArguments(args);
		return f;
	}

	/**
	 * Read in onAttach; an empty or missing value finishes the host activity.
	 */
	private String fragmentType;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a VideoListActivity, or this cast throws ClassCastException; the
		// reference is later used for inflation, the adapters and tab renaming.
		activity = (VideoListActivity) context;
		Bundle args = getArguments();
		fragmentType = args.getString(ARG_TYPE);
		mTaskNo = args.getString(ARG_TASKNO);
		if (TextUtils.isEmpty(fragmentType)) {
			getActivity().finish();
			return;
		}
	}

	@Override
	public void onClick(View arg0) {
		// pre_page makes the same adapter call as a pull-down, and next_page the same one as a
		// pull-up. A disabled button has its listener removed, so it never reaches here.
		if (pre_page == arg0) {
			if (null != mAdapter) {
				mAdapter.isMultiple();
			}
		} else if (next_page == arg0) {
			if (null != mAdapter) {
				mAdapter.isSelectable();
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mainView = LayoutInflater.from(activity).inflate(
				R.layout.fragment_video_list, null);
		page_options_lay = (RelativeLayout) mainView
				.findViewById(R.id.page_options_lay);
		videoList = (PullToRefreshListView) mainView
				.findViewById(R.id.show_list);
		videoList.setPullLoadEnabled(true);
		// The page options bar is hidden for both types, though the buttons inside it are still
		// wired in the complete branch.
		page_options_lay.setVisibility(View.GONE);
		if (!TYPE_COMPLETE.equals(fragmentType)) {
			mAdapter = new NotCompleteAdapter(activity, mTaskNo);
			page_options_lay.setVisibility(View.GONE);
		} else {

			UpdatePageInfo updatepageinfo = new UpdatePageInfo() {

				@Override
				public void updatePage(final String show_msg) {
					// Adapter callbacks may arrive off the main thread, so each hops to the UI
					// thread and is dropped once the activity is destroyed.
					if (activity != null && !activity.isDestroyed()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (show_text != null) {
									show_text.setText(show_msg);
								}
							}
						});
					}
				}

				@Override
				public void updateNextBtnState(final boolean is_enable) {
					if (activity != null && !activity.isDestroyed()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (next_page != null) {
									next_page
											.setTextColor(getResources()
													.getColor(
															is_enable ? R.color.main_text_color
																	: R.color.text_disable_color));
									// Clearing the listener is what disables the button; the
									// colour change is only visual.
									next_page
											.setOnClickListener(is_enable ? VideoListFragment.this
													: null);
								}
							}
						});
					}
				}

				@Override
				public void updatePreBtnState(final boolean is_enable) {
					if (activity != null && !activity.isDestroyed()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pre_page != null) {
									pre_page.setTextColor(getResources()
											.getColor(
													is_enable ? R.color.main_text_color
															: R.color.text_disable_color));
									pre_page.setOnClickListener(is_enable ? VideoListFragment.this
											: null);
								}
							}
						});
					}
				}

				@Override
				public void updateTotalCount(int show_msg) {
					String tab_name = getString(R.string.video_tab_complete);
					// Tab 0 gets the complete-tab title with the count appended, e.g. a count of
					// 12 gives "<title>(12)".
					activity.updateTabName(0, tab_name + "(" + show_msg + ")");
				}
			};
			mAdapter = new VideoListAdapter(activity, mTaskNo, updatepageinfo);
			pre_page = (Button) mainView.findViewById(R.id.pre_page);
			pre_page.setOnClickListener(this);
			next_page = (Button) mainView.findViewById(R.id.next_page);
			next_page.setOnClickListener(this);
			show_text = (TextView) mainView.findViewById(R.id.show_text);
		}

		videoList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The adapter's return value is taken as whether more data exists; with no
						// adapter it stays false.
						boolean hasMoreData = false;
						if (mAdapter != null) {
							hasMoreData = mAdapter.isMultiple();
						}
						// The refresh indicator closes 500 ms later, posted to the looper of the
						// thread calling this listener.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								videoList.onPullDownRefreshComplete();
							}
						}, 500);
						videoList.setLastUpdatedLabel(TimeUtils
								.getCurrentTimeString());

						// When no more data is reported, the header's release label shows the
						// no-more-data text.
						if (!hasMoreData) {
							videoList
									.getHeaderLoadingLayout()
									.setReleaseLabel(
											getString(R.string.str_pull_list_no_moredata));
						}

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						MLog.i(TAG, "onPullUpToRefresh ");
						boolean hasMoreData = false;
						if (mAdapter != null) {
							hasMoreData = mAdapter.isSelectable();
						}
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								videoList.onPullUpRefreshComplete();
							}
						}, 500);
						videoList.setLastUpdatedLabel(TimeUtils
								.getCurrentTimeString());

						// Same rule for the footer after a pull-up.
						if (!hasMoreData) {
							videoList
									.getFooterLoadingLayout()
									.setReleaseLabel(
											getString(R.string.str_pull_list_no_moredata));
						}
					}
				});

		videoList.getListView().setAdapter(mAdapter);

		return mainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the not-complete adapter holds an observer to release here; VideoListAdapter gets
		// no cleanup in this fragment.
		if (mAdapter instanceof NotCompleteAdapter) {
			((NotCompleteAdapter) mAdapter).unregisterObserver();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Callback from VideoListAdapter to this fragment: enable states for the next and previous
	 * buttons, a status text, and a total count for the tab title.
	 */
	public interface UpdatePageInfo {
		public void updateNextBtnState(boolean is_enable);

		public void updatePage(String show_msg);

		public void updatePreBtnState(boolean is_enable);

		public void updateTotalCount(int show_msg);
	}
}
