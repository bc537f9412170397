/*
 * Singleton wrapper over the API for inspection plans, routes, points and history. Most methods
 * pass straight through to the API, while getRoutes and getHistory also keep their last result in
 * fields. Point id lists are built from the keys of each route's point map.
 */
package com.android.shuguotalk.manager;

import android.content.Context;

import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.Route;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RouteManager {
	private static RouteManager instance;
	/**
	 * Environment and API are read when the instance is first built.
	 */
	private TalkEnvironment talkEnvironment = TalkEnvironment.getInstance();
	private API api = talkEnvironment.getApi();
	private Context context = null;
	private List<Route> routes;
	private List<History> histories;


	private RouteManager() {
		this.context = TalkApplication.getContext();
	}

	public static RouteManager getInstance() {
		synchronized (RouteManager.class) {
			if (instance == null) {
				instance = new RouteManager();
			}
		}
		return instance;
	}


	public Point getPoint(long PointId){
		return api.getPointById(PointId);
	}

	/**
	 * One id per key of the route's point map, in that map's iteration order.
	 */
	public List<Long> getPointIds(Route route) {
		List<Long> pointIds = new ArrayList<>();
		for (Point point : route.getRoute_points().keySet()) {
			pointIds.add(point.getPoint_id());
		}
		return pointIds;
	}

	/**
	 * Collects ids from every route, then removes duplicates through a HashSet, so the result
	 * follows HashSet order, not route order. For example, routes with points {1,2} and {2,3} give
	 * the three ids 1, 2, 3 in unspecified order. An empty list gives an empty result.
	 */
	public List<Long> getUniquePointIds(List<Route> routeList) {
		List<Long> pointIds = new ArrayList<>();
		for (int i = 0; i < routeList.size(); i++) {
			for (Point point : routeList.get(i).getRoute_points().keySet()) {
				pointIds.add(point.getPoint_id());
			}
		}
		HashSet<Long> pointIdsHashSet = new HashSet<>(pointIds);
		pointIds.clear();
		for (Long pointId : pointIdsHashSet) {
			pointIds.add(pointId);
		}
		return pointIds;
	}


	public Route getRoute(long RouteId){
		return api.getRouteById(RouteId);
	}


	public List<Plan> getPlans(){
		return api.getAllPlans();
	}


	/**
	 * Also keeps the fetched list in routes.
	 */
	public List<Route> getRoutes(){
		routes = api.getAllRoutes();
		return routes;
	}

	public List<History> getHistory(long planId){
		histories=api.getHistoryByPlanId(planId);
		return histories;
	}

}
