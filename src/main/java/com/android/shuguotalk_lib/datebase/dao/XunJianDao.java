/*
 * Maps the patrol model objects to table rows and back through a few private helpers. query runs
 * one select with bound arguments, turns each row into an object with a RowReader, and always
 * hands the database back. write, replace and insert each take a writable database for a single
 * statement and hand it back. Methods that save many objects are runs of these single statements,
 * one after another. Single-row lookups go through first, which gives null when nothing matches.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.XunjianDbService;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.PointInspects;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Patrol (xunjian) persistence in the sgxj_* tables. Some service names say otherwise than
 * DefaultXJService uses them; each method does what its caller needs: updatePlan and updateTask2
 * remove the row, deleteHistory marks an uploaded plan record, updateTaskStatus and
 * updatePointName store the server's upload reply, updateHistoryStatus marks a free check as
 * uploaded. Writes run at once on the caller's thread (so a read right after sees them) and all
 * values go as SQL parameters.
 */
public class XunJianDao implements XunjianDbService {

    /**
     * Set once by getInstance and kept from then on.
     */
    private static XunJianDao instance;
    private final IDBService dbService;

    private XunJianDao(IDBService dbService) {
        this.dbService = dbService;
    }

    public static synchronized XunJianDao getInstance(IDBService dbService) {
        // The first instance wins: a later call with another IDBService still returns the object
        // built with the first.
        if (instance == null) {
            instance = new XunJianDao(dbService);
        }
        return instance;
    }

    // ---- helpers

    private interface RowReader<T> {
        /**
         * Reads the row the cursor is on; it must not move the cursor, since query advances it.
         */
        T read(Cursor c);
    }

    /**
     * args may be null when sql has no placeholders; each ? is bound in order from args.
     */
    private <T> List<T> query(String sql, String[] args, RowReader<T> reader) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = dbService.DatabaseReadableGet();
        // No database gives an empty result, the same as no rows.
        if (db == null) {
            return list;
        }
        Cursor c = null;
        try {
            c = db.rawQuery(sql, args);
            while (c.moveToNext()) {
                // An exception from a reader stops the loop. The rows read before it are still
                // returned, and the error is only printed.
                list.add(reader.read(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            // The database goes back in finally, so every path returns the handle it took.
            dbService.DatabaseReadableClose(db);
        }
        return list;
    }

    private static <T> T first(List<T> list) {
        // Null for no row, so single-row getters return null for an unknown key.
        return list.isEmpty() ? null : list.get(0);
    }

    private void write(String sql, Object[] args) {
        // Each call takes and returns its own writable handle, so a run of writes is many separate
        // statements.
        SQLiteDatabase db = dbService.DatabaseWritableGet();
        if (db == null) {
            return;
        }
        try {
            // Errors are printed, not thrown, so a caller cannot tell a failed write from one that
            // was done.
            db.execSQL(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbService.DatabaseWritableClose(db);
        }
    }

    private void replace(String table, ContentValues cv) {
        SQLiteDatabase db = dbService.DatabaseWritableGet();
        if (db == null) {
            return;
        }
        try {
            // This runs INSERT OR REPLACE: a row that clashes with an existing one on a unique
            // column replaces it, otherwise a new row is added. An SQL error comes back from
            // SQLiteDatabase.replace as -1, which is not checked.
            db.replace(table, null, cv);
        } finally {
            dbService.DatabaseWritableClose(db);
        }
    }

    private void insert(String table, ContentValues cv) {
        SQLiteDatabase db = dbService.DatabaseWritableGet();
        if (db == null) {
            return;
        }
        try {
            // A plain insert; callers that need one row per key delete the old row first.
            db.insert(table, null, cv);
        } finally {
            dbService.DatabaseWritableClose(db);
        }
    }

    private void deleteIn(String table, String column, Collection<Long> ids) {
        if (ids == null) {
            return;
        }
        // One delete statement per id; an empty collection does nothing.
        for (Long id : ids) {
            write("delete from " + table + " where " + column + "=?", new Object[]{id});
        }
    }

    private static String s(Cursor c, String col) {
        // A missing column throws IllegalArgumentException, which query catches.
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    private static long l(Cursor c, String col) {
        // Also used for int columns, which the caller narrows with a cast.
        return c.getLong(c.getColumnIndexOrThrow(col));
    }

    // ---- plans and routes

    private static ContentValues planValues(Plan p) {
        // Booleans are stored as 1/0, and the worker list as one comma-joined string. For example,
        // [a, b] is stored as "a,b", and a null list is stored as an empty string.
        ContentValues v = new ContentValues();
        v.put("plan_id", p.getPlan_id());
        v.put("route_id", p.getRoute_id());
        v.put("plan_name", p.getPlan_name());
        v.put("plan_follow_order", p.isPlan_follow_order() ? 1 : 0);
        v.put("plan_begin_date", p.getPlan_begin_date());
        v.put("plan_end_date", p.getPlan_end_date());
        v.put("plan_interval", p.getPlan_interval());
        v.put("plan_work_begin_time", p.getPlan_work_begin_time());
        v.put("plan_work_end_time", p.getPlan_work_end_time());
        v.put("plan_check_times", p.getPlan_check_times());
        v.put("plan_spend_time", p.getPlan_spend_time());
        v.put("plan_workers", p.getWorkers() == null ? "" : TextUtils.join(",", p.getWorkers()));
        return v;
    }

    private static final RowReader<Plan> PLAN = new RowReader<Plan>() {
        @Override
        public Plan read(Cursor c) {
            Plan p = new Plan();
            p.setPlan_id(l(c, "plan_id"));
            p.setRoute_id(l(c, "route_id"));
            p.setPlan_name(s(c, "plan_name"));
            // Only 1 reads back as true.
            p.setPlan_follow_order(l(c, "plan_follow_order") == 1);
            p.setPlan_begin_date(l(c, "plan_begin_date"));
            p.setPlan_end_date(l(c, "plan_end_date"));
            p.setPlan_interval(l(c, "plan_interval"));
            p.setPlan_work_begin_time(l(c, "plan_work_begin_time"));
            p.setPlan_work_end_time(l(c, "plan_work_end_time"));
            p.setPlan_check_times((int) l(c, "plan_check_times"));
            p.setPlan_spend_time(l(c, "plan_spend_time"));
            String workers = s(c, "plan_workers");
            // An empty column gives an empty list; otherwise the string is split at commas, so a
            // worker name that holds a comma comes back as two. Copying into an ArrayList gives a
            // list that can grow.
            p.setWorkers(TextUtils.isEmpty(workers) ? new ArrayList<String>()
                    : new ArrayList<>(Arrays.asList(workers.split(","))));
            return p;
        }
    };

    @Override
    public void insertPlan(Plan plan) {
        replace("sgxj_plan", planValues(plan));
    }

    /** Removes the plan (DefaultXJService.removePlanFromDB). */
    @Override
    public void updatePlan(Plan plan) {
        // Only plan_id is taken from the argument.
        write("delete from sgxj_plan where plan_id=?", new Object[]{plan.getPlan_id()});
    }

    @Override
    public void savePlans(List<Plan> plans) {
        // The table is emptied first, so a null or empty list leaves no plans.
        write("delete from sgxj_plan", new Object[0]);
        if (plans != null) {
            for (Plan p : plans) {
                // Each plan goes through replace, one statement per plan.
                insertPlan(p);
            }
        }
    }

    @Override
    public void savePlanMap(Map<Long, Plan> plans) {
        // Only the map's values are saved; the keys are not used.
        savePlans(plans == null ? null : new ArrayList<>(plans.values()));
    }

    /** Plans whose route passes the point. */
    @Override
    public List<Plan> getPlans(long pointId) {
        // Goes through the link table, so a point on no route gives an empty list.
        return query("select * from sgxj_plan where route_id in (select route_id from sgxj_point_in_route where point_id=?)",
                new String[]{String.valueOf(pointId)}, PLAN);
    }

    @Override
    public void insertRoute(Route route) {
        ContentValues v = new ContentValues();
        v.put("route_id", route.getRoute_id());
        v.put("route_name", route.getRoute_name());
        v.put("route_boss_name", route.getRoute_boss_name());
        v.put("route_boss_phone", route.getRoute_boss_phone());
        v.put("route_remarks", route.getRoute_remarks());
        replace("sgxj_route", v);
        // The route's old links are removed before they are added again, so points dropped from
        // the route lose their link; their point rows stay.
        write("delete from sgxj_point_in_route where route_id=?", new Object[]{route.getRoute_id()});
        if (route.getRoute_points() != null) {
            for (Map.Entry<Point, Integer> e : route.getRoute_points().entrySet()) {
                // Each point row is written through replace as well, and the map value is stored
                // as the point's position in the route.
                insertPoint(e.getKey());
                ContentValues link = new ContentValues();
                link.put("route_id", route.getRoute_id());
                link.put("point_id", e.getKey().getPoint_id());
                link.put("point_order", e.getValue());
                // A plain insert is enough here, because this route's links were deleted just
                // before.
                insert("sgxj_point_in_route", link);
            }
        }
    }

    @Override
    public void saveRouteMap(Map<Long, Route> routes) {
        // Both tables are cleared first; sgxj_point is left as it is.
        write("delete from sgxj_route", new Object[0]);
        write("delete from sgxj_point_in_route", new Object[0]);
        if (routes != null) {
            for (Route r : routes.values()) {
                insertRoute(r);
            }
        }
    }

    /** Removes the routes with these ids and their point links. */
    @Override
    public void deleteByIds(ArrayList<Long> ids) {
        deleteIn("sgxj_route", "route_id", ids);
        // Point rows are not touched; only the route rows and their links are removed.
        deleteIn("sgxj_point_in_route", "route_id", ids);
    }

    // ---- points and inspects

    private static final RowReader<Point> POINT = new RowReader<Point>() {
        // The 1/0 columns read back as booleans, and only 1 counts as true.
        @Override
        public Point read(Cursor c) {
            Point p = new Point();
            p.setPoint_id(l(c, "point_id"));
            p.setPoint_name(s(c, "point_name"));
            p.setPoint_state(s(c, "point_state"));
            p.setPoint_type((int) l(c, "point_type"));
            p.setPoint_nfcId(s(c, "point_nfcid"));
            p.setPoint_nfcName(s(c, "point_nfcname"));
            p.setPoint_code(s(c, "point_code"));
            p.setPoint_hasGps(l(c, "point_hasgps") == 1);
            p.setPoint_gpsValidDistance(l(c, "point_gpsValidDistance"));
            p.setPoint_offline_support(l(c, "point_offline_support") == 1);
            p.setPoint_remarks(s(c, "point_remarks"));
            return p;
        }
    };

    @Override
    public void insertPoint(Point p) {
        ContentValues v = new ContentValues();
        v.put("point_id", p.getPoint_id());
        v.put("point_name", p.getPoint_name());
        v.put("point_state", p.getPoint_state());
        v.put("point_type", p.getPoint_type());
        v.put("point_nfcid", p.getPoint_nfcId());
        v.put("point_nfcname", p.getPoint_nfcName());
        v.put("point_code", p.getPoint_code());
        v.put("point_hasgps", p.isPoint_hasGps() ? 1 : 0);
        v.put("point_gpsValidDistance", p.getPoint_gpsValidDistance());
        v.put("point_offline_support", p.isPoint_offline_support() ? 1 : 0);
        v.put("point_remarks", p.getPoint_remarks());
        replace("sgxj_point", v);
    }

    @Override
    public void updatePoint(Point point) {
        // Same write as insertPoint, through replace.
        insertPoint(point);
    }

    @Override
    public Point getPoint(long id) {
        return first(query("select * from sgxj_point where point_id=?", new String[]{String.valueOf(id)}, POINT));
    }

    /** The point whose tag has this id (DefaultXJService.getPointByNFCId). */
    @Override
    public Point getPointByCode(String pointCode) {
        // Several points with the same tag id give the first row the query returns.
        return first(query("select * from sgxj_point where point_nfcid=?", new String[]{pointCode}, POINT));
    }

    @Override
    public void insertPointInspects(PointInspects pi) {
        // Deleting and then inserting keeps one row per inspect and point pair without relying on
        // a table key.
        write("delete from sgxj_point_inspect where inspect_id=? and point_id=?",
                new Object[]{pi.getInspectId(), pi.getPointId()});
        ContentValues v = new ContentValues();
        v.put("inspect_id", pi.getInspectId());
        v.put("inspect_type", pi.getInspectType());
        v.put("inspect_name", pi.getInspectName());
        v.put("inspect_req", pi.getInspectReq());
        // inspect_multe holds getInspectMulti, and the reader below reads the same column back.
        v.put("inspect_multe", pi.getInspectMulti());
        v.put("inspect_remark", pi.getInspectRemark());
        v.put("point_id", pi.getPointId());
        v.put("point_name", pi.getName());
        v.put("point_code", pi.getCode());
        v.put("inspect_checks", pi.getChecks());
        insert("sgxj_point_inspect", v);
    }

    @Override
    public List<PointInspects> getPointInspects(long pointId) {
        // All inspect items of the point, one object per row.
        return query("select * from sgxj_point_inspect where point_id=?", new String[]{String.valueOf(pointId)},
                new RowReader<PointInspects>() {
                    @Override
                    public PointInspects read(Cursor c) {
                        PointInspects pi = new PointInspects();
                        pi.setInspectId(l(c, "inspect_id"));
                        pi.setInspectType((int) l(c, "inspect_type"));
                        pi.setInspectName(s(c, "inspect_name"));
                        pi.setInspectReq((int) l(c, "inspect_req"));
                        pi.setInspectMulti((int) l(c, "inspect_multe"));
                        pi.setInspectRemark(s(c, "inspect_remark"));
                        pi.setPointId(l(c, "point_id"));
                        pi.setName(s(c, "point_name"));
                        pi.setCode(s(c, "point_code"));
                        pi.setChecks(s(c, "inspect_checks"));
                        return pi;
                    }
                });
    }

    // ---- histories

    private static ContentValues historyValues(History h) {
        // Both the history id and the nfc id with time are stored, because updateHistory and the
        // upload setters find a row by either of them.
        ContentValues v = new ContentValues();
        v.put("history_id", h.getHistory_id());
        v.put("history_planBatchNo", h.getHistory_planBatchNo());
        v.put("plan_id", h.getPlan_id());
        v.put("plan_name", h.getPlan_name());
        v.put("point_id", h.getPoint_id());
        v.put("point_name", h.getPoint_name());
        v.put("point_nfcid", h.getNfcId());
        v.put("point_nfcname", h.getNfcName());
        v.put("inspect_id", h.getInspectId());
        v.put("inspect_type", h.getInspectType());
        v.put("inspect_result", h.getInspectResult());
        v.put("inspect_result_show_str", h.getInspectResultShowStr());
        v.put("history_upload_time", h.getHistory_upload_time());
        v.put("history_time", h.getHistory_time());
        v.put("history_upload_result", h.getUploadResult());
        v.put("history_startTime", h.getHistory_startTime());
        v.put("history_endTime", h.getHistory_endTime());
        v.put("history_workers", h.getHistory_workers());
        v.put("history_latitude", h.getLatitude());
        v.put("history_longitude", h.getLongitude());
        v.put("history_address", h.getAddress());
        return v;
    }

    private static final RowReader<History> HISTORY = new RowReader<History>() {
        @Override
        public History read(Cursor c) {
            History h = new History();
            h.setHistory_id(l(c, "history_id"));
            h.setHistory_planBatchNo(l(c, "history_planBatchNo"));
            h.setPlan_id(l(c, "plan_id"));
            h.setPlan_name(s(c, "plan_name"));
            h.setPoint_id(l(c, "point_id"));
            h.setPoint_name(s(c, "point_name"));
            h.setNfcId(s(c, "point_nfcid"));
            h.setNfcName(s(c, "point_nfcname"));
            h.setInspectId(l(c, "inspect_id"));
            h.setInspectType((int) l(c, "inspect_type"));
            h.setInspectResult(s(c, "inspect_result"));
            h.setInspectResultShowStr(s(c, "inspect_result_show_str"));
            h.setHistory_upload_time(l(c, "history_upload_time"));
            h.setHistory_time(l(c, "history_time"));
            h.setUploadResult(s(c, "history_upload_result"));
            h.setHistory_startTime(l(c, "history_startTime"));
            h.setHistory_endTime(l(c, "history_endTime"));
            h.setHistory_workers(s(c, "history_workers"));
            // Latitude and longitude are read as doubles.
            h.setLatitude(c.getDouble(c.getColumnIndexOrThrow("history_latitude")));
            h.setLongitude(c.getDouble(c.getColumnIndexOrThrow("history_longitude")));
            h.setAddress(s(c, "history_address"));
            return h;
        }
    };

    @Override
    public void insertHistory(History history) {
        // A plain insert: saving the same record twice here gives two rows, which updateHistory
        // avoids.
        insert("sgxj_history", historyValues(history));
    }

    /** Rewrites the record with the same id (plan records) or nfc id and time (free checks). */
    @Override
    public void updateHistory(History h) {
        // A history id above 0 picks the row by id; otherwise the row is found by nfc id and time.
        // For example, a free check with id 0, tag X and time T replaces the row with X and T.
        if (h.getHistory_id() > 0) {
            write("delete from sgxj_history where history_id=?", new Object[]{h.getHistory_id()});
        } else {
            write("delete from sgxj_history where point_nfcid=? and history_time=?", new Object[]{h.getNfcId(), h.getHistory_time()});
        }
        // Inserted after the delete, so the rewritten row carries every field of h.
        insertHistory(h);
    }

    @Override
    public void saveHistories(List<History> histories) {
        if (histories != null) {
            for (History h : histories) {
                // Each record is rewritten on its own; records not in the list stay.
                updateHistory(h);
            }
        }
    }

    @Override
    public History getHistory(long id) {
        // Null when no record has this id.
        return first(query("select * from sgxj_history where history_id=?", new String[]{String.valueOf(id)}, HISTORY));
    }

    /** The plan records of the point whose window holds the given time (ms). */
    @Override
    public List<History> getHistoriesInRange(long pointId, long time) {
        // Both ends of the window are inclusive, so start 1000 and end 2000 match times 1000
        // through 2000. plan_id>0 leaves out free checks.
        return query("select * from sgxj_history where point_id=? and plan_id>0 and history_startTime<=? and history_endTime>=?",
                new String[]{String.valueOf(pointId), String.valueOf(time), String.valueOf(time)}, HISTORY);
    }

    /** The free check of the nfc tag at that time. */
    @Override
    public History findHistory(String nfcId, long time) {
        // Needs an exact time match; null when no record matches.
        return first(query("select * from sgxj_history where point_nfcid=? and history_time=?",
                new String[]{nfcId, String.valueOf(time)}, HISTORY));
    }

    /**
     * A page of the checks made (PollingRecordActivity): the count checks next to the given time,
     * older ones when older is true, else newer ones; newest first either way.
     */
    @Override
    public List<History> getHistories(long time, int count, boolean older) {
        // The inner query takes the count rows nearest the time, and the outer one sorts them
        // newest first. For times 10..50, time 35 and count 2, older gives 30, 20; newer takes 40,
        // 50 and returns 50, 40. history_time>0 leaves out records that were not checked.
        String near = "select * from sgxj_history where history_time>0 and history_time" + (older ? "<" : ">")
                + "? order by history_time " + (older ? "desc" : "asc") + " limit ?";
        return query("select * from (" + near + ") order by history_time desc",
                new String[]{String.valueOf(time), String.valueOf(count)}, HISTORY);
    }

    /** Records of the plan at these points between the two times. */
    @Override
    public List<History> getHistoriesByIds(long planId, List<Long> pointIds, long from, long to) {
        // Both bounds are inclusive; the point filter then runs in memory.
        List<History> all = query("select * from sgxj_history where plan_id=? and history_time>=? and history_time<=?",
                new String[]{String.valueOf(planId), String.valueOf(from), String.valueOf(to)}, HISTORY);
        if (pointIds == null) {
            // A null list means every point, while an empty one gives no records.
            return all;
        }
        List<History> list = new ArrayList<>();
        for (History h : all) {
            if (pointIds.contains(h.getPoint_id())) {
                list.add(h);
            }
        }
        return list;
    }

    @Override
    public List<History> getHistoryList(long planId) {
        // Newest first.
        return query("select * from sgxj_history where plan_id=? order by history_time desc",
                new String[]{String.valueOf(planId)}, HISTORY);
    }

    /** The checks made that are not uploaded yet. */
    @Override
    public List<History> getAllHistories() {
        // history_upload_time 0 marks a check the server has not accepted yet.
        return query("select * from sgxj_history where history_time>0 and history_upload_time=0", null, HISTORY);
    }

    /** The number of checks made. */
    @Override
    public int getHistoryCount() {
        // Reads every matching row to count them.
        return query("select * from sgxj_history where history_time>0", null, HISTORY).size();
    }

    /** A free check was accepted: records its upload time. */
    @Override
    public void updateHistoryStatus(String nfcId, long time, long uploadTime) {
        // Matched by nfc id and time, the key updateHistory uses for records without a history id.
        write("update sgxj_history set history_upload_time=? where point_nfcid=? and history_time=?",
                new Object[]{uploadTime, nfcId, time});
    }

    /** Stores the server's reply to a free check's upload. */
    @Override
    public void updatePointName(String nfcId, long time, String serverMsg) {
        // Only the reply column changes; updateHistoryStatus sets the upload time separately.
        write("update sgxj_history set history_upload_result=? where point_nfcid=? and history_time=?",
                new Object[]{serverMsg, nfcId, time});
    }

    /** Stores the server's reply to a plan record's upload. */
    @Override
    public void updateTaskStatus(long historyId, String serverMsg) {
        // Only the reply column changes; deleteHistory sets the upload time separately.
        write("update sgxj_history set history_upload_result=? where history_id=?", new Object[]{serverMsg, historyId});
    }

    /** A plan record was accepted: records its upload time. */
    @Override
    public void deleteHistory(long historyId, long uploadTime) {
        // The row stays; only history_upload_time changes, which takes the record out of
        // getAllHistories.
        write("update sgxj_history set history_upload_time=? where history_id=?", new Object[]{uploadTime, historyId});
    }

    // ---- tasks

    private static ContentValues taskValues(Task t) {
        // task_feedback is stored as a number and read back as an int.
        ContentValues v = new ContentValues();
        v.put("task_id", t.getTask_id());
        v.put("task_title", t.getTask_title());
        v.put("task_initiator", t.getTask_initiator());
        v.put("task_executor", t.getTask_executor());
        v.put("task_start_time", t.getTask_start_time());
        v.put("task_finish_time", t.getTask_finish_time());
        v.put("task_feedback", t.getTask_feedback());
        v.put("task_state", t.getTask_state());
        v.put("task_detail", t.getTask_detail());
        return v;
    }

    private static final RowReader<Task> TASK = new RowReader<Task>() {
        @Override
        public Task read(Cursor c) {
            Task t = new Task();
            t.setTask_id(l(c, "task_id"));
            t.setTask_title(s(c, "task_title"));
            t.setTask_initiator(s(c, "task_initiator"));
            t.setTask_executor(s(c, "task_executor"));
            t.setTask_start_time(l(c, "task_start_time"));
            t.setTask_finish_time(l(c, "task_finish_time"));
            t.setTask_feedback((int) l(c, "task_feedback"));
            t.setTask_state(s(c, "task_state"));
            t.setTask_detail(s(c, "task_detail"));
            return t;
        }
    };

    @Override
    public void insertTask(Task task) {
        // Deleting and then inserting keeps one row per task id.
        write("delete from sgxj_task where task_id=?", new Object[]{task.getTask_id()});
        insert("sgxj_task", taskValues(task));
    }

    /** Removes the task (DefaultXJService.removeTaskFromDB). */
    @Override
    public void updateTask2(Task task) {
        // Only task_id is used, and the task's feedback rows are left.
        write("delete from sgxj_task where task_id=?", new Object[]{task.getTask_id()});
    }

    @Override
    public Task getTask(long id) {
        // Null when the task is unknown.
        return first(query("select * from sgxj_task where task_id=?", new String[]{String.valueOf(id)}, TASK));
    }

    @Override
    public List<Task> getAllTasks() {
        // No order is given, so rows come in whatever order SQLite returns.
        return query("select * from sgxj_task", null, TASK);
    }

    @Override
    public void saveTasks(List<Task> tasks) {
        // The table is emptied first. Because the insert is plain, duplicate ids in the list give
        // duplicate rows.
        write("delete from sgxj_task", new Object[0]);
        if (tasks != null) {
            for (Task t : tasks) {
                insert("sgxj_task", taskValues(t));
            }
        }
    }

    @Override
    public void deleteTaskIds(List<Long> ids) {
        // The feedback rows of these tasks are kept.
        deleteIn("sgxj_task", "task_id", ids);
    }

    private static ContentValues feedbackValues(Task_Feedback f) {
        ContentValues v = new ContentValues();
        v.put("task_id", f.getTask_id());
        v.put("feedback_text", f.getFeedback_text());
        v.put("feedback_image", f.getFeedback_image());
        v.put("feedback_initiator", f.getFeedback_initiator());
        v.put("feedback_time", f.getFeedback_time());
        return v;
    }

    @Override
    public void insertTaskFeedback(Task_Feedback feedback) {
        // A plain insert: the same feedback saved twice gives two rows.
        insert("sgxj_feedback", feedbackValues(feedback));
    }

    @Override
    public void saveTaskFeedbacks(List<Task_Feedback> feedbacks) {
        if (feedbacks == null) {
            return;
        }
        // Task ids already cleared in this call; tasks not in the list keep their feedback.
        Map<Long, Boolean> cleared = new HashMap<>();
        for (Task_Feedback f : feedbacks) {
            // put returns null only the first time a task id is seen, so that task's old feedback
            // is deleted once and every new one is kept. For example, [t1 a, t1 b, t2 c] deletes
            // t1, inserts a and b, deletes t2, then inserts c.
            if (cleared.put(f.getTask_id(), Boolean.TRUE) == null) {
                write("delete from sgxj_feedback where task_id=?", new Object[]{f.getTask_id()});
            }
            insertTaskFeedback(f);
        }
    }

    @Override
    public List<Task_Feedback> getTaskFeedbacks(long taskId) {
        // Oldest first.
        return query("select * from sgxj_feedback where task_id=? order by feedback_time", new String[]{String.valueOf(taskId)},
                new RowReader<Task_Feedback>() {
                    @Override
                    public Task_Feedback read(Cursor c) {
                        Task_Feedback f = new Task_Feedback();
                        f.setTask_id(l(c, "task_id"));
                        f.setFeedback_text(s(c, "feedback_text"));
                        f.setFeedback_image(s(c, "feedback_image"));
                        f.setFeedback_initiator(s(c, "feedback_initiator"));
                        f.setFeedback_time(l(c, "feedback_time"));
                        return f;
                    }
                });
    }
}
