/*
 * Plain data holder for an inspection route: its name, ID, the responsible person's name and
 * phone, remarks, and the points it visits with their visiting order. Equality and hashing use
 * only route_id. Two Route objects with the same ID are therefore treated as the same route in
 * sets and as map keys, whatever their other fields hold.
 */
package com.android.shuguotalk_lib.xunjian;

import java.util.Map;

/**
 * 巡检路线
 */

public class Route {
    String route_name;	//	巡检路线名称
    long route_id;	//	巡检路线ID
    String route_boss_name;	//	负责人名字
    String route_boss_phone;	//	负责人电话
    String route_remarks;	//	备注
    /**
     * The visiting order lives in the Integer values; whether iteration follows that order depends
     * on the Map implementation passed to setRoute_points.
     */
    Map<Point, Integer> route_points;//巡检路线包含的点对应顺序 point为巡检点； integer：表示访问顺序。

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Route route = (Route) o;

        // Only the ID is compared, so a route with updated name, remarks or points still equals
        // its older copy.
        return route_id == route.route_id;
    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits of route_id into an int; e.g. route_id 4294967301 (2^32 +
        // 5) gives 5 ^ 1 = 4.
        return (int) (route_id ^ (route_id >>> 32));
    }

    public String getRoute_name() {
        return route_name;
    }

    public void setRoute_name(String route_name) {
        this.route_name = route_name;
    }

    public long getRoute_id() {
        return route_id;
    }

    public void setRoute_id(long route_id) {
        this.route_id = route_id;
    }

    public String getRoute_boss_name() {
        return route_boss_name;
    }

    public void setRoute_boss_name(String route_boss_name) {
        this.route_boss_name = route_boss_name;
    }

    public String getRoute_boss_phone() {
        return route_boss_phone;
    }

    public void setRoute_boss_phone(String route_boss_phone) {
        this.route_boss_phone = route_boss_phone;
    }

    public String getRoute_remarks() {
        return route_remarks;
    }

    public void setRoute_remarks(String route_remarks) {
        this.route_remarks = route_remarks;
    }

    public Map<Point, Integer> getRoute_points() {
        return route_points;
    }

    public void setRoute_points(Map<Point, Integer> route_points) {
        this.route_points = route_points;
    }

    @Override
    public String toString() {
        return "Route{" +
                "route_name='" + route_name + '\'' +
                ", route_id=" + route_id +
                ", route_boss_name='" + route_boss_name + '\'' +
                ", route_boss_phone='" + route_boss_phone + '\'' +
                ", route_remarks='" + route_remarks + '\'' +
                ", route_points=" + route_points +
                '}';
    }
}
