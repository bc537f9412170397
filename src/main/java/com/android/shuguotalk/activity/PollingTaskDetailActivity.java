/*
 * Shows one inspection task's title, initiator, state, start and finish times and detail, looked
 * up through the API by the "task_id" extra. onCreate must bind the views in initUI before
 * getData, because getData fills them right away through updateUI. The feedback row and the
 * feedback button get their click listener only in updateUI, so when no task is found neither can
 * be tapped. onClick passes the same task id on to either the feedback list or the feedback form,
 * depending on which view was tapped.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.Task;

/**
 * 巡检任务详情页
 */

public class PollingTaskDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PollingTaskDetail";

    private API api;

    private TextView mTaskTitle; // 任务名称
    private TextView mTaskInitiator; // 任务发起人
    private TextView mTaskState; // 任务状态
    private TextView mTaskStartTime; // 任务的开始时间
    private TextView mTaskFinishTime; // 任务的完成时间
    private RelativeLayout layout_feedback; // 巡检任务的反馈栏目
    private TextView mTaskFeedback; // 反馈数量
    private TextView mTaskDetail; // 任务详情
    private Button mFeedbackBtn; // 添加任务反馈

    private long startTime;
    private long endTime;
    private long taskId;
    private long feedbackCount;
    private Task task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MLog.i(TAG, "onCreate");
        api = TalkEnvironment.getInstance().getApi();

        setViewContent(R.layout.activity_polling_task_detail);
        setTitleStr(getString(R.string.tab_str_polling_task_info));

        initUI();
        getData();
    }

    private void initUI() {
        mTaskTitle = (TextView) findViewById(R.id.task_title);
        mTaskInitiator = (TextView) findViewById(R.id.task_initiator);
        mTaskState = (TextView) findViewById(R.id.task_state);
        mTaskStartTime = (TextView) findViewById(R.id.task_start_time);
        mTaskFinishTime = (TextView) findViewById(R.id.task_finish_time);
        layout_feedback = (RelativeLayout) findViewById(R.id.rtl_task_feedback);
        mTaskDetail = (TextView) findViewById(R.id.task_detail);
        mFeedbackBtn = (Button) findViewById(R.id.btn_feedback);
    }

    private void getData() {
        MLog.i(TAG, "getData:");
        // Falls back to 0 when the extra is missing.
        taskId = getIntent().getLongExtra("task_id", 0);
        MLog.i(TAG, "getData: taskId=" + taskId);
        task = api.getTaskById(taskId);
        MLog.i(TAG, "getData: task=" + task);
        // With a null task the views keep the text from the layout.
        if (task != null) {
            updateUI();
        }
    }

    private void updateUI() {
        mTaskTitle.setText(task.getTask_title());
        mTaskInitiator.setText(task.getTask_initiator());
        mTaskState.setText(task.getTask_state());

        startTime = task.getTask_start_time();
        // A time of 0 is treated as unset, and the view keeps its layout text.
        if (startTime != 0) {
            mTaskStartTime.setText(TimeUtils.formatDate(startTime));
        }
        endTime = task.getTask_finish_time();
        if (endTime != 0) {
            mTaskFinishTime.setText(TimeUtils.formatDate(endTime));
        }

        layout_feedback.setOnClickListener(this);
        mTaskDetail.setText(task.getTask_detail());
        mFeedbackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The flag and task id are shared by both targets, so they are set before the target class
        // is chosen.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("task_id", taskId);

        // Only the feedback row and the button have this listener, so one of the two branches
        // always sets the class.
        if (v.getId() == R.id.rtl_task_feedback) {
            intent.setClass(this, PollingFeedbackListActivity.class);

        } else if (v.getId() == R.id.btn_feedback) {
            intent.setClass(this, PollingFeedbackActivity.class);
        }

        startActivity(intent);
    }
}
