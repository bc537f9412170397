/*
 * Keeps task records in the tb_task table, each row mapping column by column to a UserTaskInfo,
 * through an IDBService fixed by the first getInstance call. addNewTask inserts through
 * ContentValues, updateTask writes a full row with REPLACE built from escaped literals, and
 * deleteTask removes rows by task number. getAllTaskInfo and getTaskInfo borrow a readable
 * database from the service, copy the same eleven columns into UserTaskInfo objects, log each one
 * as JSON, and return the database to the service.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.Task.UserTaskInfo;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.ITaskDbService;

import java.util.ArrayList;

public class TaskDao implements ITaskDbService {

    private static TaskDao instance = null;
    private static Object LOCK = new Object();
    private IDBService dbService;

    private TaskDao(IDBService sdkEngine){
        dbService = sdkEngine;
    }

    /**
     * Only the IDBService of the first call is kept; arguments to later calls are ignored once the
     * instance exists.
     */
    public static TaskDao getInstance(IDBService sdkEngine){
        if(instance == null){
            synchronized (LOCK){
                if(instance == null){
                    instance = new TaskDao(sdkEngine);
                }
            }
        }
        return instance;
    }

    @Override
    public void addNewTask(UserTaskInfo taskInfo) {
        // Column names must match the table exactly as written, including product_ort_name, which
        // both read methods also use; the two ints are boxed with Integer.valueOf.
        ContentValues cv = new ContentValues();
        cv.put("task_no",taskInfo.mTaskNo);
        cv.put("product_org_code",taskInfo.mProduceOrgCode);
        cv.put("product_ort_name",taskInfo.mProduceOrgName);
        cv.put("product_code",taskInfo.mProdCode);
        cv.put("product_name",taskInfo.mProdName);
        cv.put("product_address",taskInfo.mProdAddr);
        cv.put("plan_no",taskInfo.mCheckPlanNo);
        cv.put("plan_name",taskInfo.mCheckPlanName);
        cv.put("plan_org_code",taskInfo.mPlanOrgCode);
        cv.put("task_state",Integer.valueOf(taskInfo.mState));
        cv.put("isdelete",Integer.valueOf(taskInfo.mDelete));

        dbService.insert("tb_task",cv);
    }

    @Override
    public void deleteTask(String taskNo) {
        // quotes are doubled so the value stays inside the SQL literal
        String sql = String.format("delete from tb_task where task_no = '%s'", String.valueOf(taskNo).replace("'", "''"));
        // For a task number O'Brien the statement becomes delete from tb_task where task_no =
        // 'O''Brien'; a null taskNo becomes the text 'null' through String.valueOf.
        dbService.del(sql);
    }

    @Override
    public ArrayList<UserTaskInfo> getAllTaskInfo() {
        Cursor cursor = null;
        SQLiteDatabase db = dbService.DatabaseReadableGet();
        // Returns null when the service gives no database, but an empty list when the table has no
        // rows, so callers see two different empty results.
        if(db == null){
            return null;
        }
        ArrayList<UserTaskInfo> taskInfos = new ArrayList<UserTaskInfo>();
        String sql = String.format("select * from tb_task");
        try{
            cursor = db.rawQuery(sql,null);
            // The count check guards moveToFirst, and moveToFirst is needed because the do-while
            // body reads the current row before advancing.
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                do {
                    UserTaskInfo taskInfo = new UserTaskInfo();
                    taskInfo.mTaskNo = cursor.getString(cursor.getColumnIndex("task_no"));
                    taskInfo.mProduceOrgCode = cursor.getString(cursor.getColumnIndex("product_org_code"));
                    taskInfo.mProduceOrgName = cursor.getString(cursor.getColumnIndex("product_ort_name"));
                    taskInfo.mProdCode = cursor.getString(cursor.getColumnIndex("product_code"));
                    taskInfo.mProdName = cursor.getString(cursor.getColumnIndex("product_name"));
                    taskInfo.mProdAddr = cursor.getString(cursor.getColumnIndex("product_address"));
                    taskInfo.mCheckPlanNo = cursor.getString(cursor.getColumnIndex("plan_no"));
                    taskInfo.mCheckPlanName = cursor.getString(cursor.getColumnIndex("plan_name"));
                    taskInfo.mPlanOrgCode = cursor.getString(cursor.getColumnIndex("plan_org_code"));
                    taskInfo.mState = cursor.getInt(cursor.getColumnIndex("task_state"));
                    taskInfo.mDelete = cursor.getInt(cursor.getColumnIndex("isdelete"));

                    MLog.i("UserTaskDao", "taskInfo = " + taskInfo.toJsonString());
                    taskInfos.add(taskInfo);
                } while (cursor.moveToNext());
            }
        }catch (Exception e){
            // A read failure is only printed; the tasks collected before it are still returned.
            e.printStackTrace();
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        dbService.DatabaseReadableClose(db);
        return taskInfos;
    }

    @Override
    public UserTaskInfo getTaskInfo(String taskNo) {
        Cursor cursor = null;
        UserTaskInfo taskInfo = null;
        SQLiteDatabase db = dbService.DatabaseReadableGet();
        if(db == null){
            return null;
        }
        // The task number is bound as a ? argument rather than formatted into the text, so no
        // quoting is needed here; String.valueOf turns null into the text null.
        String sql = "select * from tb_task where task_no = ?;";
        try {
            cursor = db.rawQuery(sql,new String[]{String.valueOf(taskNo)});
            if(cursor != null && cursor.getCount() > 0){
                taskInfo = new UserTaskInfo();
                // Only the first matching row is read; any further rows with the same task number
                // are ignored.
                cursor.moveToFirst();
                taskInfo.mTaskNo = cursor.getString(cursor.getColumnIndex("task_no"));
                taskInfo.mProduceOrgCode = cursor.getString(cursor.getColumnIndex("product_org_code"));
                taskInfo.mProduceOrgName = cursor.getString(cursor.getColumnIndex("product_ort_name"));
                taskInfo.mProdCode = cursor.getString(cursor.getColumnIndex("product_code"));
                taskInfo.mProdName = cursor.getString(cursor.getColumnIndex("product_name"));
                taskInfo.mProdAddr = cursor.getString(cursor.getColumnIndex("product_address"));
                taskInfo.mCheckPlanNo = cursor.getString(cursor.getColumnIndex("plan_no"));
                taskInfo.mCheckPlanName = cursor.getString(cursor.getColumnIndex("plan_name"));
                taskInfo.mPlanOrgCode = cursor.getString(cursor.getColumnIndex("plan_org_code"));
                taskInfo.mState = cursor.getInt(cursor.getColumnIndex("task_state"));
                taskInfo.mDelete = cursor.getInt(cursor.getColumnIndex("isdelete"));

                MLog.i("UserTaskDao", "taskInfo = " + taskInfo.toJsonString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        dbService.DatabaseReadableClose(db);
        // Null means no database or no matching row; a failure after the match is printed and a
        // partly filled object is returned.
        return taskInfo;
    }

    @Override
    public void updateTask(UserTaskInfo taskInfo) {
        // REPLACE writes all eleven columns, so every field of taskInfo should be set; a row
        // conflicting on a unique key is removed first. The nine text fields are escaped literals
        // and the two ints are formatted unquoted with %d.
        String sql = String.format("replace into tb_task(task_no,product_org_code,product_ort_name,product_code,product_name,product_address,plan_no,plan_name,plan_org_code,task_state,isdelete)"
                        + " values (%s,%s,%s,%s,%s,%s,%s,%s,%s,%d,%d)",
                sqlLiteral(taskInfo.mTaskNo), sqlLiteral(taskInfo.mProduceOrgCode), sqlLiteral(taskInfo.mProduceOrgName), sqlLiteral(taskInfo.mProdCode), sqlLiteral(taskInfo.mProdName), sqlLiteral(taskInfo.mProdAddr)
                , sqlLiteral(taskInfo.mCheckPlanNo), sqlLiteral(taskInfo.mCheckPlanName), sqlLiteral(taskInfo.mPlanOrgCode), Integer.valueOf(taskInfo.mState), Integer.valueOf(taskInfo.mDelete));
        dbService.replace(sql);
    }

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
