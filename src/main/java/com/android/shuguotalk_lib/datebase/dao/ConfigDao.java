/*
 * Caches two lookup tables: code-to-text pairs grouped by code in talk_configs, and city entries
 * grouped by parent id in city_configs. Each save method clears its table and flattens a two-level
 * map into one row per inner entry, and the matching get method rebuilds the same two-level map by
 * grouping rows on the first-level column. All writes and reads go through the database service
 * held by the single instance created on the first getInstance call.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.config.CityItem;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.CityDbService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigDao implements CityDbService {
    private static ConfigDao instance;
    private static final byte[] lock=new byte[0];
    /** 数据库服务操作接口 */
    private IDBService dbService;
    /**
     * 获取本类对象
     * @param dbService 数据库服务操作接口
     * @return 本类对象
     */
    public static ConfigDao getInstance(IDBService dbService){
        if(instance==null){
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConfigDao(dbService);
                }
            }
        }
        return instance;
    }
    private ConfigDao(IDBService dbService){
        this.dbService=dbService;
    }

    @Override
    public void saveCityNames(Map<String,Map<String,String>> values) {
        // Clearing happens first, so a null or empty map leaves the table empty; every inner map
        // must be non-null, because a null one throws partway through after the old rows are gone.
        dbService.clear("delete from talk_configs;");
        if(values!=null && values.size()>0){
            List<ContentValues> list = new ArrayList<>();
            Set<String> _codes = values.keySet();
            for(String _code : _codes){
                Map<String,String> _map = values.get(_code);
                Set<String> _keys =_map.keySet();
                for(String _key : _keys)
                {
                    // Each inner entry becomes one row: {"A": {"1": "x", "2": "y"}} gives rows (A,
                    // 1, x) and (A, 2, y).
                    ContentValues value=new ContentValues();
                    value.put("code", _code);
                    value.put("value", _key);
                    value.put("text", _map.get(_key));
                    list.add(value);
                }
            }
            dbService.insert("talk_configs",list);
        }
    }

    @Override
    public void saveCityItems(Map<Integer, Map<Integer, CityItem>> values) {
        dbService.clear("delete from city_configs;");
        if(values!=null && values.size()>0){
            List<ContentValues> list = new ArrayList<>();
            Set<Integer> _codes=values.keySet();
            for (Integer _code:_codes) {
                Map<Integer,CityItem> _citys=values.get(_code);
                Set<Integer> _ids= _citys.keySet();
                for (Integer _id:_ids) {
                    CityItem _city=_citys.get(_id);
                    ContentValues value=new ContentValues();
                    value.put("parent_id", _code);
                    // The inner map's key, not the CityItem's own id, is stored as city_id, and
                    // the outer key becomes parent_id, so {0: {5: item}} is written as parent_id
                    // 0, city_id 5.
                    value.put("city_id", _id);
                    value.put("city_text",_city.getText());
                    value.put("city_sort",_city.getSort());
                    list.add(value);
                }
            }
            MLog.i("ConfigDao","saveCitys");
            dbService.insert("city_configs",list);
        }
    }

    @Override
    public Map<String,Map<String,String>> getCityNames() {
        // Null is returned when talk_configs has no rows.
        Map<String,Map<String,String>> values = null;
        MLog.i("ConfigDao","loadCommonConfigs");
        SQLiteDatabase database = dbService.DatabaseReadableGet();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from talk_configs;",null);
            if(cursor != null && cursor.getCount()>0){
                values = new HashMap<String,Map<String,String>>();
                cursor.moveToFirst();
                do {
                    String code=cursor.getString(cursor.getColumnIndex("code"));
                    // Rows are grouped by code: the first row for a code creates its inner map and
                    // later rows with that code add to it, so the rows (A, 1, x) and (A, 2, y)
                    // rebuild {"A": {"1": "x", "2": "y"}}.
                    Map<String,String> codeTexts = values.get(code);
                    if(codeTexts==null) {
                        codeTexts = new HashMap<String,String>();
                        values.put(code, codeTexts);
                    }
                    String value=cursor.getString(cursor.getColumnIndex("value"));
                    String text=cursor.getString(cursor.getColumnIndex("text"));
                    codeTexts.put(value,text);
                }while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        dbService.DatabaseReadableClose(database);
        return values;
    }
    @Override
    public Map<Integer,Map<Integer ,CityItem>> getCityItems() {
        // Null is returned when city_configs has no rows, as with getCityNames.
        Map<Integer,Map<Integer,CityItem>> values = null;
        SQLiteDatabase database = dbService.DatabaseReadableGet();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from city_configs;",null);
            if(cursor != null && cursor.getCount()>0){
                values = new HashMap<Integer,Map<Integer,CityItem>>();
                cursor.moveToFirst();
                do {
                    int parentId=cursor.getInt(cursor.getColumnIndex("parent_id"));
                    Map<Integer ,CityItem> citys = values.get(parentId);
                    if(citys==null) {
                        citys = new HashMap<Integer,CityItem>();
                        values.put(parentId, citys);
                    }
                    CityItem city=new CityItem();
                    // parentId and id are both set from the row, so the row parent_id 0, city_id 5
                    // reads back as values.get(0).get(5) with those two fields filled in.
                    city.setParentId(parentId);
                    city.setId(cursor.getInt(cursor.getColumnIndex("city_id")));
                    city.setText(cursor.getString(cursor.getColumnIndex("city_text")));
                    city.setSort(cursor.getInt(cursor.getColumnIndex("city_sort")));
                    // A repeated city_id under the same parent keeps only the last row read.
                    citys.put(city.getId(), city);
                }while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        dbService.DatabaseReadableClose(database);
        return values;
    }
}
