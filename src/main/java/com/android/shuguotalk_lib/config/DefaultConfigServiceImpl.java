/*
 * Keeps the app's code tables (such as user sex and group levels) and the area tree in memory,
 * loads them from the local database on start and refreshes them from the server. start() must run
 * first: it creates the observer list, the database handle and both maps, which every other method
 * reads. A server refresh posts a request whose response handler parses the JSON into the two
 * maps, writes them back to the database and then sends each registered observer a result code.
 * Permission config and GPS state use the same async HTTP client; permission results go to
 * observers, while GPS responses are only logged.
 */
package com.android.shuguotalk_lib.config;

import android.content.Context;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultConfigServiceImpl implements IConfigService {
    /*************************************************************************************************
     * 成员变量
     *************************************************************************/
    private static final String[] configKeys = {SEX, GROUP_ACTOR_LEVEL, GROUP_TYPE, GROUP_TALK_LEVEL};

    /**
     * Single shared instance, created lazily by getInstance().
     */
    private static DefaultConfigServiceImpl instance;

    private Context context;
    private IDBService dbService;

    /**
     * Maps a config code such as SEX to a map of item id to display value; null until start().
     */
    Map<String, Map<String, String>> configMap;
    /**
     * Maps a parent area id to that parent's children, keyed by their own area id; null until
     * start().
     */
    Map<Integer, Map<Integer, CityItem>> cityMap;

    /**
     * Created in start(); until then register and unregister calls are dropped by their null
     * check.
     */
    private List<IConfigObserver> observers;

    /*************************************************************************************************
     * 私有无参构造方法
     *************************************************************************/
    private DefaultConfigServiceImpl() {
    }

    /*************************************************************************************************
     * 功能函数
     *************************************************************************/
    private void saveConfigs() {
        // Writes both maps through the same database pair that start() reads back, so a later
        // start can serve them without a network call.
        dbService.saveCityNames(configMap);
        dbService.saveCityItems(cityMap);
    }

    /**
     * Synchronized on this instance, like register and unregister, so those calls from another
     * thread cannot change the list while it is walked.
     */
    private synchronized void notifyConfigLoadFinish(final int resultCode) {
        if (null != observers) {
            for (final IConfigObserver observer : observers) {
                observer.onConfigLoadFinish(resultCode);
            }
        }
    }

    private synchronized void notifyFunctionConfigLoadFinish(final int resultCode, final Map<String, String> result, final String message) {
        if (null != observers) {
            for (final IConfigObserver observer : observers) {
                observer.onFunctionConfigLoadFinish(resultCode, result, message);
            }
        }
    }

    /**
     * Builds each table in a local map and only then swaps it into the field. A missing "id",
     * "value", "pid", "area_id", "title" or "sort" throws JSONException, which the caller reports
     * as code 3.
     */
    private void parseConfigData(final JSONObject data) throws JSONException {
        final Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();
        for (final String key : configKeys) {
            if (data.has(key)) {
                final Map<String, String> entry = new HashMap<String, String>();
                final JSONArray array = data.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    MLog.i("ConfigServiceImpl", "config item:" + item);
                    // A later item with the same id overwrites the earlier one in this table.
                    entry.put(item.getString("id"), item.getString("value"));
                    // This put sits inside the loop, so a key whose array is empty never gets an
                    // entry, and getConfigByCode returns null for it.
                    configs.put(key, entry);
                }
            }
        }
        // Replaces every config code: a key absent from this response disappears from configMap.
        // If city parsing below throws, configMap is already updated while cityMap keeps its old
        // contents.
        configMap.clear();
        configMap.putAll(configs);
        // Without an area array, the cached city tree is kept as it is.
        if (data.has(AREA)) {
            final Map<Integer, Map<Integer, CityItem>> cities = new HashMap<Integer, Map<Integer, CityItem>>();
            final JSONArray array = data.getJSONArray(AREA);
            MLog.i("ConfigServiceImpl", "city size=" + array.length());
            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.getJSONObject(i);
                MLog.i("ConfigServiceImpl", "city =" + obj);
                final CityItem city = new CityItem();
                city.setParentId(obj.getInt("pid"));
                city.setId(obj.getInt("area_id"));
                city.setText(obj.getString("title"));
                city.setSort(obj.getInt("sort"));

                // Groups items by parent: an item with pid 0 and area_id 11 lands in
                // cities[0][11], so getCitysByPid(0) returns it with its siblings.
                Map<Integer, CityItem> entries = cities.get(city.getParentId());
                if (null == entries) {
                    entries = new HashMap<Integer, CityItem>();
                    cities.put(city.getParentId(), entries);
                }
                entries.put(city.getId(), city);
            }
            cityMap.clear();
            cityMap.putAll(cities);
        }
    }

    private void parseFunctionConfig(final JSONObject data, final String message) throws JSONException {
        final Map<String, String> result = new HashMap<String, String>();
        // Copies every top-level field of data as a string keyed by its field name; there is no
        // fixed key list here.
        final Iterator<?> keys = data.keys();
        while (keys.hasNext()) {
            final Object obj = keys.next();
            result.put((String) obj, data.getString((String) obj));
        }
        notifyFunctionConfigLoadFinish(0, result, message);
    }

    /*************************************************************************************************
     * 动作函数
     *************************************************************************/
    /**
     * 获取配置信息实现类实例
     *
     * @return 配置信息实现类实例
     */
    public static DefaultConfigServiceImpl getInstance() {
        // The first call creates the instance; later calls return the same one.
        if (null == instance) {
            instance = new DefaultConfigServiceImpl();
        }
        return instance;
    }

    /*************************************************************************************************
     * 接口函数
     *************************************************************************/
    @Override
    public Map<Integer, CityItem> getCitysByPid(final int pid) {
        // Returns null for a parent id with no children, or when nothing has been loaded.
        return cityMap.get(pid);
    }

    @Override
    public Map<String, String> getConfigByCode(final String cfgCode) {
        return configMap.get(cfgCode);
    }

    @Override
    public synchronized void registerObserver(final IConfigObserver observer) {
        if (null != observers) {
            // An observer already in the list is ignored, so each one gets a single callback per
            // event.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    @Override
    public void reportGpsState(final Map<String, String> publicParams, final boolean isOpen){
        MLog.i("ConfigServiceImpl", "reportGpsState: isOpen==" + isOpen);
        final AsyncHttpClient httpClient = new AsyncHttpClient();
        final RequestParams params = new RequestParams(publicParams);
        // The server receives "1" when GPS is on and "0" when it is off.
        params.put("gpsFlag", !isOpen ? "0" : "1");
        // The response is only logged, under the tag "gps_open"; no observer is told.
        httpClient.post(HttpURLs.getAPIAddress("&mod=MobileUserLocation&act=reportGpsOpen"), params, new GpsReportResponseHandler("gps_open"));
    }

    @Override
    public void start(final Context context) {
        this.context = context;
        // A new list is made on each start, so observers registered before an earlier start are
        // dropped.
        observers = new ArrayList<IConfigObserver>();
        dbService = DefaultDBServiceImpl.getInstance(this.context);

        configMap = new HashMap<String, Map<String, String>>();
        // Tables stored by a previous save; null means nothing is stored, which leaves the map
        // empty.
        final Map<String, Map<String, String>> configData = dbService.getCityNames();
        if (null != configData) {
            configMap.putAll(configData);
        }

        cityMap = new HashMap<Integer, Map<Integer, CityItem>>();
        final Map<Integer, Map<Integer, CityItem>> cityData = dbService.getCityItems();
        if (null != cityData) {
            cityMap.putAll(cityData);
        }
    }

    @Override
    public void stop() {
        // Empties both maps but keeps the observers and the database handle.
        configMap.clear();
        cityMap.clear();
    }

    @Override
    public synchronized void unregisterObserver(final IConfigObserver observer) {
        if (null != observers) {
            if (observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

    @Override
    public void updateConfigFromServer(final Map<String, String> publicParams) {
        // Fetches only when either cache is empty. With both filled, observers get code 0 at once
        // on the caller's thread and no request is sent. For example, cached config with no cities
        // still triggers a full fetch.
        if (configMap.size() < 1 || cityMap.size() < 1) {
            final AsyncHttpClient httpClient = new AsyncHttpClient();
            final RequestParams params = new RequestParams(publicParams);
            final ConfigResponseHandler handler = new ConfigResponseHandler();
            httpClient.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=config"), params, handler);
        } else {
            notifyConfigLoadFinish(0);
        }
    }

    @Override
    public void updateFunctionConfigFromServer(final String uid, final Map<String, String> publicParams) {
        final AsyncHttpClient httpClient = new AsyncHttpClient();
        final RequestParams params = new RequestParams(publicParams);
        params.put("uid", uid);
        final FunctionConfigResponseHandler handler = new FunctionConfigResponseHandler();
        httpClient.post(HttpURLs.getAPIAddress("&mod=MobilePermission&act=getPermission"), params, handler);
    }

    /*************************************************************************************************
     * 内部类定义
     ***********************************************************************/
    class ConfigResponseHandler extends AsyncHttpResponseHandler {


        @Override
        public void onFailure(final Throwable error, final String content) {
            super.onFailure(error, content);
            // Code 1: the request itself failed.
            notifyConfigLoadFinish(1);
        }

        @Override
        public void onSuccess(final String content) {
            super.onSuccess(content);
            MLog.i("ConfigServiceImpl", "content = "+content);
            // 解析并更新配置数据
            if (!TextUtils.isEmpty(content)) {
                try {
                    final JSONObject jobject = new JSONObject(content);
                    // Status 1 means success; any other value is reported as code 2.
                    if (1 == jobject.getInt("status")) {
                        // Parses, then persists, then notifies, so observers that read the maps
                        // see the new data, and so does a later start.
                        parseConfigData(jobject.getJSONObject("data"));
                        saveConfigs();
                        notifyConfigLoadFinish(0);
                    } else {
                        notifyConfigLoadFinish(2);
                    }
                } catch (final Exception exception) {
                    exception.printStackTrace();
                    // Covers malformed JSON, a missing status or data field, and parse errors from
                    // parseConfigData, all reported as code 3.
                    notifyConfigLoadFinish(3);
                }
            }
        }

    }

    class FunctionConfigResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onFailure(final Throwable error, final String content) {
            super.onFailure(error, content);
            error.printStackTrace();
            MLog.i("ConfigServiceImpl", "FunctionResponseHandler, onFailure! content = " + content);
            // Failures pass no result map and no message.
            notifyFunctionConfigLoadFinish(1, null, null);
        }

        @Override
        public void onSuccess(final int statusCode, final String content) {
            super.onSuccess(statusCode, content);
            MLog.i("ConfigServiceImpl", "FunctionResponseHandler, content = " + content);
            if (!TextUtils.isEmpty(content)) {
                try {
                    final JSONObject jobject = new JSONObject(content);
                    if (1 == jobject.getInt("status")) {
                        // On success, parseFunctionConfig hands the flattened data and the
                        // server's msg to observers with code 0.
                        parseFunctionConfig(jobject.getJSONObject("data"),
                                jobject.getString("msg"));
                    } else {
                        // A non-success status still forwards the server's msg to observers.
                        notifyFunctionConfigLoadFinish(2, null, jobject.getString("msg"));
                    }
                } catch (final Exception exception) {
                    exception.printStackTrace();
                    notifyFunctionConfigLoadFinish(3, null, null);
                }
            }
        }
    }

    /**
     * Only logs the outcome of a GPS report; observers are not involved.
     */
    class GpsReportResponseHandler extends AsyncHttpResponseHandler {
        /**
         * Label put in front of this handler's log lines.
         */
        final String tag;

        public GpsReportResponseHandler(final String tag) {
            this.tag = tag;
        }

        @Override
        public void onFailure(final Throwable error, final String content) {
            super.onFailure(error, content);
            error.printStackTrace();
            MLog.i("ConfigServiceImpl", tag + ",error=" + error.getMessage() + ",content=" + content);
        }

        @Override
        public void onSuccess(final int statusCode, final String content) {
            super.onSuccess(statusCode, content);
            MLog.i("ConfigServiceImpl", tag + ",statusCode=" + statusCode + ",content=" + content);
        }
    }
}
