/*
 * Describes one inspection plan: its id and name, the route it runs on, its date range, a repeat
 * interval, a daily work window, the expected number of checks and duration, the assigned workers,
 * and whether points must be visited in order. It is a mutable bean. Equality and hashing use
 * plan_id alone, so plans with the same id are interchangeable in sets and maps even when other
 * fields differ. toString shows the two dates through TimeUtils.formatDate and prints the other
 * times as raw numbers.
 */
package com.android.shuguotalk_lib.xunjian;

import com.android.shuguotalk_lib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class Plan {
    long plan_id;
    String plan_name;
    boolean plan_follow_order;
    long plan_begin_date;
    long plan_end_date;
    long plan_interval;
    long plan_work_begin_time;
    long plan_work_end_time;
    int plan_check_times;
    long plan_spend_time;
    /**
     * Starts as an empty list, so getWorkers is non-null by default; setWorkers stores the given
     * reference itself, so several plans passed one list share it.
     */
    List<String> workers = new ArrayList<String>();
    long route_id;
    /**
     * plan_work_begin_temp_time changes only through its own setter and is left out of toString,
     * equals and hashCode.
     */
    long plan_work_begin_temp_time;

    public long getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(long plan_id) {
        this.plan_id = plan_id;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public boolean isPlan_follow_order() {
        return plan_follow_order;
    }

    public void setPlan_follow_order(boolean plan_follow_order) {
        this.plan_follow_order = plan_follow_order;
    }

    public long getPlan_begin_date() {
        return plan_begin_date;
    }

    public void setPlan_begin_date(long plan_begin_date) {
        this.plan_begin_date = plan_begin_date;
    }

    public long getPlan_end_date() {
        return plan_end_date;
    }

    public void setPlan_end_date(long plan_end_date) {
        this.plan_end_date = plan_end_date;
    }

    public long getPlan_interval() {
        return plan_interval;
    }

    public void setPlan_interval(long plan_interval) {
        this.plan_interval = plan_interval;
    }

    public long getPlan_work_begin_time() {
        return plan_work_begin_time;
    }

    public void setPlan_work_begin_time(long plan_work_begin_time) {
        this.plan_work_begin_time = plan_work_begin_time;
    }

    public long getPlan_work_end_time() {
        return plan_work_end_time;
    }

    public void setPlan_work_end_time(long plan_work_end_time) {
        this.plan_work_end_time = plan_work_end_time;
    }

    public int getPlan_check_times() {
        return plan_check_times;
    }

    public void setPlan_check_times(int plan_check_times) {
        this.plan_check_times = plan_check_times;
    }

    public long getPlan_spend_time() {
        return plan_spend_time;
    }

    public void setPlan_spend_time(long plan_spend_time) {
        this.plan_spend_time = plan_spend_time;
    }

    public List<String> getWorkers() {
        return workers;
    }

    public void setWorkers(List<String> workers) {
        this.workers = workers;
    }

    public long getRoute_id() {
        return route_id;
    }

    public void setRoute_id(long route_id) {
        this.route_id = route_id;
    }

    public long getPlan_work_begin_temp_time() {
        return plan_work_begin_temp_time;
    }

    public void setPlan_work_begin_temp_time(long plan_work_begin_temp_time) {
        this.plan_work_begin_temp_time = plan_work_begin_temp_time;
    }

    @Override
    public String toString() {
        return "Plan{" +
                "plan_name='" + plan_name + '\'' +
                ", plan_id=" + plan_id +
                ", plan_follow_order=" + plan_follow_order +
                ", plan_begin_date=" + TimeUtils.formatDate(plan_begin_date) +
                ", plan_end_date=" + TimeUtils.formatDate(plan_end_date) +
                ", plan_interval=" + plan_interval +
                ", plan_work_begin_time=" + plan_work_begin_time +
                ", plan_work_end_time=" + plan_work_end_time +
                ", plan_check_times=" + plan_check_times +
                ", plan_spend_time=" + plan_spend_time +
                ", workers=" + workers +
                ", route_id=" + route_id +
                '}';
    }

    /**
     * Only plan_id decides equality, and the classes must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Plan plan = (Plan) o;

        return plan_id == plan.plan_id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id to an int by XOR of its high and low halves, so plan_id 3 hashes to
        // 3.
        return (int) (plan_id ^ (plan_id >>> 32));
    }
}
