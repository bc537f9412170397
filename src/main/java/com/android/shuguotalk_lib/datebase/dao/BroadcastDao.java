/*
 * Keeps a cached copy of the broadcast notices in the broadcast table. saveBroadcasts replaces the
 * table's contents through the shared database service, and getBroadcasts reads every row back
 * into a map keyed by the mid column. The columns written by toContentValues match those read in
 * getBroadcasts, so both must change together. The single instance keeps the database service
 * given on the first getInstance call.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.BroadcastDbService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知缓存表服务
 * */
public class BroadcastDao implements BroadcastDbService {
    private static BroadcastDao instance = null;
    private static final byte[] lock = new byte[0];
    /** 数据库服务操作接口 */
    private IDBService dbService;
    /**
     * 获取本类实例
     * @param dbService 数据库服务操作接口
     * @return 本类实例
     */
    public static BroadcastDao getInstance(IDBService dbService) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BroadcastDao(dbService);
                }
            }
        }
        return instance;
    }

    private BroadcastDao(IDBService dbService) {
        this.dbService = dbService;
    }
    private ContentValues toContentValues(BroadcastItem broadcast){
        ContentValues values=new ContentValues();
        values.put("mid", broadcast.getmId());
        values.put("fuid", broadcast.getfUid());
        values.put("fname", broadcast.getfName());
        values.put("title", broadcast.getmTitle());
        values.put("content", broadcast.getmContent());
        values.put("time", broadcast.getmCreatTime());
        values.put("type", broadcast.getmType());
        return values;
    }

    @Override
    public void saveBroadcasts(Collection<BroadcastItem> broadcasts) {
        // The table is cleared before the size check, so passing null or an empty collection
        // leaves it empty.
        dbService.clear("delete from broadcast;");
        if (broadcasts != null && broadcasts.size() > 0) {
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (BroadcastItem broadcast : broadcasts) {
                valuesList.add(toContentValues(broadcast));
            }
            dbService.insert("broadcast", valuesList);
        }
    }

    @Override
    public Map<Integer, BroadcastItem> getBroadcasts() {
        // Stays null when the table has no rows, so callers must handle null as well as a
        // populated map.
        Map<Integer, BroadcastItem> broadcasts = null;
        SQLiteDatabase mdatabase = dbService.DatabaseReadableGet();
        if (mdatabase != null) {
            Cursor cursor = null;
            try {
                cursor = mdatabase.rawQuery("select * from broadcast;", null);
                if (cursor != null && cursor.getCount() > 0) {
                    broadcasts=new HashMap<Integer, BroadcastItem>();
                    cursor.moveToFirst();
                    do{
                        BroadcastItem broadcast=new BroadcastItem();
                        broadcast.setmId(cursor.getInt(cursor.getColumnIndex("mid")));
                        broadcast.setfUid(cursor.getInt(cursor.getColumnIndex("fuid")));
                        broadcast.setfName(cursor.getString(cursor.getColumnIndex("fname")));
                        broadcast.setmTitle(cursor.getString(cursor.getColumnIndex("title")));
                        broadcast.setmContent(cursor.getString(cursor.getColumnIndex("content")));
                        // The time column is read back with getString, so the creation time
                        // travels as text.
                        broadcast.setmCreatTime(cursor.getString(cursor.getColumnIndex("time")));
                        broadcast.setmType(cursor.getInt(cursor.getColumnIndex("type")));
                        // Keyed by mid; if two rows share an mid, the one read later replaces the
                        // earlier one.
                        broadcasts.put(broadcast.getmId(), broadcast);
                    }while(cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Runs after the cursor is closed, whether the query succeeded or threw.
        dbService.DatabaseReadableClose(mdatabase);
        return broadcasts;
    }
}
