/*
 * Keeps one SQLite database per user and acts as the single persistence facade. Typed reads and
 * writes are forwarded to DAO objects built in the constructor, each given this helper. Raw table
 * inserts and SQL statements are queued to a private looper thread, which runs each one in its own
 * transaction. The readBusy and writeBusy flags are set under busyLock by the two get methods and
 * cleared by the matching close methods, so only one caller of these methods holds the database at
 * a time. setUid must run before the first getInstance, because the file name is fixed when the
 * instance is built.
 */
package com.android.shuguotalk_lib.datebase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.Task.UserTaskInfo;
import com.android.shuguotalk_lib.admin.Admin;
import com.android.shuguotalk_lib.audit.AuditMessage;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.config.CityItem;
import com.android.shuguotalk_lib.datebase.dao.AdminDao;
import com.android.shuguotalk_lib.datebase.dao.AuditMessageDao;
import com.android.shuguotalk_lib.datebase.dao.BroadcastDao;
import com.android.shuguotalk_lib.datebase.dao.ConfigDao;
import com.android.shuguotalk_lib.datebase.dao.GroupDao;
import com.android.shuguotalk_lib.datebase.dao.LocationDao;
import com.android.shuguotalk_lib.datebase.dao.MessageDao;
import com.android.shuguotalk_lib.datebase.dao.SGUserDao;
import com.android.shuguotalk_lib.datebase.dao.TaskDao;
import com.android.shuguotalk_lib.datebase.dao.UploadDao;
import com.android.shuguotalk_lib.datebase.dao.VideoOrderCodeDao;
import com.android.shuguotalk_lib.datebase.dao.XunJianDao;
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
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.video.VideoOrderCode;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.PointInspects;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper so onCreate and onUpgrade build the schema for database version 2, and
 * implements IDBService by delegation and by the write queue.
 */
public class DefaultDBServiceImpl extends SQLiteOpenHelper implements IDBService
{

	/**
	 * Monitor for the double-checked creation in getInstance; only its identity is used, so a
	 * zero-length array is enough.
	 */
	protected static final byte[] lock = new byte[0];
	/**
	 * The shared instance. destroy only sets it to null, so a following getInstance builds a new
	 * helper, which starts its own write thread and uses whatever uid is current.
	 */
	protected static DefaultDBServiceImpl instance;
	/**
	 * Read only by the constructor to form the file name shuguotalk_<uid>.db; if it is still null
	 * there, String.format writes the word null into the name.
	 */
	private static String uid;
	/**
	 * Each service field is assigned once in the constructor; the forwarding methods below return
	 * null, 0 or nothing when their field is null.
	 */
	private GroupDbService groupService;
	private LocationDbService locationService;
	private UploadDbService uploadService;
	private CityDbService configService;
	private UserDbService userService;
	private AdminDbService adminService;
	private AuditDbService auditService;
	private MessageDbService messageService;
	private BroadcastDbService broadcastService;
	private XunjianDbService inspectService;
	private VideoOrderCodeDbService videoOrderService;
	private ITaskDbService taskService;
	/**
	 * True while a caller holds the database from DatabaseReadableGet. It is volatile so a getter
	 * spinning under busyLock sees a close method clear it from another thread, since the close
	 * methods do not take the lock.
	 */
	private volatile boolean readBusy=false;
	/**
	 * Same role as readBusy, but for DatabaseWritableGet; the write thread sets and clears it once
	 * for every queued action.
	 */
	private volatile boolean writeBusy = false;
	/**
	 * Held while a getter waits for both flags to clear and then sets its own, so two getters
	 * cannot both see the database as free.
	 */
	private final Object busyLock = new Object();

	/**
	 * One queued write. For the two insert actions, sql holds a table name and payload holds a
	 * ContentValues or a list of them. For the other actions, sql holds a whole statement and
	 * payload is null.
	 */
	private class DbWriteAction{

		public String sql = "";
		public Object payload = null;

		@Override
		public String toString() {
			// Used only in the log line of handleMessage; the labels param1 and param2 stand for
			// sql and payload.
			return "dbWriteAction{" +
					"param1='" + sql + '\'' +
					", param2=" + payload +
					'}';
		}
	}

	/**
	 * Assigned on dbThread once its looper exists; enqueueAction waits for it to become non-null
	 * before posting.
	 */
	private Handler dbHandler;

	/**
	 * Started from the constructor through DbActionRun and never stopped here. It owns a Looper,
	 * so queued writes run one after another in the order they were posted.
	 */
	private Thread dbThread = new Thread() {
		@Override
		public void run() {
			Thread.currentThread().setName("DefaultDBServiceImpl.dbWriteThread");
			// Must come before the Handler below, since Looper.myLooper returns null on a thread
			// whose looper has not been prepared.
			Looper.prepare();
			//异步消息处理器
			MLog.i("DefaultDBServiceImpl","[DB Action Thread BEGIN]");
			dbHandler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Declared before the try so the catch and finally blocks act on the same
					// database that was opened.
					SQLiteDatabase db = null;
					long res = 0;

					// dbHandler is private and enqueueAction is the only place that posts to it,
					// so obj is always a DbWriteAction and arg1 is an action code.
					DbWriteAction dbWriteAction = (DbWriteAction) msg.obj;

					MLog.e("DefaultDBServiceImpl","[handle DB Action] action =  "+dbWriteAction);

					try {
						// Blocks until no reader or writer holds the database, then sets
						// writeBusy. A null result means opening failed; the return below still
						// passes through finally, which clears writeBusy.
						db = DatabaseWritableGet();
						if (db == null)
							return;
						MLog.i("DefaultDBServiceImpl","[DB Action Begin] action = " + msg.arg1);

						switch (msg.arg1) {
							// db.insert returns the new row id, or -1 when the row is rejected,
							// for example by a unique column; the transaction still commits.
							case DB_ACTION_INSERT: {
								ContentValues cV = (ContentValues) dbWriteAction.payload;
								if(cV != null){
									db.beginTransaction();
									res = db.insert(dbWriteAction.sql, null, cV);
									db.setTransactionSuccessful();
									db.endTransaction();
								}

								break;
							}
							// All rows go in one transaction. res only adds the returned ids for
							// the log, so rows given ids 5 and 6 log 11, and a rejected row
							// subtracts 1.
							case DB_ACTION_INSERT_LIST: {
								List<ContentValues> lists = (List<ContentValues>) dbWriteAction.payload;
								if(lists != null){
									db.beginTransaction();
									for (int i=0; i<lists.size(); i++) {
										res += db.insert(dbWriteAction.sql, null, lists.get(i));
									}
									db.setTransactionSuccessful();
									db.endTransaction();
								}
								break;
							}
							// The four statement actions share one path that runs the string with
							// execSQL. clear passes its table_name argument here unchanged, so
							// that argument is executed as the statement.
							case DB_ACTION_CLEAR:
								//break down
							case DB_ACTION_REPLACE:
								//break down
							case DB_ACTION_UPDATE:
								//break down
							case DB_ACTION_DELETE:
								// Each statement gets its own transaction, so one queued action is
								// all-or-nothing, while separate actions commit independently.
								db.beginTransaction();
								db.execSQL(dbWriteAction.sql);
								db.setTransactionSuccessful();
								db.endTransaction();
								break;
						}
						MLog.i("DefaultDBServiceImpl","[DB Action End]  " + res);
					} catch (Exception e) {
						// Calling endTransaction without setTransactionSuccessful rolls back what
						// the failed statement had changed in the open transaction.
						MLog.e("DefaultDBServiceImpl","ERROR close: "+e.getMessage() );
						if (db != null && db.isOpen()) {
							db.endTransaction();
						}
					} finally {
						// Closes the database unless a reader is marked busy, and always clears
						// writeBusy, which lets the next waiting getter proceed.
						DatabaseWritableClose(db);
					}

				}
			};
			// dbHandler is already assigned at this point; messages posted during this pause wait
			// in the queue and are handled once Looper.loop starts.
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			MLog.i("DefaultDBServiceImpl","[DB Action Thread END]");
			Looper.loop();
		}

	};


	/**
	 * Action codes sent in Message.arg1. CLEAR, REPLACE, UPDATE and DELETE reach the same execSQL
	 * branch, so only the two insert codes change what handleMessage does.
	 */
	private static final int DB_ACTION_INSERT = 0;
	private static final int DB_ACTION_INSERT_LIST = 1;
	private static final int DB_ACTION_UPDATE = 2;

	private static final int DB_ACTION_DELETE = 3;
	private static final int DB_ACTION_CLEAR = 4;
	private static final int DB_ACTION_REPLACE = 5;

	/**
	 * Version 2 is handed to SQLiteOpenHelper, which compares it with the stored version on first
	 * open to choose between onCreate and onUpgrade. The write thread is started before any DAO is
	 * built, so it is already running while they are set up.
	 */
	protected DefaultDBServiceImpl(Context context)
	{
		super(context, String.format("shuguotalk_%s.db", uid),null,2);
		MLog.i("DefaultDBServiceImpl","DefaultDBServiceImpl struct:"+String.format("shuguotalk_%s.db", uid));
		this.DbActionRun();
		groupService = GroupDao.getInstance(this);
		locationService = LocationDao.getInstance(this);
		uploadService = UploadDao.getInstance(this);
		configService = ConfigDao.getInstance(this);
		userService = SGUserDao.getInstance(this);
		adminService = AdminDao.getInstance(this);
		auditService = AuditMessageDao.getInstance(this);
		messageService = MessageDao.getInstance(this);
		broadcastService = BroadcastDao.getInstance(this);
		inspectService = XunJianDao.getInstance(this);
		videoOrderService = VideoOrderCodeDao.getInstance(this);
		taskService = TaskDao.getInstance(this);
		MLog.i("DefaultDBServiceImpl","DefaultDBServiceImpl auditDB:"+auditService+",");

	}

	/**
	 * Posts a write to the write thread and returns at once, so the change happens later on that
	 * thread. While dbHandler is still null it sleeps 5 ms and tries again, up to 400 tries (about
	 * 2 seconds). After that the action is dropped, leaving only the waiting log lines.
	 */
	private void enqueueAction(int action, String param1,Object payload){
		int retry = 400;
		do{
			if(dbHandler!=null){
				// obtainMessage takes a Message from the shared pool, already targeted at
				// dbHandler.
				Message message = dbHandler.obtainMessage();
				DbWriteAction dbWriteAction = new DbWriteAction();
				dbWriteAction.sql = param1;
				dbWriteAction.payload = payload;
				message.arg1 = action;
				message.obj = dbWriteAction;
				// sendMessage appends to the looper queue, so writes posted from one thread run in
				// the order they were posted.
				dbHandler.sendMessage(message);
				break;
			}
			MLog.i("DefaultDBServiceImpl","[DB Waiting ready!!]");
			try{
				Thread.sleep(5);
			}catch(Exception e){
			}
		}while(--retry>0);
	}

	/**
	 * Only drops the static reference; the open helper and its write thread are not touched here.
	 */
	public static void destroy()
	{
		instance = null;
	}

	/**
	 * Double-checked creation: the unlocked test skips the lock once the instance exists, and the
	 * second test inside the lock stops two first callers from both constructing. context matters
	 * only on the first call; later calls return the existing instance whatever context they pass.
	 */
	public static DefaultDBServiceImpl getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
				{
					instance = new DefaultDBServiceImpl(context);
				}
			}
		}
		return instance;
	}


	/**
	 * Thread.start throws IllegalThreadStateException on a second call for the same thread object,
	 * so this can succeed only once per instance, and the constructor already makes that call.
	 */
	private void startDbThread(){
		dbThread.start();
	}

	/**
	 * Affects only instances built afterwards. If a helper already exists, destroy must be called
	 * first, or the existing file stays in use.
	 */
	public static void setUid(final String uid)
	{
		MLog.i("DefaultDBServiceImpl","setUid "+uid);
		DefaultDBServiceImpl.uid = uid;
	}

	/**
	 * Skips closing while writeBusy is set and always clears readBusy. With a null database it
	 * only clears the flag, so it belongs after every DatabaseReadableGet, including one that
	 * returned null.
	 */
	@Override
	public void DatabaseReadableClose(SQLiteDatabase database) {
		try
		{
			if (database != null && !writeBusy)
			{
				database.close();
				MLog.i("DefaultDBServiceImpl", "DatabaseReadableClose");
			}
		}
		catch (Exception e)
		{
			MLog.e("DefaultDBServiceImpl","[DB Exception->]"+e.getMessage());
		}
		readBusy = false;
	}

	@Override
	public SQLiteDatabase DatabaseReadableGet() {
		SQLiteDatabase database = null;
		try
		{
			synchronized (busyLock) {
				while(readBusy || writeBusy){
					Thread.sleep(10);
				}
				readBusy = true;
			}
			MLog.i("DefaultDBServiceImpl", "DatabaseReadableGet");
			database = this.getReadableDatabase();
		}
		catch (Exception e)
		{
			MLog.e("DefaultDBServiceImpl","[DB Exception->]"+e.getMessage());
			readBusy = false;
		}
		return database;
	}

	@Override
	public void DatabaseWritableClose(SQLiteDatabase database) {
		try
		{
			if (database != null && !readBusy)
			{
				database.close();
				MLog.i("DefaultDBServiceImpl", "DatabaseWritableClose");
			}
		}
		catch (Exception e)
		{
			MLog.e("DefaultDBServiceImpl","[DB Exception->]"+e.getMessage());
		}
		writeBusy = false;
	}

	@Override
	public SQLiteDatabase DatabaseWritableGet() {
		SQLiteDatabase database = null;
		try
		{
			synchronized (busyLock) {
				while(readBusy || writeBusy){
					Thread.sleep(10);
				}
				writeBusy = true;
			}
			MLog.i("DefaultDBServiceImpl", "DatabaseWritableGet");
			database = this.getWritableDatabase();
		}
		catch (Exception e)
		{
			MLog.e("DefaultDBServiceImpl","[DB Exception->]"+e.getMessage());
			writeBusy = false;
		}
		return database;
	}

	@Override
	public void DbActionRun() {
		startDbThread();
	}

	@Override
	public History findHistory(String sql, long planId) {
		if (inspectService == null) return null;
		return inspectService.findHistory(sql, planId);
	}

	@Override
	public Point getPoint(long pointId) {
		if (inspectService == null) return null;
		return inspectService.getPoint(pointId);
	}

	@Override
	public List<SGLocation> getLocations(int count) {
		if (locationService == null) return null;
		return locationService.getLocations(count);
	}

	@Override
	public List<History> getHistories(long planId, int order, boolean asc) {
		if (inspectService == null) return null;
		return inspectService.getHistories(planId, order, asc);
	}

	@Override
	public List<History> getHistoriesByIds(long idFrom, List<Long> inList, long checkStartTime, long checkFinishTime) {
		if (inspectService == null) return null;
		return inspectService.getHistoriesByIds(idFrom, inList, checkStartTime, checkFinishTime);
	}

	@Override
	public void clearLocations() {
		if (locationService == null) return ;
		locationService.clearLocations();
	}

	@Override
	public void updateFileStatus(long file_id, int state) {
		if (uploadService == null) return;
		uploadService.updateFileStatus(file_id, state);
	}

	@Override
	public void deleteHistory(long planId, long historyId) {
		if (inspectService == null) return ;
		inspectService.deleteHistory(planId, historyId);
	}

	@Override
	public void updateFilePath(long file_id, String file_path) {
		if (uploadService == null) return ;
		uploadService.updateFilePath(file_id, file_path);
	}

	/**
	 * Builds the whole current schema; SQLiteOpenHelper calls it through onCreate only for a file
	 * with no stored version. Tables such as sguser (uid) and tb_task (task_no) declare unique
	 * keys, so an insert action that repeats a key gets -1 and adds no row.
	 */
	protected void createTables(SQLiteDatabase db)
	{
		MLog.e("DefaultDBServiceImpl", "DB CREATE!!");
		db.execSQL("create table sggroup(group_id text primary key unique,room_id integer,display_name text,channel_code text,groupLevel integer,owner_id text,owner_username text,owner_nickname text,owner_remarks text,wave_length text,member_count integer,logo text,type text,sign text)");
		db.execSQL("create table sggroupmember(group_id text not null,uid text,uname text,rname text,bname text,photo text,talk_level integer,manage_level integer,unique(group_id,uid));");
		db.execSQL("create table sguser(uid text unique not null,uname text,rname text,photo text,intro text,province integer,city integer,sex integer)");
		db.execSQL("create table sgadmin(uid text unique not null,uname text,rname text,photo text,intro text,province integer,city integer,sex integer)");
		db.execSQL("create table sglocation(create_time bigint primary key unique not null,longitude double,latitude double,address text,type text,state text)");
		db.execSQL("create table uploadinfo(file_id bigint primary key unique not null,local_path text,createTime text,state integer,description text,latitude double,longitude double,address text,file_type text,file_uid text,file_size bigint,reserve text)");
		db.execSQL("create table talk_configs(code text,value text,text text)");
		db.execSQL("create table city_configs(city_id integer ,parent_id integer,city_text text,city_sort integer, unique(city_id,parent_id) )");
		db.execSQL("create table audit(audit_message_id text not null unique,group_id text ,user_id text ,user_name text ,user_nickname text ,user_photo text ,message_type text ,audit_message text ,create_time bigint,read_state integer ,state integer );");
		db.execSQL("create table sgtalkrecord(roomid integer,groupid text,fromuid text,attachurl text,type text,DURATION text,time texts)"); /*回放记录*/
		db.execSQL("create table broadcast(mid integer unique not null,fuid integer,fname text,title text,content text,time text,type integer)"); /*广播*/
		db.execSQL("create table videoordercode(ordercode text not null,createtime text,status integer)");
		db.execSQL("create table tb_offvideoinfo(file_id bigint primary key unique not null,local_path text,createTime text,state integer,description text,latitude double,longitude double,address text,file_type text,file_uid text,file_size bigint,task_no text,sub_task_no text,duration long,refer_username text,refer_usercode text,videomode bigint,refer_livename text,liveseq text,reserve text)"); /*离线视频*/

		//sgxj，巡检项目中，用到的表
		db.execSQL("create table sgxj_plan(plan_id text primary key unique,route_id text,plan_name text,plan_follow_order text,plan_begin_date text,plan_end_date text,plan_interval text,plan_work_begin_time text,plan_work_end_time text,plan_check_times text,plan_spend_time text,plan_workers text);");
		// Together with sgxj_plan above, the nine tables from here to tb_task are exactly the ones
		// onUpgrade creates for a version 1 file, so a new file and an upgraded one both end up
		// with them.
		db.execSQL("create table sgxj_route(route_id text primary key unique,route_name text,route_boss_name text,route_boss_phone text,route_remarks text);");
		db.execSQL("create table sgxj_point(point_id text primary key unique,point_name text,point_state text,point_type text,point_nfcid text,point_nfcname text,point_code text,point_hasgps text,point_gpsValidDistance text,point_offline_support text,point_remarks text);");
		db.execSQL("create table sgxj_point_in_route (route_id text,point_id text,point_order text);");
		db.execSQL("create table sgxj_history(history_id long ,history_planBatchNo text ,plan_id text,plan_name text,point_id text,point_name text,point_nfcid text,point_nfcname text,inspect_id text,inspect_type text,inspect_result text,inspect_result_show_str text,history_upload_time long,history_time long,history_upload_result text,history_startTime long,history_endTime long,history_workers text,history_latitude text,history_longitude text,history_address text);");
		db.execSQL("create table sgxj_point_inspect(inspect_id text,inspect_type text,inspect_name text,inspect_req text,inspect_multe text,inspect_remark text,point_id text,point_name text,point_code text,inspect_checks text);");
		db.execSQL("create table sgxj_task(task_id long,task_title text, task_initiator text,task_executor text,task_start_time long,task_finish_time long,task_feedback text,task_state text,task_detail text);");
		db.execSQL("create table sgxj_feedback(task_id long,feedback_text text,feedback_image text,feedback_initiator text,feedback_time long);");
		db.execSQL("create table tb_task(task_no text unique not null,product_org_code text,product_ort_name text,product_code text,product_name text,product_address text,plan_no text,plan_name text,plan_org_code text,task_state integer,isdelete integer)"); //增加任务表
	}
	@Override
	public void insertAuditMessage(AuditMessage auditMessage) {
		if (auditService == null) return ;
		auditService.insertAuditMessage(auditMessage);
	}

	@Override
	public void insertGroup(SGGroup group) {
		if (groupService == null) return ;
		groupService.insertGroup(group);
	}

	@Override
	public void insertGroupMember(SGGroupMember member) {
		if (groupService == null) return ;
		groupService.insertGroupMember(member);
	}

	@Override
	public void insertLocation(SGLocation sgl) {
		if (locationService == null) return ;
		locationService.insertLocation(sgl);
	}

	@Override
	public void saveLocation(SGLocation sgl, boolean test) {
		if (locationService == null) return ;
		locationService.saveLocation(sgl, test);
	}

	@Override
	public void insertMessage(com.android.shuguotalk_lib.message.data.Message msg) {
		messageService.insertMessage(msg);
	}

	@Override
	public void insertUploadFile(UploadFileInfo fileInfo) {
		if (uploadService == null) return ;
		uploadService.insertUploadFile(fileInfo);
	}

	@Override
	public void insertOfflineVideo(UploadOfflineVideoInfo offV) {
		if (uploadService == null) return ;
		uploadService.insertOfflineVideo(offV);
	}

	@Override
	public void insertUser(SGUser u) {
		if (userService == null) return ;
		userService.insertUser(u);
	}

	@Override
	public void insert2(VideoOrderCode videoOrderCode) {
		if (videoOrderService == null) return ;
		videoOrderService.insert2(videoOrderCode);
	}

	@Override
	public void insertHistory(History history) {
		if (inspectService == null) return ;
		inspectService.insertHistory(history);
	}

	@Override
	public void insertPlan(Plan plan) {
		if (inspectService == null) return ;
		inspectService.insertPlan(plan);
	}

	@Override
	public void insertPoint(Point p) {
		if (inspectService == null) return ;
		inspectService.insertPoint(p);
	}

	@Override
	public void insertPointInspects(PointInspects pointInspects) {
		if (inspectService == null) return ;
		inspectService.insertPointInspects(pointInspects);
	}

	@Override
	public void insertRoute(Route route) {
		if (inspectService == null) return ;
		inspectService.insertRoute(route);
	}

	@Override
	public void insertTask(Task task) {
		if (inspectService == null) return ;
		inspectService.insertTask(task);
	}

	@Override
	public void insertTaskFeedback(Task_Feedback feedback) {
		if (inspectService == null) return ;
		inspectService.insertTaskFeedback(feedback);
	}

	@Override
	public void deleteGroup(String groupId) {
		if (groupService == null) return ;
		groupService.deleteGroup(groupId);
	}

	@Override
	public void updateAuditStatus(String id, int state) {
		if (auditService == null) return ;
		auditService.updateAuditStatus(id, state);
	}

	@Override
	public void updateHistoryStatus(String inspect_id, long history_id, long status) {
		if (inspectService == null) return ;
		inspectService.updateHistoryStatus(inspect_id, history_id, status);
	}

	@Override
	public void updatePointName(String point_id, long newPointId, String newPointName) {
		if (inspectService == null) return ;
		inspectService.updatePointName(point_id, newPointId, newPointName);
	}

	@Override
	public void updateUploadUrl(String id, String url) {
		if (uploadService == null) return ;
		uploadService.updateUploadUrl(id, url);
	}

	@Override
	public void saveGroupMembers(final String groupId, final Collection<SGGroupMember> values) {
		MLog.i("DefaultDBServiceImpl", "saveGroupMembers:"+groupService);
		if (groupService == null) return ;
		groupService.saveGroupMembers(groupId, values);
	}

	@Override
	public void deleteByIds(ArrayList<Long> values) {
		if (inspectService == null) return ;
		inspectService.deleteByIds(values);
	}

	@Override
	public void saveGroups(Collection<SGGroup> values) {
		MLog.i("DefaultDBServiceImpl", "groupListSave:"+groupService);
		if (groupService == null) return ;
		groupService.saveGroups(values);
	}

	@Override
	public void deleteGroups(List<String> values) {
		if (groupService == null) return ;
		groupService.deleteGroups(values);
	}

	/**
	 * Returns nothing; the list and month are handed unchanged to videoOrderService.
	 */
	@Override
	public void loadLastVideoOrders(List<VideoOrderCode> videoOrderCodes, int month) {
		if (videoOrderService == null) return ;
		videoOrderService.loadLastVideoOrders(videoOrderCodes, month);
	}

	@Override
	public void saveGroupMap(Map<String, SGGroup> groups) {
		MLog.i("DefaultDBServiceImpl", "groupLoad:"+groupService);
		if (groupService == null) return ;
		groupService.saveGroupMap(groups);
	}

	@Override
	public void addNewTask(final UserTaskInfo tasksinfo) {
		if (taskService == null) return ;
		taskService.addNewTask(tasksinfo);
	}

	@Override
	public List<Plan> getPlans(long pointId) {
		if (inspectService == null) return null;
		return inspectService.getPlans(pointId);
	}

	@Override
	public List<History> getHistoriesInRange(long startDate, long endDate) {
		if (inspectService == null) return null;
		return inspectService.getHistoriesInRange(startDate, endDate);
	}

	@Override
	public List<com.android.shuguotalk_lib.message.data.Message> getMessages(String groupId) {
		return messageService.getMessages(groupId);
	}

	@Override
	public Map<Long, UploadFileInfo> getUploadFiles() {
		if (uploadService == null) return null;
		return uploadService.getUploadFiles();
	}

	@Override
	public void updateOfflineVideoStatus(long file_id, int state) {
		if (uploadService == null) return ;
		uploadService.updateOfflineVideoStatus(file_id, state);
	}

	@Override
	public void updateTaskStatus(long planId, String inspectId) {
		if (inspectService == null) return ;
		inspectService.updateTaskStatus(planId, inspectId);
	}

	@Override
	public void updateGroup(SGGroup g) {
		if (groupService == null) return;
		groupService.updateGroup(g);
	}

	@Override
	public void updateUser(SGUser u) {
		if (userService == null) return;
		userService.updateUser(u);
	}

	@Override
	public void updateHistory(History history) {
		if (inspectService == null) return ;
		inspectService.updateHistory(history);
	}

	@Override
	public void updatePlan(Plan plan) {
		if (inspectService == null) return ;
		inspectService.updatePlan(plan);
	}

	@Override
	public void updatePoint(Point point) {
		if (inspectService == null) return ;
		inspectService.updatePoint(point);
	}

	@Override
	public void updateTask2(Task task) {
		if (inspectService == null) return ;
		inspectService.updateTask2(task);
	}

	@Override
	public void updateGroupMembers(String groupId, Collection<String> ignoredUsers) {
		if (groupService == null) return;
		groupService.updateGroupMembers(groupId, ignoredUsers);
	}

	@Override
	public void saveUsers(Collection<SGUser> users) {
		if (userService == null) return ;
		userService.saveUsers(users);
	}

	@Override
	public void deleteUploadFiles(List<Long> ids) {
		if (uploadService == null) return ;
		uploadService.deleteUploadFiles(ids);
	}

	@Override
	public void saveCityNames(Map<String, Map<String, String>> maps) {
		if (configService == null) return ;
		configService.saveCityNames(maps);
	}

	@Override
	public History getHistory(long historyId) {
		if (inspectService == null) return null;
		return inspectService.getHistory(historyId);
	}

	@Override
	public Point getPointByCode(String code) {
		if (inspectService == null) return null;
		return inspectService.getPointByCode(code);
	}

	@Override
	public Map<Long, UploadOfflineVideoInfo> getOfflineVideos() {
		if (uploadService == null) return null;
		return uploadService.getOfflineVideos();
	}

	@Override
	public void saveAdmins(Collection<Admin> admins) {
		if (adminService == null) return ;
		adminService.saveAdmins(admins);
	}

	@Override
	public void deleteOfflineVideos(List<Long> ids) {
		if (uploadService == null) return ;
		uploadService.deleteOfflineVideos(ids);
	}

	@Override
	public void saveCityItems(Map<Integer, Map<Integer, CityItem>> items) {
		if (configService == null) return ;
		configService.saveCityItems(items);
	}

	/**
	 * Queued like del, update and replace. The argument is run as a complete SQL statement on the
	 * write thread, and this method returns before that happens.
	 */
	@Override
	public void clear(String table_name) {
		MLog.d("DefaultDBServiceImpl", "[DB]clear  sql=[" + table_name + "]");
		enqueueAction(DB_ACTION_CLEAR,table_name,null);
	}

	@Override
	public List<History> getHistoryList(long planId) {
		if (inspectService == null) return null;
		return inspectService.getHistoryList(planId);
	}

	@Override
	public Map<String, Map<String, String>> getCityNames() {
		MLog.i("DefaultDBServiceImpl", "loadCommonConfigs"+configService);
		if (configService == null) return null;
		return configService.getCityNames();
	}

	@Override
	public void saveBroadcasts(Collection<BroadcastItem> items) {
		MLog.i("DefaultDBServiceImpl", "saveBroadcasts:"+broadcastService);
		if (broadcastService == null) return ;
		broadcastService.saveBroadcasts(items);
	}

	@Override
	public void deleteAuditMessages(List<String> auditIds) {
		if (auditService == null) return ;
		auditService.deleteAuditMessages(auditIds);
	}

	@Override
	public void savePlanMap(Map<Long, Plan> maps) {
		if (inspectService == null) return ;
		inspectService.savePlanMap(maps);
	}

	/**
	 * Asynchronous: the statement is queued and later run with execSQL on the write thread, inside
	 * a transaction of its own.
	 */
	@Override
	public void del(String sql) {
		MLog.d("DefaultDBServiceImpl", "[DB]del  sql=[" + sql+"]");
		enqueueAction(DB_ACTION_DELETE,sql,null);
	}

	@Override
	public void deleteTask(String taskNo) {
		if (taskService == null) return ;
		taskService.deleteTask(taskNo);
	}

	@Override
	public List<PointInspects> getPointInspects(long pointId) {
		if (inspectService == null) return null;
		return inspectService.getPointInspects(pointId);
	}

	@Override
	public Map<Integer, Map<Integer, CityItem>> getCityItems() {
		if (configService == null) return null;
		return configService.getCityItems();
	}

	@Override
	public void savePlans(List<Plan> items) {
		if (inspectService == null) return ;
		inspectService.savePlans(items);
	}

	@Override
	public void saveRouteMap(Map<Long, Route> maps) {
		if (inspectService == null) return ;
		inspectService.saveRouteMap(maps);
	}

	@Override
	public Task getTask(long taskId) {
		if (inspectService == null) return null;
		return inspectService.getTask(taskId);
	}

	@Override
	public Map<String, SGUser> getUserMap() {
		if (userService == null) return null;
		return userService.getUserMap();
	}

	@Override
	public void saveHistories(List<History> maps) {
		if (inspectService == null) return ;
		inspectService.saveHistories(maps);
	}

	@Override
	public List<Task_Feedback> getTaskFeedbacks(long taskId) {
		if (inspectService == null) return null;
		return inspectService.getTaskFeedbacks(taskId);
	}

	@Override
	public Map<String, AuditMessage> getAuditMessages() {
		if (auditService == null) return null;
		return auditService.getAuditMessages();
	}

	@Override
	public void deleteTaskIds(List<Long> values) {
		if (inspectService == null) return ;
		inspectService.deleteTaskIds(values);
	}

	@Override
	public ArrayList<UserTaskInfo> getAllTaskInfo() {
		if (taskService == null) return null;
		return taskService.getAllTaskInfo();
	}

	@Override
	public UserTaskInfo getTaskInfo(String taskNo) {
		if (taskService == null) return null;
		return taskService.getTaskInfo(taskNo);
	}

	@Override
	public void clearAuditMessages() {
		if (auditService == null) return ;
		auditService.clearAuditMessages();
	}

	@Override
	public void saveTasks(List<Task> maps) {
		if (inspectService == null) return ;
		inspectService.saveTasks(maps);
	}

	@Override
	public List<Admin> getAllAdmins() {
		if (adminService == null) return null;
		return adminService.getAllAdmins();
	}

	@Override
	public void saveTaskFeedbacks(List<Task_Feedback> maps) {
		if (inspectService == null) return ;
		inspectService.saveTaskFeedbacks(maps);
	}


	/**
	 * SQLiteOpenHelper runs this inside its own transaction the first time the file is opened, and
	 * records version 2 once it succeeds.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		MLog.i("DefaultDBServiceImpl","onCreate");
		this.createTables(db);
	}

	/**
	 * With version 2 passed in the constructor, this is reached only for a stored version of 1.
	 * case 1 then adds the nine inspection and task tables that onCreate also makes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		MLog.i("DefaultDBServiceImpl","onUpgrade oldVersion:"+oldVersion+",newVersion:"+newVersion);

        switch (oldVersion)
        {

            case 1:
				db.execSQL("create table sgxj_plan(plan_id text primary key unique,route_id text,plan_name text,plan_follow_order text,plan_begin_date text,plan_end_date text,plan_interval text,plan_work_begin_time text,plan_work_end_time text,plan_check_times text,plan_spend_time text,plan_workers text);");
				db.execSQL("create table sgxj_route(route_id text primary key unique,route_name text,route_boss_name text,route_boss_phone text,route_remarks text);");
				db.execSQL("create table sgxj_point(point_id text primary key unique,point_name text,point_state text,point_type text,point_nfcid text,point_nfcname text,point_code text,point_hasgps text,point_gpsValidDistance text,point_offline_support text,point_remarks text);");
				db.execSQL("create table sgxj_point_in_route (route_id text,point_id text,point_order text);");
				db.execSQL("create table sgxj_history(history_id long ,history_planBatchNo text ,plan_id text,plan_name text,point_id text,point_name text,point_nfcid text,point_nfcname text,inspect_id text,inspect_type text,inspect_result text,inspect_result_show_str text,history_upload_time long,history_time long,history_upload_result text,history_startTime long,history_endTime long,history_workers text,history_latitude text,history_longitude text,history_address text);");
				db.execSQL("create table sgxj_point_inspect(inspect_id text,inspect_type text,inspect_name text,inspect_req text,inspect_multe text,inspect_remark text,point_id text,point_name text,point_code text,inspect_checks text);");
				db.execSQL("create table sgxj_task(task_id long,task_title text, task_initiator text,task_executor text,task_start_time long,task_finish_time long,task_feedback text,task_state text,task_detail text);");
				db.execSQL("create table sgxj_feedback(task_id long,feedback_text text,feedback_image text,feedback_initiator text,feedback_time long);");
				db.execSQL("create table tb_task(task_no text unique not null,product_org_code text,product_ort_name text,product_code text,product_name text,product_address text,plan_no text,plan_name text,plan_org_code text,task_state integer,isdelete integer)"); //增加任务表
        }


	}

	/**
	 * The caller's statement is passed unchanged to execSQL; the REPLACE code only labels the
	 * action and the log line.
	 */
	@Override
	public void replace(String sql) {
		MLog.d("DefaultDBServiceImpl", "[DB]replace  sql=[" + sql+"]");
		enqueueAction(DB_ACTION_REPLACE,sql,null);
	}

	/**
	 * Queued and run like del; the method returns before the statement is executed.
	 */
	@Override
	public void update(String sql)
	{
		MLog.d("DefaultDBServiceImpl", "[DB]update  sql=[" + sql+"]");
		enqueueAction(DB_ACTION_UPDATE,sql,null);
	}

	@Override
	public void updateTask(UserTaskInfo value) {
		if (taskService == null) return ;
		taskService.updateTask(value);
	}

	/**
	 * Here sql is a table name, and cv becomes the row passed to SQLiteDatabase.insert on the
	 * write thread. The call returns before the row is written, so a read issued right after it
	 * may not see the row yet.
	 */
	@Override
	public void insert(String sql,ContentValues cv)
	{
		MLog.d("DefaultDBServiceImpl", "[DB]insert  tableName=[" + sql + "] cv =["+cv.toString()+"]");
		enqueueAction(DB_ACTION_INSERT,sql,cv);
	}

	/**
	 * Queues the whole list as one action, so its rows are committed together in a single
	 * transaction on the write thread.
	 */
	@Override
	public void insert(String sql, List<ContentValues> cvs)
	{
		MLog.d("DefaultDBServiceImpl", "[DB]insert  tableName=[" + sql  + "]");
		enqueueAction(DB_ACTION_INSERT_LIST,sql,cvs);
	}

	/**
	 * Returns 0 rather than null when inspectService is null, because the result is a primitive
	 * int.
	 */
	@Override
	public int getHistoryCount() {
		if (inspectService == null) return 0;
		return inspectService.getHistoryCount();
	}

	@Override
	public List<History> getAllHistories() {
		if (inspectService == null) return null;
		return inspectService.getAllHistories();
	}

	@Override
	public List<Task> getAllTasks() {
		if (inspectService == null) return null;
		return inspectService.getAllTasks();
	}

	/**
	 * Returns null when broadcastService is null, so callers must handle a null map.
	 */
	@Override
	public Map<Integer, BroadcastItem> getBroadcasts() {
		MLog.i("DefaultDBServiceImpl", "locadBroadcasts:"+broadcastService);
		if (broadcastService == null) return null;
		return broadcastService.getBroadcasts();
	}



}
