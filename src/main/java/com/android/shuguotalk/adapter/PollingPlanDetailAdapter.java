/*
 * Shows the History records of one plan, each row with the point name, two formatted times and a
 * checked or unchecked box. setHistories swaps in a new list without refreshing the view, and
 * getView reads whichever list is current.
 */
package com.android.shuguotalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.History;

import java.util.List;

public class PollingPlanDetailAdapter extends BaseAdapter{
	private List<History> histories;
	private Context context;
	private RouteManager pollingManager;
	private final int titleColor;
	public PollingPlanDetailAdapter(List<History> historyList,
			Context context) {
		super();
		this.histories = historyList;
		this.context = context;
		this.pollingManager = RouteManager.getInstance();
		titleColor = context.getResources().getColor(R.color.title_color);
	}
	
	/**
	 * Indexes the current list directly, so it needs a non-null list and a valid position.
	 */
	public History getHistory(int position) {
		return histories.get(position);
	}
	
	public void setHistories(List<History> histories) {
		this.histories = histories;
	}
	
	@Override
	public int getCount() {
		return histories == null ? 0 : histories.size();
	}
	
	@Override
	public Object getItem(int position) {
		
		return getHistory(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PollingPlanDetailHolder planHolder;
		if(convertView != null) {
			planHolder = (PollingPlanDetailHolder) convertView.getTag();
		} else {
			planHolder = new PollingPlanDetailHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.polling_plan_detail_lv_item, null);
			planHolder.pointNameText = (TextView) convertView.findViewById(R.id.point_name);
			planHolder.pointIdText = (TextView) convertView.findViewById(R.id.point_id);
			planHolder.pointStyleText = (TextView) convertView.findViewById(R.id.point_style);
			planHolder.checkImage=(ImageView) convertView.findViewById(R.id.point_check);
			convertView.setTag(planHolder);
		}
		// The view with id point_id receives the formatted start time, and the one with id
		// point_style receives the end time.
		planHolder.pointIdText.setText(TimeUtils.formatDate(histories.get(position).getHistory_startTime()));
		planHolder.pointStyleText.setText(TimeUtils.formatDate(histories.get(position).getHistory_endTime()));
		String pointName=histories.get(position).getPoint_name();
		planHolder.pointNameText.setText(pointName);
		//标识
		boolean label=histories.get(position).getHistory_time()!=0;
		if(!label){
			planHolder.checkImage.setImageResource(R.drawable.group_type_checkbox_unchecked);
		}else{
			planHolder.checkImage.setImageResource(R.drawable.group_type_checkbox_checked_muti);
		}
		return convertView;
	}

	
	class PollingPlanDetailHolder {
		TextView pointNameText;
		TextView pointIdText;
		TextView pointStyleText;
		ImageView checkImage;
	}
	
}
