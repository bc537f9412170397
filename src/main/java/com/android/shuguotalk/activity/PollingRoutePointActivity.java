/*
 * Shows one inspection point's code, name, NFC name and remarks, found in RouteManager by the
 * "point_id" extra. getData loads the point and registers the MQTT observer before the layout
 * exists; initView then fills the four text views from it. A pushed change to a point with the
 * same id rewrites those views on the UI thread. A pushed route change only resubscribes that
 * route through SubscribeManager. The observer is unregistered in onDestroy.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk.manager.SubscribeManager;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.Route;

public class PollingRoutePointActivity extends BaseActivity {
    private static final String TAG = "PollingRoutePointActivi";
    private TextView mTvPointId;
    private TextView mTvPointName;
    private TextView mTvNfcId;
    private TextView mTvDetails;
    private RouteManager manager;
    private Point point;

    private API api;
    /**
     * API 服务观察者
     */
    private IMqttObserver observer = new IMqttObserver() {
        @Override
        protected void onPointChange(final Point p) {
            super.onPointChange(p);
            // The filter runs on the pushing thread before posting. It compares ids, so any pushed
            // point object carrying the shown id is applied. The point field itself is not
            // replaced.
            if (p == null || point == null || p.getPoint_id() != point.getPoint_id()) {
                return;
            }
            // Pushes arrive on the MQTT thread; the views are set on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvPointId.setText(p.getPoint_code());
                    mTvPointName.setText(p.getPoint_name());
                    mTvNfcId.setText(p.getPoint_nfcName());
                    if (p.getPoint_remarks().isEmpty()) {
                        mTvDetails.setText("");
                    } else {
                        mTvDetails.setText(p.getPoint_remarks());
                    }
                }
            });
        }

        @Override
        protected void onRouteChange(Route route) {
            super.onRouteChange(route);
            MLog.i(TAG,"onRouteChange: route=="+route);
            // There is no id filter here, so every non-null route pushed while this screen is open
            // is subscribed. This runs on the pushing thread, not the UI thread.
            if (route != null ) {
                //订阅该线路
                SubscribeManager.getInstance().subscribeRouteUpdate(route);
            }
        }
    };

    private void getData() {
        // Falls back to id 1 when the extra is missing. The point found must be non-null, because
        // initView reads it without a check.
        long pointId = getIntent().getLongExtra("point_id", 1);
        manager = RouteManager.getInstance();
        point = manager.getPoint(pointId);

        api = TalkEnvironment.getInstance().getApi();
        // Registered before setViewContent. A change posted from another thread reaches the views
        // only after onCreate has bound them.
        api.registerObserver(observer);


        MLog.i(TAG,"getData:point===" +point);
    }

    private void initView() {
        MLog.i(TAG,"getData:point===" +point);
        setTitleStr(getString(R.string._str_route_polling));
        mTvPointId = (TextView) findViewById(R.id.id_point);
        mTvPointId.setText(point.getPoint_code());
        mTvPointName = (TextView) findViewById(R.id.name_point);
        mTvPointName.setText(point.getPoint_name());
        mTvNfcId = (TextView) findViewById(R.id.nfc_point);
        mTvNfcId.setText(point.getPoint_nfcName());
        mTvDetails = (TextView) findViewById(R.id.details_point_r);
        // Remarks must not be null, because isEmpty is called on them.
        String details = point.getPoint_remarks();
        if (!details.isEmpty()) {
            mTvDetails.setText(details);
        } else {
            mTvDetails.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getData();
        setViewContent(R.layout.activity_polling_route_point);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        api.unregisterObserver(observer);
    }
}
