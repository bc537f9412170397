/*
 * Collects raw GPS fixes from the platform LocationManager and turns them into one SGLocation for
 * a LocationCallback. In one-shot mode getLocation starts updates and buffers fixes in
 * locationPoints. A 40 second timeout, or a fix count above 15, then triggers pickLocation, which
 * for three or more fixes weights each by its summed distance to the others, drops the outlying
 * two fifths and averages the rest. While any registered class asks for GPS to stay on, updates
 * run continuously and getLocation answers at once from the last 70 seconds of fixes. Every result
 * passes through notifyObserver, which substitutes a shared default location when nothing was
 * found.
 */
package com.android.shuguotalk_lib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Single instance from getInstance; init and setCallback must run before getLocation, since a null
 * locationManager makes GPS look disabled and notifyObserver calls the callback without a null
 * check.
 */
public class GpsLocationManager {

	private static final String TAG = "GPSLocationManager";
	private static final int MSG_GPS_TIMEOUT = 4097;
	private static GpsLocationManager instance;

	private static Object lock = new Object();
	/**
	 * Static object handed to the callback whenever no fix is available, so every failed request
	 * receives the same instance.
	 */
	private static final SGLocation defaultLocation = new SGLocation();

	private LocationManager locationManager;
	private Context context;

	private LocationCallback callback;

	private boolean gpsAlwaysEnabled = false;
	/**
	 * Per-class requests for continuous GPS; gpsAlwaysEnabled is true while at least one entry is
	 * true.
	 */
	private Map<Class<?>, Boolean> gpsAlwaysEnableMap = new HashMap<Class<?>, Boolean>();
	/**
	 * True from the start of a one-shot getLocation until its result is delivered; it blocks
	 * overlapping one-shot requests.
	 */
	private boolean waitingForGps = false;
	/**
	 * Fixes in arrival order, reduced to one location by pickLocation; in one-shot mode
	 * pickLocation may reorder it by weight.
	 */
	private List<SGLocation> locationPoints = new ArrayList<SGLocation>();
	private boolean startupPhase = true;

	private GpsListener gpsListener;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that first calls getInstance, and timeout results are delivered on that thread.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GPS_TIMEOUT:

				if (locationPoints.size() > 0) {
					notifyObserver(pickLocation(locationPoints, System.currentTimeMillis()));
				} else {
					notifyObserver(null);
				}
				break;
			}
		}
	};
	
	private GpsLocationManager() {
		defaultLocation.setResultType(SGLocation.LocationType.TYPE_GPS);
	}

	/**
	 * Fewer than three fixes are too few to filter, so the newest is returned as is; two fixes
	 * yield the second one.
	 */
	private SGLocation pickLocation(List<SGLocation> locations, long current) {
		SGLocation GPSLocation = null;

		if (locations.size() >= 3) {
			if (!gpsAlwaysEnabled) {
				// 只有一次定位过程
				calculateWeights(locations);
				GPSLocation = averageLocation(removeBadPoints(locations));
			} else {
				// GPS一直开着， 取最后一分钟的点
				List<SGLocation> last1minPoint = getLastMinutePoints(locations, current);
				calculateWeights(last1minPoint);

				// removeBadPoints keeps size*3/5 points: an empty window gives null, one fix keeps
				// none so averageLocation returns null, and two fixes keep one. A null result
				// makes notifyObserver send the default location.
				List<SGLocation> effPoints = removeBadPoints(last1minPoint);
				if (effPoints != null) {
					GPSLocation = averageLocation(effPoints);
				}
			}
		} else {
			GPSLocation = locations.get(locations.size() - 1);
		}

		return GPSLocation;
	}

	/**
	 * The second null check inside the synchronized block stops two threads that both saw null
	 * from creating two instances.
	 */
	protected static GpsLocationManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new GpsLocationManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Clears waitingForGps before calling back; in one-shot mode it then turns GPS off, which also
	 * discards the listener and its pendingPoints.
	 */
	private void notifyObserver(SGLocation GPSLocation) {

		MLog.i(TAG, "notifyObserver location:" + GPSLocation);
		waitingForGps = false;

		this.callback.onLocation(GPSLocation == null ? defaultLocation : GPSLocation);

		if (!gpsAlwaysEnabled) {
			stopGpsUpdates();
		}
	}

	/**
	 * Walks from the newest end and stops at the first fix more than 70 seconds older than
	 * current, so it relies on arrival order; the result is newest first. With current 100000 and
	 * fixes at 20000, 40000 and 90000, it returns 90000 and 40000, because 100000-20000=80000
	 * exceeds 70000.
	 */
	private List<SGLocation> getLastMinutePoints(List<SGLocation> locations, long current) {
		MLog.i(TAG, "getLast1minPoint:current=" + current);

		List<SGLocation> last1minPoint = new ArrayList<SGLocation>();
		for (int index = locations.size() - 1; index > -1; index--) {
			SGLocation point = locations.get(index);

			// 从最新的点往前取，直到超过70秒
			boolean full15point = false;
			MLog.i(TAG, "getLast1minPoint:location=" + point.getTimeL());

			full15point = current - point.getTimeL() > 1000 * 70;
			if (full15point) {
				MLog.i(TAG, "getLast1minPoint break");
				break;
			}

			last1minPoint.add(point);
			MLog.i(TAG, "getLast1minPoint add");
		}
		return last1minPoint;
	}

	private boolean hasAnyGpsAlwaysEnable() {
		boolean ret = false;
		Iterator<Boolean> iterator = gpsAlwaysEnableMap.values().iterator();
		while (iterator.hasNext()) {
			if (iterator.next()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Reuses an existing listener and asks for GPS fixes at most once a second, with no minimum
	 * distance. It does nothing while locationManager is null. requestLocationUpdates needs
	 * location permission and a Looper on the calling thread.
	 */
	private void startGpsUpdates() {

		if (gpsListener == null) {
			gpsListener = new GpsListener();
		}

		if (locationManager != null) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
		}
	}

	/**
	 * Clearing gpsListener makes the next start create a fresh listener with an empty
	 * pendingPoints.
	 */
	private void stopGpsUpdates() {
		if (gpsListener != null) {
			if (locationManager != null) {
				locationManager.removeUpdates(gpsListener);
			}
			gpsListener = null;
		}
	}

	/**
	 * Plain arithmetic mean; latitudes 30.0, 30.2 and 30.4 give 30.2. The time fields come from
	 * the list's last element, and an empty list gives null.
	 */
	public SGLocation averageLocation(List<SGLocation> effPoints) {
		if (effPoints.size() > 0) {
			double avlat = 0;
			double avlongi = 0;
			for (SGLocation point : effPoints) {
				avlat += point.getLatitude();
				avlongi += point.getLongitude();
			}
			avlat = avlat / effPoints.size();
			avlongi = avlongi / effPoints.size();

			SGLocation location = new SGLocation();
			location.setTimeL(effPoints.get(effPoints.size() - 1).getTimeL());
			location.setTime(effPoints.get(effPoints.size() - 1).getTime());
			location.setResultType(SGLocation.LocationType.TYPE_GPS);
			location.setLatitude(avlat);
			location.setLongitude(avlongi);

			return location;
		}
		return null;
	}

	/**
	 * maxSamples is the fix count beyond which a waiting one-shot request finishes early.
	 */
	private final class GpsListener implements LocationListener {

		private List<SGLocation> pendingPoints = new ArrayList<SGLocation>();
		final int maxSamples = 15;

		private SGLocation toSGLocation(Location location) {
			SGLocation point = new SGLocation();
			point.setLongitude(location.getLongitude());
			point.setLatitude(location.getLatitude());
			point.setAltitude(location.getAltitude());
			point.setTime(DefaultLocationServiceImpl.formatTime(location.getTime()));
			point.setTimeL(location.getTime());
			point.setResultType(SGLocation.LocationType.TYPE_GPS);
			return point;
		}

		@Override
		public void onLocationChanged(Location location) {
			// The fix's own time is replaced by TimeUtils.getCurrentTime(), and
			// getLastMinutePoints compares that stamp against System.currentTimeMillis().
			location.setTime(TimeUtils.getCurrentTime());

			float accuracy = location.getAccuracy();
			MLog.d(TAG, gpsAlwaysEnabled + "," + location.getLatitude() + "," + location.getLongitude() + "," + accuracy);

			if (startupPhase) {
				MLog.d(TAG, "addResult?" + locationPoints.add(toSGLocation(location)));

				// Swaps the pending timeout for an immediate one, so the result goes through the
				// handler just as if the 40 second wait had ended.
				if (waitingForGps && locationPoints.size() > maxSamples) {
					timeoutHandler.removeMessages(MSG_GPS_TIMEOUT);
					timeoutHandler.sendEmptyMessage(MSG_GPS_TIMEOUT);
				}
			} else {

				MLog.d(TAG, gpsAlwaysEnabled + "," + location.getLatitude() + "," + location.getLongitude() + ","
						+ location.getTime());
				if (!gpsAlwaysEnabled) {
					if (pendingPoints.size() >= 15) {
						SGLocation point = pickLocation(pendingPoints, location.getTime());
						pendingPoints.clear();
						locationPoints.add(point);
					} else {
						pendingPoints.add(toSGLocation(location));
					}
				} else {
					locationPoints.add(toSGLocation(location));
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

			MLog.d(TAG, "GPS onStatusChanged " + status);
			switch (status) {
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
			case LocationProvider.AVAILABLE:
				break;
			default:
				// Any status other than available or temporarily unavailable ends the request now,
				// using the points collected so far.
				timeoutHandler.removeMessages(MSG_GPS_TIMEOUT);
				// The timeout was removed first so it cannot deliver a second result for the same
				// request.
				if (locationPoints.size() > 0) {
					notifyObserver(pickLocation(locationPoints, System.currentTimeMillis()));
				} else {
					notifyObserver(null);
				}
				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	}

	/**
	 * Fetches the system LocationManager only when none is held, so after destroy a new init
	 * fetches it again.
	 */
	public void init(Context context) {
		MLog.i(TAG, "init ");
		this.context = context;

		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	public void setCallback(LocationCallback callback) {
		this.callback = callback;
	}

	/**
	 * Recomputes the overall mode from all classes; GPS starts as soon as any class wants it and
	 * stops once none does.
	 */
	public void setGpsAlwaysEnable(Class<?> classLabel, boolean enabled) {
		gpsAlwaysEnableMap.put(classLabel, enabled);
		gpsAlwaysEnabled = hasAnyGpsAlwaysEnable();
		MLog.i(TAG, "setGpsAlwayEnable " + classLabel + ",blGpsAlwayOpen=" + gpsAlwaysEnabled);

		if (!gpsAlwaysEnabled) {
			stopGpsUpdates();
		} else {
			startGpsUpdates();
		}
	}

	/**
	 * Afterwards isGpsEnabled reports false and getLocation returns at once until init runs again.
	 */
	public void destroy() {
		MLog.i(TAG, "Destory");
		stopGpsUpdates();
		locationManager = null;
	}

	/**
	 * Adds to each point's weight its distance in metres to every other point, so an outlying fix
	 * ends up heaviest. For A-B 10 m, A-C 30 m and B-C 20 m, the weights grow by 40, 30 and 50.
	 * The work is quadratic, and it adds to whatever weight a point already holds.
	 */
	public void calculateWeights(List<SGLocation> points) {
		float[] results = new float[1];
		for (int index = 0; index < points.size(); index++) {
			SGLocation point = points.get(index);
			for (int total = 0; total < points.size(); total++) {
				SGLocation totalPoint = points.get(total);
				if (point != totalPoint) {
					Location.distanceBetween(point.getLatitude(), point.getLongitude(), totalPoint.getLatitude(),
							totalPoint.getLongitude(), results);
					point.setWeight(point.getWeight() + results[0]);
				}
			}
			MLog.i(TAG, "point " + index + " weight=" + point.getWeight());
		}
	}

	/**
	 * Sorts the argument in place by ascending weight and returns a view of its first three
	 * fifths, rounded down; five points keep three and three keep one. The view shares storage
	 * with the argument. A null or empty list gives null.
	 */
	public List<SGLocation> removeBadPoints(List<SGLocation> points) {
		if (points != null && points.size() > 0) {
			Collections.sort(points, new Comparator<SGLocation>() {
				public int compare(SGLocation p1, SGLocation p2) {

					if (p1.getWeight() == p2.getWeight()) {
						return 0;
					}

					return p1.getWeight() >= p2.getWeight() ? 1 : -1;
				}
			});
			MLog.i(TAG, "after remove bad:" + points);

			return points.subList(0, points.size() * 3 / 5);
		}
		return null;
	}

	public boolean isGpsEnabled() {
		if (locationManager == null) {
			return false;
		}
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isLocating() {
		return isGpsEnabled() && waitingForGps;
	}

	/**
	 * When GPS is off the callback is never called for this request.
	 */
	public void getLocation() {
		if (!isGpsEnabled()) {
			MLog.i(TAG, "getLocation,gps is closed");
			return;
		}

		MLog.i(TAG, "getLocation,blGpsAlwayOpen:" + gpsAlwaysEnabled + "," + locationPoints.size() + ",isWaitingForGPS="
				+ waitingForGps);
		// A call made while a one-shot run is still waiting is ignored and shares the coming
		// result.
		if (!gpsAlwaysEnabled) {
			if (!waitingForGps) {
				waitingForGps = true;
				locationPoints.clear();
				startGpsUpdates();

				timeoutHandler.removeMessages(MSG_GPS_TIMEOUT);
				// This branch runs only when gpsAlwaysEnabled is false, so the delay is 40
				// seconds.
				timeoutHandler.sendEmptyMessageDelayed(MSG_GPS_TIMEOUT, gpsAlwaysEnabled ? 20 * 1000 : 40 * 1000);
			}
		} else {
			// Continuous mode answers at once and then empties the buffer, so each answer covers
			// only the fixes since the previous one.
			if (locationPoints.size() <= 0) {
				notifyObserver(null);
			} else {
				SGLocation location = pickLocation(locationPoints, System.currentTimeMillis());
				locationPoints.clear();
				notifyObserver(location);
			}
		}
	}

	/**
	 * Abandons a one-shot wait; in continuous mode GPS restarts with an emptied buffer.
	 */
	public void reset() {
		waitingForGps = false;
		stopGpsUpdates();

		if (gpsAlwaysEnabled) {
			locationPoints.clear();
			startGpsUpdates();
		}
	}

}
