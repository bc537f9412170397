/*
 * Runs the main screen: a two-tab bottom bar that swaps ApplicationFragment and MineFragment, a
 * login on start, and the capture, crop and upload of the user's avatar. onCreate calls toLogin.
 * When the device is online and auto-login is allowed, toLogin fetches a token first; otherwise it
 * goes straight to aboutlogin. aboutlogin sends request J_U_0012, and its success goes to
 * saveUserInfo while its failure goes to filedConnect's retry dialog. For the avatar, selecting
 * tab 1 fixes the target file, toChooseIcon starts a capture or a gallery pick with crop, and
 * onActivityResult feeds the result back into TakePhoto. takeSuccess then uploads that file and
 * tells MineFragment. The file and TakePhoto state survive recreation through onSaveInstanceState
 * and onCreate.
 */
package jxd.eim.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.garrafen.mobile.core.bo.MobileUser;
import com.mydraw.CheckView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxd.eim.R;
import jxd.eim.base.BackHandleHelper;
import jxd.eim.base.BaseApplication;
import jxd.eim.base.BaseFragmentActivity;
import jxd.eim.callback.AfterPermissiom;
import jxd.eim.customView.dialog.SelectDialog;
import jxd.eim.customView.dialog.TitleButtonDialog;
import jxd.eim.dto.Request;
import jxd.eim.fragment.ApplicationFragment;
import jxd.eim.fragment.MineFragment;
import jxd.eim.https.error.ServerException;
import jxd.eim.photo.CropOptions;
import jxd.eim.photo.FileUtils;
import jxd.eim.photo.InvokeListener;
import jxd.eim.photo.InvokeParam;
import jxd.eim.photo.PermissionManager;
import jxd.eim.photo.TContextWrap;
import jxd.eim.photo.TResult;
import jxd.eim.photo.TakePhoto;
import jxd.eim.photo.TakePhotoImpl;
import jxd.eim.photo.TakePhotoInvocationHandler;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.GsonUtil;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;
import jxd.eim.utils.ToastUtil;
import jxd.eim.utils.TokenUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener,
        TakePhoto.TakeResultListener, InvokeListener {

	private BottomNavigationBar bottomNavigationView;
	private ImageView banner;
	/**
	 * Retry dialog built by filedConnect. It is rebuilt for every failure, so it always carries
	 * the latest message.
	 */
	private TitleButtonDialog connectDialog;
	/**
	 * Cached by getTakePhoto, so one instance keeps capture state from the start of a pick to its
	 * result.
	 */
	private TakePhoto takePhoto;
	/**
	 * Saved by invoke only while a permission is pending (WAIT), so the default branch of
	 * onRequestPermissionsResult can resume that call.
	 */
	private InvokeParam invokeParam;

	private SharedPreferencesHelper preferences = null;
	// 用于判断是否自动登录 由intent中的AUTOLOGIN传入 默认为自动登录
	private boolean isAutoLogin = true;
	private SelectDialog selectDialog;
	/**
	 * Avatar target file. It is set on the first selection of tab 1 or restored in onCreate, and
	 * toChooseIcon and takeSuccess both need it to be non-null.
	 */
	private File file = null;

	/**
	 * An aspect of 200:200 reduces to 1:1, so every crop is a square scaled to 500 x 500 px.
	 */
	CropOptions cropOptions = new CropOptions.Builder().setAspectX(200).setAspectY(200).setOutputX(500).setOutputY(500).create();

	private void toLogin() {
		// 先判断网络 联网且允许自动登录时先获取token再登录
		MLog.d(this.getClass().getName(), "toLogin Start");
		ConnectivityManager manager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo tempInfo = manager.getActiveNetworkInfo();
		// "0" means online. A null active network counts as offline ("1"), so login then skips the
		// token fetch.
		String offLine = tempInfo != null && tempInfo.isConnected() ? "0" : "1";
		if (isAutoLogin && "0".equals(offLine)) {
			MLog.d(this.getClass().getName(), "toLogin netLogin");
			// Preferences keep the password's SHA-256 hash, which is what is sent. aboutlogin runs
			// only from the success callback, after the token is in place.
			TokenUtil.getToken(this, null, preferences.getStringValue("password"), preferences.getStringValue("usercode"), () -> {
				aboutlogin();
			}, false, mMyView);
		} else {
			MLog.d(this.getClass().getName(), "other login");
			aboutlogin();
		}
		MLog.d(this.getClass().getName(), "toLogin End");
	}

	/**
	 * Sends usercode, password and compId from preferences, in that order. Preferences must
	 * already be loaded, which onCreate does before calling toLogin.
	 */
	public void aboutlogin() {
        MLog.d(this.getClass().getName(), "aboutlogin Start");
        Request request = new Request();
        request.setBusinessID("J_U_0012");
        List<String> params = new ArrayList<String>();
        params.add(preferences.getStringValue("usercode"));
        params.add(preferences.getStringValue("password"));
        params.add(preferences.getStringValue("compId"));
        request.setParams(params);
        MLog.d(this.getClass().getName(),"------------------>登陆接口");
        // On failure the error goes to onAboutLoginError; on success the MobileUser result goes to
        // saveUserInfo.
        this.http(api.login(GsonUtil.getInstance().toJson(request)), throwable -> {
            onAboutLoginError(throwable);
        },null,null ,this::saveUserInfo);
        MLog.d(this.getClass().getName(), "aboutlogin End");
	}
	/**
	 * Turns a login error into a message for the retry dialog. Only a ServerException with code
	 * 1004 sets backToLogin, so the dialog sends the user to LoginActivity instead of retrying.
	 */
	void onAboutLoginError(Throwable e) throws Exception{
		MLog.e("test1 - aboutlogin","1");
		this.cancelProgressDialog();
            boolean isLoginAgain = false;
            String errorMsg;
            if (e instanceof ServerException) {
                errorMsg = ((ServerException) e).message;
                if (((ServerException) e).code == 1004) {
                    isLoginAgain = true;
                }
            } else {
                errorMsg = e.getMessage();
            }
            filedConnect(errorMsg, isLoginAgain);
	}
	/**
	 * Keeps the user on the application object and stores a fresh GUID under the user's uid in the
	 * HANDERSPNAME preferences. It then overwrites the identity fields in the default preferences.
	 * The stored password is left as it is, so a later toLogin reuses it.
	 */
	void saveUserInfo(MobileUser mobileUser) throws Exception{
		//保存信息
		MLog.e("test1 - aboutlogin","2");
		BaseApplication.getInstance().setUser(mobileUser);
		PublicTools.getSharedPreferences(MainActivity.this, BaseConfig.HANDERSPNAME).putStringValue(mobileUser.getUid(), PublicTools.GenerateGUID());
		preferences.putStringValue("usercode", mobileUser.getCode());
		preferences.putStringValue("compId", mobileUser.getCompId());
		preferences.putStringValue("compName", mobileUser.getCompName());
		preferences.putStringValue("USERID", mobileUser.getUid());
		preferences.putStringValue("name", mobileUser.getName());
		preferences.putStringValue("orgId", mobileUser.getDeptId());
		preferences.putStringValue("orgName", mobileUser.getDeptName());


	}
	/**
	 * Error path for the avatar upload; it defers to the base handler and skips this class's
	 * onError check.
	 */
	void handleLoginError(Throwable e) throws Exception{
		super.onError(e);
	}
	/**
	 * Must show on the UI thread because login callbacks may arrive on another thread. The right
	 * button either logs off and opens LoginActivity when backToLogin is true, or retries toLogin;
	 * the left button only dismisses.
	 */
	public void filedConnect(final String notice, final boolean backToLogin) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A later failure cancels the earlier dialog and runs again, so each failure shows
				// a fresh dialog with its own message and backToLogin.
				if (connectDialog == null) {
					connectDialog = new TitleButtonDialog(MainActivity.this, false);
					connectDialog.setShowOne(true);
					connectDialog.setTitle("系统提示");
					connectDialog.setText(notice);
					connectDialog.setButtonListener(new TitleButtonDialog.OnButtonListener() {
						@Override
						public void onLeftButtonClick(TitleButtonDialog dialog) {
							connectDialog.dismiss();
						}

						@Override
						public void onRightButtonClick(TitleButtonDialog dialog) {
							if (backToLogin) {
								BaseApplication.getInstance().logOff(false);
								Intent intent = new Intent(MainActivity.this, LoginActivity.class);
								startActivity(intent);
							} else {
								toLogin();
							}

							connectDialog.dismiss();
						}
					});
					connectDialog.show();
				} else {
					connectDialog.cancel();
					connectDialog = null;
					run();
				}
			}
		});
	}

	/**
	 * Verification view found in onCreate and handed to TokenUtil.getToken during the online
	 * login.
	 */
	private CheckView mMyView = null;

	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint.
	 */
	private long firstTime = 0;

	@Override
	protected void findView() {
		bottomNavigationView = (BottomNavigationBar) findViewById(R.id.navigation);
	}

	public BottomNavigationBar getBottomNavigationView() {
		return bottomNavigationView;
	}

	@Override
	protected void getExras() {
		// A missing AUTOLOGIN extra defaults to true, so plain launches log in automatically.
		isAutoLogin = getIntent().getBooleanExtra("AUTOLOGIN", true);
	}
	public TakePhoto getTakePhoto() {
		if (takePhoto == null) {
			// The activity is passed as both the context and the TakeResultListener, so
			// takeSuccess, takeFail and takeCancel receive the results.
			takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
		}
		return takePhoto;
	}

	public void initBottomNava() {
		bottomNavigationView
				.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
				.setMode(BottomNavigationBar.MODE_FIXED);
		bottomNavigationView.setBarBackgroundColor(R.color.common_bg);
		bottomNavigationView.addItem(new BottomNavigationItem(R.mipmap.icon_bottombar_app_center_selected, getString(R.string.tab_three))
				.setInactiveIconResource(R.mipmap.icon_bottombar_app_center_normal).setActiveColorResource(R.color.colorPrimary).setInActiveColorResource(R.color.font_black))
				.addItem(new BottomNavigationItem(R.mipmap.icon_bottombar_contacts_selected, "我").
						setInactiveIconResource(R.mipmap.icon_bottombar_contacts_normal).setActiveColorResource(R.color.colorPrimary).setInActiveColorResource(R.color.font_black))
				.setFirstSelectedPosition(0)
				.initialise();
	}
	/**
	 * Checks the permission the photo method needs. The param is kept only when the answer is
	 * WAIT, because only then does a later permission result have something to resume.
	 */
	@Override
	public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
		PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
		if (PermissionManager.TPermissionType.WAIT.equals(type)) {
			this.invokeParam = invokeParam;
		}
		return type;
	}
	@Override
	public boolean moveTaskToBack(boolean nonRoot) {
		return super.moveTaskToBack(nonRoot);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes above 500 are treated as photo results. A resultCode of -1 (RESULT_OK) or 0
		// (RESULT_CANCELED) goes to TakePhoto and returns. Codes of 1 or more go to
		// MineFragment.changBack and then fall through to the data check below.
		if(requestCode > 500){// 肯定为拍照或相册返回
			if(resultCode <=0){// 返回-1为成功 0为取消了
				toCutImg(requestCode,resultCode,data);
				return;
			}else{
				Fragment mTemp = getFragment(MineFragment.class);
				if(mTemp != null && mTemp instanceof MineFragment){
					((MineFragment) mTemp).changBack(requestCode,resultCode,data);
				}
			}
		}
		if(data == null){// 没有返回传入的数据
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (!BackHandleHelper.handleBackPress(this)) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MLog.d(this.getClass().getName(), "onCreate Start");
		setContentView(R.layout.eim_activity_main);
		super.onCreate(savedInstanceState);
		// Restores TakePhoto state before toLogin, so a capture interrupted by recreation can
		// still finish.
		getTakePhoto().onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			file = (File) savedInstanceState.getSerializable("file");
		}
		// ApplicationFragment is shown first, which matches setFirstSelectedPosition(0) in
		// initBottomNava.
		toogleFragment(ApplicationFragment.class);
		// 默认界面为微应用
		setTitle(getString(R.string.tab_three));
		initBottomNava();
		// Must come before toLogin, because toLogin and aboutlogin read the credentials from these
		// preferences.
		preferences = PublicTools.getDefaultSharedPreferences(this);
		mMyView = (CheckView) findViewById(R.id.verificationCodeView);
		toLogin();
		MLog.d(this.getClass().getName(), "onCreate End");
	}

	@Override
	public void onError(Throwable e) {
		// A failed login shows up as a cast error on MobileUser. This message match turns that
		// error into a wrong account or password dialog; any other error goes to the base handler.
		if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("java.lang.Object cannot be cast to com.garrafen.mobile.core.bo.MobileUser")) {
			cancelProgressDialog();
			showTextDialog("账号或密码错误");
		}else{
			super.onError(e);
		}
	}

	@Override
	protected boolean onKeyBack() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MLog.d(this.getClass().getName(), "onKeyDown Start");
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two back presses within 2000 ms exit. For example, a press at 10000 ms shows the
			// hint, and a second at 11500 ms (1500 ms later) finishes and kills the process. A
			// second press at 12500 ms instead shows the hint again and resets the timer.
			if (System.currentTimeMillis() - firstTime > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstTime = System.currentTimeMillis();
			} else {
				this.finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected boolean onKeyMenu() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 225 is the storage permission. When it is granted, the pending
			// afterPermissiom callback runs once and is cleared so it cannot fire twice.
			case 225:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (afterPermissiom != null) {
						afterPermissiom.afterPermission();
						afterPermissiom = null;
					}
				} else {
					ToastUtil.showLongToast(this, "很遗憾你禁用了读取存储卡的权限，请打开权限后再进行操作。");
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				// Other codes resume the photo call saved by invoke, with the outcome from
				// PermissionManager.
				PermissionManager.handlePermissionsResult(this, PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults), invokeParam, this);
				break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Photo state (a capture's output Uri, crop options and the avatar file) is saved first;
		// onCreate reads it back, so a recreated activity finishes a capture in progress.
		getTakePhoto().onSaveInstanceState(outState);
		outState.putSerializable("file", file);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void setListener() {
		bottomNavigationView.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int position) {
				// Each tab switch records the chosen position, as a string, in the HANDERSPNAME
				// preferences.
				SharedPreferencesHelper sharedPreferences = PublicTools.getSharedPreferences(getApplicationContext(), BaseConfig.HANDERSPNAME);
				switch (position) {
					case 0:
						getClose_contact().setVisibility(View.GONE);
						setTitle("微应用");
						title.setClickable(false);
						title.setCompoundDrawables(null, null, null, null);
						getRightText().setVisibility(View.GONE);
						toogleFragment(ApplicationFragment.class, R.id.content_frame, true);
						sharedPreferences.putStringValue("Fragment_Select_position", "0");
						break;
					case 1:
						setTitle("我");
						title.setClickable(false);
						title.setCompoundDrawables(null, null, null, null);
						getRightText().setVisibility(View.GONE);
						// Fixes the avatar path once as DCIM/icon/<uid>.jpg, creating the
						// directory if needed. This needs getUser_2() to be non-null and runs
						// before MineFragment is shown.
						if (file == null) {
							File dir = new File(PublicTools.getSDCardDCIM(getApplicationContext()) + "/icon");
							if (!dir.exists())
								dir.mkdirs();
							file = new File(PublicTools.getSDCardDCIM(getApplicationContext()) + "/icon/" + BaseApplication.getInstance().getUser_2().getUid() + ".jpg");
						}
						MLog.d("点击[我]", "切换fragment");
						toogleFragment(MineFragment.class, R.id.content_frame, true);
						sharedPreferences.putStringValue("Fragment_Select_position", "1");
						break;
                }
			}
			@Override
			public void onTabUnselected(int position) {

			}
			@Override
			public void onTabReselected(int position) {

			}
		});
	}

	@Override
	public void takeCancel() {

	}

	@Override
	public void takeFail(TResult result, String msg) {
		ToastUtil.showShortToast(getApplicationContext(), "裁剪失败请重试");
	}

	@Override
	public void takeSuccess(TResult result) {
        // Uploads the fixed avatar file rather than anything read from result, so the crop must
        // already have written into file.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
		// MultipartBody.Part is used to send also the actual file name
		MultipartBody.Part body =
		MultipartBody.Part.createFormData("file", BaseApplication.getInstance().getUser_2().getUid(), requestFile);
		// add another part within the multipart request
		RequestBody srcType =
		RequestBody.create(MediaType.parse("text/plain"), BaseApplication.getInstance().getUser_2().getUid());
		RequestBody fileType =
                RequestBody.create(MediaType.parse("text/plain"), "HEAD");
        RequestBody compId =RequestBody.create(MediaType.parse("text/plain"), BaseApplication.getInstance().getUser_2().getCompId());
                // The upload shows the progress text "上传中"; its Boolean result goes to
                // chooseImgResult.
                http(uploadApi.upImage(srcType,fileType,compId,body), this::handleLoginError,null ,"上传中" , this::chooseImgResult);
	}
	/**
	 * Passes the upload outcome to MineFragment, and does nothing if that fragment is not present.
	 */
	void chooseImgResult(Boolean aBoolean) throws Exception {
		Fragment mInfo = getFragment(MineFragment.class);
		if(mInfo != null && mInfo instanceof  MineFragment){
			((MineFragment) mInfo).chooseImg(aBoolean);
		}
	}

	/**
	 * The dialog is built once and reused. Both choices recreate the avatar file (the old one is
	 * deleted) and start a pick whose crop output is written to that file's Uri.
	 */
	public void toChooseIcon() {
		if (selectDialog == null) {
			selectDialog = new SelectDialog(this, true);
			selectDialog.setSelectText1("照相机");
			selectDialog.setSelectText2("媒体库");
			selectDialog.setTiltleColor(Color.parseColor("#ff53c0e8"));
			selectDialog.setmTitle("请选择图片来源");
			selectDialog.setButtonListener(new SelectDialog.OnButtonListener() {
				@Override
				public void onOneButtonClick(SelectDialog dialog) {
					FileUtils.createFileByDeleteOldFile(file);
					getTakePhoto().onPickFromCaptureWithCrop(Uri.fromFile(file), cropOptions);
					selectDialog.cancel();
				}

				@Override
				public void onSecondButtonClick(SelectDialog dialog) {
					FileUtils.createFileByDeleteOldFile(file);
					getTakePhoto().onPickFromDocumentsWithCrop(Uri.fromFile(file), cropOptions);
					selectDialog.cancel();
				}
			});
		}
		selectDialog.onLyshow();
	}
	/**
	 * 封装裁剪功能的核心方法
	 */
	public void toCutImg(int requestCode, int resultCode, Intent data) {
		// Used by onActivityResult for results with codes above 500 and resultCode -1 or 0, so
		// TakePhoto can go on to crop or report takeSuccess, takeFail or takeCancel.
		getTakePhoto().onActivityResult(requestCode, resultCode, data);
    }
}
