/*
 * Stores and reads user profiles in the sguser table through an IDBService that the first
 * getInstance call supplies and every later call shares. insertUser and updateUser build SQL text
 * with values escaped by sqlLiteral, while saveUsers empties the table and bulk-inserts rows built
 * by toContentValues. getUserMap borrows a readable database, turns each row into an SGUser keyed
 * by uid, and hands the database back to the service.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.UserDbService;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SGUserDao implements UserDbService {
    private static SGUserDao instance;

    private static final byte[] LOCK = new byte[0];

    private IDBService dbService;

    private SGUserDao(IDBService sdkEngine) {
        dbService = sdkEngine;
    }

    /**
     * Only the IDBService from the first call is stored; arguments to later calls are ignored
     * because the instance already exists.
     */
    public static SGUserDao getInstance(IDBService sdkEngine) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null)
                    instance = new SGUserDao(sdkEngine);
            }
        }
        return instance;
    }

    @Override
    public void insertUser(SGUser sguser) {
        // SQLite REPLACE deletes any row that would break a uniqueness constraint before
        // inserting, so a stored profile is overwritten only if the table defines such a key. The
        // three ints are formatted unquoted with %d.
        String sql = String.format("replace into sguser(uid,uname,rname,photo,intro,province,city,sex) values (%s,%s,%s,%s,%s,%d,%d,%d)",
                sqlLiteral(sguser.getuId()), sqlLiteral(sguser.getUname()), sqlLiteral(sguser.getRname()),
                sqlLiteral(sguser.getPhoto()), sqlLiteral(sguser.getIntro()),
                Integer.valueOf(sguser.getProvince()), Integer.valueOf(sguser.getCity()), Integer.valueOf(sguser.getSex()));
        dbService.replace(sql);
    }

    @Override
    public void updateUser(SGUser sguser) {
        String sql = String.format("delete from sguser where uid = %s;", sqlLiteral(sguser.getuId()));
        dbService.del(sql);
    }

    private static String sqlLiteral(Object value) {
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
        // O'Hara becomes 'O''Hara'; a null argument first becomes the four-letter text null
        // through String.valueOf.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void saveUsers(Collection<SGUser> users) {
        String sql = String.format("delete from sguser;");
        // The table is emptied before the insert, so the stored users become exactly the given
        // collection; a null or empty collection leaves the table empty.
        dbService.clear(sql);
        if (users != null && users.size() > 0) {
            List<ContentValues> cvs = new ArrayList<ContentValues>();
            for (SGUser sgUser : users) {
                ContentValues cv = toContentValues(sgUser);
                cvs.add(cv);
            }
            dbService.insert("sguser", cvs);
        }
    }

    private ContentValues toContentValues(SGUser sgUser) {
        ContentValues cv = new ContentValues();
        cv.put("uid", sgUser.getuId());
        cv.put("uname", sgUser.getUname());
        cv.put("rname", sgUser.getRname());
        cv.put("photo", sgUser.getPhoto());
        cv.put("sex", Integer.valueOf(sgUser.getSex()));
        cv.put("province", Integer.valueOf(sgUser.getProvince()));
        cv.put("city", Integer.valueOf(sgUser.getCity()));
        cv.put("intro", sgUser.getIntro());
        return cv;
    }

    @Override
    public Map<String, SGUser> getUserMap() {
        Cursor cursor = null;
        Map<String, SGUser> sgUserHashMap = null;
        // Returns null both when the service gives no database and when the query finds no rows,
        // so callers must check for null rather than for an empty map.
        SQLiteDatabase db = dbService.DatabaseReadableGet();
        if (db == null) {
            dbService.DatabaseReadableClose(db);
            return sgUserHashMap;
        }
        String sql = "select * from sguser;";
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                sgUserHashMap = new HashMap<>();
                cursor.moveToFirst();
                do {
                    SGUser sgUser = new SGUser();
                    sgUser.setuId(cursor.getString(cursor.getColumnIndex("uid")));
                    sgUser.setUname(cursor.getString(cursor.getColumnIndex("uname")));
                    sgUser.setRname(cursor.getString(cursor.getColumnIndex("rname")));
                    sgUser.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    sgUser.setProvince(cursor.getInt(cursor.getColumnIndex("province")));
                    sgUser.setCity(cursor.getInt(cursor.getColumnIndex("city")));
                    sgUser.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                    sgUser.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                    // Rows are keyed by uid, so if two rows shared a uid the one read later would
                    // replace the earlier in the map.
                    sgUserHashMap.put(sgUser.getuId(), sgUser);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure while reading is only printed; the map built so far, possibly partial or
            // null, is still returned after the database is closed.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        dbService.DatabaseReadableClose(db);
        return sgUserHashMap;
    }
}
