/*
 * Sends a token-check request as JSON over HTTP POST and turns the JSON reply into a response
 * bean. handleRequest picks the result class from the request's business code and calls
 * getResultJson. getResultJson builds a fresh pooled client via getHttpClient, writes the request
 * body for code 3, posts it, and returns the reply text only on a 200 status with a body. The
 * reply is parsed with JsonUtils, stamped with the request's business code when it is a
 * ResponseBean, and logged. The lazily created singleton is the only state shared between calls,
 * since each request builds and shuts down its own client.
 */
package org.fenvavia.ext;

import android.content.Context;
import android.text.TextUtils;

import com.android.logger.MLog;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.fenvavia.ext.beans.CheckTokenReqBean;
import org.fenvavia.ext.beans.CheckTokenResBean;
import org.fenvavia.ext.beans.RequestBean;
import org.fenvavia.ext.beans.ResponseBean;
import org.fenvavia.utils.JsonUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private singleton: callers get it from getInstance and send requests through
 * handleRequest.
 */
class UserInterfaceImp {
	/**
	 * Stays null until the first getInstance call creates it.
	 */
	private static UserInterfaceImp userInterfaceImp = null;
	/**
	 * Passed to getResultJson as its resource argument, which appears only in the request log
	 * line.
	 */
	private static final String URL_GLOBAL = "global";
	private static final String URL_CONVERT_NUM = "/poc.pocuserthan.getpocuserthanbymeino/global";
	private static final String URL_RPT_LOCATION = "global/sendlocation";
	/**
	 * Endpoint that business code 3 posts to.
	 */
	private static final String CHECK_TOKEN_4GPOC = "http://203.0.113.10:1880/pocmobile/mobile/dmApi.action";

	// 每个路由的最大连接数
	public static final int MAX_ROUTE_CONNECTIONS = 400;
	// 设置获取连接的最大等待时间
	public static final int WAIT_TIMEOUT = 20 * 1000;
	// ConnectionPool最大连接数
	public static final int MAX_TOTAL_CONNECTIONS = 800;
	// 设置连接超时时间
	public static final int CONNECT_TIMEOUT = 60 * 1000;
	// 设置读取超时时间
	public static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * The context is not stored, so the instance holds no per-context state.
	 */
	private UserInterfaceImp(Context context) {}

	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from each creating one.
	 */
	public static UserInterfaceImp getInstance(Context context) {
		if (userInterfaceImp == null) {
			synchronized (UserInterfaceImp.class) {
				if (userInterfaceImp == null) {
					userInterfaceImp = new UserInterfaceImp(context);
				}
			}
		}
		return userInterfaceImp;
	}

	/**
	 * Returns the raw reply body, or null when the status isn't 200, the reply has no entity, or
	 * an IllegalStateException or IOException is thrown; for code 3 obj is cast to
	 * CheckTokenReqBean.
	 */
	private String getResultJson(String companyName, int bCode, Object obj) {

		String json = null;
		MLog.d("ptt_bussiness", "request-----bCode=" + bCode + "-----resource=" + companyName);
		HttpClient httpClient = getHttpClient();
		try {
			HttpPost post = null;
			// Code 3 selects the token-check endpoint.
			switch (bCode) {
			case 3:
				post = new HttpPost(CHECK_TOKEN_4GPOC);
				break;
			default:
				break;
			}
			MLog.d("ptt_bussiness", "request-----bCode=" + bCode + "-----post=" + post.getURI());
			switch (bCode) {
			case 3:
				CheckTokenReqBean checkTokenBean = (CheckTokenReqBean) obj;
				// Builds the envelope {"code": ..., "body": {ssoToken, consumerId, appInfo,
				// appPackage, osVer, phoneModel, imei}}.
				JSONObject checkAuthJO = new JSONObject();
				try {
					checkAuthJO.put("code", checkTokenBean.getCode());

					JSONObject bodyJO = new JSONObject();
					bodyJO.put("ssoToken", checkTokenBean.getSsoToken());
					bodyJO.put("consumerId", checkTokenBean.getConsumerId());
					bodyJO.put("appInfo", checkTokenBean.getAppInfo());
					bodyJO.put("appPackage", checkTokenBean.getAppPackage() );
					bodyJO.put("osVer", checkTokenBean.getOsVer());
					bodyJO.put("phoneModel", checkTokenBean.getPhoneModel());
					bodyJO.put("imei", checkTokenBean.getImei());
					checkAuthJO.put("body", bodyJO);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The serialized envelope becomes the request body, encoded as UTF-8.
				post.setEntity(new StringEntity(checkAuthJO.toString(), HTTP.UTF_8));
				// the request body carries the SSO token, so only the code is logged
				MLog.d("ptt_bussiness", "TASK_CODE_GET_COMPANY_STRUCT code=" + checkTokenBean.getCode());
				break;
			default:
				break;
			}
			post.addHeader("Accept", "text/json;text/*");
			HttpResponse response = httpClient.execute(post);
			// Any status other than 200 logs the reason phrase and leaves json null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				MLog.i("ptt_bussiness",
						"response.getStatusLine().getReasonPhrase() = " + response.getStatusLine().getReasonPhrase());
			} else {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity == null) {
					MLog.d("ptt_bussiness", "response-----bCode=" + bCode + "-----json=null");
				} else {
					// Reads the whole entity into a string, using the charset the response
					// declares or the library default when it declares none.
					json = EntityUtils.toString(httpEntity);
					MLog.d("ptt_bussiness", "response-----bCode=" + bCode + "-----json=" + json);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			MLog.d("ptt_bussiness", "response-----bCode=" + bCode + "-----IllegalStateException");
		} catch (IOException e) {
			e.printStackTrace();
			MLog.d("ptt_bussiness", "response-----bCode=" + bCode + "-----IOException");
		} finally {
			httpClient.getConnectionManager().closeExpiredConnections();
			httpClient.getConnectionManager().shutdown();
		}

		return json;
	}

	/**
	 * Both log lines print the bean's toString, and a null bean prints as an empty string.
	 */
	private void printResponse(int bCode, Serializable responseBean) {
		MLog.d("ptt_bussiness",
				"response-----bCode=" + bCode + "-----resCode=" + (responseBean == null ? "" : (responseBean + "")));
		MLog.d("ptt_bussiness",
				"response-----bCode=" + bCode + "-----resMsg=" + (responseBean == null ? "" : (responseBean + "")));
	}

	/**
	 * Each call builds a new client with its own thread-safe pool. The pool allows at most 800
	 * connections in total and 400 per route, waits up to 20 s to lease a connection, 60 s to
	 * connect and 30 s between reads, and uses ports 80 and 443 by default for http and https.
	 */
	public HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setTimeout(params, WAIT_TIMEOUT);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS));
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager clientCM = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(clientCM, params);
	}

	/**
	 * The unchecked cast lets t, chosen at runtime, pass as Class<Serializable>. Code 3 maps to
	 * CheckTokenResBean and every other code to ResponseBean, and both branches send the bean
	 * through getResultJson.
	 */
	@SuppressWarnings("unchecked")
	public <T extends RequestBean> Serializable handleRequest(T bean) {
		Serializable responseBean = null;
		Class<?> t = null;
		String json = null;
		MLog.i("ptt_bussiness", "handleRequest:" + bean.getBusinessCode());
		switch (bean.getBusinessCode()) {
		case 3:
			json = getResultJson(URL_GLOBAL, bean.getBusinessCode(), bean);
			t = CheckTokenResBean.class;
			break;
		default:
			json = getResultJson(URL_GLOBAL, bean.getBusinessCode(), bean);
			t = ResponseBean.class;
			break;
		}
		// A null or empty body gives a null result without any parse attempt.
		if (TextUtils.isEmpty(json)) {
			responseBean = null;
		} else {
			responseBean = (Serializable) JsonUtils.fromJson(json, (Class<Serializable>) t);
		}
		// Only a ResponseBean or a subclass gets the request's business code copied onto it, so
		// the caller can match the result to its request.
		if (responseBean != null && (responseBean instanceof ResponseBean)) {
			((ResponseBean) responseBean).setBusinessCode(bean.getBusinessCode());
		}
		printResponse(bean.getBusinessCode(), responseBean);
		return responseBean;
	}

}
