/*
 * Runs business requests on a shared pool of ten threads and delivers each result on the main
 * thread. requestData wraps the request in an ExcuteThread, which calls BusinessHandler off the
 * main thread, keeps the response, then posts itself to mHandler. The handler reads back the
 * response and business code and passes them to the callback. startActivity opens a screen and
 * packs a bean into the intent extras.
 */
package org.fenvavia.ext;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fenvavia.ext.beans.BaseBean;
import org.fenvavia.ext.beans.RequestBean;
import org.fenvavia.ngn.NgnEngine;

public class AsyncTaskUtil implements AsyncTaskInterface {

	public static AsyncTaskUtil mInstance = null;
	private ExecutorService mPool = null;
	private static final String BUNDLE_BEAN = "bundle_bean";
	
	public static final int EVENT_CALLBACK = 0x1001;

	private AsyncTaskUtil() {
		mPool = Executors.newFixedThreadPool(10);
	}

	/**
	 * Lazily creates the single instance; the first call needs NgnEngine's context, because
	 * building mHandler uses its main looper.
	 */
	public static AsyncTaskUtil getInstance() {
		if (mInstance == null) {
			synchronized (AsyncTaskUtil.class) {
				if (mInstance == null) {
					mInstance = new AsyncTaskUtil();
				}
			}
		}
		return mInstance;
	}
	
	@Override
	public void requestData(Context context,RequestBean bean,
			ICallback callback) {
		mPool.execute(new ExcuteThread(context,bean, callback, mHandler));
	}

	/**
	 * Bound to the main looper, so onResult runs on the UI thread whichever pool thread finished.
	 */
	private Handler mHandler = new Handler(NgnEngine.getContext().getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_CALLBACK:
				ExcuteThread thread = (ExcuteThread)msg.obj;
				if(thread!=null){
					thread.getmICallback().onResult(thread.getResponseData(),thread.getBusinessCode());
				}
				break;
			}
		}
	};
	
	/**
	 * 
	 * 请求服务器的线程
	 * 
	 */
	class ExcuteThread implements Runnable {
		private RequestBean requsetBean = null;
		private Serializable responseData = null;
		private int businessCode = 0;
		private Context mContext = null;
		private ICallback mICallback = null;
		private Handler mExcutHandler = null;

		public ExcuteThread(Context mContext,RequestBean requsetBean,
				ICallback mICallback, Handler mExcutHandler) {
			this.mContext = mContext;
			this.mICallback = mICallback;
			this.requsetBean = requsetBean;
			// The business code copied here later tells BusinessHandler which operation to run.
			this.businessCode = requsetBean.getBusinessCode();
			this.mExcutHandler = mExcutHandler;
		}

		public int getBusinessCode() {
			return businessCode;
		}

		public Serializable getResponseData() {
			return responseData;
		}

		public ICallback getmICallback() {
			return mICallback;
		}

		@Override
		public void run() {
			responseData = new BusinessHandler(mContext).getInterfaceData(businessCode, requsetBean);
			// Without a callback the result is dropped and no message is posted.
			if(mICallback !=null){
				mExcutHandler.sendMessage(mHandler.obtainMessage(EVENT_CALLBACK, this));
			}
		}
	}

	/**
	 * 跳转页面
	 * @param pacContext 父类页面 
	 * @param cls 要打开的页面
	 * @param bean 要传递的参数
	 * @param bundle 要传递的bundle
	 */
	@Override
	public void startActivity(Context pacContext, Class<?> cls, BaseBean bean,
			Bundle bundle) {
		Intent intent = new Intent(pacContext,cls);
		// The bean always goes under "bundle_bean"; a caller's bundle is changed in place and then
		// attached.
		if(bundle==null){
			if(bean!=null){
				Bundle mBdl = new Bundle();
				mBdl.putSerializable(BUNDLE_BEAN, bean);
				intent.putExtras(mBdl);;
			}
		}else{
			if(bean!=null){
				bundle.putSerializable(BUNDLE_BEAN, bean);
			}
			intent.putExtras(bundle);
		}
		pacContext.startActivity(intent);
	}

}
