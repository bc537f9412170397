/*
 * Builds a token-check request with the SSO token, the IMEI, and app and device details. It then
 * queues the request through AsyncTaskUtil, so the callback gets the result on the main thread.
 */
package org.fenvavia.ext;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.fenvavia.ext.beans.CheckTokenReqBean;
import org.fenvavia.ngn.NgnEngine;

public class ExtService {
	
	private static final String TAG = "ExtensionService"; 
	
	public static final int TASK_CODE_CHECK_TOKEN = 0x03;

	public void checkToken(String ssoToken, String imei, ICallback cb) {
		
		Context context = NgnEngine.getContext();
		PackageManager pm = context.getPackageManager();
		
		CheckTokenReqBean checkTokenReqBean = new CheckTokenReqBean();
		// This code makes BusinessHandler route the request to the token check.
		checkTokenReqBean.setBusinessCode(TASK_CODE_CHECK_TOKEN);
		checkTokenReqBean.setCode("1001");
		checkTokenReqBean.setSsoToken(ssoToken);
		checkTokenReqBean.setConsumerId("YOUR_CONSUMER_ID");
		checkTokenReqBean.setImei(imei);
		// If the package cannot be found, the version name stays unset and the request is still
		// sent.
		try {
			checkTokenReqBean.setAppInfo(pm
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		checkTokenReqBean.setAppPackage(context.getPackageName());
		checkTokenReqBean.setOsVer(Build.VERSION.RELEASE);
		checkTokenReqBean.setPhoneModel(Build.MODEL);
		AsyncTaskUtil.getInstance().requestData(NgnEngine.getContext(),
				checkTokenReqBean, cb);
	}

}
