/*
 * Fetches the server address lists and runs version checks, passing each outcome to registered
 * observers. start() creates the observer list, which both notify methods walk under this
 * instance's lock. The address request goes through the async HTTP client, and its handler parses
 * the sns, sip and mqtt arrays into comma-joined strings. The version check posts a JSON body on a
 * new thread and hands the raw status and body to observers.
 */
package com.android.shuguotalk_lib.config_pre;

import android.content.Context;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpThread;
import com.android.shuguotalk_lib.net.HttpURLs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPreConfigServiceImpl implements IPreConfigService {
    /*************************************************************************************************
     * 成员变量
     *************************************************************************/
    private static DefaultPreConfigServiceImpl instance;

    /**
     * Null until start(); register and unregister skip their work while it is null, but stop()
     * expects it to exist.
     */
    private List<IPreConfigObserver> observers;
    /*************************************************************************************************
     * 私有无参构造方法
     *************************************************************************/

    private DefaultPreConfigServiceImpl() {
    }

    /*************************************************************************************************
     * 功能函数
     *************************************************************************/
    private synchronized void notifyCheckVersionFinish(final int resultCode,
                                                       final String result) {
        // Synchronized like register and unregister, so those calls from another thread cannot
        // change the list during the walk.
        if (null != observers) {
            for (final IPreConfigObserver observer : observers) {
                observer.onCheckVersionFinish(resultCode, result);
            }
        }
    }

    private synchronized void notifyServerConfigLoadFinish(final int resultCode,
                                                           final List<String> connetSnsStrings, final List<String> connetSipsStrings,
                                                           final List<String> connetMqtts, final String message) {
        if (null != observers) {
            for (final IPreConfigObserver observer : observers) {
                observer.onServerConfigLoadFinish(resultCode, connetSnsStrings,
                        connetSipsStrings, connetMqtts, message);
            }
        }
    }

    /**
     * Each array is optional: an absent one yields an empty list, not null, and code 0 is still
     * sent. A missing field inside an entry throws JSONException, which the handler reports as
     * code 3.
     */
    private void parseServerConfig(final JSONObject data, final String message) throws JSONException {
        final List<String> connetSnsStrings = new ArrayList<String>();
        final List<String> connetSipsStrings = new ArrayList<String>();
        final List<String> connetMqtts = new ArrayList<String>();

        if (data.has("sns")) {
            final JSONArray snsArray = data.getJSONArray("sns");
            MLog.i("PreConfigServiceImpl", "mainSns size=" + snsArray.length());
            for (int i = 0; i < snsArray.length(); i++) {
                final JSONObject obj = snsArray.getJSONObject(i);
                MLog.i("PreConfigServiceImpl", "sns = " + obj);
                // Skips any entry with an empty field, so a partial address never reaches
                // observers.
                if (!TextUtils.isEmpty(obj.getString("ip"))
                        && !TextUtils.isEmpty(obj.getString("port"))
                        && !TextUtils.isEmpty(obj.getString("safe_port"))
                        && !TextUtils.isEmpty(obj.getString("servName"))) {
                    // Joins the fields in a fixed order for observers to split: ip "h", port "80",
                    // safe_port "443" and servName "s" give "h,80,443,s".
                    connetSnsStrings.add(obj.getString("ip") + ","
                            + obj.getString("port") + ","
                            + obj.getString("safe_port") + ","
                            + obj.getString("servName"));
                }
            }
        }

        if (data.has("sip")) {
            final JSONArray sipArray = data.getJSONArray("sip");
            MLog.i("PreConfigServiceImpl", "mainSip size=" + sipArray.length());
            for (int i = 0; i < sipArray.length(); i++) {
                final JSONObject obj = sipArray.getJSONObject(i);
                MLog.i("PreConfigServiceImpl", "sip = " + obj);
                if (!TextUtils.isEmpty(obj.getString("ip"))
                        && !TextUtils.isEmpty(obj.getString("port"))
                        && !TextUtils.isEmpty(obj.getString("domain"))) {
                    // The format is ip,port,domain.
                    connetSipsStrings.add(obj.getString("ip") + ","
                            + obj.getString("port") + "," + obj.getString("domain"));
                }
            }
        }

        if (data.has("mqtt")) {
            final JSONArray mqttArray = data.getJSONArray("mqtt");
            MLog.i("PreConfigServiceImpl", "mainMqtt size=" + mqttArray.length());
            for (int i = 0; i < mqttArray.length(); i++) {
                final JSONObject obj = mqttArray.getJSONObject(i);
                MLog.i("PreConfigServiceImpl", "mqtt = " + obj);
                if (!TextUtils.isEmpty(obj.getString("ip"))
                        && !TextUtils.isEmpty(obj.getString("port"))) {
                    // The format is ip,port.
                    connetMqtts.add(obj.getString("ip") + ","
                            + obj.getString("port"));
                }
            }
        }
        notifyServerConfigLoadFinish(0, connetSnsStrings, connetSipsStrings,
                connetMqtts, message);
    }

    /*************************************************************************************************
     * 动作函数
     *************************************************************************/
    /**
     * 获取配置信息实现类实例
     *
     * @return 配置信息实现类实例
     */
    public static DefaultPreConfigServiceImpl getInstance() {
        // The first call creates the instance; later calls return the same one.
        if (null == instance) {
            instance = new DefaultPreConfigServiceImpl();
        }
        return instance;
    }

    /*************************************************************************************************
     * 接口函数
     *************************************************************************/

    @Override
    public void checkVersionFromServer(final String verCategory,
                                       final int verCode, final String deviceType, final String deviceId) {
        // Request body carrying the version and device fields.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("verCategory", verCategory);
            jsonObject.put("verCode", verCode);
            jsonObject.put("deviceType", deviceType);
            jsonObject.put("deviceId", deviceId);
        } catch (final Exception e) {
            // A put failure is only logged; the request still goes out with the fields set so far.
            MLog.d("PreConfigServiceImpl",
                    "checkVersionFromServer: jsonObject exception-----=" + e);
        }
        // Runs the HTTP call on its own thread named UpgradeManager instead of through
        // AsyncHttpClient; the same upgrade address is passed twice.
        final Thread upgrade = new Thread(new HttpThread(jsonObject.toString(),
                HttpURLs.getUpgradeAddress(), HttpURLs.getUpgradeAddress(),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(final Throwable error, final String content) {
                        super.onFailure(error, content);
                        MLog.i("PreConfigServiceImpl", "onFailure " + content);
                        // Code -1 marks a failed connection, as the observer contract states;
                        // content is passed on as received.
                        notifyCheckVersionFinish(-1, content);
                    }

                    @Override
                    public void onSuccess(final int statusCode, final String content) {
                        super.onSuccess(statusCode, content);
                        MLog.i("PreConfigServiceImpl", "onSuccess result code = "
                                + statusCode + ",content=" + content);
                        // Passes the HTTP status code and the raw body through unparsed, so
                        // observers must read the version data themselves.
                        notifyCheckVersionFinish(statusCode, content);
                    }

                }));
        upgrade.setName("UpgradeManager");
        upgrade.start();

    }

    @Override
    public void loadConfigFromServer(final String jsonParam,
                                     final Map<String, String> requestParams) {
        final AsyncHttpClient httpClient = new AsyncHttpClient();
        final ServerConfigResponseHandler handler = new ServerConfigResponseHandler();
        MLog.i("PreConfigServiceImpl", "loadConfigFromServer: Address = " + HttpURLs.getConfigAPIAddress());
        // Plain GET to the config address; the response goes to ServerConfigResponseHandler.
        httpClient.get(HttpURLs.getConfigAPIAddress(), handler);
    }

    @Override
    public synchronized void registerObserver(final IPreConfigObserver observer) {
        if (null != observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    @Override
    public void start(final Context context) {
        // Replaces the list, so observers registered before this call are lost.
        observers = new ArrayList<IPreConfigObserver>();
    }

    @Override
    public void stop() {
        // Drops all observers; start() must have run first, since this line has no null check.
        observers.clear();
    }

    @Override
    public synchronized void unregisterObserver(final IPreConfigObserver observer) {
        if (null != observers) {
            if (observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

    /*************************************************************************************************
     * 内部类定义
     ***********************************************************************/

    class ServerConfigResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onFailure(final Throwable error, final String content) {
            super.onFailure(error, content);
            MLog.i("PreConfigServiceImpl", "ServerConfigResponseHandler, onFailure! content = " + content);
            // Code 1, with all three lists and the message null.
            notifyServerConfigLoadFinish(1, null, null, null, null);
        }

        @Override
        public void onSuccess(final int statusCode, final String content) {
            super.onSuccess(statusCode, content);
            MLog.i("PreConfigServiceImpl", "ServerConfigResponseHandler, content = " + content);
            // An empty body returns without notifying any observer.
            if (!TextUtils.isEmpty(content)) {
                try {
                    final JSONObject jobject = new JSONObject(content);
                    // Status 1 means success; otherwise observers get code 2 with the server's
                    // msg.
                    if (1 == jobject.getInt("status")) {
                        parseServerConfig(jobject.getJSONObject("data"),
                                jobject.getString("msg"));
                    } else {
                        notifyServerConfigLoadFinish(2, null, null, null,
                                jobject.getString("msg"));
                    }
                } catch (final Exception exception) {
                    exception.printStackTrace();
                    // Bad JSON, a missing status, data or msg, or a missing field in
                    // parseServerConfig all end here as code 3.
                    notifyServerConfigLoadFinish(3, null, null, null, null);
                }
            }
        }
    }
}
