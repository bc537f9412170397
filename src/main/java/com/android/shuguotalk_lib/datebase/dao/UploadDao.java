/*
 * Records uploads in two tables, uploadinfo for ordinary files and tb_offvideoinfo for offline
 * videos, with rows matched by file_id. Building the single instance through getInstance also runs
 * resetUploadState, so rows left in state 0 move to state 2 before any other call. Inserts go
 * through ContentValues, while state, path, task and delete changes are SQL strings formatted here
 * and passed to the IDBService's update method. The two loaders borrow a readable database, map
 * rows by file id, and hand the database back to the service.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.UploadDbService;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadDao implements UploadDbService{
    private IDBService dbService;

    private UploadDao(IDBService sdkEngine) {
        dbService = sdkEngine;
        // Runs only on first construction, so the state reset happens once, before the instance is
        // returned to any caller.
        resetUploadState();
    }

    private static UploadDao instance;

    private static final byte[] LOCK = new byte[0];

    /**
     * Only the IDBService of the first call is kept; later arguments are ignored.
     */
    public static UploadDao getInstance(IDBService sdkEngine) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null)
                    instance = new UploadDao(sdkEngine);
            }
        }
        return instance;
    }

    /**
     * Moves uploads left in state 0 to state 2.
     */
    public void resetUploadState() {
        MLog.i("UploadDao", "resetErrdate");
        // With the values fixed at 2 and 0, the statement moves every uploadinfo row in state 0 to
        // state 2 and leaves other states alone; tb_offvideoinfo is not touched.
        String sql = String.format("update uploadinfo set state =\"%d\" where state= \"%d\";",
                Integer.valueOf(2), Integer.valueOf(0));
        dbService.update(sql);
    }

    @Override
    public void updateFileStatus(long id,int state){
        // For id 42 and state 3 the statement reads update uploadinfo set state ="3" where
        // file_id= "42"; both values are numbers, so no escaping is applied.
        String sql = String.format("update uploadinfo set state =\"%s\" where file_id= \"%d\";",
                Integer.valueOf(state), Long.valueOf(id));
        MLog.i("UploadDao", "changeUploadState:" + sql);
        dbService.update(sql);
    }

    @Override
    public void updateFilePath(long id, String path) {
        String sql = String.format("update uploadinfo set createTime =%s where file_id= \"%d\";",
                DatabaseUtils.sqlEscapeString(String.valueOf(path)), Long.valueOf(id));
        MLog.i("UploadDao", "changeUploadCreatTime:" + sql);
        dbService.update(sql);
    }

    @Override
    public void insertUploadFile(UploadFileInfo uploadInfo) {
        MLog.i("UploadDao", "newUpload:" + uploadInfo);
        ContentValues cv = new ContentValues();
        // The keys follow the uploadinfo columns that getUploadFiles reads back, plus reserve,
        // which that loader does not read.
        cv.put("file_id", Long.valueOf(uploadInfo.getFileId()));
        cv.put("local_path", uploadInfo.getLocalPath());
        cv.put("createTime", uploadInfo.getCreateTime());
        cv.put("state", Integer.valueOf(uploadInfo.getState()));
        cv.put("description", uploadInfo.getDes());
        cv.put("latitude", Double.valueOf(uploadInfo.getLatitude()));
        cv.put("longitude", Double.valueOf(uploadInfo.getLongitude()));
        cv.put("address", uploadInfo.getAddress());
        cv.put("file_type", uploadInfo.getFileType());
        cv.put("file_size", Long.valueOf(uploadInfo.getFileSize()));
        cv.put("file_uid", uploadInfo.getuId());
        cv.put("reserve", uploadInfo.getReserve());
        dbService.insert("uploadinfo", cv);
    }

    @Override
    public void insertOfflineVideo(UploadOfflineVideoInfo uploadInfo) {
        MLog.i("UploadDao", "newOfflineVideoUpload:" + uploadInfo);
        ContentValues cv = new ContentValues();
        // Shares the uploadinfo columns and adds duration, the refer_ fields, task numbers,
        // videomode and liveseq; reserve is stored but not read back by getOfflineVideos.
        cv.put("file_id", Long.valueOf(uploadInfo.getFileId()));
        cv.put("local_path", uploadInfo.getLocalPath());
        cv.put("createTime", uploadInfo.getCreateTime());
        cv.put("state", Integer.valueOf(uploadInfo.getState()));
        cv.put("description", uploadInfo.getDes());
        cv.put("latitude", Double.valueOf(uploadInfo.getLatitude()));
        cv.put("longitude", Double.valueOf(uploadInfo.getLongitude()));
        cv.put("address", uploadInfo.getAddress());
        cv.put("file_type", uploadInfo.getFileType());
        cv.put("file_size", Long.valueOf(uploadInfo.getFileSize()));
        cv.put("file_uid", uploadInfo.getuId());
        cv.put("duration", Long.valueOf(uploadInfo.getDuration()));
        cv.put("refer_username", uploadInfo.getReferUserName());
        cv.put("refer_usercode", uploadInfo.getReferUserCode());
        cv.put("task_no", uploadInfo.getTaskNo());
        cv.put("sub_task_no", uploadInfo.getSubTaskNo());
        cv.put("videomode", uploadInfo.isModeOffline());
        cv.put("refer_livename", uploadInfo.getReferLiveName());
        cv.put("liveseq", uploadInfo.getLiveseq());
        cv.put("reserve", uploadInfo.getReserve());
        dbService.insert("tb_offvideoinfo", cv);
    }

    @Override
    public void updateUploadUrl(String offVideoTaskNo, String taskNo) {
        // Every offline-video row whose sub_task_no equals taskNo gets task_no set to
        // offVideoTaskNo; both values are escaped into single-quoted literals, and a null becomes
        // the text null.
        String sql = String.format("update tb_offvideoinfo set task_no =%s where sub_task_no= %s;",
                DatabaseUtils.sqlEscapeString(String.valueOf(offVideoTaskNo)),
                DatabaseUtils.sqlEscapeString(String.valueOf(taskNo)));
        MLog.i("UploadDao", "updateOfflineTask:" + sql);
        dbService.update(sql);
    }

    @Override
    public Map<Long, UploadFileInfo> getUploadFiles() {
        Cursor cursor = null;
        SQLiteDatabase db = dbService.DatabaseReadableGet();
        // Returns null when the service gives no database or the table is empty, unlike
        // getOfflineVideos, which returns an empty map in those cases.
        Map<Long, UploadFileInfo> uploadHashMap = null;
        if (db != null) {
            String sql = "select * from uploadinfo;";
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // The count check guards moveToFirst, so the do-while never reads from an
                    // empty cursor.
                    cursor.moveToFirst();
                    uploadHashMap = new HashMap<Long, UploadFileInfo>();
                    do {
                        UploadFileInfo upInfo = new UploadFileInfo();
                        upInfo.setFileId(cursor.getLong(cursor
                                .getColumnIndex("file_id")));
                        upInfo.setLocalPath(cursor.getString(cursor
                                .getColumnIndex("local_path")));
                        upInfo.setCreateTime(cursor.getString(cursor
                                .getColumnIndex("createTime")));
                        upInfo.setState(cursor.getInt(cursor
                                .getColumnIndex("state")));
                        upInfo.setDes(cursor.getString(cursor
                                .getColumnIndex("description")));
                        // Only latitude and longitude are stored, so the third location value is
                        // passed as 0.0.
                        upInfo.setLocation(cursor.getDouble(cursor
                                        .getColumnIndex("latitude")),
                                cursor.getDouble(cursor
                                        .getColumnIndex("longitude")), 0.0);
                        upInfo.setAddress(cursor.getString(cursor
                                .getColumnIndex("address")));
                        upInfo.setFileType(cursor.getString(cursor
                                .getColumnIndex("file_type")));
                        upInfo.setFileSize(cursor.getLong(cursor
                                .getColumnIndex("file_size")));
                        upInfo.setuId(cursor.getString(cursor
                                .getColumnIndex("file_uid")));
                        MLog.i("UploadDao", "loadUploadDB item:" + upInfo);
                        // Keyed by file id, so a repeated file_id keeps the last row read.
                        uploadHashMap.put(upInfo.getFileId(), upInfo);
                    } while (cursor.moveToNext());
                } else {
                    uploadHashMap = null;
                }
            } catch (Exception e) {
                // A read failure is only printed; the map holds whatever rows were read before it.
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        MLog.i("UploadDao", "loadUploadDB:" + uploadHashMap);
        dbService.DatabaseReadableClose(db);
        return uploadHashMap;
    }

    @Override
    public void updateOfflineVideoStatus(long id, int state) {
        // Unlike updateFileStatus, the state is written as a bare integer with %d while the id
        // stays in double quotes.
        String sql = String.format("update tb_offvideoinfo set state =%d where file_id= \"%d\";",
                Integer.valueOf(state), Long.valueOf(id));
        MLog.i("UploadDao", "changeOfflineVideoState:" + sql);
        dbService.update(sql);
    }

    @Override
    public void deleteUploadFiles(List<Long> fileIds) {
        // The single-id form uses get(0), so the list must hold at least one id; an empty list
        // throws IndexOutOfBoundsException before any SQL is sent.
        String sql = String.format("delete from uploadinfo where file_id = %s;", fileIds.get(0));
        if (fileIds.size() > 1) {
            // List.toString gives text like [7, 9, 12]; stripping the first and last characters
            // leaves 7, 9, 12 for the IN clause, and Long values print as plain digits, so no
            // escaping is needed.
            String tempSql = fileIds.toString();
            sql = String.format("delete from uploadinfo where file_id in (%s);",
                    tempSql.substring(1, tempSql.length() - 1));
        }
        MLog.i("UploadDao", "removeUploadFiles:" + sql);
        // Deletion goes through the service's update method, as the other write statements here
        // do.
        dbService.update(sql);
    }

    @Override
    public Map<Long, UploadOfflineVideoInfo> getOfflineVideos() {
        Cursor cursor = null;
        SQLiteDatabase db = dbService.DatabaseReadableGet();
        // Created up front and never reassigned, so callers get an empty map, not null, when there
        // is no database, no rows or an early read failure.
        Map<Long, UploadOfflineVideoInfo> offlineHashMap = new HashMap<Long, UploadOfflineVideoInfo>();
        if (db != null) {
            String sql = "select * from tb_offvideoinfo;";
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        UploadOfflineVideoInfo uploadInfo = new UploadOfflineVideoInfo();
                        uploadInfo.setFileId(cursor.getLong(cursor.getColumnIndex("file_id")));
                        uploadInfo.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                        uploadInfo.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
                        uploadInfo.setState(cursor.getInt(cursor.getColumnIndex("state")));
                        uploadInfo.setDes(cursor.getString(cursor.getColumnIndex("description")));
                        uploadInfo.setLocation(cursor.getDouble(cursor.getColumnIndex("latitude")),
                                cursor.getDouble(cursor.getColumnIndex("longitude")), 0.0);
                        uploadInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                        uploadInfo.setFileType(cursor.getString(cursor.getColumnIndex("file_type")));
                        uploadInfo.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                        uploadInfo.setuId(cursor.getString(cursor.getColumnIndex("file_uid")));
                        uploadInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                        uploadInfo.setReferUserName(cursor.getString(cursor.getColumnIndex("refer_username")));
                        uploadInfo.setReferUserCode(cursor.getString(cursor.getColumnIndex("refer_usercode")));
                        uploadInfo.setSubTaskNo(cursor.getString(cursor.getColumnIndex("sub_task_no")));
                        uploadInfo.setTaskNo(cursor.getString(cursor.getColumnIndex("task_no")));
                        uploadInfo.setModeOffline(cursor.getInt(cursor.getColumnIndex("videomode")));
                        uploadInfo.setReferLiveName(cursor.getString(cursor.getColumnIndex("refer_livename")));
                        uploadInfo.setLiveseq(cursor.getString(cursor.getColumnIndex("liveseq")));
                        // Upload type is not a column; every row loaded here is given type 4.
                        uploadInfo.setUploadType(4);
                        MLog.i("UploadDao", "loadUploadOfflineVideoDB item:" + uploadInfo);
                        offlineHashMap.put(uploadInfo.getFileId(), uploadInfo);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        MLog.i("UploadDao", "loadUploadOfflineVideoDB:" + offlineHashMap);
        // The database is handed back to the service even when it was null or the read failed.
        dbService.DatabaseReadableClose(db);
        return offlineHashMap;
    }

    /**
     * 从数据库删除已经上传的离线录像文件信息
     *
     * @param fileIds
     */
    @Override
    public void deleteOfflineVideos(List<Long> fileIds) {
        String sql = null;
        // Two or more ids use an IN list built from List.toString, as in deleteUploadFiles;
        // exactly one id uses an equality test.
        if (fileIds.size() > 1) {
            String tempSql = fileIds.toString();
            sql = String.format("delete from tb_offvideoinfo where file_id in (%s);",
                    tempSql.substring(1, tempSql.length() - 1));
        } else if (fileIds.size() == 1) {
            sql = String.format("delete from tb_offvideoinfo where file_id = %s;", fileIds.get(0));
        }
        MLog.i("UploadDao", "removeOfflineVideoFiles:" + sql);
        dbService.update(sql);
    }
}
