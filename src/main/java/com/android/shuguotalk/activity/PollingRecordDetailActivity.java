/*
 * Shows one history record in detail. getData takes the NFC id and record time from the intent,
 * looks up the history, and loads its point only when the point id is non-zero. initView then
 * fills each field and leaves the layout's text in place for zero times and empty strings. When no
 * point is found it shows the NFC name instead of the point code, and it shows the inspection
 * results only when there is a point and a positive inspect id. getData runs before setViewContent
 * and touches no views, so initView must come after the layout is set.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.PointInspects;

import java.util.List;

/**
 * 历史记录
 * 计划列表 -------》 历史详情界面
 * 
 * 巡检记录----------》巡检详情  ByNFС
 */
public class PollingRecordDetailActivity extends BaseActivity {

	private static final String TAG="PollingRecordDetail";
	
	private String nfcId;
	private long historyId;
	private long historyTime;
	
	private API api;
	
	private TextView mTitlePointId;//巡检点id
	private TextView mPointId;
	
	private TextView mPointName;
	private TextView mPlanName;
	
	private TextView mStartTime;//开始时间
	private TextView mEndTime;//结束时间
	
	private TextView mRecordTime;//记录时间
	private TextView mRecordUser;//记录人
	
	private TextView mRecordUploadTime;//上传时间
	private TextView mRecordUploadResult;//上传结果
	
	private TextView check_info_record;//巡检项及其结果
	private LinearLayout layout_inspect_item;//显示巡检项
	
	private History history;
	private Plan plan;
	private Point point;
	
	private List<PointInspects> pointInspects;
	
	private RouteManager manager;
	
	private void getData() {
		MLog.i(TAG, "getData:" );
		
		Intent intent=getIntent();
		nfcId=intent.getStringExtra("history_nfc_id");
		// Defaults to 0 when the extra is missing.
		historyTime=intent.getLongExtra("history_time", 0);
		MLog.i(TAG, "getData: nfcId="+nfcId+", historyTime="+historyTime);
		
		api = TalkEnvironment.getInstance().getApi();
		// The pair of NFC id and record time picks the record; initView reads fields of the result
		// directly.
		history = api.getHistoryByNFCId(nfcId, historyTime);
		// A point id of 0 means no linked point, so point stays null and initView takes its
		// fallbacks.
		if (history != null && history.getPoint_id() != 0) {
			point = api.getPointById(history.getPoint_id());
			MLog.i(TAG, "getPointById: point=" + point);
		}
		MLog.i(TAG, "getHistoryById: history=" + history);
		
	}
	
	private void initView() {
		mTitlePointId=(TextView) findViewById(R.id.title_id_point);//点位编号
		mPointId = (TextView) findViewById(R.id.id_point);//点位编号
		// Without a point, both the label and the value switch to the NFC name; with a point, the
		// label stays as laid out and the code is set only if non-empty.
		if (point == null) {//如果point为空
			mTitlePointId.setText(getString(R.string.str_nfc_name));
			mPointId.setText(history.getNfcName());
		} else {
			String pointId=point.getPoint_code();//点位id
			if(!TextUtils.isEmpty(pointId)) {
				mPointId.setText(pointId);
			}
		}
		
		
		mPointName = (TextView) findViewById(R.id.name_point);//点位名称
		String pointName=history.getPoint_name();
		if(!TextUtils.isEmpty(pointName)) {
			mPointName.setText(pointName);
		}
		
		mPlanName=(TextView) findViewById(R.id.name_plan);//计划名称
		String planName=history.getPlan_name();
		// An empty plan name turns the label red and leaves its text as laid out.
		if(TextUtils.isEmpty(planName)) {
			mPlanName.setTextColor(getResources().getColor(R.color.red));
		} else {
			mPlanName.setText(planName);
		}
		
		mStartTime=(TextView) findViewById(R.id.start_time_record);//计划开始时间
		long startTime=history.getHistory_startTime();
		// A zero time counts as unset, so the field keeps its layout text; the record time below
		// is formatted with no such check.
		if(startTime!=0) {
			mStartTime.setText(TimeUtils.formatDate(startTime));
		}
		
		mEndTime=(TextView) findViewById(R.id.end_time_record);//计划结束时间
		long endTime=history.getHistory_endTime();
		if(endTime!=0) {
			mEndTime.setText(TimeUtils.formatDate(endTime));
		}
		
		mRecordTime=(TextView) findViewById(R.id.time_record);//巡检点时间
		mRecordTime.setText(TimeUtils.formatDate(history.getHistory_time()));
		
		mRecordUser=(TextView) findViewById(R.id.user_record);//记录人
		mRecordUser.setText((history.getHistory_workers()));
		
		mRecordUploadTime=(TextView) findViewById(R.id.upload_time_record);//上传时间
		long uploadTime=history.getHistory_upload_time();
		if(uploadTime!=0) {
			mRecordUploadTime.setText(TimeUtils.formatDate(uploadTime));
		}
		
		mRecordUploadResult=(TextView) findViewById(R.id.upload_result_record);//上传结果
		String uploadResult = history.getUploadResult();
		MLog.i(TAG, "mRecordUploadResult = " + uploadResult);
		if (uploadResult != null
				&& !TextUtils.isEmpty(uploadResult)) {
			mRecordUploadResult.setText(history.getUploadResult());
		}
		
		// 具体巡检项和巡检结果
		layout_inspect_item = (LinearLayout) findViewById(R.id.layout_inspect_item);
		check_info_record = (TextView) findViewById(R.id.check_info_record);// 具体巡检项
		//巡检项
		if (point != null && (history.getInspectId()>0) ) {//如果巡检id大于0
			layout_inspect_item.setVisibility(View.VISIBLE);
			MLog.i(TAG, "S=" +history.getInspectResultShowStr());
			check_info_record.setText(history.getInspectResultShowStr());
		} else {
			layout_inspect_item.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.i(TAG, "onCreate");
		// Runs before the layout is set; its results drive every branch in initView.
		getData();
		setViewContent(R.layout.activity_polling_record_detail);
		setTitleStr(getString(R.string.tab_str_record));
		
		initView();
	}

}
