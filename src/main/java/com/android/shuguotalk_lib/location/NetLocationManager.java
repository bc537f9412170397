/*
 * Uses the LocationClient SDK to get one network-based fix per request, with GPS switched off in
 * its options. init creates and starts the client. requestLocation then asks for a fix and arms a
 * 10 second timeout, and locationFinished stops a second request from starting before the first
 * one ends. An accepted fix, or the default location on timeout, goes to the LocationCallback.
 */
package com.android.shuguotalk_lib.location;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NetLocationManager {

	private static final String TAG = "NetLocationManager";
	private static final int MSG_NET_TIMEOUT = 4097;
	private static NetLocationManager instance;

	private static Object lock = new Object();
	private static final SGLocation defaultLocation = new SGLocation();

	private LocationClient locationClient;
	private Context context;
	private LocationCallback callback;

	/**
	 * Passed to the client options; setCoordType replaces it and applies the options again.
	 */
	private String coordType = "bd09ll";
	
	/**
	 * False only while a request is outstanding; requestLocation refuses to start another until it
	 * is true again.
	 */
	private boolean locationFinished = true;
	/**
	 * Bound to the Looper of the thread that first calls getInstance; on timeout it sends the
	 * default location and frees the next request.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_NET_TIMEOUT:
				notifyLocation(null);
				markLocationFinished();
				break;
			}
		}
	};

	private NetLocationManager() {
		defaultLocation.setResultType(SGLocation.LocationType.TYPE_NET);
	}

	protected static NetLocationManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new NetLocationManager();
				}
			}
		}
		return instance;
	}


	/**
	 * Edits the client's current option object, or a new one if it has none: address wanted, the
	 * chosen coordinate type, no GPS, and battery-saving mode. It does nothing before the client
	 * exists.
	 */
	private void initLocationOption() {
		if (locationClient != null) {
			MLog.d(TAG, "initLocationOption " + coordType);
			LocationClientOption option = locationClient.getLocOption();
			if (option == null) {
				option = new LocationClientOption();
			}
			option.setIsNeedAddress(true);
			option.setCoorType(coordType);
			option.setOpenGps(false);
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			locationClient.setLocOption(option);
		}
	}

	/**
	 * The client is created only once; the listener and options are in place before start, so the
	 * first result is already handled with them.
	 */
	private LocationClient initLocationClient() {
		if (locationClient == null) {
			MLog.d(TAG, "initLocationClient");
			locationClient = new LocationClient(context);
			locationClient.registerLocationListener(locationListener);

			initLocationOption();
			locationClient.start();
		}
		return locationClient;
	}
	
	public void init(Context context) {
		MLog.i(TAG, "init ");
		this.context = context;	
		initLocationClient();
	}

	/**
	 * The callback must be set before any result or timeout arrives.
	 */
	public void notifyLocation(SGLocation location) {
		locationFinished = true;
		callback.onLocation(location == null ? defaultLocation : location);
	}
	
	public void setCallback(LocationCallback callback) {
		this.callback = callback;
	}
	
	public void setCoordType(String coordType) {
		MLog.d(TAG, "setCoorType " + coordType);
		this.coordType = coordType;
		if (locationClient != null) {
			initLocationOption();
		}
	}

	/**
	 * Afterwards requestLocation returns at once until init runs again.
	 */
	public void destroy() {
		if (locationClient != null) {
			locationClient.stop();
			locationClient = null;
		}
	}

	private BDLocationListener locationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			MLog.d(TAG, "onReceiveLocation " + location);

			// Stays -1 when location is null, which sends it to the else branch.
			int type = -1;
			if (location != null) {
				
				MLog.d(TAG, "onReceiveLocation Radius=" + location.getRadius() + ",time=" + location.getTime());
				type = location.getLocType();

				location.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			}

			MLog.d(TAG, "onReceiveLocation LocType=" + type);
			
			// Only these two location types produce a result, and the point takes its time from
			// TimeUtils rather than from the fix.
			if ((type == 61 || type == 161)) {
				MLog.d(TAG, location.getLatitude() + "," + location.getLongitude());

				SGLocation point = new SGLocation();
				point.setLongitude(location.getLongitude());
				point.setLatitude(location.getLatitude());
				point.setTimeL(TimeUtils.getCurrentTime());
				point.setTime(TimeUtils.formatDate(point.getTimeL()));
				point.setResultType(SGLocation.LocationType.TYPE_NET);
				point.setAddress(location.getAddrStr());
				
				notifyLocation(point);
				// Cancelling the timeout after the result stops it from sending the default
				// location as a second answer.
				if (timeoutHandler.hasMessages(MSG_NET_TIMEOUT)) {
					timeoutHandler.removeMessages(MSG_NET_TIMEOUT);
				}

			} else {
				// Any other type frees the next request without a callback; the armed timeout
				// still sends the default location after 10 seconds unless a new request replaces
				// it.
				locationFinished = true;
			}
		}
	};

	/**
	 * Returns silently before init, after destroy, or while a request is outstanding. A client
	 * that is not yet started is started instead of asked for a fix.
	 */
	public void requestLocation() {
		
		MLog.i(TAG, "getLocation getLoacationOnceFinish=" + locationFinished + ",mLocationClient=" + locationClient);
		if (locationClient == null || !locationFinished) {
			return;
		}

		locationFinished = false;
		if (!isClientStarted()) {
			startClient();
		} else {
			locationClient.requestLocation();
		}

		// 十秒钟定位超时
		timeoutHandler.removeMessages(MSG_NET_TIMEOUT);
		timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(MSG_NET_TIMEOUT), 1000 * 10);
	}

	public void markLocationFinished() {
		locationFinished = true;
	}
	
	/**
	 * isClientStarted is checked again under the static lock so two threads cannot both call
	 * start.
	 */
	public void startClient() {
		MLog.i(TAG, "start");
		if (!isClientStarted()) {
			synchronized (lock) {
				if (!isClientStarted() && locationClient != null) {
					MLog.i(TAG, "LocationClient.start");
					locationClient.start();
				}
			}
		}
	}

	public boolean isClientStarted() {
		boolean started = locationClient != null && locationClient.isStarted();
		MLog.d(TAG, "isStarted=" + started);
		return started;
	}

}
