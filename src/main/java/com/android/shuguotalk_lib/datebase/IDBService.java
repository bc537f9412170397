package com.android.shuguotalk_lib.datebase;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.android.shuguotalk_lib.datebase.service.AdminDbService;
import com.android.shuguotalk_lib.datebase.service.AuditDbService;
import com.android.shuguotalk_lib.datebase.service.BroadcastDbService;
import com.android.shuguotalk_lib.datebase.service.CityDbService;
import com.android.shuguotalk_lib.datebase.service.GroupDbService;
import com.android.shuguotalk_lib.datebase.service.ITaskDbService;
import com.android.shuguotalk_lib.datebase.service.LocationDbService;
import com.android.shuguotalk_lib.datebase.service.MessageDbService;
import com.android.shuguotalk_lib.datebase.service.UploadDbService;
import com.android.shuguotalk_lib.datebase.service.UserDbService;
import com.android.shuguotalk_lib.datebase.service.VideoOrderCodeDbService;
import com.android.shuguotalk_lib.datebase.service.XunjianDbService;

import java.util.List;

/**
 * 本地数据库服务接口
 * */
public interface IDBService extends ITaskDbService, AdminDbService,AuditDbService,BroadcastDbService,CityDbService,GroupDbService,LocationDbService,MessageDbService,UploadDbService,UserDbService,VideoOrderCodeDbService,XunjianDbService {
	/**
	 * 数据执行
	 */
	public void DbActionRun();
	/**
	 * 清空表记录
	 * @param sql 清空语句
	 */
	public void clear(String sql);

	/**
	 * 删除表记录
	 * @param sql 删除语句
	 */
	public void del(String sql);
	/**
	 * 更新表记录
	 * @param sql 更新语句
	 */
	public void update(String sql);
	/**
	 * 插入表记录
	 * @param tableName 表名
	 * @param values 记录值
	 */
	public void insert(String tableName,ContentValues values);
	/**
	 * 插入表记录集合
	 * @param tableName 表名
	 * @param values 记录列表
	 */
	public void insert(String tableName,List<ContentValues> values);
	/**
	 * 执行sql的replace语句 更新或者插入数据库记录
	 * @param sql replace语句，
	 */
	public void replace(String sql);
	/**
	 * 获取可读的数据库连接
	 * @return 可读的数据库连接
	 */
	public SQLiteDatabase DatabaseReadableGet();
	/**
	 * 获取可写的数据库连接
	 * @return 可写的数据库连接
	 */
	public SQLiteDatabase DatabaseWritableGet();
	/**
	 * 关闭可读的数据库连接
	 * @param dbReadable 需要要关闭的数据库连接
	 */
	public void DatabaseReadableClose(SQLiteDatabase dbReadable);
	/**
	 * 关闭可写的数据库连接
	 * @param dbWritable 需要要关闭的数据库连接
	 */
	public void DatabaseWritableClose(SQLiteDatabase dbWritable);

}
