/*
 * Caches the administrator list in the sgadmin table and reads it back as Admin objects. A single
 * shared instance holds the database service passed on the first getInstance call; saveAdmins
 * replaces the whole table through that service, and getAllAdmins opens a readable connection,
 * maps each row and hands the connection back. The column names written by toContentValues are the
 * same ones read back in getAllAdmins, so a column change must be made in both places.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.shuguotalk_lib.admin.Admin;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.AdminDbService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 管理员信息表服务
 */
public class AdminDao implements AdminDbService {
    private static AdminDao instance = null;
    private static final byte[] lock = new byte[0];
    /**
     * 数据库服务操作接口
     */
    private IDBService dbService;

    /**
     * 获取本类实例
     *
     * @param dbService 数据库服务操作接口
     * @return 该类单例对象
     */
    public static AdminDao getInstance(IDBService dbService) {
        // Double-checked creation under the lock; after the first call the stored instance is
        // returned and the dbService argument of later calls is not used.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AdminDao(dbService);
                }
            }
        }
        return instance;
    }

    private AdminDao(IDBService dbService) {
        this.dbService = dbService;
    }

    private ContentValues toContentValues(Admin admin) {

        ContentValues values = new ContentValues();
        values.put("uid", admin.getuId());
        values.put("uname", admin.getUname());
        values.put("rname", admin.getRname());
        values.put("photo", admin.getPhoto());
        values.put("sex", admin.getSex());
        values.put("province", admin.getProvince());
        values.put("city", admin.getCity());
        values.put("intro", admin.getIntro());
        return values;
    }

    @Override
    public void saveAdmins(Collection<Admin> admins) {
        // Rows are built before the table is cleared, so a null collection throws here and leaves
        // the stored admins unchanged, while an empty collection still clears the table.
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (Admin admin : admins) {
            values.add(toContentValues(admin));
        }
        dbService.clear("delete from sgadmin;");
        dbService.insert("sgadmin", values);
    }

    @Override
    public List<Admin> getAllAdmins() {
        // Stays null when the table has no rows, so callers get null rather than an empty list
        // when no admins are stored.
        List<Admin> admins = null;
        SQLiteDatabase mdatabase = dbService.DatabaseReadableGet();
        if (mdatabase != null) {
            Cursor cursor = null;
            try {
                cursor = mdatabase.rawQuery("select * from sgadmin;", null);
                if (cursor != null && cursor.getCount() > 0) {
                    admins = new ArrayList<Admin>();
                    cursor.moveToFirst();
                    do {
                        Admin admin = new Admin();
                        admin.setuId(cursor.getString(cursor.getColumnIndex("uid")));
                        admin.setUname(cursor.getString(cursor.getColumnIndex("uname")));
                        admin.setRname(cursor.getString(cursor.getColumnIndex("rname")));
                        admin.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                        admin.setProvince(cursor.getInt(cursor.getColumnIndex("province")));
                        admin.setCity(cursor.getInt(cursor.getColumnIndex("city")));
                        admin.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                        admin.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                        admins.add(admin);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The connection is handed back only after the cursor has been closed in the finally
        // block, whether the query succeeded or threw.
        dbService.DatabaseReadableClose(mdatabase);
        return admins;
    }


}
