/*
 * Shows inspection tasks as rows with the task title and a second line that combines the task
 * state and its formatted start time. Rows are recycled through a view holder kept in the row tag.
 */
package com.android.shuguotalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.Task;

import java.util.List;

/**
 * 巡检任务列表适配器
 */
public class TaskAdapter extends BaseAdapter {
	private List<Task> tasks;
	private Context context;
	private RouteManager manager;

	public TaskAdapter(List<Task> list, Context context) {
		this.tasks = list;
		this.context = context;
		manager = RouteManager.getInstance();
	}

	@Override
	public int getCount() {
		// A null task list gives zero rows; the other methods index it without a null check.
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class TaskViewHolder {
		TextView titleView;// 任务标题
		/**
		 * 任务进度：状态、任务开始时间
		 */
		TextView infoView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskViewHolder viewHolder;
		if (convertView != null) {
			// Reuses the holder attached when the row was first inflated, so both text views are
			// looked up once per row.
			viewHolder = (TaskViewHolder) convertView.getTag();
		} else {
			viewHolder = new TaskViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.polling_task_lv_item, null);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.task_title);
			viewHolder.infoView = (TextView) convertView.findViewById(R.id.task_info);
			convertView.setTag(viewHolder);
		}
		String task_title = tasks.get(position).getTask_title();
		String task_state = tasks.get(position).getTask_state();
		long task_start_time = tasks.get(position).getTask_start_time();
		
		viewHolder.titleView.setText(task_title);
		// State and time are joined by three spaces, so state "done" shows as "done", three
		// spaces, then the formatted date; a null state prints as "null".
		viewHolder.infoView.setText(task_state + "   " + TimeUtils.formatDate(task_start_time));
		
		return convertView;
	}

}
