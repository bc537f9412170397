/*
 * Shows the signed-in user's followed micro-apps, grouped by category, and keeps an offline copy
 * of them. onCreate sets up the list and pull-to-refresh, then sends request J_PUB_0002. On
 * success, onPubPlatsLoaded groups the beans into pubplateList with initDatas, rewrites the SQLite
 * table pubplat, and may start a package download. When the list is still empty after a failed
 * request, onError shows a notice whose retry reads the cached table instead. onCreate also sets
 * the MLog level from the logMode table and can send request J_U_0013, which opens an update
 * dialog when the server's major.minor version is newer.
 */
package jxd.eim.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.logger.MLog;
import com.garrafen.mobile.core.bo.MobileApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxd.eim.R;
import jxd.eim.activity.MainActivity;
import jxd.eim.adapter.ApplicationListAdapter;
import jxd.eim.base.BaseApplication;
import jxd.eim.base.BaseFragment;
import jxd.eim.bean.PubPlatBean;
import jxd.eim.comm.Constant;
import jxd.eim.customView.dialog.TitleButtonDialog;
import jxd.eim.dto.Request;
import jxd.eim.https.error.ServerException;
import jxd.eim.utils.APKDownloadUtil;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.DatabaseHelper;
import jxd.eim.utils.GsonUtil;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;
import jxd.eim.utils.ToastUtil;
import jxd.eim.utils.WebAppDownloadUtil;
import jxd.eim.view.ptrtorefresh.CusPtrFrameLayout;
import jxd.eim.view.ptrtorefresh.PtrClassicDefaultHeader;
import jxd.eim.view.ptrtorefresh.PtrDefaultHandler;
import jxd.eim.view.ptrtorefresh.PtrFrameLayout;
import jxd.eim.view.ptrtorefresh.PtrHandler;

public class ApplicationFragment extends BaseFragment {

	private CusPtrFrameLayout pullToRefresh;
	private ListView listView;
	private ApplicationListAdapter applicationListAdapter;

	/**
	 * Preferences scoped to the signed-in user's uid, set in onCreate; a separate store from the
	 * HANDERSPNAME preferences that initDatas and firstTimeDownloadWebApp use.
	 */
	private SharedPreferencesHelper sharedPreferencesHelper;

	/**
	 * Outer index is a category, in the order categories first appear in the response; each inner
	 * list holds that category's beans in response order. Stays null until initDatas first gets a
	 * non-null list, and is rebuilt on every later call.
	 */
	private List<List<PubPlatBean>> pubplateList;

	public ApplicationFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MLog.d(getClass().getName(), " onCreate Start ");
		
		Log.d("ApplicationFragment", "onCreate Start");
	
		// initRecyclerView and initRefresh below use listView and pullToRefresh, so findView must
		// have filled them before those calls run.
		setContentView(R.layout.fragment_application2);
		super.onCreate(savedInstanceState);
		
		// Needs a signed-in user, because getUser_2() is dereferenced here and again in
		// getPublicSignal.
		sharedPreferencesHelper = PublicTools.getSharedPreferences(getActivity(), BaseApplication.getInstance()
				.getUser_2().getUid());
		
		initRecyclerView();
		initRefresh();
		// 初始化微应用列表
		getPublicSignal(true);

		// Reads the stored log mode before checkVersion runs, so the version check's MLog output
		// uses the chosen level.
		setEnabledOffLogModel();
		// 检查更新, unless the intent says to skip it (StartActivity's saved log-in)
		if (getActivity().getIntent().getBooleanExtra(Constant.UPDATEVERSION, true)) {
			checkVersion();
		}
		MLog.d(getClass().getName(), " onCreate End ");
	}

	@Override
	public void onDetach() {
		
		super.onDetach();
		
	}

	/**
	 * 查找控件
	 */
	@Override
	protected void findView() {
		this.listView = (ListView) findViewById(R.id.list_application);
		this.pullToRefresh = (CusPtrFrameLayout) findViewById(R.id.app_ptr_pulltorefresh);
	}

	/**
	 * 微应用回调事件处理
	 *
	 * @param urls
	 *            微应用信息List
	 */
	void onPubPlatsLoaded(List urls) throws Exception {
		MLog.d("op", "PubPlatBean=====size==" + urls.size());

		// initDatas must run before firstTimeDownloadWebApp, because that method reads the
		// pubplateList which initDatas rebuilds.
		initDatas(urls);
		savePubPlatInfoToSqlife(urls);

		// Runs after both the initial load and a pull-to-refresh, so the refresh header is reset
		// either way.
		pullToRefresh.refreshComplete();

		firstTimeDownloadWebApp();

	}

	/**
	 * 检查更新失败的处理
	 */
	void onCheckVersionError(Throwable e) throws Exception {
		MLog.d("-------error", "===" + e.toString());

		// Only a failure whose message names that cast closes the progress dialog at once; any
		// other error is just logged here.
		if(!TextUtils.isEmpty(e.getMessage())&&e.getMessage().contains("java.lang.Object cannot be cast to com.garrafen.mobile.core.bo.MobileApp")){
			cancelProgressDialogImmediately();
			return;
		}
	}

	/**
	 * 检查更新结果处理，有新版本时提示更新
	 *
	 * @param mobile_app
	 *            服务器返回的版本信息
	 */
	void onVersionChecked(MobileApp mobile_app) throws Exception {
		MLog.d("onComplate-", mobile_app.getVersionExplain());

		PackageManager pm = getActivity().getPackageManager();
		PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);

		String mVersionName = pi.versionName;

		int current_version_a = 0;
		int current_version_b = 0;
		int version_a = 0;
		int version_b = 0;

		// Only the first two dot-separated parts are compared, so a version name without a dot
		// throws here and the exception leaves onVersionChecked.
		String[] current_version_code_arr = mVersionName.split("[.]");
		current_version_a = Integer.parseInt(current_version_code_arr[0]);
		current_version_b = Integer.parseInt(current_version_code_arr[1]);

		String[] version_code_arr = mobile_app.getVersionCode().split("[.]");
		version_a = Integer.parseInt(version_code_arr[0]);
		version_b = Integer.parseInt(version_code_arr[1]);

		// 主版本号更高，或主版本号相同且次版本号更高时才提示更新
		if (version_a > current_version_a || (version_a == current_version_a && version_b > current_version_b)) {

			final TitleButtonDialog parUpdateDialog = new TitleButtonDialog(getActivity(), false);
			String title = "发现新版本" + mobile_app.getVersionCode();
			parUpdateDialog.setTitle(title);
			String versionExplain = mobile_app.getVersionExplain();
			MLog.d("versionExplain:", versionExplain);
			// The server text holds literal backslash-n pairs, which are turned into real line
			// breaks. A null explanation stays null and prints as "null" in the content.
			String downloadExplain = (versionExplain != null ? versionExplain.replace("\\n", "\n") : versionExplain);
			String content = "本次升级内容：\n" + downloadExplain;
			parUpdateDialog.setText(content);
			parUpdateDialog.setButtonListener(new TitleButtonDialog.OnButtonListener() {
				@Override
				public void onLeftButtonClick(TitleButtonDialog dialog) {
					// This handler never dismisses the dialog, so only the right button closes it
					// and starts the APK download.
					ToastUtil.showShortToast(getContext(), "请更新后再进行后续操作！");
				}

				@Override
				public void onRightButtonClick(TitleButtonDialog dialog) {
					parUpdateDialog.dismiss();
					APKDownloadUtil apkDownloadUtil = new APKDownloadUtil();
					apkDownloadUtil.downApk(getContext(), mobile_app.getDownloadUrl(), false, true);
				}
			});
			parUpdateDialog.show();
		}
	}

	/**
	 * 初始化ListView recyclerView
	 */
	private void initRecyclerView() {
		MLog.d(getClass().getName(), "initRecyclerView Start");

		// The adapter starts with no data and gets the grouped lists later through setDatas in
		// initDatas.
		applicationListAdapter = new ApplicationListAdapter(null, getActivity());
		listView.setAdapter(applicationListAdapter);

		View view = new View(getContext());
		listView.addFooterView(view);

		MLog.d(getClass().getName(), "initRecyclerView End");
	}

	/**
	 * 初始化刷新组件
	 */
	private void initRefresh() {
		MLog.d(getClass().getName(), "initRefresh Start");

		PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getActivity());

		pullToRefresh.addPtrUIHandler(header);

		pullToRefresh.setHeaderView(header);

		pullToRefresh.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the list content can still be pulled down.
				return PtrDefaultHandler.checkContentCanBePulledDown(content);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				((MainActivity)getActivity()).getRightText().setVisibility(View.GONE);

				// Passes false so that no progress dialog covers the pull header. The header is
				// reset by refreshComplete in onPubPlatsLoaded or in onError.
				getPublicSignal(false);




			}
		});

		MLog.d(getClass().getName(), "initRefresh End");
	}

	/**
	 * 检查应用更新
	 */
	private void checkVersion() {
		MLog.d(getClass().getName(), " checkVersion Start");

		Request request = new Request();
		request.setBusinessID("J_U_0013");

		List<String> params = new ArrayList<>();
		// params add MobileClient
		params.add(GsonUtil.getInstance().toJson(request.getClient()));
		request.setParams(params);
		MLog.d("OP", "------------------>gson" + GsonUtil.getInstance().toJson(request));

		// Failures of this call go to onCheckVersionError. A successful body is cast to MobileApp
		// before it reaches onVersionChecked.
		http(api.checkVersion(GsonUtil.getInstance().toJson(request)),
				this::onCheckVersionError, null, "", body -> onVersionChecked((MobileApp) body));

		MLog.d(getClass().getName(), " checkVersion End");
	}

	/**
	 * 第一次进入后台下载更新webapp程序包
	 */
	private void firstTimeDownloadWebApp() {
		// The download check is skipped when the shared key Fragment_Select_position holds "1".
		if ("1".equals(PublicTools.getSharedPreferences(getContext(),
				BaseConfig.HANDERSPNAME).getStringValue("Fragment_Select_position"))) {
			return;
		}
		MLog.d(getClass().getName(), "firstTimeDownloadWebApp Start");
		if (pubplateList == null || pubplateList.size() <= 0) return;

		boolean downloaded = false;

		// Only the first category is checked. A single app in it with an existing directory, even
		// an empty one (listFiles gives an empty array), marks everything as downloaded. Example:
		// two apps, only the second has a folder, so downloaded becomes true and no download
		// starts.
		for (int i = 0; i < pubplateList.get(0).size(); i++) {
			String WEB_FILE_PATH = PublicTools.getAppliPath(getContext())
					+ "/" + pubplateList.get(0).get(i).getPubID();

			File f = new File(WEB_FILE_PATH);
			File[] childFiles = f.listFiles();

			if (f.exists() && childFiles != null) {
				downloaded = true;
			}
		}
		try {
			MLog.d(getClass().getName(), "f.exists()====" + downloaded);

			if (!downloaded) {
				// 不存在，下载数据
				new WebAppDownloadUtil().download(getContext(), pubplateList);
			}
		} catch (Exception e) {
			return;
		}

		MLog.d(getClass().getName(), "firstTimeDownloadWebApp End");
	}

	/**
	 * 获取微应用信息
	 */
	private void getPublicSignal(boolean openProgressDialog) {
		MLog.d(getClass().getName(), "getPublicSignal Start");

		// Clears any notice left by onError or initDatas and shows the list again before the new
		// request.
		getHttpNoticeView().hide();
		pullToRefresh.setVisibility(View.VISIBLE);
		Request request = new Request();
		request.setBusinessID("J_PUB_0002");
		List<String> params = new ArrayList<>();
		// The single parameter is the signed-in user's uid.
		params.add(BaseApplication.getInstance().getUser_2().getUid());
		request.setParams(params);

		MLog.d(getClass().getName(), "------------------------>获取关注的微应用" + GsonUtil.getInstance().toJson(request));
		// Passing "" versus null for the third argument is how openProgressDialog picks whether a
		// progress dialog appears.
		http(api.getMyPS(GsonUtil.getInstance().toJson(request)),
				body -> onPubPlatsLoaded((List) body), openProgressDialog ? "" : null);

		MLog.d(getClass().getName(), "getPublicSignal End");
	}

	/**
	 * 集合微应用信息
	 *
	 * @param dataList
	 *            信息
	 */
	private void initDatas(List<PubPlatBean> dataList) {
		MLog.d(getClass().getName(), "initDatas Start");

		// A null body hides the list and returns early, so pubplateList and the adapter keep their
		// previous contents.
		if (dataList == null) {
			pullToRefresh.setVisibility(View.GONE);

			getHttpNoticeView().showNoData();
			return;
		}

		// Unlike the null case, an empty list goes on and passes an empty pubplateList to the
		// adapter, which clears the old entries.
		if (dataList.size() < 1) {
			pullToRefresh.setVisibility(View.GONE);

			getHttpNoticeView().showNoData();
		}

		SharedPreferencesHelper sharedPreferencesHelper = PublicTools.getSharedPreferences(getActivity(),
				BaseConfig.HANDERSPNAME);
		Map<String, Integer> categoryMap = new HashMap<String, Integer>();
		pubplateList = new ArrayList<List<PubPlatBean>>();

		for (PubPlatBean pubPlatBean : dataList) {

			// Stores each app's modify time under its pubID in the shared HANDERSPNAME
			// preferences, which firstTimeDownloadWebApp also reads from.
			sharedPreferencesHelper.putStringValue(pubPlatBean.getPubID(), pubPlatBean.getModifyTime());

			String categoryIdId = pubPlatBean.getCategoryId();
			System.out.println("categoryId:" + categoryIdId);
			int categoryId = -1;
			// For a category not seen yet, get returns null and unboxing it throws, which leaves
			// -1. Example: categories A, B, A give A→0 and B→1, and the result is [[a1, a3],
			// [b1]]. A null categoryId is also a valid HashMap key, so such apps form one group.
			try {
				categoryId = categoryMap.get(categoryIdId);
			} catch (Exception e) {
				// 尚未记录该分类，保持 -1
			}

			if (categoryId < 0) {
				categoryMap.put(categoryIdId, pubplateList.size());
				List<PubPlatBean> categoryGridViewList = new ArrayList<PubPlatBean>();
				categoryGridViewList.add(pubPlatBean);

				pubplateList.add(categoryGridViewList);

			} else {
				// This inner list was created when its category first appeared. Setting it back
				// stores the same reference again.
				List<PubPlatBean> categoryGridViewList = pubplateList.get(categoryId);
				if (categoryGridViewList == null)
					categoryGridViewList = new ArrayList<PubPlatBean>();
				categoryGridViewList.add(pubPlatBean);
				pubplateList.set(categoryId, categoryGridViewList);
			}
		}


		MLog.d("test1 publist-----", pubplateList.toString());

		applicationListAdapter.setDatas(pubplateList);

		MLog.d(getClass().getName(), "initDatas End");
	}

	/**
	 * 保存微应用数据，用于离线使用
	 *
	 * @param pubPlatList
	 *            微应用信息
	 */
	private void savePubPlatInfoToSqlife(List<PubPlatBean> pubPlatList) {
		MLog.d(getClass().getName(), "savePubPlatInfoToSqlife Start");
		SQLiteDatabase db;
		DatabaseHelper databaseHelper = null;
		// 打开数据库
		databaseHelper = new DatabaseHelper(getContext(), "jdcc_db", null, 1);

		db = databaseHelper.getWritableDatabase();
		// Drops the table only when sqlite_master shows it exists, then recreates it. The cache
		// therefore always holds just the most recent list.
		Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='pubplat'", null);
		if (cursor != null && cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			if (count > 0) {
				db.execSQL("drop table pubplat");
			}
		}

		db.execSQL(
				"create table pubplat(" + "assistinfo  varchar(300) ," + "categoryid varchar(50),"
						+ "categoryname varchar(100)," + "createtime varchar(50)," + "filesize varchar(50),"
						+ "introduce varchar(50)," + "lastusetime varchar(50)," + "name varchar(100) ,"
						+ "path  varchar(300) ," + "pubid  varchar(30) ," + "updatetime  varchar(30) ,"
						+ "modifytime  varchar(30) ," + "isremind  varchar(1) ," + "isdefaultapp  varchar(1) ,"
						+ "ischecked  varchar(1) ," + "istop  varchar(1) )");

		// All inserts are committed together by setTransactionSuccessful and endTransaction below.
		db.beginTransaction();
		SQLiteStatement statement = db.compileStatement(
				"INSERT INTO pubplat (assistinfo,categoryid,categoryname,createtime,filesize,introduce,lastusetime,name,path,pubid,updatetime,modifytime,isremind,isdefaultapp,ischecked,istop) VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		Log.d("userlogin success!", "当前登录用户正保存到本机");

		for (PubPlatBean pubPlatBean : pubPlatList) {

			// SQLiteStatement.bindString throws on null, so missing text fields are stored as
			// empty strings.
			statement.bindString(1, pubPlatBean.getAssistInfo() != null ? pubPlatBean.getAssistInfo() : "");
			statement.bindString(2, pubPlatBean.getCategoryId() != null ? pubPlatBean.getCategoryId() : "");
			statement.bindString(3, pubPlatBean.getCategoryName() != null ? pubPlatBean.getCategoryName() : "");
			statement.bindString(4, pubPlatBean.getCreateTime() != null ? pubPlatBean.getCreateTime() : "");
			statement.bindString(5, pubPlatBean.getFilesize() != null ? pubPlatBean.getFilesize() : "");
			statement.bindString(6, pubPlatBean.getIntroduce() != null ? pubPlatBean.getIntroduce() : "");
			// The numeric last-use time is stored as decimal text. The offline path reads it back
			// with getLong.
			statement.bindString(7, String.valueOf(pubPlatBean.getLastUseTime()));
			statement.bindString(8, pubPlatBean.getName() != null ? pubPlatBean.getName() : "");
			statement.bindString(9, pubPlatBean.getPath() != null ? pubPlatBean.getPath() : "");
			statement.bindString(10, pubPlatBean.getPubID() != null ? pubPlatBean.getPubID() : "");
			statement.bindString(11, pubPlatBean.getUpdateTime() != null ? pubPlatBean.getUpdateTime() : "");
			statement.bindString(12, pubPlatBean.getModifyTime() != null ? pubPlatBean.getModifyTime() : "");
			// Each boolean is stored as "1" or "0". The offline path treats only "1" as true.
			if (pubPlatBean.isRemind())
				statement.bindString(13, "1");
			else
				statement.bindString(13, "0");
			if (pubPlatBean.isDefaultApp())
				statement.bindString(14, "1");
			else
				statement.bindString(14, "0");
			if (pubPlatBean.isChecked())
				statement.bindString(15, "1");
			else
				statement.bindString(15, "0");
			if (pubPlatBean.isTop())
				statement.bindString(16, "1");
			else
				statement.bindString(16, "0");

			statement.executeInsert();
			// Clears the parameters so that values from one row never carry into the next insert.
			statement.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		MLog.d(getClass().getName(), "savePubPlatInfoToSqlife End");
	}

	/**
	 * 点击事件处理
	 */
	@Override
	protected void setListener() {
		// The click listener is attached only when the host is MainActivity and it has a right
		// text view. A click just hides that view.
		if (!(getActivity() instanceof MainActivity)) return;
		if (((MainActivity)getActivity()).getRightText() == null) return;

		((MainActivity)getActivity()).getRightText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).getRightText().setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {

		MLog.d(getClass().getName(), "onResume Start");
		super.onResume();

		// When the static flag is set, the list is reloaded with a progress dialog. The flag is
		// then cleared, so one setting triggers only one reload.
		if(Constant.isRefresh) {

			//初始化微应用列表
			getPublicSignal(true);

			Constant.isRefresh = false;
			((MainActivity)getActivity()).getRightText().setVisibility(View.GONE);

		}
		MLog.d(getClass().getName(), "onResume End");
	}

	private void showShakeAnim(View v){

	}

	/**
	 * 设置调试文件等级
	 */
	private void setEnabledOffLogModel() {
		System.out.println("ApplicationFragment  setEnabledOffLogModel ");

		SQLiteDatabase db = null;

		DatabaseHelper databaseHelper = new DatabaseHelper(getContext(), "jdcc_db", null, 1);

		db = databaseHelper.getReadableDatabase();

		// Reads every row of logMode but uses only the first one. With no rows, the MLog level is
		// left unchanged.
		Cursor cursor = db.query("logMode", new String[] { "code", "logMode" }, "", null, "", "", "");

		if (cursor != null && cursor.moveToNext()) {

			System.out.println("code:" + cursor.getString(0));
			System.out.println("log_model_State:" + cursor.getString(1));

			String userCode = cursor.getString(0);
			String mode = cursor.getString(1);

			System.out.println("userCode:" + userCode);
			System.out.println("判断二=:" + String.valueOf(0).equals(mode));

			// A stored mode of "0" selects MLog type 0. Any other value, null included, selects
			// type 3.
			if (String.valueOf(0).equals(mode)) {
				System.out.println("logMode2:" );

				MLog.setLogType(0);
			} else {
				System.out.println("logMode3:" );

				MLog.setLogType(3);
			}
		}
	}

	/**
	 * 从服务器获取消息失败
	 */
	@Override
	protected void onError(Throwable throwable) {
		MLog.d(getClass().getName(), "onError Start =" + throwable.getMessage());
		// Resets the pull header first, because a failed pull-to-refresh would otherwise keep
		// spinning.
		pullToRefresh.refreshComplete();

		// The error notice appears only when the list is empty, so a failed refresh leaves the
		// data already shown.
		if (applicationListAdapter == null || applicationListAdapter.getCount() < 1) {
			pullToRefresh.setVisibility(View.GONE);

			if (throwable instanceof ServerException) {
				// Server code 1005 shows the load-error view. Other server codes show the server's
				// own message, and non-server errors show a generic text. All three retry handlers
				// call getPublicSignalForOffLine(true).
				if (((ServerException)throwable).code == 1005) {
					getHttpNoticeView().showLoadError(this::onLoadErrorRetryClick);
				} else {
					getHttpNoticeView().showNetError(this::onNetErrorRetryClick, ((ServerException)throwable).message);
				}
			} else {
				getHttpNoticeView().showNetError(this::onOfflineRetryClick, "出错啦!");
			}
		}

		super.onError(throwable);
	}

	/**
	 * 当布局不显示或者显示的时候调用此方法
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * 获取离线使用的结果，显示到界面上
	 */
	private void getPublicSignalForOffLine(boolean openProgressDialog) {
		MLog.d(getClass().getName(), "getPublicSignalForOffLine Start");

		String WEB_FILE_PATH = PublicTools.getAppliPath(getContext());
		BaseApplication.getInstance().getUser_2().getCompId();

		// 这个目录下的子目录是微应用ID名称
		File f = new File("/" + WEB_FILE_PATH);
		String[] fl = f.list();

		// 文件不存在或者文件夹为空
		if (!f.exists() || fl.length == 0) {
			// 获取系统当前可用的网络链路列表，以判断是否有网络
			ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			// With no active connection, the alert just informs the user. With a connection, a
			// normal online request is sent instead of reading the cache.
			if (networkInfo == null || !networkInfo.isConnected()) {
				final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle("友情提示：");
				alertDialog.setMessage("由于无法连接网络，请连接网络并下载计划任务后使用离线功能！");

				// The OK handler is empty because an AlertDialog button already dismisses the
				// dialog when clicked.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				alertDialog.show();
				return;
			} else {
				getPublicSignal(true);
				return;
			}

		} else {
			getHttpNoticeView().hide();

			pullToRefresh.setVisibility(View.VISIBLE);
			
			List<PubPlatBean> pubPlatBeanList = new ArrayList<PubPlatBean>();

			SQLiteDatabase db;
			DatabaseHelper databaseHelper = null;
			// 打开数据库
			databaseHelper = new DatabaseHelper(this.getContext(), "jdcc_db", null, 1);

			db = databaseHelper.getWritableDatabase();

			// Reads the rows written by savePubPlatInfoToSqlife, so the table must have been
			// created by an earlier successful load.
			Cursor cursor = db.query("pubplat", null, null, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					PubPlatBean pubPlatBean = new PubPlatBean();
					pubPlatBean.setAssistInfo(cursor.getString(cursor.getColumnIndex("assistinfo")));
					pubPlatBean.setCategoryId(cursor.getString(cursor.getColumnIndex("categoryid")));
					pubPlatBean.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryname")));
					pubPlatBean.setCreateTime(cursor.getString(cursor.getColumnIndex("createtime")));
					pubPlatBean.setFilesize(cursor.getString(cursor.getColumnIndex("filesize")));
					pubPlatBean.setIntroduce(cursor.getString(cursor.getColumnIndex("introduce")));
					pubPlatBean.setLastUseTime(cursor.getLong(cursor.getColumnIndex("lastusetime")));
					pubPlatBean.setName(cursor.getString(cursor.getColumnIndex("name")));
					pubPlatBean.setPath(cursor.getString(cursor.getColumnIndex("path")));
					pubPlatBean.setPubID(cursor.getString(cursor.getColumnIndex("pubid")));
					pubPlatBean.setUpdateTime(cursor.getString(cursor.getColumnIndex("updatetime")));
					pubPlatBean.setModifyTime(cursor.getString(cursor.getColumnIndex("modifytime")));

					if ("1".equals(cursor.getString(cursor.getColumnIndex("isremind"))))
						pubPlatBean.setRemind(true);
					else
						pubPlatBean.setRemind(false);

					if ("1".equals(cursor.getString(cursor.getColumnIndex("isdefaultapp"))))
						pubPlatBean.setDefaultApp(true);
					else
						pubPlatBean.setDefaultApp(false);

					if ("1".equals(cursor.getString(cursor.getColumnIndex("ischecked"))))
						pubPlatBean.setChecked(true);
					else
						pubPlatBean.setChecked(false);

					if ("1".equals(cursor.getString(cursor.getColumnIndex("istop"))))
						pubPlatBean.setTop(true);
					else
						pubPlatBean.setTop(false);
					// The home page and app type are not stored in the table, so every cached app
					// is given APPLET and HYBRIDAPP.
					pubPlatBean.setHomePage(PubPlatBean.HOMEPAGE.APPLET);
					pubPlatBean.setPubType(PubPlatBean.PubType.HYBRIDAPP);

					pubPlatBeanList.add(pubPlatBean);

					Log.d("ApplicationFragment", "pubPlat 值确认=" + pubPlatBean.toString());

				} while (cursor.moveToNext());
			}

			// Cached data goes only through initDatas. It is not written back to the table and
			// does not start the download check.
			initDatas(pubPlatBeanList);
		}

		MLog.d(getClass().getName(), "getPublicSignalForOffLine End");
	}

	/**
	 * 离线时网络异常点击重试的点击事件
	 *
	 * @param view
	 *            单次点击响应
	 */
	void onNetErrorRetryClick(View view) {
		// The clicked view is ignored. Retrying tries the local cache first and falls back to the
		// network only when no app directory content exists.
		getPublicSignalForOffLine(true);
	}

	/**
	 * 离线时状态页面异常重试的点击事件
	 *
	 * @param view
	 *            单次点击响应
	 */
	void onLoadErrorRetryClick(View view) {
		getPublicSignalForOffLine(true);
	}

	/**
	 * 离线时重试的点击事件
	 *
	 * @param view
	 *            单次点击响应
	 */
	void onOfflineRetryClick(View v) {
		getPublicSignalForOffLine(true);
	}
}
