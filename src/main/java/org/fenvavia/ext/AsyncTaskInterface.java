package org.fenvavia.ext;

import android.content.Context;
import android.os.Bundle;

import org.fenvavia.ext.beans.BaseBean;
import org.fenvavia.ext.beans.RequestBean;

public interface AsyncTaskInterface {

	int SUCCESS = 200;
	int FAILURE = 220;
	int CANCEL = 9999;
	int ERROR_CODE =1000;
	/**
	 * 异步执行业务处理
	 * @param bean   请求bean
	 * @param callback    业务回调接口
	 */
	void requestData(Context context,RequestBean bean, ICallback callback);
	
	/**
	 * 跳转页面
	 * @param pacContext  当前页面 
	 * @param cls    要跳转到的页面
	 * @param bean   要传递的参数
	 * @param bundle 要传递的bundle,如果传递了这个参数,bean默认为封装在"bundle_bean"
	 */
	public void startActivity(Context pacContext, Class<?> cls, BaseBean bean, Bundle bundle);
}
