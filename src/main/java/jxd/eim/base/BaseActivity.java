/*
 * Base for screens that ties together a fixed startup order, a custom toolbar, shared dialogs, a
 * storage-permission callback and RxJava HTTP requests. onCreate registers the activity with
 * BaseActivityManager and restores an intent saved by onSaveInstanceState. It then runs the
 * subclass hooks getExras, findView and setListener before looking up the toolbar and notice
 * views. The http and httpFile methods optionally show a progress dialog and route results through
 * HttpUtils with error and completion handlers that close that dialog. They track each Disposable
 * in a CompositeDisposable that onDestroy clears, and finish and onDestroy both unregister the
 * activity from the manager.
 */
package jxd.eim.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import jxd.eim.R;
import jxd.eim.callback.AfterPermissiom;
import jxd.eim.customView.HttpNoticeView;
import jxd.eim.customView.dialog.BaseProgressDialog;
import jxd.eim.customView.dialog.BaseTextDialog;
import jxd.eim.customView.dialog.TitleButtonDialog;
import jxd.eim.dto.Response;
import jxd.eim.https.Api;
import jxd.eim.https.HttpUtils;
import jxd.eim.https.error.ServerException;
import jxd.eim.utils.ToastUtil;

import okhttp3.ResponseBody;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Starts as getIntent(), but init replaces it with the BaseIntent saved under "intent" when
     * the activity is recreated from saved state.
     */
    protected Intent mIntent;
    protected Activity mContext;
    /**
     * Set by destroyActivity, which runs from both finish() and onDestroy, so it turns true as
     * soon as finishing starts.
     */
    protected boolean isDestroyed = false;
    protected InputMethodManager mInputMethodManager;

    /**
     * Created lazily by addSubscription, so it stays null until the first request is tracked.
     */
    private CompositeDisposable mDisposables;
    private BaseTextDialog textDialog;
    private BaseProgressDialog progressDialog;
    private Toolbar toolbar;
    public TextView title;
    private TextView rightText;
    private ImageView rightImage;
    private ImageView close_contact;
    private ImageView loadingConnect;
    private HttpNoticeView httpNoticeView;
    private boolean showToolbar = true;
    private Animation animation;
    private TitleButtonDialog connectDialog;
    private LayoutInflater mLayoutInflater;
    /**
     * One-shot callback that runs once storage read permission is known to be granted and is then
     * cleared.
     */
    private AfterPermissiom afterPermissiom;

    /**
     * Reached from both finish() and onDestroy, so BaseActivityManager.remove can be called twice
     * for the same activity.
     */
    private void destroyActivity() {
        isDestroyed = true;
        BaseActivityManager.remove(this);
    }

    protected abstract void getExras();

    protected abstract void findView();

    protected abstract void setListener();
    /**
     * 手机按键监听事件： 返回键
     */
    protected abstract boolean onKeyBack();

    /**
     * 手机按键监听事件： menu键
     */
    protected abstract boolean onKeyMenu();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (onKeyMenu()) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_BACK:
                if (onKeyBack()) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("op",this.getLocalClassName()+"===activity onCreate");
        // 将当前Activity放入Activity的集合中去
        BaseActivityManager.add(this);
        super.onCreate(savedInstanceState);
        mContext = BaseActivity.this;
        mIntent = getIntent();
        // init calls findView, and initToolbar and initHttpNotice then look views up, so the
        // content view must be set by the end of getExras or findView. Without a toolbar view,
        // initToolbar returns early and title stays null.
        init(savedInstanceState);
        initToolbar();
        initHttpNotice();
        // 获取InputMethodManager
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void fresh(){}

    @Override
    protected void onResume() {
        Log.e("op",this.getLocalClassName()+"activity onResume");
        super.onResume();
        MobclickAgent.onResume(this);//umen
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);//umen
    }

    @Override
    protected void onDestroy() {
        dispose();
        destroyActivity();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e("op",this.getLocalClassName()+"activity onSaveInstanceState");
        //onSaveInstanceState 对数据进行保存
        if (mIntent != null) {
            // BaseIntent wraps the intent so it can be stored as a Serializable; init reads it
            // back under the same "intent" key.
            outState.putSerializable("intent", new BaseIntent(mIntent));
        }
        super.onSaveInstanceState(outState);//放在最后面
    }

    @Override
    public void onBackPressed() {

        onStateNotSaved();
        super.onBackPressed();
    }

    /**
     * Closes both dialogs, finishes and applies the given transition right after super.finish().
     * Unlike finish(), it skips destroyActivity, which then runs only from onDestroy.
     */
    public void finish(int enterAnim, int exitAnim) {
        cancelTextDialog();
        if (progressDialog != null) {
            progressDialog.cancelImmediately();
        }
        super.finish();//先执行finish
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * 关闭Activity
     */
    @Override
    public void finish() {
        // Both dialogs are closed before finishing so neither stays showing over a closing
        // activity.
        cancelTextDialog();
        if (progressDialog != null) {
            progressDialog.cancelImmediately();
        }
        destroyActivity();
        super.finish();
    }

    /**************************
     * 公用方法
     **********************************/

    protected void onComplete() {
        cancelProgressDialog();
    }

    /**
     * Default error handler for the http helpers. It hides the progress dialog, then shows
     * ServerException's message field or the throwable's own message in the text dialog; nothing
     * is shown when that message is null or empty.
     */
    public void onError(Throwable e) {
        cancelProgressDialog();
        e.printStackTrace();
        Log.d("op", "------------------>联网失败"+e.getMessage());
        String msg = "";
        if(e instanceof ServerException){
            msg = ((ServerException) e).message;
        }else{
            msg = e.getMessage();
        }

        if(!TextUtils.isEmpty(msg)){
            showTextDialog(msg);
        }
    }

    public void cancelTextDialog() {
        if (textDialog != null) {
            textDialog.cancel();
        }
    }
    public void cancelImmediately() {
        if (progressDialog != null) {
            progressDialog.cancelImmediately();
        }
    }

    /**
     * Both cancel variants make the dialog non-cancelable before closing it; this one calls
     * cancel, and the next one calls cancelImmediately.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.cancel();
        }
    }

    public void cancelProgressDialogImmediately() {
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.cancelImmediately();
        }
    }

    /**
     * A single progress dialog is created on first use and reused, and every overload resets its
     * text and cancelability; cancelability is false unless the boolean overload passes true.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    public void showProgressDialog(String message,boolean b) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(message);
        progressDialog.setCancelable(b);
        progressDialog.show();
    }

    public void showProgressDialog(int message) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showProgressDialog(int message, boolean b) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(message);
        progressDialog.setCancelable(b);
        progressDialog.show();
    }

    /**
     * One text dialog instance is reused, so a new message replaces the text of the one already
     * showing.
     */
    public void showTextDialog(String text) {
        if (textDialog == null) {
            textDialog = new BaseTextDialog(this);
        }
        textDialog.setText(text);
        textDialog.show();
    }

    public void showTextDialog(int text) {
        if (textDialog == null) {
            textDialog = new BaseTextDialog(this);
        }
        textDialog.setText(text);
        textDialog.show();
    }

    /**
     * The transition goes to the parent activity when this one is hosted inside another, otherwise
     * to this activity, in both cases right after the start call.
     */
    public void startActivity(Intent intent, int enterAnim, int exitAnim) {
            startActivity(intent);
            //如果有上层的activity
            if(getParent()!=null){
                getParent().overridePendingTransition(enterAnim, exitAnim);
            }else {
                overridePendingTransition(enterAnim, exitAnim);
            }
    }

    public void startActivityForResult(Intent intent, int requestCode, int enterAnim, int exitAnim) {
        startActivityForResult(intent, requestCode);
        if(getParent()!=null){
            getParent().overridePendingTransition(enterAnim, exitAnim);
        }else {
            overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**************************
     * 处理rxjava引起的内存泄漏
     **********************************/

    protected void addSubscription(Disposable subs) {
        // Null disposables are ignored, and the container is created on first use.
        if (subs == null) {
            return;
        }
        if (mDisposables == null) {
            mDisposables = new CompositeDisposable();
        }
        mDisposables.add(subs);
    }

    /**
     * clear disposes every tracked request but keeps the container usable, so later
     * addSubscription calls still work.
     */
    public void dispose() {
        if (mDisposables != null) {
            mDisposables.clear();
        }
    }

    /**
     * CompositeDisposable.delete only stops tracking the disposable and does not dispose it.
     */
    public void dispose(Disposable disposable) {
        if (mDisposables != null) {
            mDisposables.delete(disposable);
        }
    }

    /***********************************************************************/

    public ImageView getRightImage() {
        return rightImage;
    }

    public TextView getRightText() {
        return rightText;
    }

    /**
     * 设置标题栏
     */
    public void initToolbar() {
        // Returns early when the layout has no R.id.toolbar, leaving title, rightText, rightImage
        // and close_contact null. setTitle and setRightText therefore need a layout with a
        // toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        loadingConnect = (ImageView) findViewById(R.id.title_connect_loading);
        title = (TextView) findViewById(R.id.toolbar_title);
        rightText = (TextView) findViewById(R.id.right_title);
        rightImage = (ImageView) findViewById(R.id.right_image);
        close_contact = (ImageView) findViewById(R.id.close_contact);
        setSupportActionBar(toolbar);//使用自定义的toolbar来替换ActionBar
        //给左上角图标的左边加上一个返回的图标
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //设置返回图标的点击事件
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        //　　　ＡctionBar是否展示一个的图标旁边的向上的箭头图标(如果设置为true,则会显示)
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            /**
             * ActionBar是否显示标题。
             */
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    @TargetApi(23)
    void checkPermission() {
        // On API 23 and above, opens the system write-settings screen for this package with
        // request code 9 when writing is not yet allowed.
        if (!Settings.System.canWrite(this)) { // 检查是否允许修改系统设置
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
                    .parse("package:" + getPackageName()));
            startActivityForResult(intent, 9);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Fallback callbacks used when a caller passes null or no callback: onNext ignores values, and
     * the other two forward to the overridable onError and onComplete methods.
     */
    private Consumer onNext = Functions.emptyConsumer();
    private Consumer<Throwable> onError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            onError(throwable);
        }
    };
    private Action onComplete = new Action() {
        @Override
        public void run() throws Exception {
            onComplete();
        }
    };

    /**
     * A null msg shows no dialog, an empty msg shows "加载中", and any other msg is shown as given.
     * The disposable is tracked for onDestroy and also returned, so the caller can stop it early.
     */
    public final <T> Disposable http(@NonNull Flowable<Response<T>> httpFlowable, @NonNull Consumer<T> onNext, String msg) {
        if(msg!=null){
            if(msg.equals("")){
                showProgressDialog("加载中");
            }else{
                showProgressDialog(msg);
            }
        }

        Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onError(throwable);
            }
        };

        Action onComplete = new Action() {
            @Override
            public void run() throws Exception {
                onComplete();
            }
        };
        Disposable disposable = HttpUtils.HttpUtils.http(httpFlowable, onNext, onError, onComplete);

        addSubscription(disposable);
        return disposable;
    }

    @SafeVarargs
    public final <T> Disposable http(@NonNull Flowable<Response<T>> httpFlowable, Consumer<Throwable> onError, Action onComplete,String msg, Consumer<T>... onNext) {
        if(msg!=null){
            if(msg.equals("")){
                showProgressDialog("加载中");
            }else{
                showProgressDialog(msg);
            }
        }
        if (onError == null) {
            onError = this.onError;
        }
        if (onComplete == null) {
            onComplete = this.onComplete;
        }

        // Only the first onNext is ever used; with none given, this.onNext is.
        Consumer<T> next = onNext.length == 0 ? this.onNext : onNext[0];//可变参数
        Disposable disposable = HttpUtils.HttpUtils.http(httpFlowable, next, onError, onComplete);
        addSubscription(disposable);
        return disposable;
    }

    /**
     * Same flow as http, but it passes the raw ResponseBody through HttpUtils.HttpUtils.httpFile.
     * Its onNext is forwarded as given, with no default substituted.
     */
    public <T> Disposable httpFile(@NonNull Flowable<ResponseBody> httpFlowable, Consumer<Throwable> onError, Action onComplete,String msg, Consumer<ResponseBody> onNext){
        if(msg!=null){
            if(msg.equals("")){
                showProgressDialog("加载中");
            }else{
                showProgressDialog(msg);
            }
        }
        if (onError == null) {
            onError = this.onError;
        }
        if (onComplete == null) {
            onComplete = this.onComplete;
        }
        Disposable disposable = HttpUtils.HttpUtils.httpFile(httpFlowable, onNext, onError, onComplete);
        addSubscription(disposable);
        return disposable;
    }

    /**
     * The saved intent is restored before the hooks run, so getExras reads extras from the
     * original intent after recreation.
     */
    private void init(Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.getSerializable("intent") != null) {
            mIntent = (BaseIntent) savedInstanceState.getSerializable("intent");
        }
        getExras();
        findView();
        setListener();
    }

    /**
     * Register the callback with setAfterPermissiom before calling this method. On API 23 and
     * above without READ_EXTERNAL_STORAGE, it requests the permission with code 300, and the
     * callback runs later in onRequestPermissionsResult. Otherwise the callback runs at once, and
     * it is cleared after running so it fires only once.
     */
    public void getSDPermissionAfter(){
        if(Build.VERSION.SDK_INT>=23) {
            int hasPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        300);
            }else{
                if(null!=afterPermissiom){
                    afterPermissiom.afterPermission();
                    afterPermissiom=null;
                }
            }
        }else{
            if(null!=afterPermissiom){
                afterPermissiom.afterPermission();
                afterPermissiom=null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 300:
                // Only the first result is checked because only one permission is requested. A
                // denial shows a toast and keeps the callback, so a later grant through
                // getSDPermissionAfter can still run it.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(null!=afterPermissiom){
                        afterPermissiom.afterPermission();
                        afterPermissiom=null;
                    }
                } else {
                    ToastUtil.showLongToast(this,"很遗憾你禁用了读取存储卡的权限，请打开权限后再进行操作。");
                }
                break;
            default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initHttpNotice() {
        httpNoticeView = (HttpNoticeView) findViewById(R.id.rl_http_notice);
    }

    public HttpNoticeView getHttpNoticeView() {
        return httpNoticeView;
    }

    public ImageView getClose_contact() {
        return close_contact;
    }

    public BaseProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void setTitle(String text){
        title.setText(text);
    }

    @Override
    public void setTitle(int text){
        title.setText(text);
    }

    public void setRightText(String text){
        rightText.setText(text);
    }

    /**
     * Passing false leaves visibility unchanged, so this method only ever shows the right title.
     */
    public void showRightTitle(Boolean bool){
        if (bool){
            rightText.setVisibility(View.VISIBLE);
        }
    }


    /****************
     * 通用处理
     ******************************************/
    public Api api;
    public Api uploadApi;
    public Api tokenApi;
    public Api noTokenApi;
    /**
     * Copies the four Api references held by HttpUtils.HttpUtils when the activity object is
     * constructed, before onCreate runs.
     */
    protected BaseActivity() {
        api = HttpUtils.HttpUtils.api;
        uploadApi = HttpUtils.HttpUtils.uploadApi;
        tokenApi = HttpUtils.HttpUtils.tokenApi;
        noTokenApi = HttpUtils.HttpUtils.noTokenApi;
    }



    /**
     * Stored until the permission is confirmed, and cleared after the callback fires once.
     */
    public void setAfterPermissiom(AfterPermissiom afterPermissiom){
        this.afterPermissiom=afterPermissiom;
    }
}
