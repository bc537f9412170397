/*
 * Base activity for screens that host fragments. onCreate registers the activity with
 * BaseActivityManager, restores a saved Intent, and runs the subclass hooks getExras, findView and
 * setListener in that order before super.onCreate; it then sets up the toolbar. Lifecycle
 * callbacks keep two flags: mStateEnable decides whether fragment switches are committed, and
 * isStop blocks the container-based switch. Network requests go through HttpUtils; their
 * Disposables are collected and cleared in onDestroy. The default callbacks close the shared
 * progress dialog and show errors in a reused text dialog.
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
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.List;

import jxd.eim.R;
import jxd.eim.callback.AfterPermissiom;
import jxd.eim.customView.dialog.BaseProgressDialog;
import jxd.eim.customView.dialog.BaseTextDialog;
import jxd.eim.customView.dialog.TitleButtonDialog;
import jxd.eim.dto.Response;
import jxd.eim.fragment.MineFragment;
import jxd.eim.https.Api;
import jxd.eim.https.HttpUtils;
import jxd.eim.https.error.ServerException;
import jxd.eim.utils.ToastUtil;

import okhttp3.ResponseBody;

public abstract class BaseFragmentActivity extends AppCompatActivity {

    private Animation animation;
    /**
     * Read once, when onCreate calls initToolbar. setHasBack only has an effect if it is called
     * before that point, for example from getExras or findView, which run earlier inside init.
     */
    private boolean hasBack = false;
    /**
     * Set true by onStart, onResume, onPostResume, onResumeFragments and onRestoreInstanceState,
     * and set false by onSaveInstanceState and onStop. Every toogleFragment overload commits only
     * while it is true; otherwise the built transaction is dropped.
     */
    private boolean mStateEnable = false;
    protected boolean isDestroyed = false;
    /**
     * Cleared by onResume and onNewIntent. While it is true, the container-based toogleFragment
     * does nothing at all.
     */
    protected boolean isStop; //activity是否处于停止状态

    /**
     * Stays null until the first addSubscription, which is why both dispose methods check for
     * null.
     */
    private CompositeDisposable mDisposables;

    /**
     * Bound by initToolbar. setTitle requires the layout to contain toolbar and toolbar_title.
     */
    public TextView title;

    /**
     * The three Api handles are taken from HttpUtils' shared instance when the activity object is
     * constructed.
     */
    public Api uploadApi = HttpUtils.HttpUtils.uploadApi;
    public final Api api = HttpUtils.HttpUtils.api;
    public Api tokenApi= HttpUtils.HttpUtils.tokenApi;

    /**
     * Created on first use and then reused by every showProgressDialog overload and every cancel
     * method.
     */
    private BaseProgressDialog progressDialog;
    private BaseTextDialog textDialog;
    private TitleButtonDialog connectDialog;
    protected Activity mContext;
    /**
     * Saved as a BaseIntent in onSaveInstanceState and restored in init before getExras runs, so
     * getExras can read it after process recreation.
     */
    protected Intent mIntent;
    private Toolbar toolbar;
    private TextView rightText;
    private ImageView loadingConnect;
    protected ImageView rightImage;
    private ImageView close_contact;
    /**
     * A one-shot callback: getSDPermissionAfter runs it once and then nulls it.
     */
    protected AfterPermissiom afterPermissiom;

    /**
     * Activity抽象方法
     */
    protected abstract void findView();

    protected abstract void getExras(); //获取Intent

    /**
     * Return true to consume the back key; returning false lets AppCompatActivity handle it.
     * onKeyMenu follows the same contract for the menu key.
     */
    protected abstract boolean onKeyBack();  //键盘监听 返回键

    protected abstract boolean onKeyMenu(); //键盘监听 menu键

    protected abstract void setListener();

    /**
     * Called from both finish() and onDestroy(), so it can run twice; isDestroyed ends up true
     * either way. Named destroyActivity, as in BaseActivity: a destroy() here would clash with the
     * framework's Context.destroy().
     */
    private void destroyActivity() {
        isDestroyed = true;
        BaseActivityManager.remove(this);
        ToastUtil.cancelAllToast();
    }

    /**
     * Runs before super.onCreate. The subclass hooks therefore execute before AppCompatActivity's
     * own creation work and before the toolbar exists.
     */
    private void init(Bundle savedInstanceState) {
        // 恢复被系统回收前保存的Intent
        if (savedInstanceState != null && savedInstanceState.getSerializable("intent") != null) {
            // The cast holds because onSaveInstanceState always stores a BaseIntent under this
            // key.
            mIntent = (BaseIntent) savedInstanceState.getSerializable("intent");
        }
        getExras();
        findView();
        setListener();
    }

    /**
     * A null disposable is ignored. The composite is created lazily on the first real one.
     */
    protected void addSubscription(Disposable disposable) {
        if (disposable == null) return;
        if (mDisposables == null) {
            mDisposables = new CompositeDisposable();
        }
        mDisposables.add(disposable);
    }

    /**
     * 关闭进度条
     */
    public void cancelProgressDialog() {
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.cancel();
        }
    }

    /**
     * 立即关闭进度条
     */
    public void cancelProgressDialogImmediately() {
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.cancelImmediately();
        }
    }

    public void cancelTextDialog() {
        if (null != textDialog) {
            textDialog.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void checkPermission(){
        if (!Settings.System.canWrite(this)){
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:"+getPackageName()));
            startActivityForResult(intent, 9);
        }
    }

    /**
     * CompositeDisposable.clear disposes every request but keeps the composite usable, so later
     * http calls can still be added.
     */
    public void dispose() {
        if (mDisposables != null)
            mDisposables.clear();
    }

    /**
     * CompositeDisposable.delete removes the entry without disposing it, so the request keeps
     * running.
     */
    public void dispose(Disposable disposable){
        if (mDisposables!=null){
            mDisposables.delete(disposable);
        }
    }

    @Override
    public void finish() {
        cancelTextDialog();
        if (null != progressDialog) {
            progressDialog.cancelImmediately();
        }
        destroyActivity();
        super.finish();
    }

    /**
     * Only overrides the pending transition; it does not call finish() itself.
     */
    public void finish(int enterAnim, int exitAnim) {
        overridePendingTransition(enterAnim, exitAnim);
    }

    public ImageView getClose_contact() {
        return close_contact;
    }

    /**
     * Looks the fragment up by its class name, the same tag the class-based toogleFragment
     * overloads use. It returns null if that class was never added.
     */
    public Fragment getFragment(Class<? extends Fragment> fragmentClass) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = fragmentClass.getName();
        return fm.findFragmentByTag(tag);
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    public TextView getRightText() {
        return rightText;
    }

    /**
     * On API 23+ without READ_EXTERNAL_STORAGE granted, this only requests it with code 225 and
     * leaves afterPermissiom pending. If the permission is granted, or on older versions, the
     * callback runs once and is cleared, so a repeated call does not run it twice.
     */
    public void getSDPermissionAfter() {
        if (Build.VERSION.SDK_INT >= 23) {
            int checkCallPhonePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        225);
            } else {
                if (null != afterPermissiom) {
                    afterPermissiom.afterPermission();
                    afterPermissiom = null;
                }
            }
        } else {
            if (null != afterPermissiom) {
                afterPermissiom.afterPermission();
                afterPermissiom = null;
            }

        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * 默认联网回调
     */
    private Consumer onNext = f -> {
    };
    /**
     * Forwards to the onError method rather than holding the logic itself, so subclass overrides
     * of onError also apply to the defaults.
     */
    private Consumer<Throwable> onError = e -> {
        onError(e);
    };
    /**
     * Forwards to onComplete() for the same reason: subclass overrides apply.
     */
    private Action onComplete = () -> onComplete();

    /***************************** RxJava 联网请求 **************************************/

    /**
     * 带进度条的网络异步请求
     *
     * @param flowable   接口函数
     * @param <T>        接口返回实体类
     * @param milliSec   加载提示文字 为null不显示进度条 为空字符串显示默认文字
     * @param onError    异常处理 为空在基类处理
     * @param onComplete 结束操作 为空在基类处理
     * @param onNexts    结果回调 只使用第一个 为空时使用基类默认回调
     */
    @SafeVarargs
    public final <T> Disposable http(@NonNull Flowable<Response<T>> flowable,
                                     Consumer<Throwable> onError,
                                     Action onComplete,
                                     String milliSec,
                                     Consumer<T>... onNexts) {
        // A null milliSec shows no dialog, and "" is replaced by the default text. For example,
        // http(f, null, null, "", cb) shows the default loading text and falls back to the base
        // onError and onComplete.
        if (milliSec != null) {
            if (milliSec.equals(""))
                milliSec = "加载中";
            showProgressDialog(milliSec);
        }
        if (onError == null) {
            onError = this.onError;
        }
        if (onComplete == null) {
            onComplete = this.onComplete;
        }
        // Only onNexts[0] is used. With no consumer, the default onNext receives the result and
        // ignores it.
        Consumer<T> next = onNexts.length == 0 ? this.onNext : onNexts[0];
        Disposable disposable = HttpUtils.HttpUtils.http(flowable, next, onError, onComplete);
        // Registering the disposable lets onDestroy's dispose() cancel a request that is still in
        // flight.
        addSubscription(disposable);
        return disposable;
    }

    /**
     * Always routes errors and completion to the overridable onError and onComplete methods, so
     * the progress dialog is closed either way.
     */
    public final <T> Disposable http(@NonNull Flowable<Response<T>> flowable, @NonNull Consumer<T> onNext, String milliSec) {
        if (milliSec != null) {
            if (milliSec.equals(""))
                milliSec = "加载中";
            showProgressDialog(milliSec);
        }
        Disposable disposable = HttpUtils.HttpUtils.http(flowable, onNext, e -> {
            onError(e);
        }, () -> onComplete());
        addSubscription(disposable);
        return disposable;
    }

    /**
     * Passes the raw ResponseBody straight through, with no Response wrapper. onNext is handed to
     * HttpUtils.httpFile as given, without a default; the dialog text and the null defaults for
     * onError and onComplete behave as in http.
     */
    public <T> Disposable httpFile(@NonNull Flowable<ResponseBody> flowable,
                                   Consumer<Throwable> onError,
                                   Action onComplete,
                                   String milliSec,
                                   Consumer<ResponseBody> onNext) {
        if (milliSec != null) {
            if (milliSec.equals(""))
                milliSec = "加载中";
            showProgressDialog(milliSec);
        }
        if (onError == null) {
            onError = this.onError;
        }
        if (onComplete == null) {
            onComplete = this.onComplete;
        }
        Disposable disposable = HttpUtils.HttpUtils.httpFile(flowable, onNext, onError, onComplete);
        addSubscription(disposable);
        return disposable;
    }

    /**
     * 初始化TooBar_代替原来ActionBar
     *
     * @param hasBack 是否含有返回button
     */
    public void initToolbar(Boolean hasBack) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a toolbar return here, leaving title, rightText and rightImage null.
        if (toolbar == null) return;

        loadingConnect = (ImageView) findViewById(R.id.title_connect_loading);
        title = (TextView) findViewById(R.id.toolbar_title);
        rightText = (TextView) findViewById(R.id.right_title);
        rightImage = (ImageView) findViewById(R.id.right_image);
        close_contact = (ImageView) findViewById(R.id.close_contact);

        //初始化actionBar
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // hasBack is unboxed here, so it must not be null.
            if (hasBack) {
                //显示返回按钮
                actionBar.setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the navigation icon goes through onBackPressed, so overrides of
                        // that method also handle the toolbar arrow.
                        BaseFragmentActivity.this.onBackPressed();
                    }
                });
            } else {
                // 不显示返回按钮
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            // The framework title is hidden; setTitle writes into the toolbar_title view instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public boolean isHasBack() {
        return hasBack;
    }

    @Override
    public void onBackPressed() {
        // Clears the fragment manager's saved-state mark before super handles the back press.
        onStateNotSaved();
        super.onBackPressed();
    }

    /**
     * 默认响应onComplete 关闭进度条 子类可以进行覆写
     */
    protected void onComplete() {
        cancelProgressDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The empty println serves no purpose; the log line records which subclass is being
        // created.
        Log.d("op", getLocalClassName() + "===FragmentActivity onCreate");
        System.out.println("");

        // Registered before anything else runs; destroyActivity removes it again.
        BaseActivityManager.add(this);
        this.mContext = this;
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so fragment switches requested from the hooks inside init are
        // built but not committed.
        mStateEnable = true;
        initToolbar(hasBack);
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops pending network callbacks from touching dialogs during teardown.
        dispose();
        destroyActivity();
        super.onDestroy();
    }

    /**
     * 默认响应onError 调用钩子方法 重写接口可以进行覆写
     *
     * @param e
     */
    protected void onError(Throwable e) {
        // The dialog is closed first, so a failure never leaves the spinner showing.
        cancelProgressDialog();
        Log.d("op", "------------------>联网失败" + e.getMessage());
        String msg = "";
        // A ServerException supplies its own message field; other errors use getMessage. For
        // example, a null message from a plain exception makes isEmpty true, so only the progress
        // dialog is closed.
        if (e instanceof ServerException) {
            msg = ((ServerException) e).message;
        } else {
            msg = e.getMessage();
        }
        if (!TextUtils.isEmpty(msg))
            showTextDialog(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only MENU and BACK consult the subclass hooks; every other key goes straight to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (onKeyMenu()) // 是否拦截
                    return true; // 是否拦截基类方法
                else
                    return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_BACK:
                if (onKeyBack()) // 是否拦截
                    return true; // 是否拦截基类方法
                else
                    return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        isStop = false;
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the Umeng analytics agent after the framework pause.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mStateEnable = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        mStateEnable = true;
    }

    @Override
    protected void onResume() {
        isStop = false;
        mStateEnable = true;
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mStateEnable = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared first, so no fragment switch commits after state has been saved.
        mStateEnable = false;
        if (mIntent != null) {
            // A plain Intent cannot go through putSerializable, so it is copied into a BaseIntent.
            outState.putSerializable("intent", new BaseIntent(mIntent));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStateEnable = true;
    }

    @Override
    protected void onStop() {
        isStop = true;
        mStateEnable = false;
        super.onStop();
    }

    /**
     * The callback runs on the next getSDPermissionAfter call, once the permission is available.
     */
    public void setAfterPermissiom(AfterPermissiom afterPermissiom) {
        this.afterPermissiom = afterPermissiom;
    }

    public void setHasBack(boolean hasBack) {
        this.hasBack = hasBack;
    }

    /**
     * Requires initToolbar to have bound the right_title view.
     */
    public void setRightText(String text) {
        rightText.setText(text);
    }

    @Override
    public void setTitle(int titleId) {
        title.setText(titleId);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /************************进度条**************************************************/

    public void showProgressDialog(int messageId) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(messageId);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showProgressDialog(int messageId, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(messageId);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }


    public void showProgressDialog(String messageId) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(messageId);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showProgressDialog(String messageId, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new BaseProgressDialog(this);
        }
        progressDialog.setText(messageId);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /**
     * 显示右侧标题
     *
     * @param hasRight
     */
    public void showRightTitle(Boolean hasRight) {
        // Only makes the text visible; passing false does not hide it.
        if (hasRight) {
            rightText.setVisibility(View.VISIBLE);
        }
    }

    public void showTextDialog(int messageId) {
        if (textDialog == null) {
            textDialog = new BaseTextDialog(this);
        }
        textDialog.setText(messageId);
        textDialog.show();
    }

    /**
     * Reuses one dialog, so a new message replaces the text of one already showing.
     */
    public void showTextDialog(String message) {
        if (textDialog == null) {
            textDialog = new BaseTextDialog(this);
        }
        textDialog.setText(message);
        textDialog.show();
    }

    public void startActivity(Intent intent, int enterAnim, int exitAnim) {
        startActivity(intent);
        // When the activity is embedded in a parent activity, the transition has to be set on the
        // parent.
        if (getParent() != null) {
            getParent().overridePendingTransition(enterAnim, exitAnim);
        } else {
            overridePendingTransition(enterAnim, exitAnim);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode, int enterAnim, int exitAnim) {
        startActivityForResult(intent, requestCode);
        if (getParent() != null) {
            getParent().overridePendingTransition(enterAnim, exitAnim);
        } else {
            overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * 替换fragment
     *
     * @param fragment
     */
    public void toogleFragment(Fragment fragment) {
        // Checks whether the instance is already managed by comparing it with equals against
        // fm.getFragments(). If it is not, it is added to content_frame under its current tag.
        // Every other managed fragment is then hidden, and this one is shown.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        boolean isFistRun = true;
        if (fragments != null) {
            for (Fragment fragment2 : fragments) {
                if (fragment2 != null && fragment2.equals(fragment)) {
                    isFistRun = false;
                    break;
                }
            }
        }
        if (isFistRun) {
            try {
                transaction.add(R.id.content_frame, fragment, fragment.getTag());
            } catch (Exception e) {

            }
        }
        if (fragments != null) {
            for (Fragment fragment2 : fragments) {
                if (fragment2 != null && !fragment2.equals(fragment)) {
                    transaction.hide(fragment2);
                }
            }
        }
        transaction.show(fragment);
        // If state is already saved, the whole transaction is dropped, not deferred.
        if (mStateEnable) {
            transaction.commit();
        }
    }

    /**
     * Finds or creates the fragment by class-name tag. For example, switching to class B for the
     * first time creates it with newInstance, adds it under B's name, hides all others and shows
     * it. A later call for B finds it by tag and only toggles visibility.
     */
    public void toogleFragment(Class<? extends Fragment> cls) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = cls.getName();
        FragmentTransaction transaction = fm.beginTransaction();
        boolean isFistRun = true;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            isFistRun = false;
        }
        if (isFistRun) {
            try {
                // newInstance needs a public no-argument constructor; any exception it throws is
                // swallowed here.
                fragment = cls.newInstance();
                transaction.add(R.id.content_frame, fragment, tag);// 添加fragment
            } catch (Exception e) {

            }
        }
        if (fm.getFragments() != null) {
            for (Fragment fragment2 : fm.getFragments()) {
                if (fragment2 != null && !fragment2.equals(fragment)) {
                    transaction.hide(fragment2);
                }
            }
        }
        transaction.show(fragment);
        if (mStateEnable) {
            transaction.commit();
        }
    }

    /**
     * 替换或添加fragment 并隐藏其他fragment
     *
     * @param cls
     * @param id      容器id
     * @param replace 是否替换
     */
    public void toogleFragment(Class<? extends Fragment> cls, @IdRes int id, boolean replace) {
        // Does nothing while the activity is stopped.
        if(!isStop) {
            new MineFragment().checkToken();
            FragmentManager fm = getSupportFragmentManager();
            String tag = cls.getName();
            FragmentTransaction transaction = fm.beginTransaction();
            boolean isFistRun = true;
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                isFistRun = false;
            }
            if (isFistRun) {
                try {
                    fragment = cls.newInstance();
                    // With replace true, the commit removes the fragments already in container id
                    // before adding this one. Otherwise it is added beside them and they are only
                    // hidden by the loop below.
                    if (replace) {
                        transaction.replace(id, fragment, tag);// 替换fragment
                    } else {
                        transaction.add(id, fragment, tag);// 添加fragment
                    }
                } catch (Exception e) {

                }
            }
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                for (Fragment fragment2 : fragments) {
                    if (fragment2 != null) {
                        if (!fragment2.equals(fragment)) {
                            transaction.hide(fragment2);
                        }
                    }
                }
            }
            transaction.show(fragment);
            if (mStateEnable) {
                transaction.commit();
            }
        }
     }

}
