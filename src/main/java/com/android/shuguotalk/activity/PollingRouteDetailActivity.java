/*
 * Shows one route's boss name, phone and remarks together with its points, and opens a point's
 * detail when it is tapped. getData loads the route from RouteManager by the "route_id" extra and
 * copies the keys of its point map into points, the list the PointAdapter is built on. The map's
 * values are per-point numbers, forwarded as "point_number" on a tap. An MQTT observer, registered
 * in initView and removed in onDestroy, replaces a pushed point in the list, or rebuilds every
 * field and the whole list when the shown route changes. Both kinds of update run on the UI
 * thread.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.adapter.PointAdapter;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk.manager.SubscribeManager;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PollingRouteDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private static final String TAG = "PollingRouteDetailActiv";
    private TextView mTvManager;
    private TextView mTvPhone;
    private TextView mTvDetails;
    private ListView mLvPoints;
    /**
     * 获取线路的id
     */
    private long routeId;
    /**
     * 管理者
     */
    private RouteManager pollingsManager;
    /**
     * 线路
     */
    private Route route;
    /**
     * Created at declaration and never reassigned, so the adapter and the observer always share
     * this one list, which is edited in place.
     */
    private List<Point> points = new ArrayList<Point>();
    /**
     * Maps each point to the number sent as "point_number". points holds the same keys in the
     * map's iteration order.
     */
    private Map<Point,Integer>  datas;
    /**
     * 适配器
     */
    private PointAdapter mAdapter;

    private API api;

    /**
     * API 服务观察者
     */
    private IMqttObserver observer = new IMqttObserver() {
        @Override
        protected void onPointChange(final Point point) {
            super.onPointChange(point);
            // Pushes arrive on the MQTT thread; the views are changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //更新数据,更新ui
                    if (points != null&& mAdapter != null && points.contains(point)) {
                        // The old entry is removed and the pushed one appended, so an updated
                        // point moves to the end. For example, [P1, P2, P3] with P1 pushed becomes
                        // [P2, P3, P1].
                        points.remove(points.indexOf(point));
                        points.add(point);
                        mAdapter.setPoints(points);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        protected void onRouteChange(final Route route) {
            super.onRouteChange(route);
            MLog.i(TAG,"onRouteChange: route=="+route);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a change to the route with routeId is applied.
                    if (route != null && route.getRoute_id() == routeId && mAdapter != null ) {
                        //订阅该线路
                        SubscribeManager.getInstance().subscribeRouteUpdate(route);
                        setTitleStr(route.getRoute_name());
                        mTvPhone.setText(route.getRoute_boss_phone());
                        mTvManager.setText(route.getRoute_boss_name());
                        if (route.getRoute_remarks().isEmpty()) {
                            mTvDetails.setText("");
                        } else {
                            mTvDetails.setText(route.getRoute_remarks());
                        }
                        // Points and datas are rebuilt from the new route, so the "point_number"
                        // looked up on click matches the new points.
                        datas = route.getRoute_points();
                        // This check always passes because points is never null, so the list is
                        // cleared and refilled whenever the route id matches.
                        if (points != null) {
                            points.clear();
                            for (Point p : route.getRoute_points().keySet()) {
                                points.add(p);
                            }
                            mAdapter.setPoints(points);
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
        // Falls back to id 1 when the extra is missing. The route returned for the id must be
        // non-null, because its points and, in initView, its name are read without a check.
        routeId = getIntent().getLongExtra("route_id", 1);
        pollingsManager = RouteManager.getInstance();
        route = pollingsManager.getRoute(routeId);
        datas = route.getRoute_points();
        MLog.i(TAG,"getData:datas ===" +datas);
        //获取点
        if (datas != null && datas.size() > 0) {
            for (Point p : datas.keySet()){
                points.add(p);
            }
        }
        MLog.i(TAG,"getData: points===" +points);
    }

    private void initData() {
        // This check always passes, so mAdapter is set after onCreate and the observer's adapter
        // checks succeed from then on.
        if (points != null) {
            mAdapter = new PointAdapter(points, PollingRouteDetailActivity.this);
            mLvPoints.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initEvent() {
        mLvPoints.setOnItemClickListener(this);
    }

    private void initView() {
        MLog.i(TAG,"initView: ==="+route.getRoute_name());
        setTitleStr(route.getRoute_name());
        api = TalkEnvironment.getInstance().getApi();
        // Registered before the views are looked up. A push from another thread is posted through
        // runOnUiThread and so runs only after onCreate returns, when the views exist.
        api.registerObserver(observer);
        mTvManager = (TextView) findViewById(R.id.route_manager);
        mTvPhone = (TextView) findViewById(R.id.route_phone);
        mTvDetails = (TextView) findViewById(R.id.details_route);
        mLvPoints = (ListView) findViewById(R.id.route_lv_point);
        mTvManager.setText(route.getRoute_boss_name());
        mTvPhone.setText(route.getRoute_boss_phone());
        // Remarks must not be null, because isEmpty is called on them.
        if (route.getRoute_remarks().isEmpty()) {
            mTvDetails.setText("");
        } else {
            mTvDetails.setText(route.getRoute_remarks());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getData();
        setViewContent(R.layout.activity_polling_route_detail);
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
        //获取当前点的详情
        Intent intent = new Intent();
        intent.setClass(PollingRouteDetailActivity.this, PollingRoutePointActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // position is used as an index into points, the list the adapter shows.
        intent.putExtra("point_id", points.get(position).getPoint_id());
        // The number is looked up in datas by the tapped point. For example, datas {P1→3} sends 3
        // when P1 is tapped. Because the value is an Integer, Java picks putExtra's Serializable
        // overload instead of unboxing it.
        intent.putExtra("point_number", datas.get(points.get(position)));
        startActivity(intent);

    }
}
