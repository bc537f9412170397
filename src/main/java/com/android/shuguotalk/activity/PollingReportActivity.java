/*
 * Shows an inspection point reached either by a scanned NFC tag or by an opened history record,
 * checks the scanned tag against that point, lets the user answer choice-type inspect items, and
 * uploads the answers as check results. onCreate and onNewIntent both run handleIntent and then
 * updateUI; handleIntent resolves the point, plan and histories through API lookups and asks the
 * server to refresh the point's inspect items. The refreshed items arrive in xjObserver, which
 * posts MSG_UPDATE_UI so that handleView builds one row per item on the main thread. Tapping a row
 * stores it in lastView, opens a choice dialog and writes the picks back into that item's check
 * list. handleReport then sends the stored picks through reportRecord.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.PollingHistoryAdapter;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.dialog.MultiChoiceDialog;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk.manager.SessionFloatViewManager;
import com.android.shuguotalk.nfc.NFCReadActivity;
import com.android.shuguotalk.view.NoScrollListview;
import com.android.shuguotalk.view.SettingItemView;
import com.android.shuguotalk.view.SettingItemView2;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.PointInspect_Choose;
import com.android.shuguotalk_lib.xunjian.PointInspect_Item;
import com.android.shuguotalk_lib.xunjian.PointInspects;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.util.ArrayList;
import java.util.List;

public class PollingReportActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PollingReportActivity";
    private TextView point_id, point_name, point_state, plan_name,nfc_name,nfcBtn;
    private RelativeLayout layout_plan;
    private Button reportBtn;
    private LinearLayout inspectList,layout_plan_list;
	private LinearLayout layout_inspect_item;
	private NoScrollListview mLvPlan;
	private PollingHistoryAdapter mHistoryAdapter;
	private PullToRefreshListView mLvrefresh;
	private SettingItemView mSingleChoice;
	private SettingItemView2 mMultiChoice;
	private final int INSPECT_INDEX = 1000;
	
    private Point point;
    private Plan plan;
    /**
     * history is the record opened through the history_id extra; outPlanHistory is built only for
     * a scanned tag that has no planned history, and it carries plan id -1.
     */
    private History history, outPlanHistory;
    private long historyId;
    /**
     * Histories found for a scanned point; when this list is non-empty, a report goes to every
     * entry in it instead of to history or outPlanHistory.
     */
    private List<History> historyList;
    /**
     * A null value means the items are not loaded yet for the current history, and that is the
     * condition handleIntent uses to fetch them.
     */
    private List<PointInspects> pointInspects;
    private RouteManager pollingManager;
    private API api;
    private int operation = 0;
    private boolean unplanned = false, isSelf = true;
    private String nfcId,nfcName;
    /**
     * The inspect row tapped last; setItemCheck and the dialog callbacks read its tag and update
     * its text after the dialog closes.
     */
    private View lastView;
    private static final int MSG_UPDATE_UI = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.i(TAG, "onCreate");
        setViewContent(R.layout.activity_polling_report);
        setTitleStr(getString(R.string.str_polling_report));
        pollingManager = RouteManager.getInstance();
        api = TalkEnvironment.getInstance().getApi();
        // Paired with unregisterObserver in onDestroy; this observer receives the server refresh
        // of inspect items that handleIntent requests.
        api.registerObserver(xjObserver);
		initUI();
		handleIntent(getIntent());
		updateUI();
    }

	@Override
	protected void onResume() {
		super.onResume();
		SessionFloatViewManager.getInstance().hideView(0L);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "onDestroy:");
		api.unregisterObserver(xjObserver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
		updateUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.i(TAG, "onActivityResult:requestCode=" +requestCode +",resultCode="+resultCode);
		// Request code 200 is the NFC read started from onClick; a cancelled scan leaves the
		// buttons unchanged. A matching tag hides the NFC button and reveals the report button.
		if(resultCode != RESULT_CANCELED){
			switch(requestCode){
			case 200:
				String nfc = data.getStringExtra("nfc_id");
				MLog.i(TAG, "onActivityResult: nfc_id="+nfc);
				if(!nfc.equals(point.getPoint_nfcId())){
					showMessageDialog(getString(R.string.str_nfc_check_err), false);
				}else{
					nfcBtn.setVisibility(View.GONE);
					reportBtn.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}
	
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_report) {
        	handleReport();
        } else if (id == R.id.btn_nfc) {
        	startActivityForResult(new Intent(this, NFCReadActivity.class), 200);
        }
    }
    
	private void handleIntent(Intent intent){
		MLog.i(TAG, "handleIntent");
		if(intent.hasExtra("history_id")){
    		historyId = intent.getLongExtra("history_id", 0);
    		// A missing extra defaults to 0, and a history id of 0 keeps the previous history,
    		// point and plan.
    		if(historyId != 0){
    			history = api.getHistoryById(historyId);
    			point = api.getPointById(history.getPoint_id());
    			// Resetting pointInspects and removing the old rows forces the new history's point
    			// to load its inspect items again further down.
    			pointInspects = null;
    			inspectList.removeAllViews();
    			plan = api.getPlanById(history.getPlan_id());
    			MLog.i(TAG, "handleIntent: point="+point +", plan="+plan);
    		}
        	// Clearing nfcId stops an earlier scan from being checked against the new history's
        	// point; an nfc_id extra read next can still set it.
        	nfcId = null;
    	}
		if(intent.hasExtra("nfc_id")){
        	nfcId = intent.getStringExtra("nfc_id");
		}
		if(intent.hasExtra("nfc_name")){
			nfcName = intent.getStringExtra("nfc_name");
		}
		MLog.i(TAG, "handleIntent: nfc_id="+nfcId +",historyId="+historyId);
		if(!TextUtils.isEmpty(nfcId)){
			// With a point already known from a history, the scan only verifies the tag: a
			// mismatch shows the error and keeps the NFC button, while a match swaps it for the
			// report button.
			if(point != null){
				if(!nfcId.equals(point.getPoint_nfcId())){
					showMessageDialog(getString(R.string.str_nfc_check_err), false);
					nfcBtn.setVisibility(View.VISIBLE);
					reportBtn.setVisibility(View.GONE);
				}else{
					nfcBtn.setVisibility(View.GONE);
					reportBtn.setVisibility(View.VISIBLE);
				}
    		}else{
    			// With no history point, the tag itself picks the point. For example, a tag
    			// unknown to the API gives a null point, so the out-of-plan record holds the raw
    			// tag id and name.
    			point = api.getPointByNFCId(nfcId);
    			if(point == null){//未找到相应的巡点，未计划点
    				unplanned = true;
    				newOutPlanHistory();
    			}else{
    				historyList = api.getHistoryByPointId(point.getPoint_id()); //获取当前计划
    				if(historyList == null || historyList.size() < 1){
    					unplanned = true;
    					newOutPlanHistory();
    				}
    			}
				// A scan without a history point skips the verification step, so reporting is
				// offered right away.
				nfcBtn.setVisibility(View.GONE);
				reportBtn.setVisibility(View.VISIBLE);
    		}
		}
		// Inspect items load once per opened history, and only when the point is tied to a history,
		// a plan or a non-empty history list. An unplanned tag with no matching point never asks
		// the server for checks.
		if(pointInspects == null && point != null && (history != null || plan != null || (historyList != null && historyList.size() > 0))){
			// Local checks are loaded here but no rows are drawn yet; rows are built only after
			// the server update reaches xjObserver, which also hides this progress dialog.
			pointInspects = api.getChecksByPointId(point.getPoint_id());
			MLog.i(TAG, "handleIntent: pointInspects = " + pointInspects);
			api.updateChecksByPointFromServer(point.getPoint_id());
			showProgressDialog(R.string.wait_str_update_inspect_item);
		}
	}

	private void updateData() {
		historyList.clear();
		List<History> list = api.getHistoryByPointId(point.getPoint_id());
		if(list == null || list.size() <= 0){
			updateUI();
		}else{
			historyList.addAll(list);
		}
		notifyDataSetChanged();
	}

	private void updateUI(){
		// With no matched point, the tag name is shown, falling back to the raw tag id when no
		// name came with the intent.
		if(point == null){
	    	if(TextUtils.isEmpty(nfcName)){
	    		nfc_name.setText(nfcId);
	    	}else{
				nfc_name.setText(nfcName);
	    	}
    	}else{
    		point_id.setText(point.getPoint_code());
        	point_name.setText(point.getPoint_name());
    		nfc_name.setText(point.getPoint_nfcName());
    		// Point states other than these two strings leave the state text as it was.
    		if(point.getPoint_state().equals("STATE_ENABLE")){
	        	point_state.setText(getString(R.string.str_point_state_enable));
	        }else if(point.getPoint_state().equals("STATE_DISABLE")){
	        	point_state.setText(getString(R.string.str_point_state_disable));
	        }
    	}

        
        // Precedence is the plan's name, then the history's stored plan name, and otherwise the
        // red unplanned label.
        if(plan == null){
        	if(history == null){
        		plan_name.setText(getString(R.string.str_report_unplanned));
        		plan_name.setTextColor(getResources().getColor(R.color.red));
        	}else{
        		plan_name.setText(history.getPlan_name());
        	}
        }else{
        	plan_name.setText(plan.getPlan_name());
        }
        
        // Several histories show as a list with a fresh adapter on each call; otherwise the single
        // plan row appears only when a history or an out-of-plan record exists.
        if(historyList != null && historyList.size() > 0){
        	layout_plan_list.setVisibility(View.VISIBLE);
        	layout_plan.setVisibility(View.GONE);
    		mHistoryAdapter = new PollingHistoryAdapter(historyList, this);
    		mLvPlan.setAdapter(mHistoryAdapter);
    		notifyDataSetChanged();
        }else{
	        if(history != null || outPlanHistory != null){
	        	layout_plan_list.setVisibility(View.GONE);
	        	layout_plan.setVisibility(View.VISIBLE);
	        }
        }
        
	}
	
	private void handleView() {
		// Runs from mHandler. Rows are appended to inspectList, which handleIntent empties only
		// when a new history is opened.
		if(pointInspects != null && pointInspects.size() > 0){
			layout_inspect_item.setVisibility(View.VISIBLE);
			int i = 0;
			for(PointInspects ins : pointInspects){
				addView(ins, i++);
			}
    	}
	}

	private void addView(PointInspects ins, int index){
		// Only type 1 items become rows. Multi 0 shows the chosen item as a summary, and multi 1
		// shows the newline-joined picks as an intro when any are checked. The PointInspects
		// object is stored as the view tag for the click listener and setItemCheck.
		int type = ins.getInspectType();
		switch(type){
		case 1:
			if(ins.getInspectMulti() == 0){
				SettingItemView singleChoice = new SettingItemView(this);
				singleChoice.initItem(ins.getInspectName(), "", 
						true, true,pointInspectItemListener);
				MLog.i(TAG, "addView: tagObj ="+ins.hashCode());
				singleChoice.setTag(ins);
				singleChoice.setSummary(getDefaultValue(ins));
				inspectList.addView(singleChoice);
			}else if(ins.getInspectMulti() == 1){
				SettingItemView2 multiChoice = new SettingItemView2(this);
				multiChoice.initItem(ins.getInspectName(), "", 
						true, true,pointInspectItemListener);
				multiChoice.setTag(ins);
				String defvalue = getDefaultValue(ins);
				if(!TextUtils.isEmpty(defvalue)){
					multiChoice.setIntro(defvalue);
				}
				inspectList.addView(multiChoice);
			}
			break;
		default:
			break;
		}
	}
	
    private boolean checkTime(long now, long time, long time2) {
        return !((time > now) || (now > time2));
    }

    /**
     * Only the first inspect item is attached to the record. For example, item name "Door" with
     * "Closed" checked gives the display string "Door: \nClosed", and convertCheckItemToStr
     * serializes the same item's check list.
     */
    private void reportRecord(History his, boolean isLog) {
        if (his == null) {
            return;
        }
    	long cTime = System.currentTimeMillis();
    	
    	if(point != null){
    		his.setNfcId(point.getPoint_nfcId());
    		his.setNfcName(point.getPoint_nfcName());
    		if(pointInspects != null && pointInspects.size() > 0){
    			MLog.i(TAG, "reportRecord: inspectList.size = "+pointInspects.size());
    			PointInspects ins = pointInspects.get(0);
    			MLog.i(TAG, "reportRecord: ins = "+ins);
    			String str = ins.getInspectName() +": \n" + getDefaultValue(ins);
    			his.setInspectResultShowStr(str);
    			his.setInspectId(ins.getInspectId());
    			his.setInspectType(ins.getInspectType());
    			String insResultStr = PointInspects.convertCheckItemToStr(ins.getInspectType(), ins.getChecksList());
    			his.setInspectResult(insResultStr);
    		}
    	}
    	// The record time is always the moment of reporting.
    	his.setHistory_time(cTime);
    	
    	MLog.i(TAG, "reportRecord: history = "+his);
    	api.uploadCheckResult(his);
    }

    private void newOutPlanHistory() {
    	outPlanHistory = new History();
    	// Plan id -1 marks the record as outside any plan.
    	outPlanHistory.setPlan_id(-1L);
    	if(point == null){
    		outPlanHistory.setNfcId(nfcId);
    		if(TextUtils.isEmpty(nfcName)){
    			outPlanHistory.setNfcName(nfcId);
    		}else{
    			outPlanHistory.setNfcName(nfcName);
    		}
    	}else{
    		outPlanHistory.setPoint_id(point.getPoint_id());
    		outPlanHistory.setPoint_name(point.getPoint_name());
    		outPlanHistory.setNfcId(point.getPoint_nfcId());
    		outPlanHistory.setNfcName(point.getPoint_nfcName());
    	}
    }

    private void handleReport() {
    	MLog.i(TAG, "handleReport");
        // With no history list, the opened history takes priority over the out-of-plan record; if
        // neither exists, nothing is uploaded.
        if (historyList == null || historyList.size() <= 0) {
        	if(history == null){
        		if(outPlanHistory != null){
        			reportRecord(outPlanHistory, false);
        		}
        	}else{
        		reportRecord(history, false);
        	}
        } else {
	        // Every history for the point receives the same first-item result and timestamp.
	        for(History his : historyList){
	        	reportRecord(his, true);
	        }
        }
        // Passing true makes the dialog's negative-click callback close this screen.
        showMessageDialog(getString(R.string.str_report_finish), true);
    }

    private void initUI() {
    	MLog.i(TAG, "initUI");
        point_id = (TextView) findViewById(R.id.point_id);
        point_name = (TextView) findViewById(R.id.point_name);
        nfc_name = (TextView) findViewById(R.id.nfc_name);
        point_state = (TextView) findViewById(R.id.point_state);
        plan_name = (TextView) findViewById(R.id.plan_name);
        nfcBtn = (TextView) findViewById(R.id.btn_nfc);
        reportBtn = (Button) findViewById(R.id.btn_report);
        reportBtn.setOnClickListener(this);
        nfcBtn.setOnClickListener(this);
        layout_inspect_item = (LinearLayout) findViewById(R.id.layout_inspect_item);
        inspectList = (LinearLayout) findViewById(R.id.layout_inspect_list);
        layout_plan = (RelativeLayout)findViewById(R.id.layout_plan_name);
        layout_plan_list = (LinearLayout)findViewById(R.id.layout_plan_list);
        mLvPlan = (NoScrollListview)findViewById(R.id.plan_list);
        // Reporting starts hidden and appears only after a tag scan has been accepted.
        nfcBtn.setVisibility(View.VISIBLE);
        reportBtn.setVisibility(View.GONE);
    }
	
	protected void notifyDataSetChanged() {
		// The adapter exists only after updateUI has found a non-empty history list.
		if(mHistoryAdapter != null){
			mHistoryAdapter.notifyDataSetChanged();
		}
		if(mLvrefresh != null){
			mLvrefresh.setPullRefreshEnabled(historyList.size() > 0?true:false);
		}
	}

	private String[] getItemsName(List<PointInspect_Item> check_item) {
		// Returns names in list order, parallel to getItemCheck's flags; a null or empty list
		// gives null. Each entry is cast to PointInspect_Choose.
		if(check_item == null || check_item.size() <= 0){
			return null;
		}
		
		MLog.i(TAG, "getItemsName: checkList ="+check_item);
		int size = check_item.size();
		String[] strs = new String[size];
		for(int i=0; i<size; i++){
			PointInspect_Item item = check_item.get(i);
			strs[i] = ((PointInspect_Choose)item).getItemName();
		}
		
		return strs;
	}

	private boolean[] getItemCheck(List<PointInspect_Item> check_item) {
		// Same order and null-on-empty rule as getItemsName, so index i refers to the same choice
		// in both arrays.
		if(check_item == null || check_item.size() <= 0){
			return null;
		}
		MLog.i(TAG, "getItemCheck: checkList ="+check_item);
		int size = check_item.size();
		boolean[] checks = new boolean[size];
		for(int i=0; i<size; i++){
			PointInspect_Item item = check_item.get(i);
			checks[i] = ((PointInspect_Choose)item).isItemDefChecked();
		}
		
		return checks;
	}

	private void showMultiChoiceDialog(String title, String[] items, boolean[] defItemCheck) {
		ArrayList<Integer> mDefSelects = new ArrayList<Integer>();  //默认选中的项目
		// Flags become indices; for example, [false, true, true] gives default selections [1, 2].
		int count = defItemCheck.length;
		for(int i=0; i<count; i++){ 
        	MLog.i(TAG, "i="+i+", value="+defItemCheck[i]);
			if(defItemCheck[i]){
	        	MLog.i(TAG, "iiiiiii="+i);
				mDefSelects.add(i);
			}
		}
		
		MultiChoiceDialog dialog = new MultiChoiceDialog(this);
		dialog.showChoices(title, items, mDefSelects, true, false);
		dialog.setCallback(new MultiChoiceDialog.ChoiceListener(){
			@Override
			public void onDialogDismiss(List<Integer> checkedList, boolean istrue) {
				String strChoice = "";
				// Only a confirmed dismiss changes anything. Picks are written back first, and
				// then the intro lists them in item order; for example, items {"A","B","C"} with
				// [2, 0] checked give "A\nC\n".
				if(istrue){
					if(checkedList.size() > 0){
						MLog.i(TAG, "showMultiChoiceDialog: selectedItems = "+checkedList);
						setItemCheck(checkedList);
				        for (int j = 0; j < items.length; j++) {
				            if(checkedList.contains(j)){
				            	MLog.i(TAG, "ooooooo="+j);
				            	strChoice += (items[j] + "\n");
				            }
				        }
				        ((SettingItemView2)lastView).setIntro(strChoice);
					}else{
						// The index -1 matches no item, so setItemCheck clears every flag, and the
						// intro falls back to the prompt text.
						checkedList.add(-1);
						setItemCheck(checkedList);
						((SettingItemView2)lastView).setIntro(getString(R.string.str_inspect_choice_tv));
					}
				}
			}
		});
	}

	private void setItemCheck(List<Integer> checkedList) {
		// Depends on lastView having been set by the click listener before the dialog opened.
		// Every flag is rewritten: with 3 choices and checkedList [1], the flags become [false,
		// true, false].
		PointInspects ins = (PointInspects) lastView.getTag();
		List<PointInspect_Item> checkList = ins.getChecksList();
		MLog.i(TAG, "setItemCheck>>>>> checkList ="+checkList);
		for(int i=0; i<checkList.size(); i++){
			PointInspect_Item item = checkList.get(i);
			((PointInspect_Choose)item).setItemDefChecked(checkedList.contains(i));
		}
		ins.setChecksList(checkList);
		MLog.i(TAG, "setItemCheck<<<<<< checkList ="+checkList);
	}

	private void showSingleChoiceDialog(String title, String[] items, boolean[] defItemCheck) {
		ArrayList<Integer> mDefSelects = new ArrayList<Integer>();  //默认选中的项目
		int count = defItemCheck.length;
		// Only the first checked index is preselected, because a single-choice dialog takes one
		// default.
		for(int i=0; i<count; i++){
			if(defItemCheck[i]){
				mDefSelects.add(i);
				break;
			}
		}
		
		MultiChoiceDialog dialog = new MultiChoiceDialog(this);
		dialog.showChoices(title, items, mDefSelects, true, true);
		dialog.setCallback(new MultiChoiceDialog.ChoiceListener(){
			@Override
			public void onDialogDismiss(List<Integer> checkedList, boolean istrue) {
				MLog.i(TAG, "showSingleChoiceDialog: selectedItems = "+checkedList);
				int selectedItem = 0;
				// The flags are written back only when the dialog returned a selection; the
				// summary then shows the item at that index.
				if(checkedList.size() > 0){
					selectedItem = checkedList.get(0);
					setItemCheck(checkedList);
				}
				String strChoice = items[selectedItem];
				((SettingItemView)lastView).setSummary(strChoice);
			}
		});
	}

	private String getDefaultValue(PointInspects ins){
		// For multi 1, every checked name is joined with newlines; for multi 0, the loop
		// overwrites, so the last checked name wins. For example, [true, false, true] with multi 0
		// gives items[2].
		String valuestr = "";
		MLog.i(TAG, "getDefaultValue: checks = "+ins.getChecks());
			List<PointInspect_Item> checkList = ins.getChecksList();
			if(checkList != null && checkList.size() > 0){
				String[] items = getItemsName(checkList);
				boolean[] defItemCheck = getItemCheck(checkList);
				// Assumes every entry in checkList is a PointInspect_Choose. An empty list is
				// handled by the else branch below.
				int count = defItemCheck.length;
				for(int i=0; i<count; i++){
					if(defItemCheck[i]){
						if(ins.getInspectMulti() == 1){
							valuestr += (items[i]+"\n");
						}else if(ins.getInspectMulti() == 0){
							valuestr = items[i];
						}
						MLog.i(TAG, "getDefaultValue: i="+i+", value="+valuestr);
					}
				}
			}else{
				return "";
			}
		MLog.i(TAG, "getDefaultValue: value = "+valuestr);
		return valuestr;
	}
	
	View.OnClickListener pointInspectItemListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Saved before the dialog opens so the dialog callbacks know which row and which
			// PointInspects to update.
			lastView = v;
			int type = ((PointInspects)v.getTag()).getInspectType();
			MLog.i(TAG, "type="+type +", type2="+((PointInspects)lastView.getTag()).getInspectType());
			// Only type 1 (choice) rows open a dialog, matching the rows addView creates.
			switch(type){
			case 1:
				String[] items = getItemsName(((PointInspects)v.getTag()).getChecksList());
				boolean[] defItemCheck = getItemCheck(((PointInspects)v.getTag()).getChecksList());
				if (((PointInspects)v.getTag()).getInspectMulti() == 0){//modSingle
					showSingleChoiceDialog(((PointInspects)v.getTag()).getInspectName(), items, defItemCheck);
				}else if (((PointInspects)v.getTag()).getInspectMulti() == 1){//modeMulti
					showMultiChoiceDialog(((PointInspects)v.getTag()).getInspectName(), items, defItemCheck);
				}
				break;
			}
		}
	};
	
	/**
	 * With istrue set, the negative-click callback finishes the activity; the positive one only
	 * closes the dialog.
	 */
	private void showMessageDialog(String msg, final boolean istrue){
		ConfirmDialog2 mConfirmDialog = new ConfirmDialog2(this);
		mConfirmDialog.showContent(msg, getString(R.string.str_tip), false);
		mConfirmDialog.showButtons(getString(R.string.menu_cancel),
				getString(R.string.menu_ok));
		mConfirmDialog.setCancelable(true, false);
		mConfirmDialog.setActionListener(new BaseDialog.DialogListener(){
			@Override
			public void onDialogDismiss(boolean confirmed) {
			}

			@Override
			public boolean onNagitiveClick() {
				if(istrue){
					finish();
				}
				return true;
			}

			@Override
			public boolean onPositiveClick() {
				return true;
			}
		});
	}
	
	XunJianObserver xjObserver = new XunJianObserver() {
		@Override
		public void onChecksUpdateEvent(int errCode, List<PointInspects> result,
				String errMsg) {
			super.onChecksUpdateEvent(errCode, result, errMsg);
			MLog.i(TAG, "onChecksUpdateEvent,result=" +errCode+",msg:"+errMsg +","+result);
			hideProgressDialog(R.string.wait_str_update_inspect_item);
            // Error code 1 shows the network-unreachable toast; any other non-zero code shows the
            // server's own message.
            if (errCode != 0) {
                Toast.makeText(PollingReportActivity.this, 1 == errCode ? getString(
                        R.string.toast_network_unreachable) : errMsg, Toast.LENGTH_SHORT).show();
            }else{
        		// On success, the old items are emptied and replaced only when the result is
        		// non-empty and its first item has an id above 0; otherwise an empty list stays.
        		if(pointInspects != null){
        			pointInspects.clear();
        		}
            	if(result != null && result.size() > 0){
            		if(result.get(0).getInspectId() > 0){
            			MLog.i(TAG, "onChecksUpdateEvent, has data");
            			pointInspects = result;
            		}
            	}
            }
            // Posting to mHandler runs handleView on the main looper that created the handler, and
            // this happens on both success and error.
            if(mHandler != null){
            	mHandler.sendEmptyMessage(MSG_UPDATE_UI);
            }
		}
	};
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_UPDATE_UI:
        		handleView();
				break;
			}
		}
	};
}
