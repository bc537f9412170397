/*
 * Runs one SOAP 1.1 call on a background thread and posts the response text to an Android Handler.
 * A caller constructs it with the Handler, may set the timeout, then calls doStart, which stores
 * the request fields and starts the thread. run reads those fields, calls CallWebService, and
 * sends the result in a Bundle under the key "data".
 */
package org.calbetor.webservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WebServiceThread extends Thread {
	

	/**
	 * 请求超时的时间
	 */
	int timeOut=10;
	/**
	 * Builds and sends the request the same way as the plugin's CallWebService, but its failure
	 * strings use single-quoted JSON.
	 */
	public String CallWebService(String url,String nameSpace,String methodName,Map<String,String> paramMap){
		String soapActionUrl = nameSpace + methodName;
		SoapObject object = new SoapObject(nameSpace, methodName);
		SoapSerializationEnvelope evp = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		evp.setOutputSoapObject(object);
		//添加参数
		if(paramMap!=null){
			Set<Map.Entry<String,String>> entrys=paramMap.entrySet();		
			for(Map.Entry<String,String> entry:entrys){
				if(entry.getKey()!=null)
					object.addProperty(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		AndroidHttpTransport httpTransport = null;
		// Seconds are converted to milliseconds, so the default 10 gives a 10000 ms limit; zero or
		// negative falls back to the transport default.
		if(timeOut>0)
			httpTransport = new AndroidHttpTransport(url,timeOut*1000);
		else
			 httpTransport = new AndroidHttpTransport(url);
		String result="{'success':false,'msg':'网络中断，无法连接到服务'}";
		try {
			httpTransport.call(soapActionUrl, evp);
			result=evp.getResponse().toString();
		}catch(SocketTimeoutException ex){
			result="{'success':false,'msg':'请求超时,请重试'}";
		}catch(ConnectException ex){
			result="{'success':false,'msg':'网络不通,请重试'}";
		}catch(EOFException ex){			
			result="{'success':false,'msg':'连接异常,请重试'}";
		}catch(SocketException ex){
			
		}
		catch (Exception ex) {			
			result="{'success':false,'msg':'"+ex.getMessage()+"'}";
			ex.printStackTrace();
		}
		if("null".equals(result))
			result="{'success':false,'msg':'服务异常,请重试'}";
		return result;
	}
	private Handler handle = null;
	private String url = null;
	private String nameSpace = null;
	private String methodName = null;
	private Map<String,String> paramMap = null;
	private Context context = null;
	public WebServiceThread(Handler handle,Context context) {
		super();
		this.handle = handle;
		this.context = context;
	}
	/**
	 * Thread.start may be called only once, so each instance serves a single request; the fields
	 * are set before start so run sees them.
	 */
	public void doStart(String url,String nameSpace,String methodName,Map<String,String> paramMap){
		this.url = url;
		this.nameSpace = nameSpace; 
		this.methodName = methodName;
		this.paramMap = paramMap;
		this.start();
	}
	
	@Override
	public void run() {
		super.run();
		try {
			// The stored namespace and method name are passed to the call.
			String responseAry = this.CallWebService(url,nameSpace, methodName, paramMap);
			// The message is targeted at handle, so sendMessage delivers the result on the
			// handler's own thread rather than this one.
			Message msg = handle.obtainMessage();

			Bundle data = new Bundle();
			data.putString("data", responseAry);

			msg.setData(data);
			handle.sendMessage(msg);
		} catch (Exception e) {				
			e.printStackTrace();
		}

	}
	public int getTimeOut() {
		return timeOut;
	}
	/**
	 * Takes effect only if called before doStart, since run reads timeOut when the call is made.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}
