/*
 * Abstract fragment base that builds its view from a layout given through setContentView, then
 * calls findView() followed by setListener(). Its http helpers show a progress dialog through the
 * host activity, which must be a BaseFragmentActivity. They pass the request to HttpUtils and add
 * each Disposable to one composite, which is cleared on detach. A static field routes activity
 * results back to the nested fragment that started the request. Child fragments are switched
 * inside R.id.content_frame by tag, hide/show or replace.
 */
package jxd.eim.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jxd.eim.R;
import jxd.eim.customView.HttpNoticeView;
import jxd.eim.dto.Response;
import jxd.eim.https.Api;
import jxd.eim.https.HttpUtils;
import jxd.eim.https.error.ServerException;

import okhttp3.ResponseBody;

public abstract class BaseFragment extends Fragment {

	/**
	 * Layout id that onCreate inflates, used only when no View was given through
	 * setContentView(View).
	 */
	private int rootViewId;
	private CompositeDisposable mDisposables;
	protected View rootView;
	private HttpNoticeView httpNoticeView;//用于添加那个无网络的提示框

	/**
	 * Default handlers for the http helpers. The lambdas call the overridable onError/onComplete,
	 * so a subclass's overrides still apply.
	 */
	private Consumer onNext = Functions.emptyConsumer();
	private Consumer<Throwable> onError = throwable -> onError(throwable);
	private Action onComplete = () -> onComplete();

	public final Api api = HttpUtils.HttpUtils.api;
	public Api tokenApi = HttpUtils.HttpUtils.tokenApi;
	public Api uploadApi = HttpUtils.HttpUtils.uploadApi;
	protected Intent mIntent;// 对于fragment几乎用不到

	protected BaseFragment() {
	}

	/**
	 * 刷新界面
	 */
	public void fresh() {
	}

	/// _______________________________界面的建立_________________________________///

	/**
	 * setContentView()
	 *
	 * @param layout
	 */
	public void setContentView(int layout) {
		rootViewId = layout;
	}

	public void setContentView(View view) {
		rootView = view;
	}


	/**
	 * 查找相应布局文件id
	 * 在布局中剥离出来
	 *
	 * @param id
	 * @return
	 */
	public View findViewById(int id) {
		// Returns null until onCreate has set rootView.
		return rootView != null ? rootView.findViewById(id) : null;
	}


	/**
	 * 设置监听
	 */
	protected abstract void setListener();

	/**
	 * 进行界面初始化
	 */
	private void init() {
		// findView() runs first, so setListener() can attach to the views it found.
		findView();
		setListener();
	}

	/**
	 * 查找界面
	 */
	protected abstract void findView();


	/// _______________________________http请求处理_________________________________///


	/**
	 * 可以自己传入处理函数(处理运行过程中的错误、完成时的处理，以及显示出来的进度框的内容)
	 */
	@SafeVarargs
	public final <T> Disposable http(@NonNull Flowable<Response<T>> flowable, Consumer<Throwable> returnError, Action ondoComplete, String progressContent, Consumer<T>... onNexts) {
		// null shows no dialog, "" shows the default text "加载中", and any other string is shown as
		// given. For example, passing "保存中" shows that text.
		if (progressContent != null) {
			if (progressContent.equals("")) {
				showProgressDialog("加载中");
			} else {
				showProgressDialog(progressContent);
			}
		}

		// Only onNexts[0] is used. With no consumers given, the no-op default is used.
		if (onNexts.length == 0) {
			onNexts = new Consumer[]{onNext};
		}
		if (returnError == null) {
			returnError = onError;
		}
		if (ondoComplete == null) {
			ondoComplete = onComplete;
		}
		// Registered in the composite, so dispose() or onDetach cancels it.
		Disposable http = HttpUtils.HttpUtils.http(flowable, onNexts[0], returnError, ondoComplete);
		addSubscription(http);
		return http;
	}

	/**
	 * 较为简单的http请求处理
	 *
	 * @param flowable
	 * @param onNext
	 * @param progressContent
	 * @return
	 */
	public final <T> Disposable http(@NonNull Flowable<Response<T>> flowable, @NonNull Consumer<T> onNext, String progressContent) {
		if (progressContent != null) {
			if (progressContent.equals("")) {
				showProgressDialog("加载中");
			} else {
				showProgressDialog(progressContent);
			}
		}

		// Always uses this fragment's onError/onComplete and never shows a dialog for a null
		// progressContent.
		Disposable http = HttpUtils.HttpUtils.http(flowable, onNext, throwable -> onError(throwable), () -> onComplete());
		Log.d("test1", "http method () http:" + http.toString());
		addSubscription(http);
		return http;
	}


	/**
	 * Same flow as http(), but for a raw ResponseBody stream such as a file download, not a
	 * wrapped Response.
	 */
	public <T> Disposable httpFile(@NonNull Flowable<ResponseBody> flowable, Consumer<Throwable> returnError, Action ondoComplete, String progressContent, Consumer<ResponseBody> onNextFile) {
		if (progressContent != null) {
			if (progressContent.equals("")) {
				showProgressDialog("加载中");
			} else {
				showProgressDialog(progressContent);
			}
		}
		if (returnError == null)
			returnError = onError;
		if (ondoComplete == null)
			ondoComplete = onComplete;
		Disposable httpFile = HttpUtils.HttpUtils.httpFile(flowable, onNextFile, returnError, ondoComplete);
		addSubscription(httpFile);
		return httpFile;
	}

	/**
	 * 对于加进去的事件件统一处理
	 *
	 * @param disposable
	 */
	protected void addSubscription(Disposable disposable) {
		// The composite is created lazily on the first subscription.
		if (disposable == null) return;
		if (mDisposables == null) {
			mDisposables = new io.reactivex.disposables.CompositeDisposable();
		}
		mDisposables.add(disposable);
	}

	//网络连接请求出错使用
	protected void onError(Throwable e) {
		// The dialog is closed first, so a failed request never leaves it spinning.
		cancelProgressDialog();
		String errMsg = "";
		if (e instanceof ServerException) {
			errMsg = ((ServerException) e).message;
		} else {
			errMsg = e.getMessage();
		}
		Log.d("op", "------------------>联网失败" + e.getMessage());
		if (TextUtils.isEmpty(errMsg)) {
		} else {
		}
	}

	//网络相应完成后使用
	protected void onComplete() {
		cancelProgressDialog();
	}

	/// _______________________________整个请求处理_________________________________///

	public void cancelProgressDialog() {
		((BaseFragmentActivity) getActivity()).cancelProgressDialog();
	}


	/**
	 * Like the other dialog helpers, this casts getActivity(), so it fails unless the host is a
	 * BaseFragmentActivity.
	 */
	public void cancelProgressDialogImmediately() {
		((BaseFragmentActivity) getActivity()).cancelProgressDialogImmediately();
	}

	/**
	 * Shared by every instance. It holds the fragment that should receive the next activity result
	 * and is reset once that result arrives.
	 */
	private static Fragment currForResultFragment;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Trace: child C starts a request, and its parent P receives the result. Since C is stored
		// and differs from P, P forwards the result to C. If the stored fragment is this one, the
		// normal handling runs instead.
		if (currForResultFragment != null && !currForResultFragment.equals(this)) {
			currForResultFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		currForResultFragment = null;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Set only when empty, so the first caller is kept. Trace: C calls, which stores C and
		// delegates to P. P sees a stored value, keeps C, and has no parent, so it starts the
		// activity.
		if (currForResultFragment == null) {
			currForResultFragment = this;
		}
		if (getParentFragment() != null) {
			getParentFragment().startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * 重写fragment的生命周期,在onCreate中加载布局并初始化界面
	 *
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with a null parent. onCreateView then returns this same view every time.
		if (this.rootView == null) {
			rootView = LayoutInflater.from(getActivity()).inflate(this.rootViewId, null, false);
		}
		//根据rootview获取“无网络提示框”
		if (httpNoticeView == null) httpNoticeView = (HttpNoticeView) rootView.findViewById(R.id.rl_http_notice);
		// Runs after rootView exists, so findViewById works inside findView().
		init();
	}


	/**
	 * 重写定制onCreateView方法
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//通过反射清空mChildFragmentManager
	@Override
	public void onDetach() {
		// Subscriptions are cancelled before detaching. The private child manager field is then
		// nulled by reflection, and a missing field is rethrown as RuntimeException.
		dispose();
		super.onDetach();
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void dispose() {
		if (mDisposables != null) {
			// clear() disposes every tracked subscription and leaves the composite usable for new
			// ones.
			mDisposables.clear();//一键取消订阅
		}
	}

	public void dispose(Disposable disposable) {
		if (mDisposables != null) {
			// delete() removes the subscription without disposing it.
			mDisposables.delete(disposable);//取消订阅
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the fragment user-visible each time its state is saved.
		setUserVisibleHint(true);
	}


	public void showProgressDialog(int i) {
		((BaseFragmentActivity) getActivity()).showProgressDialog(i);
	}

	public void showProgressDialog(String str) {
		((BaseFragmentActivity) getActivity()).showProgressDialog(str);
	}

	public void showTextDialog(int i) {
		((BaseFragmentActivity) getActivity()).showTextDialog(i);
	}

	public void showTextDialog(String str) {
		((BaseFragmentActivity) getActivity()).showTextDialog(str);
	}

	public void cancelTextDialog() {
		((BaseFragmentActivity) getActivity()).cancelTextDialog();
	}

	/// _______________________________fragment的管理_________________________________///

	/**
	 * 移除最后一个fragment并显示剩下的fragment
	 *
	 * @return
	 */

	public ArrayList<Fragment> reMoveFragment(ArrayList<Fragment> fragments, Fragment f) {
		// Treats the list as a stack. Example: [A,B,C] becomes [A,B] and B is shown, since the
		// ternary always picks the new last element. With one entry the list is emptied and f is
		// shown. An empty list is returned unchanged.
		if (fragments.size() > 1) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragments.remove(fragments.get(fragments.size() - 1));//撤销最后一个fragment
			fragmentTransaction.replace(R.id.content_frame, (fragments.size() > 1) ? fragments.get(fragments.size() - 1) : fragments.get(0));
			fragmentTransaction.commit();
			fragmentManager.getFragments();
			return fragments;
		} else if (fragments.size() == 1) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragments.clear();//撤销那个fragment
			fragmentTransaction.replace(R.id.content_frame, f);
			fragmentTransaction.commit();
			fragmentManager.getFragments();
			return fragments;
		} else {
			return fragments;
		}
	}

	public BaseFragment getCurrentFragment() {
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		List<Fragment> fragments = fragmentManager.getFragments();
		// Returns the last fragment in the child manager's list, cast to BaseFragment, or null
		// when there is none.
		if (fragments != null && fragments.size() >= 1) {
			Log.d("op", "------------------->fragment的数量为" + fragments.size());

			return (BaseFragment) fragments.get(fragments.size() - 1);
		} else {
			return null;
		}
	}

	/**
	 * @param clazz
	 */
	public void toogleFragment(Class<? extends Fragment> clazz) {
		// Uses the class name as the tag, so each class has at most one instance here. An existing
		// instance is reused, otherwise a new one is added. All others are hidden and the target
		// is shown in one commit.
		FragmentManager fm = getChildFragmentManager();
		String key = clazz.getName();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment f = fm.findFragmentByTag(key);
		if (null == f) {
			try {
				f = clazz.newInstance();
				ft.add(R.id.content_frame, f, key);
			} catch (Exception e) {
			}
		}
		Iterable<Fragment> iterable = fm.getFragments();
		if (null != iterable) {
			for (Fragment p : iterable) {
				if (null != p && !p.equals(f)) {
					ft.hide(p);
				}
			}
		}
		ft.show(f);
		ft.commit();
	}

	/**
	 * A null fragment is ignored. Otherwise the content frame's current fragment is replaced.
	 */
	public void toogleToFragment(Fragment f) {
		if (f != null) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, f);
			fragmentTransaction.commit();
			fragmentManager.getFragments();
		}
	}
	/**
	 * 直接将fragment切换到相应位置
	 *
	 * @param f
	 */
	public void toogleReplaceFragment(Fragment f) {
		// Same as toogleToFragment but without the null check.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, f);
		ft.commit();
		fm.getFragments();
	}

	/**
	 * @param clazz
	 * @param replace 是否替换
	 */
	public void toogleFragment(Class<? extends Fragment> clazz, int id, boolean replace) {
		// Works like the one-argument overload but uses the given container id. replace or add is
		// chosen only when a new instance is created. An existing one is simply shown.
		FragmentManager fm = getChildFragmentManager();
		String key = clazz.getName();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment f = fm.findFragmentByTag(key);
		if (null == f) {
			try {
				f = clazz.newInstance();
				if (replace) {
					ft.replace(id, f, key);
				} else {
					ft.add(id, f, key);
				}
			} catch (Exception e) {
			}
		}
		List<Fragment> iterable = fm.getFragments();
		if (null != iterable) {
			for (Fragment p : iterable) {
				// Null entries in the list are skipped, as in the other overload.
				if (null != p && !p.equals(f)) {
					ft.hide(p);
				}
			}
		}

		ft.show(f);
		ft.commit();

	}


	public HttpNoticeView getHttpNoticeView() {
		return httpNoticeView;
	}


	/**
	 * Lets a fragment take the back press. The boolean tells the caller whether the press was
	 * consumed.
	 */
	public interface FragmentBackHandler {

		/**
		 * fragment中不同的事件回调
		 *
		 * @return
		 */
		boolean onBackPressed();
	}
}
