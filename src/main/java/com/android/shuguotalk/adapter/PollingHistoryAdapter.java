/*
 * Shows a list of History records, one row each with the plan name, the plan id and the formatted
 * start time. The list given to the constructor is kept by reference and is not changed here.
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
import com.android.shuguotalk_lib.xunjian.History;

import java.util.List;

public class PollingHistoryAdapter extends BaseAdapter{
	private List<History> histories;
	private Context context;
	private RouteManager pollingManager;

	public PollingHistoryAdapter(List<History>  historyList,
			Context context) {
		super();
		this.histories = historyList;
		this.context = context;
		this.pollingManager = RouteManager.getInstance();
	}
	
	
	@Override
	public int getCount() {
		// A null list is reported as zero rows, so the list view asks for no items from it.
		return histories == null ? 0 : histories.size();
	}
	
	@Override
	public Object getItem(int position) {
		
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PollingHistoryHolder historyHolder;
		// A recycled row reuses the holder stored in its tag; only a freshly inflated row looks up
		// its three views.
		if(convertView != null) {
			historyHolder = (PollingHistoryHolder) convertView.getTag();
		} else {
			historyHolder = new PollingHistoryHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.polling_history_item, null);
			historyHolder.planNameText = (TextView) convertView.findViewById(R.id.plan_name_history);
			historyHolder.planIdText = (TextView) convertView.findViewById(R.id.plan_id);
			historyHolder.startTimeText = (TextView) convertView.findViewById(R.id.starttime_history);
			convertView.setTag(historyHolder); 
		}
		String name=histories.get(position).getPlan_name();
		historyHolder.planNameText.setText(name);
		
		// The id is turned into text by concatenation, because setText with a bare int would be
		// taken as a string resource id.
		historyHolder.planIdText.setText(histories.get(position).getPlan_id()+"");
		
		long startTime=histories.get(position).getHistory_startTime();
		historyHolder.startTimeText.setText(TimeUtils.formatDate(startTime));
		return convertView;
	}

	
	class PollingHistoryHolder {
		TextView planNameText;
		TextView planIdText;
		TextView startTimeText;
	}


}
