/*
 * Keeps the list of video order codes and tells observers when the server issues a new one. start
 * must run first: it binds the database service and loads up to max_show_size stored codes into
 * usedVideoOrders. Both the response handler and saveNewVideoCode then write to that list.
 * getNewOrderCodeFromSerer posts the caller's parameters to the API. On status 1 the returned code
 * is placed at the head of the list, stored, and sent to observers with state 0; any other status,
 * or a network failure, sends state 2 with the server message.
 */
package com.android.shuguotalk_lib.video;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefautVideoOrderCodeServiceImpl implements IVideoOrderCodeService {
	String TAG = "VideoOrderCodeService";
	/**
	 * Zero-length array used only as the monitor for creating the singleton.
	 */
	private final static byte[] lock = new byte[0];
	private static DefautVideoOrderCodeServiceImpl mInstance = null;
	/**
	 * Null until start runs; the newest code sits at index 0.
	 */
	List<VideoOrderCode> usedVideoOrders;

	private List<IVideoOrderCodeObserver> observers = new ArrayList<IVideoOrderCodeObserver>();
	private IDBService dbService;

	/**
	 * Double-checked creation: the second null test inside the lock stops two threads that both
	 * saw null from each creating an instance.
	 */
	public static DefautVideoOrderCodeServiceImpl getInstance() {
		if (mInstance == null) {
			synchronized (lock) {
				if (mInstance == null) {
					mInstance = new DefautVideoOrderCodeServiceImpl();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * This single handler is passed to every request, so all responses arrive through it.
	 */
	private VideoOrderCodeResponseHandler responseeHandler = new VideoOrderCodeResponseHandler();

	class VideoOrderCodeResponseHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, String result) {
			super.onSuccess(statusCode, result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A missing status, data or msg key throws JSONException, which is only logged, so
				// observers are not told about that response.
				int status = jsonObject.getInt("status");
				MLog.i(TAG, "onSuccess: " + status);
				if (jsonObject != null && status == 1) {
					MLog.i(TAG, "onSuccess:  data  +++" + jsonObject);
					String data = jsonObject.getString("data");
					VideoOrderCode videoOrderCode = new VideoOrderCode();
					// createTime is the current epoch milliseconds as a decimal string, and every
					// new code starts with status 0.
					videoOrderCode.setCreateTime(System.currentTimeMillis()
							+ "");
					videoOrderCode.setVideoOrderCode(data);
					videoOrderCode.setStatus(0);
					MLog.i(TAG, "onSuccess:" + "orderCode== " + data);
					// Inserted at index 0 so the list stays newest first; nothing here trims it to
					// max_show_size.
					usedVideoOrders.add(0, videoOrderCode);
					dbService.insert2(videoOrderCode);
					onOrderCodeUpdateEvent(0, videoOrderCode, null);
				} else {
					String msg = jsonObject.getString("msg");
					onOrderCodeUpdateEvent(2, null, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// Network failures are reported with state 2, carrying the response content.
			error.printStackTrace();
			onOrderCodeUpdateEvent(2, null, content);
		}

	}

	/**
	 * 通知观察者房间码创建结果
	 */
	synchronized private void onOrderCodeUpdateEvent(int status,
			VideoOrderCode videoCode, String msg) {
		// Runs under the instance lock that register and unregister also take, so another thread
		// cannot change the observer list during the loop.
		if (observers != null) {
			for (IVideoOrderCodeObserver chatRoomObserver : observers) {

				MLog.i(TAG, "onOrderCodeUpdateEvent :" + chatRoomObserver);
				chatRoomObserver.onCreateVideoCodeResult(status, videoCode, msg);
			}
		}
	}

	@Override
	public void getNewOrderCodeFromSerer(Map<String, String> params) {
		// Query fragment naming the mod and act; it is passed to HttpURLs.getAPIAddress to form
		// the request address.
		String url = "&mod=SharZj&act=getVideoOrderCode";
		MLog.i(TAG, "getNewOrderCodeFromSerer url:"+HttpURLs.getAPIAddress(url));
		AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
		RequestParams httpParams = new RequestParams(params);
		mAsyncHttpClient.post(HttpURLs.getAPIAddress(url),
				httpParams, responseeHandler);
	}

	@Override
	public List<VideoOrderCode> getUsedVideoCode() {
		// Returns the field itself rather than a copy, so callers see later insertions; the result
		// is null before start.
		return usedVideoOrders;
	}

	@Override
	synchronized public void registerObserver(IVideoOrderCodeObserver observer) {
		// Duplicates are ignored, so an observer registered twice is notified once.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void saveNewVideoCode(String orderCode) {
		// Builds the entry exactly as a server success does, but sends no observer event.
		VideoOrderCode videoOrderCode = new VideoOrderCode();
		videoOrderCode.setCreateTime(System.currentTimeMillis() + "");
		videoOrderCode.setVideoOrderCode(orderCode);
		videoOrderCode.setStatus(0);
		MLog.i(TAG, "saveNewVideoCode:" + "orderCode== " + orderCode);
		usedVideoOrders.add(0, videoOrderCode);
		dbService.insert2(videoOrderCode);
	}

	@Override
	public void start(Context context) {
		MLog.i(TAG, "start");
		dbService = DefaultDBServiceImpl.getInstance(context);// 创建数据库服务的单例
		usedVideoOrders = new ArrayList<VideoOrderCode>();
		// Passes max_show_size (6) as the limit on how many stored codes are loaded.
		dbService.loadLastVideoOrders(usedVideoOrders, max_show_size);
		MLog.i(TAG, "allGroups:" + usedVideoOrders);
	}

	@Override
	public void stop() {

	}

	@Override
	synchronized public void unregisterObserver(IVideoOrderCodeObserver observer) {
		// Removing an observer that was never registered does nothing.
		if (observers.contains(observer)) {
			observers.remove(observer);
		}
	}

}
