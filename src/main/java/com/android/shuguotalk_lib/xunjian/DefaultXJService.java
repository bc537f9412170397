/*
 * Keeps one shared instance that syncs inspection plans, routes, points, tasks and check results
 * between a server and a local IDBService, and reports each outcome to registered observers.
 * Request methods post form data with the caller's token parameters; an XJResponse tagged with the
 * method name parses the reply, stores it, and notifies observers with code 0 for success, 1 for a
 * network failure or 2 for a server status other than "1". A plan fetch starts a chain: each
 * plan's route is fetched, then each route point's inspection details, tracked in TryState maps
 * that a Handler thread polls and retries. Failed uploads wait in a bounded buffer for a later
 * resend.
 */
package com.android.shuguotalk_lib.xunjian;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public entry point runs on its caller's thread, while the TryState maps and caches are
 * also changed by the Handler thread and by response callbacks.
 */
public class DefaultXJService implements IXunJianService {
    public static final String TAG = "DefaultXJService";
    /**
     * Poll message for the route phase; the Handler re-posts it every 500 ms while any route
     * request is pending or retryable.
     */
    private static final int MSG_GET_ROUTES = 1000;
    /**
     * Poll message for the inspection phase; the Handler re-posts it every 1000 ms while any point
     * request is pending or retryable.
     */
    private static final int MSG_GET_POINT_INSPECTS = 1001;

    private static DefaultXJService instance;
    /**
     * Replaced by every public call that receives token parameters, and reused by the internal
     * requests and by feedbackForTask, which take none of their own.
     */
    private Map<String, String> tokenParams;
    /**
     * Route id to fetch state for the current plan batch; filled from the parsed plans, polled by
     * MSG_GET_ROUTES and emptied by checkRouteGetResult. The map is also its own lock.
     */
    private final Map<Long, TryState> routeLoadstate = new HashMap<>();
    /**
     * Point id to fetch state for inspection details; a point is added only if absent, so a point
     * on several routes is requested once per batch.
     */
    private final Map<Long, TryState> pointInspectLoadState = new HashMap<>();

    /**
     * In-memory caches keyed by id; start and each successful plan fetch empty them, and the
     * getters read only these maps, not the database.
     */
    private Map<Long, Plan> plans = new HashMap<>();
    private Map<Long, Route> routes = new HashMap<>();
    private List<XunJianObserver> observers = new ArrayList<>();
    private IDBService dbService;
    public static final byte[] lock = new byte[0];
    /**
     * Capacity 800. A network failure uses a zero-wait offer, which leaves the record out when the
     * buffer is full, while a rejected upload uses put, which waits for room.
     */
    private ArrayBlockingQueue<History> historyBuffer = new ArrayBlockingQueue<>(800);// 巡查结果上传缓存
    /**
     * Set only by updatePlansFromServer and read by internalUpdateHistoryRecords, so history
     * records are fetched for the user of the last plan fetch.
     */
    private String mUid;
    /**
     * Assigned on the worker thread that initHandler starts, so responses that post poll messages
     * need start to have run first.
     */
    private Handler mHandler;


    /**
     * Ends the route phase: tallies the final states, clears the map for the next batch, asks for
     * history records and tells observers the plans are ready.
     */
    private void checkRouteGetResult() {
        int count = 0;
        int failedCount = 0;
        synchronized (routeLoadstate) {
            for (long id : routeLoadstate.keySet()) {

                TryState state = routeLoadstate.get(id);
                // An entry still in init or process is counted in neither total; only success and
                // failed are tallied.
                if (TryState.state_success == state.state) {
                    count++;
                } else if (TryState.state_failed == state.state) {
                    failedCount++;
                }
            }
            routeLoadstate.clear();
        }
        MLog.i(TAG, "checkRouteGetResult:" + count + " succeed," + failedCount + " failed");
        // History records are requested only once the route phase is over, after the plans and
        // routes are in place.
        internalUpdateHistoryRecords();
        // Error code 0 is sent even when some routes failed; the count travels as text, so two
        // failed routes give "2", and observers get every cached plan either way.
        notifyPlanGetFinish(0, new ArrayList<>(plans.values()), String.valueOf(failedCount));
    }

    /**
     * Double-checked creation under the shared lock object, so concurrent first calls build one
     * instance.
     */
    public static DefaultXJService getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DefaultXJService();
                }
            }
        }
        return instance;
    }

    private DefaultXJService() {

    }

    @Override
    public void start(Context context) {
        // The Handler thread must exist before any plan fetch, because the plan and route
        // responses post poll messages to it.
        initHandler();
        dbService = DefaultDBServiceImpl.getInstance(context);

        // Every history the database returns is queued, so the drain step in onSuccess re-sends
        // them one per later successful response.
        List<History> localHistories = dbService.getAllHistories();
        if (null != localHistories) {
            historyBuffer.addAll(localHistories);
        }

        // Both caches start empty and the empty maps are written to the database, so plans and
        // routes are known again only after updatePlansFromServer succeeds.
        plans.clear();
        routes.clear();
        dbService.savePlanMap(plans);
        dbService.saveRouteMap(routes);
    }

    @Override
    public void stop() {

    }

    /**
     * 注册一个监听
     */
    @Override
    public synchronized void registerObserver(XunJianObserver observer) {
        MLog.i(TAG, "registerObserver:" + observer);
        // A repeated registration is ignored, so an observer is called once per event.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }

    }

    @Override
    public synchronized void unregisterObserver(XunJianObserver observer) {
        MLog.i(TAG, "unregisterObserver:" + observer);
        if (null != observers && observers.contains(observer)) {
            MLog.i(TAG, "unregisterObserver: remove before");
            observers.remove(observer);
            MLog.i(TAG, "unregisterObserver: remove after");
        }
    }

    @Override
    public List<Task> getTaskList() {
        return dbService.getAllTasks();
    }

    @Override
    public List<Route> getAllRoutes() {
        // Returns a new list built from the cache, so changing it does not touch the map.
        return new ArrayList<>(routes.values());
    }

    @Override
    public List<Plan> getAllPlans() {
        return new ArrayList<>(plans.values());
    }

    @Override
    public List<Plan> getPlansByRouteId(long routeId) {
        List<Plan> result = new ArrayList<>();
        // Linear scan of the cached plans; before a plan fetch succeeds this returns an empty
        // list.
        for (Plan p : plans.values()) {
            if (p.getRoute_id() == routeId) {
                result.add(p);
            }
        }
        return result;
    }

    @Override
    public Plan getPlanById(long planId) {

        // Returns null when the plan is not in the cache, including before the first successful
        // plan fetch.
        return plans.get(planId);
    }

    @Override
    public List<Plan> getPlansByPointId(long pointId) {
        return dbService.getPlans(pointId);
    }

    @Override
    public void updatePlansFromServer(String uid, Map<String, String> tokenParams) {
        // Stores the token and user id for the later route, inspection and history requests that
        // this fetch sets off.
        this.tokenParams = tokenParams;
        this.mUid = uid;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(tokenParams);
        params.put("userId", uid);
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getPlanListByUserId"),
                params, new XJResponse("updatePlansFromServer"));
    }

    @Override
    public void updatePlanToDB(Plan plan) {
        // The route request here usually finds no TryState for the route, so its response carries
        // a null context and is announced through onRouteGetEvent.
        plans.put(plan.getPlan_id(), plan);
        internalGetRouteById(plan.getRoute_id());
        dbService.insertPlan(plan);
    }

    @Override
    public void removePlanFromDB(Plan plan) {
        // The plan leaves only the cache; the database row goes through updatePlan rather than a
        // delete, and the route map is saved again.
        plans.remove(plan.getPlan_id());
        dbService.updatePlan(plan);
        dbService.saveRouteMap(routes);
    }

    @Override
    public Point getPointById(long pointId) {
        return dbService.getPoint(pointId);
    }

    @Override
    public Point getPointByNFCId(String code) {
        return dbService.getPointByCode(code);
    }

    @Override
    public void updatePointByNFCId(String nfcId, Map<String, String> tokenParams) {
        this.tokenParams = tokenParams;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("nfcId", nfcId);
        // The NFC id travels with the response so even a failed or rejected lookup can report a
        // Point carrying that id.
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getPointDetailByNfcId"), params,
                new XJResponse("updatePointByNFCId", nfcId));
    }

    @Override
    public void savePointToDB(Point point) {
        dbService.updatePoint(point);
    }

    @Override
    public Route getRouteById(long routeId) {
        return routes.get(routeId);
    }

    @Override
    public void updateRouteToDB(Route route) {
        routes.put(route.getRoute_id(), route);
        dbService.insertRoute(route);
    }

    @Override
    public List<PointInspects> getChecksByPointId(long pointId) {
        return dbService.getPointInspects(pointId);
    }

    @Override
    public void updateChecksByPointFromServer(long pointId, Map<String, String> tokenParams) {

        // A TryState exists only while the inspection poll tracks this point; for a direct call it
        // is null and the response changes no poll state.
        TryState tryState = pointInspectLoadState.get(pointId);
        if (null != tryState) {
            // Moving to process and counting the attempt lets the poll loop wait for this request
            // and cap retries at MAX_TRY_TIME.
            tryState.state = TryState.state_process;
            tryState.tryCount += 1;
        }

        this.tokenParams = tokenParams;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("pointId", String.valueOf(pointId));
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getInspectDetailByPointId"), params,
                new XJResponse("updateChecksByPointFromServer", tryState));
    }

    @Override
    public void uploadCheckResult(History history, Map<String, String> tokenParams) {
        this.tokenParams = tokenParams;
        // A plan id of 1 or more marks a plan record, which already has a row to update; any other
        // value is a free check inserted as a new row.
        boolean isPlan = history.getPlan_id() >= 1;
        // 记录写数据库
        if (!isPlan) {
            dbService.insertHistory(history);
        } else {
            dbService.updateHistory(history);
        }

        // The record is saved locally before the upload, so it survives a failed request and can
        // be re-sent later.
        internalUploadCheckResult(history);
    }

    /**
     * 从本地获取历史记录
     */
    @Override
    public List<History> getHistoryByPlanId(long planId) {
        return dbService.getHistoryList(planId);
    }

    @Override
    public List<History> getHistoryByPointId(long pointId) {
        // The end time is truncated to a whole second, e.g. 1700000123456 ms becomes
        // 1700000123000.
        return dbService.getHistoriesInRange(pointId, System.currentTimeMillis() / 1000 * 1000);
    }

    @Override
    public History getHistoryByNFCId(String nfcId, long timeStamp) {
        return dbService.findHistory(nfcId, timeStamp);
    }

    @Override
    public List<History> getLocalHistoriesByPage(long planId, int index, boolean forward) {
        return dbService.getHistories(planId, index, forward);
    }

    @Override
    public List<History> getLocalHistoryForPlan(long planId, List<Long> pointIds, long startTime, long endTime) {
        return dbService.getHistoriesByIds(planId, pointIds, startTime, endTime);
    }

    @Override
    public History getHistoryById(long recordId) {
        return dbService.getHistory(recordId);
    }

    /**
     * 保存一些巡查记录到本地数据库
     */
    @Override
    public void saveHistoriesToDB(List<History> histories) {
        dbService.saveHistories(histories);
    }

    @Override
    public void feedbackForTask(Task_Feedback task_feedback) {

        AsyncHttpClient client = new AsyncHttpClient();
        // Uses the token parameters kept from an earlier call, because this method receives none.
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("task_id", String.valueOf(task_feedback.getTask_id()));
        params.put("feedback_text", task_feedback.getFeedback_text());
        params.put("feedback_image", task_feedback.getFeedback_image());
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=taskFeedBackAdd"), params,
                new XJResponse("feedbackForTask"));
    }

    @Override
    public void updateTaskFeedbackForTask(long task_id, Map<String, String> tokenParams) {

        this.tokenParams = tokenParams;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("task_id", String.valueOf(task_id));
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getFeedBackListByTaskId"), params,
                new XJResponse("updateTaskFeedbackForTask"));

    }

    @Override
    public List<Task_Feedback> getTaskFeedbackForTask(long task_id) {
        return dbService.getTaskFeedbacks(task_id);
    }

    @Override
    public void updateTaskListFromServer(String uid, Map<String, String> tokenParams) {
        this.tokenParams = tokenParams;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("userId", String.valueOf(uid));
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getTaskListByUid"), params,
                new XJResponse("updateTaskListFromServer"));
    }

    @Override
    public void saveTaskToDB(Task task) {
        dbService.insertTask(task);
    }

    @Override
    public void removeTaskFromDB(Task task) {
        dbService.updateTask2(task);
    }

    @Override
    public Task getTaskById(long task_id) {
        return dbService.getTask(task_id);
    }

    @Override
    public int getHistoryTotalCount() {
        return dbService.getHistoryCount();
    }

    /**
     * Runs a private Looper thread so the poll messages and their delayed re-posts are handled one
     * at a time off the caller's thread.
     */
    private void initHandler() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                // Created after Looper.prepare, so this Handler is bound to the new thread's
                // looper and every poll runs there.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Becomes true when any entry still needs work, which decides between
                        // re-polling and finishing.
                        boolean flag = false;
                        switch (msg.what) {
                            case MSG_GET_ROUTES:
                                if (routeLoadstate.size() >= 0) {
                                    synchronized (routeLoadstate) {
                                        // Holding the map's lock while iterating keeps the
                                        // response callbacks from adding entries mid-loop; the
                                        // route requests started here mark their own entries on
                                        // this same thread.
                                        for (long routeId : routeLoadstate.keySet()) {
                                            TryState state = routeLoadstate.get(routeId);
                                            MLog.i(TAG, "MSG_GET_ROUTES route id:" + routeId + ",state=" + state.state + ",trycount =" + state.tryCount);
                                            // Retry rule: a route fails at most three times.
                                            // Starting at tryCount 0, attempts raise it to 1, 2
                                            // and 3; after the third failure 3 < 3 is false, so it
                                            // is counted as failed.
                                            if (state.state == TryState.state_init
                                                    || (TryState.state_failed == state.state && state.tryCount < TryState.MAX_TRY_TIME)) {

                                                flag = true;
                                                //取信息
                                                internalGetRouteById(routeId);
                                            } else if (TryState.state_process == state.state) {
                                                // A request in flight keeps the poll alive without
                                                // sending another.
                                                flag = true;

                                            }
                                        }
                                    }
                                    // Finishing happens once every entry has succeeded or used up
                                    // its retries, or the map is empty; the tally runs outside the
                                    // lock.
                                    if (!flag) {
                                        checkRouteGetResult();
                                    } else {
                                        // A 500 ms delay gives in-flight requests time to answer
                                        // before the next pass.
                                        mHandler.sendEmptyMessageDelayed(MSG_GET_ROUTES, 500);
                                    }

                                }

                                break;
                            case MSG_GET_POINT_INSPECTS:

                                if (pointInspectLoadState.size() >= 0) {
                                    synchronized (pointInspectLoadState) {
                                        // Same retry rule as routes: up to three attempts per
                                        // point, each started through
                                        // updateChecksByPointFromServer with the last stored
                                        // token.
                                        for (long pid : pointInspectLoadState.keySet()) {
                                            TryState state = pointInspectLoadState.get(pid);
                                            MLog.i(TAG, "MSG_GET_POINT_INSPECTS point id:" + pid + ",state=" + state.state + ",trycount =" + state.tryCount);
                                            if (state.state == TryState.state_init
                                                    || (TryState.state_failed == state.state && state.tryCount < TryState.MAX_TRY_TIME)) {
                                                flag = true;
                                                //取信息
                                                updateChecksByPointFromServer(pid, tokenParams);
                                            } else if (TryState.state_process == state.state) {
                                                flag = true;
                                            }
                                        }
                                        // Unlike the route phase, the finish step here only
                                        // empties the map and notifies no one; each point response
                                        // notifies on its own.
                                        if (!flag) {
                                            pointInspectLoadState.clear();
                                        } else {
                                            mHandler.sendEmptyMessageDelayed(MSG_GET_POINT_INSPECTS, 1000);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                // Blocks this thread for its lifetime, dispatching poll messages to the Handler.
                Looper.loop();
            }
        }).start();
    }

    /**
     * Posts one check result; the History is the response context so the callbacks can mark, store
     * or re-queue that same record.
     */
    private void internalUploadCheckResult(final History history) {
        MLog.i(TAG, "internalUploadCheckResult :" + history);
        // Stamped with the current time in ms; a network failure resets it to 0, and a success
        // stores it with the record.
        history.setHistory_upload_time(System.currentTimeMillis());
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("reportTime", String.valueOf(history.getHistory_upload_time()));
        params.put("inspectioTime", String.valueOf(history.getHistory_time()));
        params.put("nfcId", history.getNfcId());
        params.put("nfcName", history.getNfcName());

        boolean isPlan = history.getPlan_id() >= 1;
        if (!isPlan) {
            // A free check is sent with planId "-1" and only its time and NFC fields; the plan,
            // point and inspection fields go only with plan records.
            params.put("planId", "-1");
        } else {
            params.put("planRecordId", String.valueOf(history.getHistory_id()));
            params.put("planId", String.valueOf(history.getPlan_id()));
            params.put("planBatchNo", String.valueOf(history.getHistory_planBatchNo()));
            params.put("pointId", String.valueOf(history.getPoint_id()));
            params.put("inspectId", String.valueOf(history.getInspectId()));
            params.put("inspectType", String.valueOf(history.getInspectType()));
            params.put("inspectResult", history.getInspectResult());
        }

        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=patrolRecordToReport"), params,
                new XJResponse("internalUploadCheckResult", history));
    }

    /**
     * Downloads the user's plan records; the response saves them and notifies observers through
     * onPlanRecordUpdateEvent.
     */
    private void internalUpdateHistoryRecords() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("userId", String.valueOf(mUid));
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getPlanRecordListlByUserId"), params,
                new XJResponse("internalUpdateHistoryRecords"));
    }

    /**
     * Its success response lands in an empty branch, so after it only the buffered-history drain
     * runs.
     */
    private void internalUpdatePlanRoute() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("userId", String.valueOf(mUid));
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getLineInfoById"), params,
                new XJResponse("internalUpdatePlanRoute"));
    }

    /**
     * Marks the tracked entry as in process and counts the attempt before posting; with no entry,
     * the null context makes the response notify observers directly.
     */
    private void internalGetRouteById(final long routeId) {
        TryState tryState = routeLoadstate.get(routeId);
        if (null != tryState) {
            tryState.state = TryState.state_process;
            tryState.tryCount += 1;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(this.tokenParams);
        params.put("routerId", String.valueOf(routeId));
        client.post(HttpURLs.getAPIAddress("&mod=Patrol&act=getLineInfoById"), params,
                new XJResponse("internalGetRouteById", tryState));
    }

    /**
     * All notify methods lock the instance, the same lock as register and unregister, so the
     * observer list is not changed by another thread mid-loop.
     */
    private synchronized void notifyPlanGetFinish(int error, List<Plan> result, String obj) {
        MLog.i(TAG, "notifyPlanGetFinish start");
        for (XunJianObserver obs : observers) {
            obs.onPlansUpdateEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyPlanGetFinish end");
    }

    private synchronized void notifyChecksUpdateEvent(int error, List<PointInspects> result, String obj) {
        MLog.i(TAG, "notifyChecksUpdateEvent start");
        for (XunJianObserver obs : observers) {
            obs.onChecksUpdateEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyChecksUpdateEvent end");
    }

    private synchronized void notifyRouteUpdataEvent(int error, Route result, String obj) {
        MLog.i(TAG, "notifyRouteUpdataEvent start");
        for (XunJianObserver obs : observers) {
            obs.onRouteGetEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyRouteUpdataEvent end");
    }

    private synchronized void notifyFeedbackEvent(int error, Task_Feedback result, String obj) {
        MLog.i(TAG, "notifyFeedbackEvent start");
        for (XunJianObserver obs : observers) {
            obs.onTaskReportEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyFeedbackEvent end");
    }

    private synchronized void notifyTaskFeedbackEvent(int error, List<Task_Feedback> result, String obj) {
        MLog.i(TAG, "notifyTaskFeedbackEvent start");
        for (XunJianObserver obs : observers) {
            obs.onTaskFeedbackGetEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyTaskFeedbackEvent end");
    }

    private synchronized void notifyTasksUpdateEvent(int error, List<Task> result, String obj) {
        MLog.i(TAG, "notifyTasksUpdateEvent start");
        for (XunJianObserver obs : observers) {
            obs.onTaskGetEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyTasksUpdateEvent end");
    }

    private synchronized void notifyCheckUploadResult(int error, History result, String obj) {
        MLog.i(TAG, "notifyCheckUploadResult start");
        for (XunJianObserver obs : observers) {
            obs.onCheckUploadEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyCheckUploadResult end");
    }

    private synchronized void notifyHistoryRecordResult(int error, List<History> result, String obj) {
        MLog.i(TAG, "notifyHistoryRecordResult start");
        for (XunJianObserver obs : observers) {
            obs.onPlanRecordUpdateEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyHistoryRecordResult end");
    }

    private synchronized void notifyUpdatePointResult(int error, Point result, String obj) {
        MLog.i(TAG, "notifyUpdatePointResult start");
        for (XunJianObserver obs : observers) {
            obs.onPointGetEvent(error, result, obj);
        }
        MLog.i(TAG, "notifyUpdatePointResult end");
    }

    /**
     * Per-id fetch progress: init on creation, process when a request is sent, then success or
     * failed from the response callbacks.
     */
    class TryState {
        int state = state_init;
        static final int state_init = 0;
        static final int state_process = 1;
        static final int state_success = 2;
        static final int state_failed = 3;
        /**
         * Limit on attempts per id; see the retry rule in the Handler.
         */
        static final int MAX_TRY_TIME = 3;
        int tryCount;

    }

    //网络响应
    class XJResponse extends AsyncHttpResponseHandler {
        /**
         * Per-request context: a TryState for polled fetches, the NFC id String for point lookups,
         * the History for uploads, or null.
         */
        Object obj;
        String method;

        public XJResponse(String method) {
            this.method = method;
        }

        public XJResponse(String method, Object o) {
            this.method = method;
            this.obj = o;
        }

        /**
         * Network-level failure; observers get code 1 where a notify exists, and polled fetches
         * are only marked failed so the Handler can retry them.
         */
        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            MLog.i(TAG, "onFailure " + method + "," + content);
            error.printStackTrace();


            if ("updatePlansFromServer".equals(method)) {
                notifyPlanGetFinish(1, null, null);
            } else if ("internalGetRouteById".equals(method)) {
                // No observer is told here; the route phase reports the failure count once it
                // ends.
                if (null != obj && obj instanceof TryState) {
                    TryState tryState = (TryState) obj;
                    tryState.state = TryState.state_failed;
                }
            }
            if ("updatePointByNFCId".equals(method)) {
                if (null != obj && obj instanceof String) {
                    // The reported Point holds only the NFC id that was looked up.
                    Point point = new Point();
                    String tagId = (String) obj;
                    point.setPoint_nfcId(tagId);
                    notifyUpdatePointResult(1, point, null);
                }
            } else if ("internalUploadCheckResult".equals(method)) {
                if (null != obj && obj instanceof History) {
                    History history = (History) obj;
                    // 标记为未上传

                    history.setHistory_upload_time(0);
                    // Upload time 0 marks the record as not uploaded before observers see it.
                    notifyCheckUploadResult(1, history, "");
                    try {
                        // A zero timeout means a full buffer leaves this record out of the queue
                        // rather than blocking the callback.
                        historyBuffer.offer(history, 0, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("internalUpdateHistoryRecords".equals(method)) {
                notifyHistoryRecordResult(1, null, null);
            } else if ("updateChecksByPointFromServer".equals(method)) {
                if (null != obj && obj instanceof TryState) {
                    TryState tryState = (TryState) obj;
                    // Marked failed so the inspection poll retries it, while observers are told at
                    // once with code 1.
                    tryState.state = TryState.state_failed;
                }
                notifyChecksUpdateEvent(1, null, null);
            } else if ("updateTaskListFromServer".equals(method)) {
                notifyTasksUpdateEvent(1, null, null);
            }
        }

        @Override
        public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            MLog.i(TAG, "onSuccess " + method + "," + content);
            // Returns null for text that is not JSON, and each branch then does nothing with it.
            JSONObject jsonObject = parseContent(content);

            if ("updatePlansFromServer".equals(method)) {
                if (null != jsonObject) {
                    try {
                        String status = jsonObject.getString("status");
                        // Any status other than "1" is a server rejection: code 2 with the
                        // server's msg.
                        if (!"1".equals(status)) {
                            notifyPlanGetFinish(2, null, jsonObject.getString("msg"));
                        } else {
                            List<Plan> list = parsePlanFromStr(jsonObject.getJSONArray("data"));
                            // 清空plan,route列表
                            plans.clear();
                            // The caches are replaced wholesale by the new batch.
                            routes.clear();
                            dbService.savePlans(list);
                            // 提取plan Id
                            // 逐个获取路线信息

                            synchronized (routeLoadstate) {
                                // Duplicate route ids collapse into one map entry, so plans 1, 2
                                // and 3 on routes 5, 5 and 7 yield two route fetches.
                                for (Plan plan : list) {
                                    plans.put(plan.getPlan_id(), plan);
                                    routeLoadstate.put(plan.getRoute_id(), new TryState());
                                }
                                // The key set is copied while the lock is held, so the id list
                                // matches the entries just added.
                                dbService.deleteByIds(new ArrayList<>(routeLoadstate.keySet()));
                            }
                            dbService.deleteTaskIds(new ArrayList<>(plans.keySet()));
                            // Dropping a queued poll first makes the route phase start at once.
                            mHandler.removeMessages(MSG_GET_ROUTES);
                            mHandler.sendEmptyMessage(MSG_GET_ROUTES);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("internalGetRouteById".equals(method)) {
                try {
                    if (null != obj && obj instanceof TryState) {
                        TryState tryState = (TryState) obj;
                        // The entry counts as succeeded once any HTTP success arrives, before the
                        // status field is read.
                        tryState.state = TryState.state_success;
                    }
                    if (null != jsonObject) {
                        String status = jsonObject.getString("status");
                        if (!"1".equals(status)) {

                        } else {
                            Route route = parseRouteFromStr(jsonObject.getJSONObject("data"));
                            dbService.insertRoute(route);
                            routes.put(route.getRoute_id(), route);
                            // A null context means a one-off fetch outside the plan batch, so the
                            // route is announced directly.
                            if (null == obj) {
                                notifyRouteUpdataEvent(0, route, null);
                            }

                            Map<Point, Integer> points = route.getRoute_points();
                            if (null != points && points.size() > 0) {
                                synchronized (pointInspectLoadState) {
                                    for (Point point : points.keySet()) {
                                        // Points already tracked keep their state, so a point
                                        // shared by routes is not reset mid-batch.
                                        if (!pointInspectLoadState.containsKey(point.getPoint_id())) {
                                            pointInspectLoadState.put(point.getPoint_id(), new TryState());
                                        }
                                    }
                                }
                                // Each route response restarts the inspection poll at once,
                                // picking up the points just added.
                                mHandler.removeMessages(MSG_GET_POINT_INSPECTS);
                                mHandler.sendEmptyMessage(MSG_GET_POINT_INSPECTS);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("internalUpdatePlanRoute".equals(method)) {

            } else if ("updatePointByNFCId".equals(method)) {
                try {
                    if (null != jsonObject) {
                        String status = jsonObject.getString("status");
                        if (!"1".equals(status)) {
                            // On rejection observers get a Point holding only the looked-up NFC
                            // id, with the server's msg.
                            if (null != obj && obj instanceof String) {
                                Point point = new Point();
                                String tagId = (String) obj;
                                point.setPoint_nfcId(tagId);
                                notifyUpdatePointResult(2, point, jsonObject.getString("msg"));
                            }
                        } else {
                            // On acceptance the full point is parsed, stored and sent to
                            // observers.
                            Point point = parsePointFromStr(jsonObject.getJSONObject("data"));
                            dbService.insertPoint(point);
                            notifyUpdatePointResult(0, point, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("updateChecksByPointFromServer".equals(method)) {
                // Marked succeeded on any HTTP success, even if the status below rejects the
                // request.
                if (null != obj && obj instanceof TryState) {
                    TryState tryState = (TryState) obj;
                    tryState.state = TryState.state_success;
                }
                if (null != jsonObject) {
                    try {
                        String status = jsonObject.getString("status");
                        if (!"1".equals(status)) {
                            notifyChecksUpdateEvent(2, null, jsonObject.getString("msg"));
                        } else {
                            // The reply describes one point, so it is wrapped in a one-element
                            // list for the observers.
                            PointInspects inspects = parseChecksFromStr(jsonObject.getJSONObject("data"));
                            List<PointInspects> checks = new ArrayList<>();
                            checks.add(inspects);
                            dbService.insertPointInspects(inspects);
                            notifyChecksUpdateEvent(0, checks, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("internalUploadCheckResult".equals(method)) {
                try {
                    if (null != obj && obj instanceof History) {
                        History history = (History) obj;
                        if (null != jsonObject) {
                            // The server's msg is written to the record before the status is
                            // checked, so it is stored for rejected uploads too.
                            boolean isPlan = history.getPlan_id() >= 1;
                            if (!isPlan) {
                                dbService.updatePointName(history.getNfcId(), history.getHistory_time(), jsonObject.getString("msg"));
                            } else {
                                dbService.updateTaskStatus(history.getHistory_id(), jsonObject.getString("msg"));
                            }
                            String status = jsonObject.getString("status");
                            if (!"1".equals(status)) {
                                notifyCheckUploadResult(2, history, jsonObject.getString("msg"));
                                try {
                                    // Unlike the zero-wait offer on network failure, put waits
                                    // until the buffer has room.
                                    historyBuffer.put(history);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Returning also keeps the drain below from taking and resending
                                // the record just queued in this same callback.
                                return;
                            } else {
                                // An accepted free check keeps its row, updated with the upload
                                // time; an accepted plan record is deleted by id and upload time.
                                if (!isPlan) {
                                    dbService.updateHistoryStatus(history.getNfcId(), history.getHistory_time(), history.getHistory_upload_time());
                                } else {
                                    dbService.deleteHistory(history.getHistory_id(), history.getHistory_upload_time());
                                }
                                notifyCheckUploadResult(0, history, "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("internalUpdateHistoryRecords".equals(method)) {
                if (null != jsonObject) {
                    try {
                        String status = jsonObject.getString("status");
                        if (!"1".equals(status)) {
                            notifyHistoryRecordResult(2, null, jsonObject.getString("msg"));
                        } else {
                            // The downloaded records go to the database and observers get the same
                            // list.
                            List<History> list = parseHistoryFromStr(jsonObject.getJSONArray("data"));
                            dbService.saveHistories(list);
                            notifyHistoryRecordResult(0, list, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("updateTaskListFromServer".equals(method)) {
                if (null != jsonObject) {
                    try {
                        String status = jsonObject.getString("status");
                        if (!"1".equals(status)) {
                            notifyTasksUpdateEvent(2, null, jsonObject.getString("msg"));
                        } else {
                            // The task list sits under a "list" key inside data; a missing key
                            // gives an empty list.
                            List<Task> list = parseTasksFromStr(jsonObject.getJSONObject("data"));
                            dbService.saveTasks(list);
                            notifyTasksUpdateEvent(0, list, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("updateTaskFeedbackForTask".equals(method)) {
                if (null != jsonObject) {
                    try {
                        String status = jsonObject.getString("status");
                        if (!"1".equals(status)) {
                            notifyTaskFeedbackEvent(2, null, jsonObject.getString("msg"));
                        } else {

                            List<Task_Feedback> feedbacks = parseTaskFeedbackFromStr(jsonObject.getJSONObject("data"));
                            // An empty feedback list skips the database write but observers are
                            // still told with code 0.
                            if (null != feedbacks && feedbacks.size() > 0) {
                                dbService.saveTaskFeedbacks(feedbacks);
                            }
                            notifyTaskFeedbackEvent(0, feedbacks, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("feedbackForTask".equals(method)) {
                if (null != jsonObject) {
                    try {
                        String status = jsonObject.getString("status");
                        if (!"1".equals(status)) {
                            notifyFeedbackEvent(2, null, jsonObject.getString("msg"));
                        } else {
                            // The stored and announced feedback is the one parsed from the
                            // server's reply, not the one that was sent.
                            Task_Feedback feedback = parseTaskFeedback(jsonObject.getJSONObject("data"));
                            dbService.insertTaskFeedback(feedback);
                            notifyFeedbackEvent(0, feedback, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Every successful response, except a rejected upload, takes one buffered history and uploads it.
            // The buffer therefore drains one record per response rather than all at once.
            MLog.i(TAG, "historyBuffer.size = " + historyBuffer.size());
            if (historyBuffer.size() > 0) {
                try {

                    // The size check keeps take, which waits on an empty queue, from blocking this
                    // callback.
                    History history = historyBuffer.take();
                    internalUploadCheckResult(history);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Swallows the JSON error and returns null, so callers tell bad bodies apart by the null.
         */
        private JSONObject parseContent(String content) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(content);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Reads each element of the "list" array into a Task; a missing or mistyped field throws
     * JSONException and the caller drops the whole reply.
     */
    private List<Task> parseTasksFromStr(JSONObject jsonObject) throws JSONException {
        List<Task> tasks = new ArrayList<>();
        if (jsonObject.has("list") && (null != jsonObject.getJSONArray("list"))) {
            JSONArray array = jsonObject.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Task task = new Task();
                task.setTask_id(json.getLong("task_id"));
                task.setTask_title(json.getString("task_title"));
                task.setTask_initiator(json.getString("task_initiator"));
                task.setTask_executor(json.getString("task_executor"));
                task.setTask_start_time(json.getLong("task_start_time"));
                task.setTask_finish_time(json.getLong("task_finish_time"));
                task.setTask_feedback(json.getInt("task_feedback"));
                task.setTask_detail(json.getString("task_detail"));
                task.setTask_state(json.getString("task_state"));
                tasks.add(task);
            }
        }

        return tasks;
    }

    /**
     * Shares parseTaskFeedback with the single-feedback reply; a missing "list" key gives an empty
     * list.
     */
    private List<Task_Feedback> parseTaskFeedbackFromStr(JSONObject jsonObject) throws JSONException {
        List<Task_Feedback> feedbackList = new ArrayList<>();
        if (jsonObject.has("list") && (null != jsonObject.getJSONArray("list"))) {
            JSONArray array = jsonObject.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                Task_Feedback feedback = parseTaskFeedback(array.getJSONObject(i));
                feedbackList.add(feedback);
            }
        }
        return feedbackList;
    }

    private Task_Feedback parseTaskFeedback(JSONObject json) throws JSONException {
        Task_Feedback task_feedback = new Task_Feedback();
        task_feedback.setTask_id(json.getLong("task_id"));
        task_feedback.setFeedback_text(json.getString("feedback_text"));
        task_feedback.setFeedback_image(json.getString("feedback_image"));
        task_feedback.setFeedback_time(json.getLong("feedback_time"));
        task_feedback.setFeedback_initiator(json.getString("feedback_initiator"));
        return task_feedback;
    }

    /**
     * Builds a Route from the reply's data object, with its points read from the "list" array.
     */
    private Route parseRouteFromStr(JSONObject jsonObject) throws JSONException {
        Route route = new Route();
        route.setRoute_id(jsonObject.getLong("id"));
        route.setRoute_name(jsonObject.getString("name"));
        route.setRoute_boss_name(jsonObject.getString("executor"));
        route.setRoute_boss_phone(jsonObject.getString("phone"));
        route.setRoute_remarks(jsonObject.getString("remark"));

        JSONArray points = jsonObject.getJSONArray("list");

        Map<Point, Integer> map = new HashMap<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject object = points.getJSONObject(i);
            Point point = new Point();
            point.setPoint_name(object.getString("name"));
            // The id is read as text and converted, so "12" becomes 12.
            point.setPoint_id(Long.valueOf(object.getString("id")));
            point.setPoint_code(object.getString("code"));
            point.setPoint_nfcId(object.getString("nfcId"));
            point.setPoint_nfcName(object.getString("nfcName"));
            point.setPoint_remarks(object.getString("remark"));
            // Each point maps to its position in the list, e.g. the third point maps to 2.
            map.put(point, i);
        }
        route.setRoute_points(map);
        return route;
    }

    /**
     * Only pointId and inspectId are read for a point that needs no inspection; the rest stay at
     * their defaults.
     */
    private PointInspects parseChecksFromStr(JSONObject jsonObject) throws JSONException {
        PointInspects inspects = new PointInspects();
        inspects.setPointId(jsonObject.getLong("id"));
        inspects.setInspectId(jsonObject.getLong("inspectId"));
        // 此项为0， 表示该点不需要巡查
        boolean doNotNeed = inspects.getInspectId() <= 0;
        if (!doNotNeed) {
            inspects.setCode(jsonObject.getString("code"));
            inspects.setName(jsonObject.getString("name"));
            inspects.setInspectType(jsonObject.getInt("inspectType"));
            inspects.setInspectName(jsonObject.getString("inspectName"));
            inspects.setInspectRemark(jsonObject.getString("inspectRemark"));
            inspects.setInspectReq(jsonObject.getInt("inspectReq"));
            inspects.setInspectMulti(jsonObject.getInt("inspectMulti"));
            JSONArray list = jsonObject.getJSONArray("list");
            // The check items are stored as the raw JSON array text rather than parsed.
            inspects.setChecks(list.toString());
        }
        return inspects;
    }

    /**
     * Maps each array element to a History for a plan record, keyed by planRecordId.
     */
    private List<History> parseHistoryFromStr(JSONArray array) throws JSONException {
        List<History> histories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            History history = new History();
            JSONObject object = array.getJSONObject(i);
            history.setHistory_id(object.getLong("planRecordId"));
            history.setPlan_id(object.getLong("planId"));
            history.setPlan_name(object.getString("planName"));
            history.setHistory_planBatchNo(object.getLong("planBatchNo"));
            history.setPoint_id(object.getLong("pointId"));
            history.setPoint_name(object.getString("pointName"));
            history.setHistory_startTime(object.getLong("startTime"));
            history.setHistory_endTime(object.getLong("endTime"));
            history.setHistory_workers(object.getString("workers"));
            histories.add(history);

        }
        return histories;
    }

    /**
     * Converts the plan array; the local list shadows the plans cache, which this method leaves
     * alone.
     */
    private List<Plan> parsePlanFromStr(JSONArray array) throws JSONException {
        List<Plan> plans = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Plan _plan = new Plan();
            _plan.setPlan_name(obj.getString("planName"));
            _plan.setPlan_id(obj.getLong("planId"));
            // Only the value 1 means the points must follow order; any other number gives false.
            _plan.setPlan_follow_order(obj.getInt("planIsFollowOrder") == 1);
            _plan.setPlan_begin_date(obj.getLong("planBeginDate"));
            _plan.setPlan_end_date(obj.getLong("planEndDate"));
            _plan.setPlan_interval(obj.getLong("planTimes"));
            _plan.setPlan_work_begin_time(obj.getLong("startTime"));
            _plan.setPlan_work_end_time(obj.getLong("endTime"));
            _plan.setRoute_id(obj.getLong("routeId"));
            // Workers arrive as comma-separated text, so "a,b" becomes ["a", "b"] in a fixed-size
            // list.
            _plan.setWorkers(Arrays.asList(obj.getString("workers").split(",")));
            plans.add(_plan);
        }
        return plans;
    }

    private Point parsePointFromStr(JSONObject object) throws JSONException {
        Point point = new Point();
        point.setPoint_name(object.getString("name"));
        point.setPoint_id(object.getLong("id"));
        point.setPoint_type(object.getInt("type"));
        point.setPoint_code(object.getString("code"));
        point.setPoint_nfcId(object.getString("nfcId"));
        point.setPoint_nfcName(object.getString("nfcName"));
        // The flag is set true when the server sends 0 and false for any other value.
        point.setPoint_hasGps(object.getInt("hasGps") == 0);
        // isOffline is optional; when absent the offline flag keeps the Point's default, and when
        // present 0 maps to true.
        if (object.has("isOffline")) {
            point.setPoint_offline_support(object.getInt("isOffline") == 0);
        }
        point.setPoint_gpsValidDistance(object.getInt("gpsValidDistance"));
        // Remarks here come from "point_remarks", while route points use "remark".
        point.setPoint_remarks(object.getString("point_remarks"));

        return point;
    }
}
