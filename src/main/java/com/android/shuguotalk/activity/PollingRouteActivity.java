/*
 * Lists the inspection routes held by RouteManager and opens the detail screen for a tapped route.
 * onCreate loads the route list and the API before inflating the layout, then binds views, adapter
 * and click listener in that order. The MQTT observer is registered in initView and removed in
 * onDestroy. When a route change is pushed, the matching entry in the shared routes list is
 * replaced and the adapter refreshed. Pull-to-refresh is switched off, so the list changes only
 * through those pushes.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.RouteAdapter;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.xunjian.Route;

import java.util.List;

public class PollingRouteActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "PollingRouteActivity";
    private ListView mLvRoute;
    private RouteManager polling;
    private PullToRefreshListView refreshListView;
    /**
     * 适配器
     */
    private RouteAdapter mAdapter;
    private List<Route> routes;
    private API api;

    /**
     * API 服务观察者.
     */
    private IMqttObserver observer = new IMqttObserver() {
        @Override
        protected void onRouteChange(final Route route) {
            super.onRouteChange(route);
            MLog.i(TAG, "onRouteChange: route==" + route);
            // Pushes arrive on the MQTT thread; the list is changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mAdapter is created only when routes is non-empty, so pushes that arrive
                    // while nothing is bound are dropped.
                    if (route != null && routes != null && mAdapter != null) {
                        // Only routes already in the list are refreshed. A route that is not
                        // listed yet is never added here.
                        if (routes.contains(route)) {
                            // The equal entry is removed by index and the pushed instance is
                            // appended, so an updated route moves to the bottom. For example, [A,
                            // B, C] with B pushed becomes [A, C, B].
                            routes.remove(routes.indexOf(route));
                            routes.add(route);
                            mAdapter.setRoutes(routes);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * 获取数据
     */
    private void getData() {
        // Runs before setViewContent. initView needs api for registerObserver and routes for the
        // empty check, so this call must come first.
        polling = RouteManager.getInstance();
        api = TalkEnvironment.getInstance().getApi();
        routes = polling.getRoutes();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Uses the same empty test as initView. With no routes no adapter is made, so mAdapter
        // stays null and later pushes are ignored.
        if (routes == null || routes.size() < 1) {
            showNoDate();
        } else {
            mAdapter = new RouteAdapter(routes, PollingRouteActivity.this);
            mLvRoute.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        mLvRoute.setOnItemClickListener(this);
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Paired with unregisterObserver in onDestroy.
        api.registerObserver(observer);
        refreshListView = (PullToRefreshListView) findViewById(R.id.route_list);
        refreshListView.setPullRefreshEnabled(false);
        setTitleStr(getString(R.string.tab_str_route));
        // initData and initEvent use mLvRoute, so initView must run before them.
        mLvRoute = refreshListView.getListView();
        if (routes == null || routes.size() < 1) {
            showNoDate();
        } else {
            hideNoDate();
        }
        MLog.i(TAG, "getData: route==" + routes);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getData();
        setViewContent(R.layout.activity_polling_plan_detail);
        initView();
        initData();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        api.unregisterObserver(observer);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //获取当前线路的详情
        Intent intent = new Intent();
        intent.setClass(PollingRouteActivity.this, PollingRouteDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // position is used as an index into routes, the same list given to the adapter.
        // PollingRouteDetailActivity reads "route_id" with a default of 1.
        intent.putExtra("route_id", routes.get(position).getRoute_id());
        startActivity(intent);
    }
}
