/*
 * Lists inspection tasks and opens a task's detail when it is tapped. initData takes the locally
 * stored list from the API. When offline it shows that list at once; otherwise it asks the server
 * for a fresh list and shows a progress dialog. The reply reaches xjObserver, which refills the
 * list and signals mHandler to redraw. MQTT pushes add new tasks at the top or remove deleted
 * ones, always through mHandler. updateUI creates the adapter the first time the list is
 * non-empty; from then on tasks is only cleared, added to or removed from, never reassigned.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.NetworkUtils;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.TaskAdapter;
import com.android.shuguotalk.view.refresh.PullToRefreshBase;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 巡检任务列表
 */

public class PollingTaskActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "PollingTaskActivity";
    /**
     * The only message mHandler handles; it triggers updateUI on the main thread.
     */
    private static final int MSG_UPDATE_UI = 1;

    private List<Task> tasks;
    private TaskAdapter mAdapter;

    private API api;

    private PullToRefreshListView pullToRefreshListView;
    private ListView taskListView;

    /**
     * API 服务观察者.
     */
    private IMqttObserver mqttObserver = new IMqttObserver() {
        @Override
        protected void onTaskNew(Task task) {
            super.onTaskNew(task);
            MLog.i(TAG, "onTaskNew, task=" + task);
            if (task != null) {
                final Task newTask = task;
                // Observer callbacks may come off the main thread, so the list and list views are
                // only touched through mHandler on the main thread.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tasks == null) {
                                // Covers the case where the stored list was null and no server
                                // reply has arrived yet.
                                tasks = new ArrayList<Task>();
                            }
                            // New tasks go to the top. For example, [T1, T2] with T3 pushed
                            // becomes [T3, T1, T2].
                            tasks.add(0, newTask);
                            updateUI();
                        }
                    });
                }
            }
        }

        @Override
        protected void onTaskDelete(Task task) {
            super.onTaskDelete(task);
            MLog.i(TAG, "onTaskDelete, task=" + task);
            if (task != null && mHandler != null) {
                final Task oldTask = task;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a task found by equals is removed. If none is found, nothing is
                        // redrawn.
                        if (tasks != null && tasks.size() > 0 && tasks.contains(oldTask)) {
                            tasks.remove(oldTask);
                            updateUI();
                        }
                    }
                });
            }
        }
    };

    /**
     * Created with no Looper argument, so it binds to the main thread on which Android creates the
     * activity.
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

    private XunJianObserver xjObserver = new XunJianObserver() {
        @Override
        public void onTaskGetEvent(int errorType, List<Task> taskList, String msg) {
            super.onTaskGetEvent(errorType, taskList, msg);

            MLog.i(TAG, "onTaskGetEvent,result=" + errorType + ",msg:" + msg + "," + taskList);
            // The dialog is hidden on every reply, whether it succeeded or failed.
            hideProgressDialog(R.string.wait_str_update_task_item);

            // 0 means success. 1 shows the network-unreachable string, and any other value shows
            // the server's msg. For example, errorType 2 with msg "x" toasts "x".
            if (errorType == 0) {
                if (tasks == null) {
                    tasks = new ArrayList<>();
                } else {
                    // The list is cleared in place so an adapter built on it keeps the same
                    // instance. taskList must be non-null, because addAll is called on it.
                    tasks.clear();
                }
                tasks.addAll(taskList);

                if (mHandler != null) {
                    // Redrawing goes through the handler because this callback may not run on the
                    // main thread.
                    mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                }

            } else {
                String errorString = getString(R.string.toast_network_unreachable);
                if (1 != errorType) {
                    errorString = msg;
                }
                Toast.makeText(PollingTaskActivity.this, errorString, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MLog.i(TAG, "onCreate()");
        api = TalkEnvironment.getInstance().getApi();
        // Both observers are registered before the views exist and are removed in onDestroy.
        api.registerObserver(xjObserver);
        api.registerObserver(mqttObserver);

        setViewContent(R.layout.activity_polling_tasks);
        setTitleStr(getString(R.string.tab_str_polling_task));

        initUI();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.unregisterObserver(xjObserver);
        api.unregisterObserver(mqttObserver);
    }

    private void initUI() {
        MLog.i(TAG, "initUI()");
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.task_list);
        taskListView = pullToRefreshListView.getListView();
        taskListView.setOnItemClickListener(this);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The server's answer comes back through xjObserver.onTaskGetEvent.
                api.updateTaskListFromServer();
                // The spinner is closed after 500 ms whether or not the server has replied yet.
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

    private void initData() {
        MLog.i(TAG, "initData()");
        // 读取本地数据
        tasks = api.getTaskList();

        // Offline, the stored list is drawn now. Online, drawing waits for the server reply.
        if (!NetworkUtils.isNetworkConnected(this)) {
            updateUI();
        } else {
            // 从服务器获取最新的任务列表
            api.updateTaskListFromServer();
            showProgressDialog(R.string.wait_str_update_task_item);
        }
    }

    private void updateUI() {
        if (tasks == null || tasks.size() == 0) {
            // Still notifies an existing adapter, so the list empties on screen after the last
            // task is deleted.
            notifyDataSetChanged();
            showNoDate();
        } else {
            hideNoDate();
            // The adapter is created only once, on the first non-empty list.
            if (mAdapter == null) {
                mAdapter = new TaskAdapter(tasks, PollingTaskActivity.this);
                taskListView.setAdapter(mAdapter);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 如果需要通知 adapter 更新，需要调用此方法。
     */
    protected void notifyDataSetChanged() {
        // Before any adapter exists this returns at once, so pull-to-refresh keeps its default
        // state.
        if (mAdapter == null) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        if (pullToRefreshListView != null) {
            // tasks is non-null here, because mAdapter exists only after a non-empty list was
            // bound and tasks is never reassigned afterwards. Pull-to-refresh is enabled only
            // while tasks are listed.
            pullToRefreshListView.setPullRefreshEnabled(tasks.size() > 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(this, PollingTaskDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // position is used as an index into tasks. PollingTaskDetailActivity reads "task_id" with
        // a default of 0.
        intent.putExtra("task_id", tasks.get(position).getTask_id());
        startActivity(intent);
    }
}
