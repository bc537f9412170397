/*
 * Lists Plan entries and styles each row by whether RouteManager holds any History for that plan
 * id. Plans with none are drawn in grey; plans with history get white labels and the title color
 * for the values. The start time shown is the plan begin date plus the work begin time multiplied
 * by 1000. Plans are supplied through setPlans after construction.
 */
package com.android.shuguotalk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;

import java.util.List;

public class PollingPlanAdapter extends BaseAdapter {

	private List<Plan> plans;
	private Context context;
	/**
	 * The color is resolved once in the constructor, so each bind reuses the int instead of
	 * querying the resources again.
	 */
	private final int titleColor;

	public PollingPlanAdapter(Context context) {
		super();
		this.context = context;  
		titleColor = context.getResources().getColor(R.color.title_color);
	}

	/**
	 * Only the reference is swapped; the list view redraws after notifyDataSetChanged. getCount
	 * reports zero while no list is set.
	 */
	public void setPlans(List<Plan> plans) {
		this.plans = plans;
	}

	@Override
	public int getCount() {
		return plans == null ? 0 : plans.size();
	}

	@Override
	public Object getItem(int position) {
		return plans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PollingPlanHolder planHolder;
		if (convertView != null) {
			planHolder = (PollingPlanHolder) convertView.getTag();
		} else {
			planHolder = new PollingPlanHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.polling_plan_lv_item, null);
			planHolder.planNameText = (TextView) convertView.findViewById(R.id.plan_name);
			planHolder.planNameLabel = (TextView) convertView.findViewById(R.id.plan_name_lable);
			planHolder.planIdText = (TextView) convertView.findViewById(R.id.plan_id);
			planHolder.startTimeText = (TextView) convertView.findViewById(R.id.plan_starttime);
			planHolder.startTimeLabel=(TextView)convertView.findViewById(R.id.plan_starttime_lable);
			convertView.setTag(planHolder);
		}

		// The history lookup runs on every bind, once for each row being drawn.
		List<History> planAs=RouteManager.getInstance().getHistory(plans.get(position).getPlan_id());
			// Null and empty results are treated alike, as no history. Both branches set every
			// color, so a recycled row never keeps the styling of the plan it showed before.
			if(planAs==null || planAs.size() < 1){
			    MLog.i("PollingPlanAdapter", "getView1: planAs=="+planAs+"name==="+plans.get(position).getPlan_name());
				planHolder.planNameLabel.setTextColor(Color.rgb(101, 101, 101));
				planHolder.startTimeLabel.setTextColor(Color.rgb(101, 101, 101));
				planHolder.planNameText.setTextColor(Color.rgb(101, 101, 101));
				planHolder.startTimeText.setTextColor(Color.rgb(101, 101, 101));
				planHolder.planNameText.setText(plans.get(position).getPlan_name());
				planHolder.planIdText.setVisibility(View.GONE);
				planHolder.planIdText.setText(plans.get(position).getPlan_id() + "");
				// The multiplication by 1000L is done in long arithmetic, so the product is not
				// limited to int range. For example, a begin date D and a work begin time of 30
				// give D + 30000.
				long tf =	plans.get(position).getPlan_begin_date()+plans.get(position).getPlan_work_begin_time()*1000L;
				planHolder.startTimeText.setText(TimeUtils.formatDate(tf));
			}else{
				MLog.i("PollingPlanAdapter", "getView2: planAs=="+planAs.size()+"name==="+plans.get(position).getPlan_name());
				planHolder.planNameLabel.setTextColor(Color.WHITE);
				planHolder.startTimeLabel.setTextColor(Color.WHITE);
				planHolder.planNameText.setTextColor(titleColor);
				planHolder.startTimeText.setTextColor(titleColor);
				planHolder.planNameText.setText(plans.get(position).getPlan_name());
				planHolder.planIdText.setVisibility(View.GONE);
				planHolder.planIdText.setText(plans.get(position).getPlan_id() + "");
				long tf =	plans.get(position).getPlan_begin_date()+plans.get(position).getPlan_work_begin_time()*1000L;
				planHolder.startTimeText.setText(TimeUtils.formatDate(tf));
			}
			return convertView;
	}

	class PollingPlanHolder {
		TextView planNameText;
		TextView planIdText;
		TextView startTimeText;
		TextView planNameLabel;
		TextView startTimeLabel;
	}

}
