/*
 * Shows the feedback entries for one task. It displays the locally held list right away and, when
 * a network connection exists, asks the server for a fresh list. The answer arrives through
 * xjObserver, refills feedbacks and posts MSG_UPDATE_UI, so updateUI redraws on the main thread.
 * Pulling the list down asks for another refresh.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.NetworkUtils;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.FeedbackAdapter;
import com.android.shuguotalk.view.refresh.PullToRefreshBase;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.util.ArrayList;
import java.util.List;

public class PollingFeedbackListActivity extends BaseActivity {
    private static final String TAG = "PollingFeedbackList";
    private static final int MSG_UPDATE_UI = 1;
    private API api;
    private List<Task_Feedback> feedbacks;
    private long taskId;
    private ListView feedbackListView;
    private FeedbackAdapter mAdapter;
    private PullToRefreshListView pullToRefreshListView;

    private XunJianObserver xjObserver = new XunJianObserver() {
        @Override
        public void onTaskFeedbackGetEvent(int result, List<Task_Feedback> tfs, String errorMessage) {
            // Result 0 is success; 1 shows the network message and any other non-zero result shows
            // errorMessage.
            super.onTaskFeedbackGetEvent(result, tfs, errorMessage);
            MLog.i(TAG, "onTaskFeedbackGetEvent,result=" + result + ",msg:" + errorMessage + "," + tfs);
            hideProgressDialog(R.string.wait_str_update_task_feedback_item);
            if (result != 0) {
                Toast.makeText(PollingFeedbackListActivity.this,
                        1 == result ? getString(R.string.toast_network_unreachable) : errorMessage,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The list is created when none exists yet; otherwise it is cleared and refilled
                // in place.
                if (feedbacks == null) {
                    feedbacks = new ArrayList<Task_Feedback>();
                } else {
                    feedbacks.clear();
                }
                feedbacks.addAll(tfs);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                }
            }
        }
    };
    /**
     * Created on the main thread, so updateUI runs there even when the observer is called from
     * another thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    updateUI();
                    break;
            }
        }
    };

    private void initData() {
        // Uses task 0 when the intent carries no task id.
        taskId = getIntent().getLongExtra("task_id", 0);
        MLog.i(TAG, "getData: taskId=" + taskId);
        feedbacks = api.getTaskFeedbackForTask(taskId);
        // Offline, only the local list is shown. Online, the view is drawn once the server's
        // answer arrives, and the progress dialog shown here is hidden by xjObserver.
        if (!NetworkUtils.isNetworkConnected(this)) {
          updateUI();
        } else {
            api.updateTaskFeedbackForTask(taskId);
            showProgressDialog(R.string.wait_str_update_task_feedback_item);
        }
    }

    private void updateUI() {
        MLog.i(TAG, "updateUI, feedbacks = " + feedbacks);
        // The adapter is created once, on the first non-empty list. An empty list shows the
        // no-data view instead.
        if (feedbacks != null && feedbacks.size() > 0) {
            hideNoDate();
            if (mAdapter == null) {
                mAdapter = new FeedbackAdapter(feedbacks, this);
                feedbackListView.setAdapter(mAdapter);
            }
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
            showNoDate();
        }
    }

    private void initUI() {
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.feedback_list);
        feedbackListView = pullToRefreshListView.getListView();
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                api.updateTaskFeedbackForTask(taskId);
                // The refresh indicator closes after a fixed 500 ms, whether or not the server has
                // answered; the data itself arrives later through xjObserver.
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
    }

    /**
     * Does nothing before the adapter exists. Once it does, feedbacks is never null, because the
     * observer only clears and refills it.
     */
    protected void notifyDataSetChanged() {
        if (mAdapter == null)
            return;

        mAdapter.notifyDataSetChanged();

        if (pullToRefreshListView != null)
            pullToRefreshListView.setPullRefreshEnabled(feedbacks.size() > 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = TalkEnvironment.getInstance().getApi();
        // Registered before initData so the answer to its update request is not missed.
        api.registerObserver(xjObserver);
        setViewContent(R.layout.activity_polling_feedbacks);
        setTitleStr(getString(R.string.tab_str_polling_task_feedback_info));
        // initUI must run before initData, because updateUI may be called there and needs
        // feedbackListView.
        initUI();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops list updates from reaching this closed screen.
        api.unregisterObserver(xjObserver);
    }
}
