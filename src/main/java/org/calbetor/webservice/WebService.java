/*
 * Exposes a Cordova action that sends one SOAP 1.1 request and returns the response text to
 * JavaScript. execute wraps a single argument as a parameter named paramValue and calls
 * CallWebService. CallWebService posts the envelope with the timeOut field as its limit and maps
 * network exceptions to fixed JSON failure strings.
 */
package org.calbetor.webservice;

import android.util.Log;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WebService extends CordovaPlugin {
	public String CallWebService(String url, String nameSpace, String methodName,
			Map<String, String> paramMap) {
		// The SOAP action is plain concatenation, so the namespace needs its trailing separator:
		// "urn:demo/" plus "Add" gives "urn:demo/Add".
		String soapActionUrl = nameSpace + methodName;
		SoapObject object = new SoapObject(nameSpace, methodName);
		SoapSerializationEnvelope evp = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		evp.setOutputSoapObject(object);
		// 添加参数
		if (paramMap != null) {
			Set<Map.Entry<String, String>> entrys = paramMap.entrySet();
			for (Map.Entry<String, String> entry : entrys) {
				if (entry.getKey() != null)
					object.addProperty(entry.getKey().toString(), entry
							.getValue().toString());
			}
		}
		AndroidHttpTransport httpTransport = null;
		// timeOut is in seconds, so the default 20 becomes a 20000 ms transport timeout; zero or
		// less uses the transport's own default.
		if (timeOut > 0)
			httpTransport = new AndroidHttpTransport(url, timeOut * 1000);
		else
			httpTransport = new AndroidHttpTransport(url);
		// This default message stays the result when a SocketException is caught, since that
		// handler leaves it unchanged.
		String result = "{\"success\":false,\"msg\":\"网络中断，无法连接到服务\"}";
		try {
			httpTransport.call(soapActionUrl, evp);
			result = evp.getResponse().toString();
		} catch (SocketTimeoutException ex) {
			result = "{\"success\":false,\"msg\":\"请求超时,请重试\"}";
		} catch (ConnectException ex) {
			result = "{\"success\":false,\"msg\":\"网络不通,请重试\"}";
		} catch (EOFException ex) {
			result = "{\"success\":false,\"msg\":\"连接异常,请重试\"}";
		} catch (SocketException ex) {

		} catch (Exception ex) {
			result = "{\"success\":false,\"msg\":\"" + ex.getMessage().replace("'","\"\"") + "\"}";
			ex.printStackTrace();
		}
		// A response whose text is the literal "null" is replaced with a service-error message.
		if ("null".equals(result))
			result = "{\"success\":false,\"msg\":\"服务异常,请重试\"}";
		return result;
	}


	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if ("callWebService".equals(action)) {
			String wsdl=args.getString(0);
			String nameSpace=args.getString(1);
			String method=args.getString(2);
			String paramValue=args.getString(3);
			try {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("paramValue",paramValue);
				String result=CallWebService(wsdl,nameSpace,method,map);

				Log.i("sfsfdsds",result);
				// CallWebService catches its own exceptions, so its failure messages arrive
				// through success as JSON text rather than through error.
				callbackContext.success(result);
			} catch(Exception e) {
				callbackContext.error(e.getMessage()
				);
				return false;
			}
			return true;
		}
		return super.execute(action, args, callbackContext);
	}

	private int timeOut = 20;
}
