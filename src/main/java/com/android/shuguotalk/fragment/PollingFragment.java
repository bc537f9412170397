/*
 * Shows the plans held by the route manager in a pull-to-refresh list, and its four buttons open
 * the route, record, NFC read and task screens. onAttach takes the plan list from the manager,
 * drops plans whose end day has passed, also deleting them from the database, sets up plan and
 * route subscriptions and registers two observers on the API, which onDestroy unregisters. Server
 * fetch results and MQTT pushes then edit the planDatas list and post messages to myHandler.
 * notifyDataSetChanged pushes that list into the adapter, enables or disables pull refresh and
 * sets the page state.
 */
package com.android.shuguotalk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.PollingPlanAdapter;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.activity.PollingPlanActivity;
import com.android.shuguotalk.activity.PollingRecordActivity;
import com.android.shuguotalk.activity.PollingRouteActivity;
import com.android.shuguotalk.activity.PollingTaskActivity;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk.manager.SubscribeManager;
import com.android.shuguotalk.nfc.NFCReadActivity;
import com.android.shuguotalk.view.refresh.PullToRefreshBase;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.sip.PocSessionType;

public class PollingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "PollingFragment";
    private PullToRefreshListView mLvrefresh;

    private View mChildView;

    private Button mBtnPollingRoute;

    private Button mBtnPollingRecord;

    private Button mBtnPolling;

    private Button mBtnTask;

    private ListView mLvPlan;

    /**
     * Starts empty, but onAttach replaces it with whatever the route manager's getPlans returns,
     * which may be null, so most later code checks for null before use.
     */
    private List<Plan> planDatas = new ArrayList<Plan>();

    private PollingPlanAdapter mPlanAdapter;

    /**
     * Set in onAttach; the item click handler and the MQTT plan-change handler call it without a
     * null check, so they need attach to have run.
     */
    private RouteManager PollingsManager;

    private MainActivity mActivity;

    private API api;

    @Override
    protected void searchStringChange() {

    }

    /**
     * Called from notifyDataSetChanged; marks the page as empty when there is no plan list or it
     * has no entries.
     */
    private void initData() {
        MLog.i(TAG, "initData: planDatas===" + planDatas);
        if (planDatas == null || planDatas.size() < 1) {
            updatePageState(1);
        }
    }

    private void initEvent() {
        mBtnPollingRoute.setOnClickListener(this);
        mBtnPollingRecord.setOnClickListener(this);
        mBtnPolling.setOnClickListener(this);
        mBtnTask.setOnClickListener(this);
        mLvrefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                updatePlansFromServer();
                // The refresh indicator is closed after a fixed 500 ms whether or not the server
                // has answered; the answer is handled separately in onPlansUpdateEvent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLvrefresh.onRefreshComplete();
                    }
                }, 500);
                mLvrefresh.setLastUpdatedLabel(TimeUtils.getCurrentTimeString());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

        });
        mLvPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes planDatas directly, the same list handed to the adapter in
                // notifyDataSetChanged. A plan with no history entries only shows a toast and
                // opens no screen.
                List planAs = PollingsManager.getHistory(planDatas.get(position).getPlan_id());
                MLog.i(TAG, "onItemClick: planAs" + planAs);
                if (planAs == null || planAs.size() < 1) {
                    Toast.makeText(getActivity(), getString(R.string._str_no_as_plan_do), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(mActivity, PollingPlanActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("plan_id", planDatas.get(position).getPlan_id());
                intent.putExtra("plan_name", planDatas.get(position).getPlan_name());
                startActivity(intent);
            }
        });
    }

    private void initView() {
        mBtnPollingRoute = (Button) mChildView.findViewById(R.id.route);
        mBtnPollingRecord = (Button) mChildView.findViewById(R.id.record);
        mBtnPolling = (Button) mChildView.findViewById(R.id.polling);
        mBtnTask = (Button) mChildView.findViewById(R.id.task);
        mLvrefresh = (PullToRefreshListView) mChildView.findViewById(R.id.plan_list);
        // The inner ListView carries the adapter and the item click listener, while the
        // pull-to-refresh wrapper only handles refreshing.
        mLvPlan = mLvrefresh.getListView();
        mPlanAdapter = new PollingPlanAdapter(mActivity);
        mLvPlan.setAdapter(mPlanAdapter);
        // Fills the new adapter at once from planDatas, which onAttach has already loaded before
        // the view is created.
        notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in onAttach, so neither observer keeps running after
        // the fragment is destroyed.
        api.unregisterObserver(xjObserver);
        api.unregisterObserver(mqttObserver);
        // With the adapter null, any later notifyDataSetChanged call skips the adapter update.
        mPlanAdapter = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        mActivity = (MainActivity) context;
        api = TalkEnvironment.getInstance().getApi();

        PollingsManager = PollingsManager.getInstance();
        planDatas = PollingsManager.getPlans();
        MLog.i(TAG, "onAttach: ====" + planDatas);
        // Expired plans are first collected here and removed in a second loop, so removals cannot
        // shift the indexes used by the loop below.
        List<Plan> endPlans = new ArrayList<Plan>();
        if (planDatas != null && planDatas.size() > 0) {
            for (int i = 0; i < planDatas.size(); i++) {
                // The end date and the current time are formatted the same way, and the first ten
                // characters of each are compared as strings.
                String end = TimeUtils.formatDate(planDatas.get(i).getPlan_end_date());
                String now = TimeUtils.formatDate(System.currentTimeMillis());

                String tomorrow = now.substring(0, 9)
                        + (Integer.parseInt(now.substring(9, 10)) + 1);
                MLog.i(TAG, "onAttach: end==" + end.substring(0, 10) + "now===" + tomorrow);
                // A plan is removed only when it has an end date (not -1) and its end day comes
                // before today.
                if ((planDatas.get(i).getPlan_end_date() != -1)
                        && (end.substring(0, 10).compareTo(now.substring(0, 10)) < 0)) {
                    Plan planRemove = planDatas.get(i);
                    MLog.i(TAG, "onAttach: remove plan==" + planRemove);
                    endPlans.add(planRemove);
                }
            }
            if (endPlans.size() > 0) {
                for (int i = 0; i < endPlans.size(); i++) {
                    Plan planRemove = endPlans.get(i);
                    MLog.i(TAG, "onAttach: endPlans===" + endPlans.size() + "planRemove===" + planRemove);
                    // remove matches by Plan.equals. The plan is also deleted from the database
                    // through the API, so it stays gone the next time the list is loaded.
                    planDatas.remove(planRemove);
                    api.removePlanFromDB(planRemove);
                }
            }
            // These subscriptions are set up here only when the manager had plans. Otherwise
            // onPlansUpdateEvent sets them up after the first successful fetch.
            SubscribeManager.getInstance().subscribePlanDiff(planDatas);
            if (PollingsManager.getRoutes() != null)
                SubscribeManager.getInstance().subscribeRouteDiff(PollingsManager.getRoutes());
        }
        // The observers are registered even when there were no plans, so a later fetch or push can
        // still fill the list.
        api.registerObserver(xjObserver);
        api.registerObserver(mqttObserver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mChildView = inflater.inflate(R.layout.fragment_polling, container, false);
        // The same inflated view is stored as the default page before initView runs, because
        // initView already calls notifyDataSetChanged and updates the page state.
        mDefaultPage = mChildView;
        initView();
        // Must follow initView, because it attaches listeners to the views that initView looks up;
        // in the other order the button fields are still null.
        initEvent();
        return mChildView;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        if (view.getId() == R.id.route) {
            intent.setClass(getActivity(), PollingRouteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (view.getId() == R.id.record) {
            intent.setClass(mActivity, PollingRecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (view.getId() == R.id.polling) {
            intent.setClass(mActivity, NFCReadActivity.class);
            // Unlike the other buttons, which use NEW_TASK, this one uses SINGLE_TOP and passes
            // the extra from=unplan to the NFC screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("from", "unplan");
            startActivity(intent);
        } else if (view.getId() == R.id.task) {
            MLog.i(TAG, "task----->");
            intent.setClass(mActivity, PollingTaskActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private XunJianObserver xjObserver = new XunJianObserver() {
        @Override
        public void onRouteGetEvent(int result, Route route, String msg) {
            super.onRouteGetEvent(result, route, msg);
            MLog.i(TAG, "onRouteGetEvent: route===" + route);
            // Only a successful result, 0, subscribes to updates for the fetched route.
            if (result == 0) {
                SubscribeManager.getInstance().subscribeRouteUpdate(route);
            }
        }

        @Override
        public void onPlansUpdateEvent(int result, List<Plan> plans, String msg) {
            super.onPlansUpdateEvent(result, plans, msg);
            MLog.i(TAG, "onPlansUpdateEvent,result=" + result + ",msg:" + msg + "," + plans);
            // Closes the dialog opened by updatePlansFromServer, identified by the same string id,
            // for every result.
            mActivity.hideProgressDialog(R.string.wait_str_update_plans);
            if (result != 0) {
                // Result 1 shows the network-unreachable text; any other nonzero result shows the
                // message passed with it.
                Toast.makeText(mActivity, result == 1 ? getString(R.string.toast_network_unreachable) : msg
                        , Toast.LENGTH_SHORT).show();
            } else {
                if (plans != null) {
                    // When there was no plan list or an empty one before, the first successful
                    // fetch also sets up the plan and route diff subscriptions.
                    if (planDatas == null || planDatas.isEmpty()) {
                        if (planDatas == null)
                            planDatas = new ArrayList<>();
                        SubscribeManager.getInstance().subscribePlanDiff(plans);
                        if (PollingsManager.getRoutes() != null)
                            SubscribeManager.getInstance().subscribeRouteDiff(PollingsManager.getRoutes());
                    }
                    // The existing list is emptied and refilled in place rather than replaced, so
                    // any other holder of this reference sees the new plans. When plans is null
                    // the old entries stay, but message 2 is still sent.
                    planDatas.clear();
                    planDatas.addAll(plans);
                }
                if (myHandler != null) {
                    myHandler.sendEmptyMessage(2);
                }
            }
        }

        @Override
        public void onPlanRecordUpdateEvent(int result, List<History> planAStatusList, String msg) {
            super.onPlanRecordUpdateEvent(result, planAStatusList, msg);
            if (result != 0) {
                Toast.makeText(mActivity, result == 1 ? getString(R.string.toast_network_unreachable) : msg
                        , Toast.LENGTH_SHORT).show();
            } else if (planDatas != null && planDatas.size() > 0) {
                // A refresh is requested only when plans are listed and the update carried at
                // least one record.
                if (planAStatusList != null && planAStatusList.size() > 0) {
                    if (myHandler != null) {
                        myHandler.sendEmptyMessage(2);
                    }
                }
            }
        }
    };

    private IMqttObserver mqttObserver = new IMqttObserver() {

        @Override
        protected void onPlanChange(Plan plan) {
            super.onPlanChange(plan);
            MLog.i(TAG, "onPlanChange: plan===" + plan + "is===" + (planDatas != null && planDatas.contains(plan)));
            if (plan != null && planDatas != null) {
                // A plan not yet in the list is added and gets its own update subscription.
                if (!planDatas.contains(plan)) {
                    MLog.i(TAG, "onPlanChange: ");
                    planDatas.add(plan);
                    SubscribeManager.getInstance().subscribePlanUpdate(plan);
                } else {
                    // Removing by equals and then adding swaps in the pushed object and moves it
                    // to the end; for example [A, B, C] with a new B becomes [A, C, B].
                    planDatas.remove(plan);
                    planDatas.add(plan);
                    Route route = PollingsManager.getRoute(plan.getRoute_id());
                    // getRoutes() may be null; a route is then treated as not yet listed.
                    MLog.i(TAG, "onPlanChange: PollingsManager.getRoutes().contains(route) is===" + (PollingsManager.getRoutes() != null && PollingsManager.getRoutes().contains(route)) + "route===" + route);
                    // The route is subscribed only when the manager knows it by id but it is not
                    // in the manager's route list.
                    if (route != null && (PollingsManager.getRoutes() == null || !PollingsManager.getRoutes().contains(route)))
                        SubscribeManager.getInstance().subscribeRouteUpdate(route);
                }
            }
            // Sent for every change, including a null plan or a null list.
            myHandler.sendEmptyMessage(MSG_ONLY_FRESH);
        }

        @Override
        protected void onPlanDelete(Plan plan) {
            super.onPlanDelete(plan);
            MLog.i(TAG, "onPlanDelete: plan===" + plan);
            if (plan != null && planDatas != null) {
                planDatas.remove(plan);
                // When the API has no route stored for the deleted plan's route id, the route is
                // subscribed by its id instead.
                Route route = api.getRouteById(plan.getRoute_id());
                MLog.i(TAG, "onPlanDelete: route==" + route);
                if (route == null)
                    SubscribeManager.getInstance().subscribeRouteId(plan.getRoute_id());
                SubscribeManager.getInstance().unsubscribePlanUpdate(plan);
                myHandler.sendEmptyMessage(MSG_ONLY_FRESH);
            }
        }

        @Override
        protected void onPlanEnd(Plan plan) {
            super.onPlanEnd(plan);
        }

        @Override
        protected void onPlanRecordNew(List<History> records) {
            super.onPlanRecordNew(records);
            MLog.i(TAG, "onPlanRecordNew:");
            // Any new batch of records triggers a refresh, whatever it contains and whether or not
            // plans are listed.
            myHandler.sendEmptyMessage(MSG_ONLY_FRESH);
        }
    };

    private void updatePlansFromServer() {
        // getContext must be non-null here, so this only works while the fragment is attached; the
        // keyboard is hidden before the progress dialog appears.
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mChildView.getWindowToken(), 0); //强制隐藏键盘
        mActivity.showProgressDialog(R.string.wait_str_update_plans);
        api.updatePlansFromServer();
    }

    @Override
    public void notifySessionInfo(long id, PocSessionType type) {

    }

    @Override
    protected void notifyDataSetChanged() {
        MLog.i(TAG, "notifyDataSetChanged: plan==" + planDatas);
        // A null or empty list is first shown as the empty page through initData.
        if (planDatas == null || planDatas.size() < 1) {
            initData();
        }
        if (mPlanAdapter != null) {
            // setPlans is skipped for an empty list, so the adapter is only told to redraw and is
            // not given new plans.
            if (planDatas != null && planDatas.size() > 0)
                mPlanAdapter.setPlans(planDatas);
            mPlanAdapter.notifyDataSetChanged();
        }

        // Pull refresh is allowed only while plans exist.
        if (mLvrefresh != null && planDatas != null)
            mLvrefresh.setPullRefreshEnabled(planDatas.size() > 0);

        // page state 0 shows the list, 1 the empty page
        if (planDatas != null)
            updatePageState(planDatas.size() > 0 ? 0 : 1);
    }

    @Override
    public void refreshed() {
        // Starts the same server fetch and progress dialog as a pull-down, but without the 500 ms
        // indicator timer.
        updatePlansFromServer();
    }
}
