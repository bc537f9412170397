/*
 * Follows plan, route and point pushes through the polling screens. A plan_add sent to the user
 * topic and a plan_delete sent to plan 501's topic change the plan list. A route push replaces
 * route 401's details and points, and a point_update changes the open point screen in place.
 * PollingScreens.push resends each push until its condition holds, so each wait also shows that
 * the screen took the change.
 */
package com.android.shuguotalk.activity;

import static com.android.shuguotalk.activity.PollingScreens.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Routes and their points, and the plan, route and point pushes over MQTT that change them. */
@RunWith(RobolectricTestRunner.class)
public class PollingRouteTest {
    /**
     * Point 301 as the route push lists it, with camelCase keys; the later point_update carries
     * the same point with snake_case keys.
     */
    private static final String PUMP_ROOM = "{\"id\":301,\"name\":\"Pump room\",\"code\":\"P-301\",\"type\":0,"
            + "\"nfcId\":\"04A1B2C3\",\"nfcName\":\"Pump room tag\",\"hasGps\":1,\"gpsValidDistance\":0,\"remark\":\"Ground floor\"}";

    @Test
    public void routesAndPointsShowAndFollowTheirPushes() throws Exception {
        MainActivity main = pollingTab();
        ListView plans = rows(main.findViewById(R.id.plan_list));
        // Plan 501 is the only plan at first, so the added plan 502 makes two rows and is listed
        // second.
        push("quanonor/unicast/user@1001/", "plan_add", "{\"plan_id\":502,\"plan_name\":\"Valve round\",\"plan_follow_order\":\"0\","
                + "\"plan_begin_date\":1704067200000,\"start_time\":0,\"plan_end_date\":-1,\"end_time\":0,\"plan_times\":1,"
                + "\"workers\":\"Zhang San\",\"route_id\":401}", () -> plans.getAdapter().getCount() == 2);
        assertEquals("Valve round", text(plans, 1, R.id.plan_name));
        // Deleting plan 501 leaves Valve round as the single row.
        push("quanonor/multicast/plan@501/", "plan_delete", "{\"plan_id\":501}", () -> plans.getAdapter().getCount() == 1);
        assertEquals("Valve round", text(plans, 0, R.id.plan_name));

        main.findViewById(R.id.route).performClick();
        PollingRouteActivity routes = TalkStandIn.next(PollingRouteActivity.class);
        ListView list = rows(routes.findViewById(R.id.route_list));
        assertEquals("Pump house route", text(list, 0, R.id.route_name));
        tap(list, 0);
        PollingRouteDetailActivity route = TalkStandIn.next(PollingRouteDetailActivity.class);
        assertEquals("Zhang San", text(route, R.id.route_manager));
        assertEquals("13800000001", text(route, R.id.route_phone));
        // Route 401 starts with points 301 and 302.
        assertEquals(2, rows(route.findViewById(R.id.route_lv_point)).getAdapter().getCount());
        // The detail screen is closed, so the tap after the push opens a new one built from the
        // updated route.
        route.finish();

        push("quanonor/multicast/route@401/", "route", "{\"id\":401,\"name\":\"Pump house route B\",\"executor\":\"Wang Wu\","
                + "\"phone\":\"13800000002\",\"remark\":\"\",\"list\":[" + PUMP_ROOM + "]}",
                () -> "Pump house route B".equals(text(list, 0, R.id.route_name)));
        tap(list, 0);
        route = TalkStandIn.next(PollingRouteDetailActivity.class);
        assertEquals("Wang Wu", text(route, R.id.route_manager));
        ListView points = rows(route.findViewById(R.id.route_lv_point));
        // The pushed route lists only point 301, so its detail now shows one point instead of two.
        assertEquals(1, points.getAdapter().getCount());
        tap(points, 0);
        PollingRoutePointActivity point = TalkStandIn.next(PollingRoutePointActivity.class);
        assertEquals("P-301", text(point, R.id.id_point));
        assertEquals("Pump room tag", text(point, R.id.nfc_point));
        assertEquals("Ground floor", text(point, R.id.details_point_r));
        // The point screen stays open here; the wait checks that it redraws its name from the push
        // without being reopened.
        push("quanonor/multicast/point@301/", "point_update", "{\"id\":301,\"name\":\"Pump room 1\",\"code\":\"P-301\",\"type\":0,"
                + "\"nfc_id\":\"04A1B2C3\",\"nfc_name\":\"Pump room tag\",\"gps_valid_distance\":0,\"offline_patrol\":1,"
                + "\"gps_status\":1,\"remark\":\"Moved\"}", () -> "Pump room 1".equals(text(point, R.id.name_point)));
        assertEquals("Moved", text(point, R.id.details_point_r));
    }
}
