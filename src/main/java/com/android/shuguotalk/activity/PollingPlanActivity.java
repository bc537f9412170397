/*
 * Lists the history rows of one plan, picked by the plan_id extra, with a checkbox that narrows
 * the list to rows whose time window contains the current moment. onCreate reads the extras,
 * registers an MQTT observer and builds the adapter. onResume and every checkbox change rebuild
 * the rows from RouteManager, and pushed records are added on the UI thread. planAlls holds every
 * row for the plan and planAllsNow is the list the adapter shows. Tapping a row opens the record
 * detail if the row has a record time, and otherwise the report screen once the plan window has
 * begun and not yet closed.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.PollingPlanDetailAdapter;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.History;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划列表点击条目后显示计划详情
 */
public class PollingPlanActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
														CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "PollingPlanActivity";
	
	private ListView mLvPlanData;//listview
	
	private PollingPlanDetailAdapter mPointAdapter;
	
	private API api;
	
	private List<History> planAlls=new ArrayList<History>();//全部数据
	private List<History> planAllsNow=new ArrayList<History>();// 现在时间存在的数据
	private List<History> records=new ArrayList<History>(); // 当前计划选中的历史记录
	
	private CheckBox mCbPlans;
	
	private String planName;
	/**
	 * Defaults to 0 when the intent carries no plan_id extra.
	 */
	private long planId;
	private RouteManager PollingsManager;
	
	
	/**
	 * Sets api, so it must run before initView registers the observer; planName feeds the title.
	 */
	private void getData() {
		PollingsManager=RouteManager.getInstance();
		api = TalkEnvironment.getInstance().getApi();
		
		Intent intent=getIntent();
		planId=intent.getLongExtra("plan_id",0);
		planName=intent.getStringExtra("plan_name");
		planAlls=PollingsManager.getHistory(planId);
		
		MLog.i(TAG, "getData: planAlls"+planAlls+"planId=="+planId);
	}
	
	/**
	 * Rebuilds both lists from RouteManager, so repeated calls never stack old rows.
	 */
	private void initData() {
		//当数据被修改之前首先清空集合中的数据
		planAlls.clear();
		planAllsNow.clear();
		List<History>  data=PollingsManager.getHistory(planId);
		MLog.i(TAG, "initData: data==="+data );
		if (data != null && data.size() != 0) {
			planAlls.addAll(data);
		}
		if (planAlls!=null && planAlls.size()>0) {
			for (int i = 0; i < planAlls.size(); i++) {
				boolean isToday = (planAlls.get(i).getHistory_startTime() >= System.currentTimeMillis());
				boolean isTodayEnd = (planAlls.get(i).getHistory_endTime() <= System.currentTimeMillis());
				// A row counts as current only when start < now < end, all strict: with a window
				// of 9:00 to 10:00, a row is kept at 9:30 and dropped at exactly 10:00.
				if (!(isToday || isTodayEnd)) {
					planAllsNow.add(planAlls.get(i));
				}
			} 
		} 
		// The filtered list is built in any case, and here it is thrown away and replaced with
		// every row.
		if(!mCbPlans.isChecked()) { 
			//当复选框没有被选中时，加载planAll中的所有数据
			planAllsNow.clear();//首先将planAllsNow中的数据清空
			planAllsNow.addAll(planAlls);
			mPointAdapter.setHistories(planAllsNow);
		} else {
			mPointAdapter.setHistories(planAllsNow);
		}
		MLog.i(TAG, "initData:plan_name== " + planName);

		mPointAdapter.notifyDataSetChanged();//刷新数据
		
	}

	private void initEvent(){
		mLvPlanData.setOnItemClickListener(this);//给listview设置监听
		mCbPlans.setOnCheckedChangeListener(this);
	}

	private IMqttObserver observer = new IMqttObserver() {

		@Override
		protected void onPlanRecordNew(final List<History> records) {
			super.onPlanRecordNew(records);
			MLog.i(TAG, "onPlanRecordNew: records"+records);
			// Pushes arrive on the MQTT thread; the list is changed on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(planAlls!=null){
						for(int i=0;i<records.size();i++) {
							// Records for other plans are skipped, and a record already present is
							// appended again because no duplicate check is made.
							if(planId==records.get(i).getPlan_id()) {
								planAlls.add(records.get(i));
								long now = System.currentTimeMillis();
								// Uses the same strict window test as initData, and with the box
								// unchecked every record for the plan is shown.
								if (!mCbPlans.isChecked() || (records.get(i).getHistory_startTime() < now && records.get(i).getHistory_endTime() > now)) {
									planAllsNow.add(records.get(i));
								}
							}
						}
						// The adapter stays on planAllsNow, with new rows added under the same checkbox filter.
						mPointAdapter.setHistories(planAllsNow);
						mPointAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	private void initView(){
		getData();
		api.registerObserver(observer);
		setTitleStr(planName);
		this.mLvPlanData=(ListView) findViewById(R.id.plan_lv);
		this.mCbPlans = (CheckBox) this.findViewById(R.id.plan_now);
		// The adapter keeps this same planAllsNow instance, which is still empty here; onResume
		// fills it.
		mPointAdapter = new PollingPlanDetailAdapter(planAllsNow, this);
		mLvPlanData.setAdapter(mPointAdapter);
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle rebuilds from RouteManager instead of filtering the rows already shown.
        initData();
    }

	@Override
	public void onClick(View v) {
		finish();
		onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.activity_polling_plan);
		
		initView();
		initEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops pushes from reaching this activity after it is gone.
		api.unregisterObserver(observer);
		mPointAdapter=null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent=new Intent();
		// A non-zero history_time means the point was recorded, so the detail screen opens; 0
		// leads to the report screen.
		if(planAllsNow.get(position).getHistory_time()!=0){
			intent.setClass(this, PollingRecordDetailActivity.class);
		} else {
			intent.setClass(this, PollingReportActivity.class);//发现无巡检中跳转到本页面
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from", "plan");
		intent.putExtra("history_nfc_id", planAllsNow.get(position).getNfcId());
		intent.putExtra("history_time", planAllsNow.get(position).getHistory_time());
		intent.putExtra("history_id", planAllsNow.get(position).getHistory_id());
		//点击模拟无巡检时的执行条件
		if (planAllsNow.get(position).getHistory_time() == 0) {
			// 计划尚未开始
			boolean isToday = !(planAllsNow.get(position).getHistory_startTime() <= System.currentTimeMillis());
			// 计划已经结束
			boolean isTodayEnd = !(planAllsNow.get(position).getHistory_endTime() >= System.currentTimeMillis());
			MLog.i(TAG, "onItemClick: start==="+TimeUtils.formatDate(planAlls.get(position).getHistory_startTime()) 
			+ "finish===" + TimeUtils.formatDate(planAlls.get(position).getHistory_endTime()) 
			+ "now===" + TimeUtils.formatDate(System.currentTimeMillis()));
			MLog.i(TAG, "onItemClick: isToday====" + isToday + "isTodayEnd===" + isTodayEnd);
			// A start after now (for example a 14:00 start at 13:00) shows the "not started" toast
			// and opens nothing.
			if (isToday) {
				Toast.makeText(this, R.string.str_record_down, Toast.LENGTH_SHORT).show();
				return;
			}
			// An end before now shows the "ended" toast, again without opening anything.
			if (isTodayEnd) {
				Toast.makeText(this, R.string.str_record_up, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// An unrecorded row gets here only when start <= now <= end, which includes both ends,
		// unlike the strict filter in initData.
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		// This also runs right after onCreate, so the list is first filled here, once initView has
		// made mCbPlans and mPointAdapter.
		super.onResume();
		//重新加载数据并刷新数据
		initData();
	}
}
