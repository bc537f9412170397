/*
 * Declares persistence for inspection data: plans, routes, points, histories, point inspections,
 * tasks and task feedback. Comments split the methods into insert, delete, get and update groups.
 * Bulk saves take lists or maps keyed by long id. Lookups go by numeric id, by point code, or by
 * creation time together with a point id.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.PointInspects;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface XunjianDbService {
	// insert
	void insertPlan(Plan plan);

	void insertRoute(Route route);

	void insertPoint(Point point);

	void insertHistory(History history);

	void insertPointInspects(PointInspects pointInspects);

	public void insertTask(Task task);

	void insertTaskFeedback(Task_Feedback tFeedback);

	// delete
	void deleteByIds(ArrayList<Long> ids);

	// get
	List<Plan> getPlans(long id);

	Point getPoint(long id);

	History getHistory(long id);

	List<History> getHistoriesInRange(long id, long planId);

	List<PointInspects> getPointInspects(long id);

	Task getTask(long id);

	List<Task_Feedback> getTaskFeedbacks(long id);

	Point getPointByCode(String pointCode);

	History findHistory(String createTime, long pointId);

	/**
	 * Takes status as a long but pointId as an int, unlike the long ids used elsewhere in this
	 * interface.
	 */
	List<History> getHistories(long status, int pointId,
			boolean isExcludePatrolcode);

	List<History> getHistoriesByIds(long fromHistoryId, List<Long> ids,
			long createTimeFrom, long createTimeTo);

	List<History> getHistoryList(long status);

	// update
	void updateHistoryStatus(String createTime, long limitTime, long status);

	void updateTaskStatus(long id, String status);

	void updateHistory(History history);

	void updatePlan(Plan plan);

	void updatePoint(Point point);

	void updateTask2(Task task);

	/**
	 * Takes a point code, a status and a name instead of a whole Point, as updatePoint does.
	 */
	void updatePointName(String pointCode, long status, String name);

	/**
	 * This delete sits among the update methods and takes a point id and a plan id.
	 */
	void deleteHistory(long pointId, long planId);

	void savePlans(List<Plan> plans);

	void savePlanMap(Map<Long, Plan> plans);

	void saveRouteMap(Map<Long, Route> routes);

	void saveHistories(List<History> histories);

	void deleteTaskIds(List<Long> deletedTaskIds);

	void saveTasks(List<Task> tasks);

	void saveTaskFeedbacks(List<Task_Feedback> taskFbs);

	/**
	 * Returns only the number of histories, while getAllHistories returns the rows themselves.
	 */
	int getHistoryCount();

	List<History> getAllHistories();

	List<Task> getAllTasks();
}
