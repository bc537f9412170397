/*
 * Pages through local history records five at a time, using the record time of the row at the page
 * edge as a cursor. initData counts the records and loads page one from the current time, and
 * initUI wires the views and hides the paging controls when nothing is loaded. onClick fetches the
 * next or previous page into the same list, and updateUI recomputes the page label and button
 * states. Tapping a row opens its detail screen.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.HistoryAdapter;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.xunjian.History;

import java.util.List;

public class PollingRecordActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private int nowPage; //当前页数
	private int totalPages; //总页数
	
	/**
	 * totalPages divides by the literal 5.0 rather than this field, so the two are kept equal by
	 * hand.
	 */
	private final int MAX_COUNT = 5;
	private int totalCount; //总条数
	private API api;
	
	private static final String TAG="PollingRecordActivity";
	
    private Button prePageBtn, nextPageBtn;
    private TextView numPage;
	
	private ListView mLvRecord;
	
	private HistoryAdapter mRecordAdapter;
	
	private List<History> recordList;
	
	private void initData(){
		api = TalkEnvironment.getInstance().getApi();
       
		totalCount = api.getHistoryTotalCount();
		// With no records, recordList stays null and both page counters stay 0.
		if (totalCount <= 0) {
			showNoDate();
		} else {
			nowPage = 1;
			// For example, 12 records give ceil(2.4) = 3 pages.
			totalPages = (int) Math.ceil(totalCount/5.0);
			recordList = api.getLocalHistoriesByPage(System.currentTimeMillis(), MAX_COUNT, true); //默认加载第一页
			MLog.i(TAG, "totalCount = "+totalCount+"totalPages"+totalPages);
			MLog.i(TAG, "historyList = "+recordList);
		}
		
	}
	
	private void initUI() {
		mLvRecord = (ListView) findViewById(R.id.record_list);
		mLvRecord.setOnItemClickListener(this);
		

		prePageBtn = (Button) findViewById(R.id.btn_pre);
		prePageBtn.setOnClickListener(this);
		nextPageBtn = (Button) findViewById(R.id.btn_next);
		nextPageBtn.setOnClickListener(this);
		numPage = (TextView) findViewById(R.id.num_pages);
		
    	// This runs before the empty check, so an empty list briefly labels "0/0" before the
    	// controls are hidden.
    	updateUI();
	
		if (recordList == null || recordList.size() == 0) {
			showNoDate();
			
			prePageBtn.setVisibility(View.GONE);
			nextPageBtn.setVisibility(View.GONE);
			numPage.setVisibility(View.GONE);
		} else {
			hideNoDate();
			mRecordAdapter = new HistoryAdapter(recordList, this);
			mLvRecord.setAdapter(mRecordAdapter);
			notifyDataSetChanged();
		}
		
	}
	
	private void updateUI() {
		MLog.i(TAG, "updateUI: totalPages="+totalPages+", nowPage="+nowPage);
		// Prev is enabled on every page except 1, and Next only while nowPage < totalPages, so
		// page 3 of 3 disables Next.
		boolean isPreBtnEnabled = (nowPage != 1);
		boolean isNextBtnEnabled = (nowPage < totalPages);
		numPage.setText(String.format(getString(R.string.str_record_num_page), (nowPage+"/"+totalPages )));
		prePageBtn.setEnabled(isPreBtnEnabled);
		nextPageBtn.setEnabled(isNextBtnEnabled);
	}
	
	protected void notifyDataSetChanged() {
		if (mRecordAdapter != null)
			mRecordAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_pre) {
			nowPage--;
			// Prev uses the first row's time with the flag false, and Next uses the last row's
			// time with true.
			long history_time=recordList.get(0).getHistory_time();
			// The list is refilled in place because the adapter holds this same instance.
			recordList.clear();
			recordList.addAll(api.getLocalHistoriesByPage(history_time, MAX_COUNT, false));
			MLog.i(TAG, "btn_pre: history_time="+history_time+", recordList="+recordList);
			notifyDataSetChanged();
			updateUI();
		} else if (v.getId() == R.id.btn_next) {
			nowPage++;
			long history_time=recordList.get(recordList.size()-1).getHistory_time();
			recordList.clear();
			recordList.addAll(api.getLocalHistoriesByPage(history_time, MAX_COUNT, true));
			MLog.i(TAG, "btn_next: history_time="+history_time+", recordList="+recordList);
			notifyDataSetChanged();
			updateUI();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.activity_polling_records);
		setTitleStr(getString(R.string.tab_str_record));
		
		initData();
		initUI();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent=new Intent();
		intent.setClass(this, PollingRecordDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The detail screen looks the record up by history_nfc_id plus history_time.
		intent.putExtra("history_id", recordList.get(position).getHistory_id());
		intent.putExtra("history_nfc_id", recordList.get(position).getNfcId());
		intent.putExtra("history_time", recordList.get(position).getHistory_time());
		
		startActivity(intent);
		
		
	}

}
