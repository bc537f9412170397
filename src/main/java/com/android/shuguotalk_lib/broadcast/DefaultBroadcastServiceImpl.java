/*
 * Holds broadcast messages for the user in a map keyed by message id, loaded from the database by
 * start and replaced by each successful server fetch. getBroadcastFromServer posts a request; its
 * handler parses the JSON list and routes every outcome through notifyGetEvent, which updates the
 * map, saves fetched items and calls each observer with an event code. Before start the map is
 * null, so getBroadcasts and getBroadcastById return null.
 */
package com.android.shuguotalk_lib.broadcast;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;
import com.android.shuguotalk_lib.utils.Base64Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultBroadcastServiceImpl implements IBroadcastService {


    private static DefaultBroadcastServiceImpl instance;
    private static final byte[] lock = new byte[]{};
    private IDBService dbService;

    private List<IBroadcastObserver> observers = new ArrayList<IBroadcastObserver>();

    /**
     * Null until start or the first notifyGetEvent; package-private, and getAllBroadcastMap hands
     * out the map itself.
     */
    Map<Integer,BroadcastItem > broadcastMap = null;
    private DefaultBroadcastServiceImpl() {
    }

    @Override
    public void start(Context context) {
        this.dbService = DefaultDBServiceImpl.getInstance(context);
        // Whatever the database returns becomes the map, including null.
        broadcastMap = dbService.getBroadcasts();
    }

    @Override
    public void stop() {

    }

    /**
     * Lazily built singleton, checked before and inside the lock.
     */
    public static DefaultBroadcastServiceImpl getInstance() {
        if (instance == null)
            synchronized (lock) {
                if (instance == null)
                    instance = new DefaultBroadcastServiceImpl();
            }
        return instance;
    }

    @Override
    public synchronized void unregisterObserver(IBroadcastObserver observer) {
        if (observers.contains(observer))
            observers.remove(observer);
    }

    @Override
    public synchronized void registerObserver(IBroadcastObserver observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void getBroadcastFromServer(String userId, Map<String, String> extra) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams(extra);
        params.put("user_id", userId);



        httpClient.post(HttpURLs.getAPIAddress("&mod=MobileBroadCast&act=findAllBroadCastByUid"), params,
                new BroadcastGetHandler( "getBroadcastFromServer"));
    }

    @Override
    public Collection<BroadcastItem> getBroadcasts() {
        // Returns null before start; otherwise the map's live values view.
        if (broadcastMap == null){
            return null;
        }
        return broadcastMap.values();
    }

    @Override
    public Map<Integer, BroadcastItem> getAllBroadcastMap() {
        return this.broadcastMap;
    }

    @Override
    public synchronized BroadcastItem getBroadcastById(int broadcastId) {
        // Null when the map is not loaded or the id is absent; the int key is boxed for the
        // lookup.
        BroadcastItem result = null;
        if (broadcastMap != null) {
            result = broadcastMap.get(broadcastId);
        }

        MLog.i("DefaultBroadcastServiceImpl", "getBroadcastById:" + broadcastId + ",result:" + result);

        return result;
    }

    /**
     * Handles one fetch response; action selects which response branch runs.
     */
    class BroadcastGetHandler extends AsyncHttpResponseHandler {

        final String action;
        final BroadcastItem broadcastItem;

        public BroadcastGetHandler(String action) {
            this(action, null);
        }


        public BroadcastGetHandler(String action, BroadcastItem broadcastItem) {
            this.action = action;
            this.broadcastItem = broadcastItem;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            error.printStackTrace();
            // Transport failure sends event 1 with no new data, so observers still receive the
            // cached broadcasts.
            if ("getBroadcastFromServer".equals(action)) {
                notifyGetEvent(1, null, null);
            }
        }

        @Override
        public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            MLog.i("DefaultBroadcastServiceImpl", action + ",statusCode=" + statusCode + ",content=" + content);
            JSONObject json = parseJson(content);

            if ("getBroadcastFromServer".equals(action)) {

                try {

                    // Status 1 replaces the cache with the parsed data array and sends event 0;
                    // other statuses send event 2 with the server's msg. A null json from an
                    // unparsable body, a missing field or a malformed item lands in the catch and
                    // sends event 3, leaving the cache unchanged.
                    if (null != json && 1 == json.getInt("status")) {
                        Map<Integer,BroadcastItem > broadcasts = parseBroadcastItems(json.getJSONArray("data"));
                        notifyGetEvent(0, broadcasts, null);
                    } else {
                        notifyGetEvent(2, null, json.getString("msg"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    notifyGetEvent(3, null, null);
                }
            }

        }

    }



    private BroadcastItem parseBroadcastItem(JSONObject json) throws JSONException {
        MLog.i("DefaultBroadcastServiceImpl", "parseBroadcastItem");
        BroadcastItem bro = new BroadcastItem();

        // Every field is required; getInt or getString throw JSONException if one is missing,
        // failing the whole list. The content string passes through Base64Util.getUidFromBase64
        // before it is stored.
        bro.setmId(json.getInt("msg_id"));
        bro.setfUid(json.getInt("from_uid"));
        bro.setfName(json.getString("rname"));
        bro.setmTitle(json.getString("title"));
        bro.setmContent(Base64Util.getUidFromBase64(json.getString("content")));
        bro.setmType(json.getInt("type"));
        bro.setmCreatTime(json.getString("create_time"));

        MLog.i("DefaultBroadcastServiceImpl", "parseBroadcastItem: bro = " + bro.getmTitle());

        return bro;
    }


    private Map<Integer,BroadcastItem > parseBroadcastItems(JSONArray jsonArray) throws JSONException {

        // Items are keyed by msg_id, so a repeated id keeps the later entry; an empty array yields
        // an empty map, which still clears the cache.
        Map<Integer,BroadcastItem > broadcasts = new HashMap<Integer,BroadcastItem >();


        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject broJson = jsonArray.getJSONObject(i);
            BroadcastItem broadcastItem = parseBroadcastItem(broJson);

            MLog.i("DefaultBroadcastServiceImpl", "parseBroadcast put :" + broadcastItem.getmId());

            broadcasts.put(broadcastItem.getmId(),broadcastItem);

        }



        return broadcasts;
    }



    private JSONObject parseJson(String content) {
        JSONObject json = null;
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        return json;
    }

    // eventType: 0 success, 1 request failed, 2 rejected by server, 3 response error
    private synchronized void notifyGetEvent(int eventType, Map<Integer,BroadcastItem > broadcast, String tip) {
        MLog.i("DefaultBroadcastServiceImpl", "onBroadcastGetEvent");

        // The map is cleared only when new data arrived, and created empty if it was never loaded,
        // so failure events keep the old entries. Example: with cached ids 3 and 5, a fetch
        // returning 5 and 8 leaves 5 and 8, while a failure leaves 3 and 5.
        if (broadcastMap != null) {
            if (broadcast != null) {
                broadcastMap.clear();
            }
        } else {
            broadcastMap = new HashMap<Integer,BroadcastItem >();
        }

        if (broadcast != null) {
            MLog.i("DefaultBroadcastServiceImpl", "onBroadcastGetEvent: broadcasts = " + broadcast);
            broadcastMap.putAll(broadcast);
            dbService.saveBroadcasts(broadcast.values());
		}
		
		// Every observer gets the current collection for every event code, not only on success.
		for(IBroadcastObserver observer : observers){
			// Observers get the live values view of broadcastMap, which the next successful fetch clears.
			observer.onBroadcastGetEvent(eventType, broadcastMap.values(), tip);
		}
	}
	
}
