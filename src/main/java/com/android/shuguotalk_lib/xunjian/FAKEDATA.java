/*
 * Builds in-memory sample inspection data: nine histories, thirty tasks, three plans and one route
 * with three NFC points, all made from fixed patterns. Every method is static and independent of
 * the others, so callers can use them in any order; histories, tasks and plans depend on the
 * current time, while the route does not. Plans, histories and route points all draw ids from the
 * range START..START+COUNT-1, so plan ids 1..3 and point ids 1..3 line up across the outputs.
 */
package com.android.shuguotalk_lib.xunjian;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FAKEDATA {
    /**
     * The two arrays are parallel and are indexed by i - 1 in getRouteById, so START + COUNT - 1
     * must stay within their three entries.
     */
    private static String[] nfc_name = new String[]{"0001", "0002", "0003"};
    private static String[] nfc_id = new String[]{"7D44F02D", "5D804F2F", "097339AC"};

    private static List<History> localHistory;

    /**
     * START and COUNT set the id range 1..3 used for plans, points and the plan/point pairs of
     * histories.
     */
    public static final int START = 1;
    public static final int COUNT = 3;

    public static List<History> createHistories() {

        List<History> list = new ArrayList<History>();

        // The batch number is the millisecond clock modulo 100000, so it lies in 0..99999, and all
        // nine histories from one call share it.
        long historyPlanBatch = System.currentTimeMillis()%100000;
        int id = 1;
        for (int j = START; j < START + COUNT; j++) {
            for (int k = START; k < START + COUNT; k++) {
                History history = new History();
                // Each history gets a fresh Calendar, which keeps today's date and the current
                // minutes and seconds; only the hour is forced, first to 8 and then to 18, giving
                // a ten-hour window.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY,8);
                history.setHistory_planBatchNo(historyPlanBatch);
                history.setHistory_startTime(cal.getTimeInMillis());
                cal.set(Calendar.HOUR_OF_DAY,18);
                history.setHistory_endTime(cal.getTimeInMillis());
                // Ids are offset by the batch. For example, batch 42317 gives ids 42318 through
                // 42326 across the nine plan/point pairs.
                history.setHistory_id(id+ historyPlanBatch);
                history.setPlan_id(j);
                history.setPoint_id(k);
                history.setHistory_workers("1,2,3,4");
                list.add(history);
                id++;
            }
        }
        return list;
    }

    public static List<Task> createTasks() {

        List<Task> tasks = new ArrayList<Task>();
        for (int i = 0; i < 30; i++) {
            Task task = new Task();
            task.setTask_id(i);

            // States cycle by i % 3: tasks 0, 3, 6 and so on are finished, tasks 1, 4 and so on
            // are in process, and tasks 2, 5 and so on are not started.
            if (i % 3 == 0) {
                task.setTask_state("finish");
            } else if (i % 3 == 1) {
                task.setTask_state("in process");
            } else {
                task.setTask_state("not start");
            }

            task.setTask_start_time(System.currentTimeMillis());
            // 1000*60*60*24 is 86,400,000 ms, one day, and fits in an int; because the clock is
            // read twice, the gap from the start time can exceed one day by a few milliseconds.
            task.setTask_finish_time(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
            task.setTask_feedback(i);
            task.setTask_detail("this task is important,please quick");
            task.setTask_executor("David,Jack");
            task.setTask_initiator("boss");
            task.setTask_title("TASK " + i);

            tasks.add(task);
        }

        return tasks;
    }


    public static List<Plan> getFakePlansData() {

        List<Plan> plans = new ArrayList<Plan>();

        // A single workers list is passed to all three plans, so a change to one plan's workers
        // shows in every plan.
        List<String> works = new ArrayList<String>();
        works.add("works1");

        for (int i = START; i < START + COUNT; i++) {
            Plan plan = new Plan();
            plan.setPlan_name("Test plan " + i);
            plan.setPlan_id(i);
            Calendar calendar = Calendar.getInstance();
            // The begin date is offset by i - 2 days: plan 1 starts yesterday, plan 2 today and
            // plan 3 tomorrow.
            calendar.add(Calendar.DAY_OF_YEAR, i - 2);
            plan.setPlan_begin_date(calendar.getTimeInMillis());
            // Only plan 2 follows order; interval, work begin time and spend time scale with i, so
            // plan 1 gets 43200, 21600 and 7200.
            plan.setPlan_follow_order(i % 2 == 0);
            plan.setPlan_interval(i * 12 * 3600);
            plan.setPlan_work_begin_time(i * 6 * 3600);
            plan.setPlan_spend_time(i * 2 * 3600);
            plan.setRoute_id(i);
            plan.setWorkers(works);


            plans.add(plan);
        }

        return plans;
    }

    public static Route getRouteById(long id) {
        Route route = new Route();
        route.setRoute_id(id);
        route.setRoute_name("Test Route " + id);
        route.setRoute_boss_name("boss " + id);
        route.setRoute_boss_phone("phone num" + id);
        route.setRoute_remarks("this is the remarks of this route, just for test");

        // Point keys compare by point_id alone, so the map holds one entry per id and maps each
        // point to its position i.
        Map<Point, Integer> points = new HashMap<Point, Integer>();
        for (int i = START; i < START + COUNT; i++) {
            Point point = new Point();
            point.setPoint_nfcId(nfc_id[i - 1]);
            point.setPoint_nfcName(nfc_name[i-1]);
            point.setPoint_id(i);
            point.setPoint_code("point_code_" + i);
            // Even ids, which here means only point 2, get GPS and offline support; the valid
            // distance is i*100, giving 100, 200 and 300.
            point.setPoint_hasGps(i % 2 == 0);
            point.setPoint_gpsValidDistance(i * 100);
            point.setPoint_name("Point " + i);
            point.setPoint_offline_support(i % 2 == 0);
            point.setPoint_remarks("this is the detail of Point" + i);
            point.setPoint_type(Point.TYPE_NFC);
            point.setPoint_state(Point.STATE_ENABLE);
            points.put(point, i);
        }
        route.setRoute_points(points);

        return route;
    }
}
