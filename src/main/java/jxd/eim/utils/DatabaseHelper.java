package jxd.eim.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

/**
 * onCreate runs only when the database file does not exist yet. Since onUpgrade does nothing,
 * tables added to onCreate later never reach existing installs unless onUpgrade creates them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * PACKAGE_NAME is a fixed string, not read from the context. Because getDataDirectory() is
     * "/data", DB_PATH resolves to /data/data/<PACKAGE_NAME>/databases/.
     */
    public static final String PACKAGE_NAME = "com.itownet.eim.platform";
    // DB存放路径
    public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/"+ PACKAGE_NAME +"/databases/";

    /**
     * 构造函数
     *
     * @param context
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        //创建Database: by name in the app's databases folder, which is DB_PATH on a device; the
        // fixed path does not exist where the app runs off a device (Robolectric).
        super(context, name, factory, version);
    }

    /**
     * 创建数据库时的操作
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        //创建表（table）
        database.execSQL("create table user " +
                "(name varchar(20),pwd varchar(50),dept_name varchar(100)," +
                "uid varchar(50),job_num varchar(50),code varchar(50),comp_id varchar(100)," +
                "dept_id varchar(100),comp_name varchar(50),email varchar(100), phone_num varchar(15)," +
                "org_addr varchar(100),enabled_offline_login varchar(10),token varchar(100))"
        );
        // Read at every start of the application list (ApplicationFragment.setEnabledOffLogModel).
        database.execSQL("create table logMode (code varchar(50), logMode varchar(10))");

    }

    /**
     * 数据库升级的时候进行操作
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
