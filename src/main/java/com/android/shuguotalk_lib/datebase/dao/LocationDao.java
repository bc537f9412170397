/*
 * Keeps location reports in the sglocation table and follows each one through a state column that
 * takes the values "failed", "wait" and "success". insertLocation stores a new row as "failed".
 * getLocations reads up to limit failed rows and then moves the failed rows to "wait".
 * saveLocation sets one row, found by create_time, to "success" or "failed". clearLocations
 * deletes successful rows and puts rows that are still waiting back to "failed". One instance is
 * created on the first getInstance call and shared after that.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.ILocationDao;
import com.android.shuguotalk_lib.location.SGLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationDao implements ILocationDao {

    private static LocationDao instance;

    private static final byte[] lock = new byte[0];

    private IDBService dbService;

    public static LocationDao getInstance(IDBService dbService) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationDao(dbService);
                }
            }
        }
        return instance;
    }

    private LocationDao(IDBService dbService) {
        this.dbService = dbService;
    }

    @Override
    public List<SGLocation> getLocations(int limit) {
        List<SGLocation> list = null;
        SQLiteDatabase sqLiteDatabase = dbService.DatabaseWritableGet();
        Cursor cursor = null;

        if (sqLiteDatabase != null) {
            try {
                // The limit is added to the selection text, so SQLite runs "where state='failed'
                // limit N".
                cursor = sqLiteDatabase
                        .query("sglocation", null, "state=? limit "
                                +
                                limit, new String[]{"failed"}, null,
                                null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // The list is created only when rows exist, so the method returns null,
                        // not an empty list, when there are no failed rows or no database.
                        list = new ArrayList<SGLocation>();
                        cursor.moveToFirst();
                        do {
                            SGLocation location = new SGLocation();
                            location.setTimeL(cursor.getLong(cursor
                                    .getColumnIndex("create_time")));
                            location.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                            location.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                            location.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                            // Any type other than "gps", null included, maps to TYPE_NET.
                            location.setResultType(!"gps".equals
                                    (cursor.getString(cursor.getColumnIndex("type")))
                                    ?
                                    SGLocation.LocationType.TYPE_NET : SGLocation.LocationType.TYPE_GPS);
                            list.add(location);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Called even when no database was obtained, in which case it receives null.
        dbService.DatabaseWritableClose(sqLiteDatabase);

        if (list != null)
            dbService.update("update sglocation set state =\"wait\" where state= \"failed\";");
        MLog.i("LocationDao", "getAllFailedLocations:" + list);
        return list;
    }

    @Override
    public void clearLocations() {
        MLog.i("LocationDao", "locationClear");
        // Successful reports are removed first, and rows left in "wait" are set back to "failed"
        // so a later getLocations picks them up again.
        dbService.del("delete from sglocation where state= \"success\";");
        dbService.update("update sglocation set state =\"failed\" where state= \"wait\";");
    }

    @Override
    public void insertLocation(SGLocation location) {
        // Locale.US keeps a dot as the decimal mark for %f, which prints six decimals, so 116.3975
        // is written as 116.397500. The new row always starts as "failed".
        String sql = String.format(Locale.US, "replace into sglocation(create_time,longitude,latitude,address,type,state)"
                        + " values(%d,%f,%f,\"%s\",\"%s\",\"%s\");",
                location.getTimeL(), location.getLongitude(), location.getLatitude(), location.getAddress(), location.getResultType().value, "failed");
        MLog.i("LocationDao", "saveFailedLocation:" + sql);
        dbService.replace(sql);
    }

    @Override
    public void saveLocation(SGLocation location, boolean reportSuccess) {
        // A row is found by its create_time alone, so locations that share a time change state
        // together.
        String sql = String.format("update sglocation set state =\"%s\" where create_time= \"%d\";",
                reportSuccess ? "success" : "failed", location.getTimeL());
        MLog.i("LocationDao", "changeLocationReportState:" + sql);
        dbService.update(sql);
    }
}
