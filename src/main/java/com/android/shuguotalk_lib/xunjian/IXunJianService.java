/*
 * Declares the startable inspection service that stores and looks up tasks, task feedback, plans,
 * routes, points, point checks and histories, merges server data into them, and accepts
 * XunJianObserver registrations. Every server update, as well as the check-result upload, takes a
 * Map<String, String> info next to its main argument.
 */
package com.android.shuguotalk_lib.xunjian;

import com.android.shuguotalk_lib.Startable;

import java.util.List;
import java.util.Map;

public interface IXunJianService extends Startable {


    void updateChecksByPointFromServer(long bid, Map<String, String> info);

    List<PointInspects> getChecksByPointId(long id);

    void saveTaskToDB(Task task);

    void removeTaskFromDB(Task task);

    Task getTaskById(long id);

    void updateTaskFeedbackForTask(long taskID, Map<String, String> info);

    List<Task_Feedback> getTaskFeedbackForTask(long taskID);

    void feedbackForTask(Task_Feedback feedback);

    List<Task> getTaskList();

    void updateTaskListFromServer(String jsonList, Map<String, String> info);


    void updatePlanToDB(Plan plan);

    Plan getPlanById(long id);

    void updatePlansFromServer(String jsonList, Map<String, String> info);

    void removePlanFromDB(Plan plan);

    List<Plan> getAllPlans();

    Point getPointById(long id);

    Point getPointByNFCId(String NFCId);

    void updatePointByNFCId(String NFCId, Map<String, String> info);

    void savePointToDB(Point point);

    Route getRouteById(long id);

    void updateRouteToDB(Route route);

    List<Route> getAllRoutes();

    List<Plan> getPlansByRouteId(long PlanId);

    List<Plan> getPlansByPointId(long pointId);

    /**
     * The upload takes the finished History along with the same kind of info map that the server
     * update methods receive.
     */
    void uploadCheckResult(History history, Map<String, String> info);
    History getHistoryById(long id);

    History getHistoryByNFCId(String NFCId, long planId);

    List<History> getHistoryByPlanId(long pointId);

    List<History> getHistoryByPointId(long pointId);

    /**
     * Paged access takes a start value, a count and an ordering flag, with getHistoryTotalCount
     * beside it for the overall number.
     */
    List<History> getLocalHistoriesByPage(long from, int count,boolean desc);

    int getHistoryTotalCount();

    void saveHistoriesToDB(List<History> histories);

    List<History> getLocalHistoryForPlan(long plan_id, List<Long> pointIds,long startTime,long endTime);

    /**
     * Observers added here are removed through unregisterObserver.
     */
    void registerObserver(XunJianObserver observer);

    void unregisterObserver(XunJianObserver observer);
}
