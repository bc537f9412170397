/*
 * Runs one shared location service that gathers GPS and network fixes, picks one point for each
 * pending request, hands it to the waiting observers and uploads points to a server with retries.
 * Callers register an ILocationObserver through getLocation, which clears the cached fix of each
 * kind it wants and asks the matching provider. Providers call back into onLocation, which chooses
 * between the cached GPS and network fixes, may fall back to the last reported point when the new
 * one jumps too far, notifies and drops observers, and records the choice as lastReport.
 * reportLocation posts a point; its handler stores failures in the database and, after each
 * success, sends the next queued or stored point. start must run before any report response
 * arrives, because it sets up dbService and wires the enabled providers to this service.
 */
package com.android.shuguotalk_lib.location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class DefaultLocationServiceImpl implements ILocationService,LocationCallback
{
	/**
	 * Created lazily by getInstance; the constructor is private.
	 */
	private static DefaultLocationServiceImpl instance = null;
	
	/**
	 * Pending requests, guarded by synchronizing on the list itself; an observer is removed once
	 * onLocation has handed it a result or null.
	 */
	private LinkedList<ILocationObserver> observers = null;
	
	private static Object instanceLock = new Object();
	/**
	 * Set from the option bits in supportOption; start and stop only touch the providers whose
	 * flag is true.
	 */
	private boolean enableNetLocation = true;
	private boolean enableGpsLocation = true;
	/**
	 * True between start and stop, so supportOption knows whether to re-init or destroy providers
	 * at once.
	 */
	private boolean started = false;
	/**
	 * Latest fix of each kind from the providers; getLocation nulls the kinds a request asks for,
	 * so those start empty for each new request.
	 */
	private SGLocation gpsLocation;
	private SGLocation netLocation;
	private GpsLocationManager gpsProvider;
	private NetLocationManager netProvider;
	private IDBService dbService;
	/**
	 * Point most recently handed to observers with a nonzero longitude; it is the fallback when a
	 * new point jumps too far and is dropped once it is a minute old.
	 */
	private SGLocation lastReport;
	/**
	 * Points waiting to be re-uploaded, bounded at 300 by the constructor; filled from the
	 * database and drained one per successful upload.
	 */
	private ArrayBlockingQueue<SGLocation> failedLocations;
	/**
	 * Extra request fields from the latest reportLocation call, reused when queued points are
	 * retried.
	 */
	private Map<String,String> extraParams;
	
	/**
	 * Uses the device's default time zone; for example 0 gives 1970-01-01 00:00:00 under UTC.
	 */
	static protected String formatTime(long timeMillis)
	{
	  return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
	}
	/**
	 * Returns null instead of throwing when the text is not a JSON object, which the success
	 * handler treats as a failed upload.
	 */
	private JSONObject parseJson(String json)
	{
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(json);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}
	/**
	 * Passing null to removeObserver means remove every observer.
	 */
	private void clearObservers()
	{
		removeObserver(null);
	}
	
	private void removeObserver(ILocationObserver notify)
	{
		synchronized (observers)
		{
			if (notify == null)
			{
				MLog.i("LocationServiceImpl", "removeAllNotifies");
				observers.clear();
			}
			else
			{
				MLog.i("LocationServiceImpl", "removeNotify " + notify);
				if (observers.contains(notify))
				{
					observers.remove(notify);
				}
			}
		}
		MLog.i("LocationServiceImpl", "removeNotify finish");
	}
	
	/**
	 * Decides whether current is an implausible jump from last, allowing 30 metres per elapsed
	 * second. A zero current latitude counts as a jump; a null point or a network-type last fix
	 * never does. Example: fixes 10 s apart give a limit of 10 × 30 = 300 m, so a 350 m move
	 * returns true.
	 */
	private boolean isTooFarAway(SGLocation last, SGLocation current)
	{
		MLog.i("LocationServiceImpl",
				"isCurrenLocationTooFarAway:lastLocation:" + last);
		MLog.i("LocationServiceImpl", "isCurrenLocationTooFarAway:currentLocat:"
				+ current);
		if (last == null || current == null)
		{
			return false;
		}
		if (current.getLatitude() == 0)
		{
			return true;
		}
		if (!SGLocation.LocationType.TYPE_NET.equals(last.getResultType()))
		{
			MLog.i("LocationServiceImpl",
					"last location is gps Location,current ,should see the distance between  two location");
			// Whole seconds, truncated: fixes less than one second apart give a limit of 0 m, so
			// any movement at all counts as too far.
			long cost = (current.getTimeL() - last.getTimeL()) / 1000;
			float[] results = new float[1];
			if (!SGLocation.LocationType.TYPE_NET.equals(current
					.getResultType()))
			{
				Location.distanceBetween(last.getLatitude(), last
						.getLongitude(), current.getLatitude(), current
						.getLongitude(), results);
			}
			else
			{
				// Converts a clone with the Baidu converter before measuring against the network
				// fix, so the stored lastReport is not altered.
				SGLocation location = last.clone();
				SGLocation.convertGPS2BaiduGPS(location);
				Location.distanceBetween(location.getLatitude(), location
						.getLongitude(), current.getLatitude(), current
						.getLongitude(), results);
			}
			// 150 / 5 is integer division, giving 30 metres per second.
			long biggest = cost * (150 / 5);
			MLog.i("LocationServiceImpl", "distance is:" + results[0]
					+ ",biggest:" + biggest);
			return (results[0] > biggest);
		}
		MLog
				.i("LocationServiceImpl",
						"last location is netLocation,always report current location");
		return false;
	}
	/**
	 * Sends at most one point per call; the next one goes out from
	 * LocationReportHandler.onSuccess, so a run of successful uploads drains the queue in turn. An
	 * empty queue is first refilled with up to 300 points from the database.
	 */
	private void uploadFailedLocations()
	{
		if (failedLocations.size() < 1)
		{
			List<SGLocation> locations = dbService.getLocations(300);
			if (locations != null && locations.size() > 0 )
				failedLocations.addAll(locations);
		}
		MLog.i("LocationServiceImpl", "uploadFailedLocation "
				+ failedLocations.size());
		if (failedLocations.size() > 0)
		{
		        try
		        {
			  // Reached only after the size check found an element, so take has one to return.
			  SGLocation local = failedLocations.take();
			  reportLocation(local, extraParams);
			} catch (InterruptedException e)
			{
			  e.printStackTrace();
			}
			
		}
		return;
	}
	
	/**
	 * Duplicates are ignored, so repeated getLocation calls with the same observer keep a single
	 * entry.
	 */
	private void addObserver(ILocationObserver notify)
	{
		MLog.i("LocationServiceImpl", "addNotify " + notify + " begin");
		synchronized (observers)
		{
			if (observers.indexOf(notify) < 0)
			{
				observers.add(notify);
				MLog.i("LocationServiceImpl", "registerLocationListener "
						+ notify);
			}
		}
		MLog.i("LocationServiceImpl", "addNotify " + notify + " finish");
		return;
	}
	
	/**
	 * True only for a non-null point whose timeL is less than 60 s before now: a 59 s old fix is
	 * recent, a 60 s old one is not.
	 */
	private boolean isRecentLocation(SGLocation local)
	{
		if (local != null)
		{
			long current = System.currentTimeMillis();
			long locatinTime = local.getTimeL();
			MLog.i("LocationServiceImpl", "isRecentLocation?"
					+ (current - locatinTime));
			return !((current - locatinTime) >= 60 * 1000);
		}
		MLog.i("LocationServiceImpl", "RecentLocation is null");
		return false;
	}
	
	/**
	 * Double-checked locking on instanceLock, so only the first call constructs the service.
	 */
	public static DefaultLocationServiceImpl getInstance()
	{
		if (instance == null)
		{
			synchronized (instanceLock)
			{
				if (instance == null)
				{
					instance = new DefaultLocationServiceImpl();
				}
			}
		}
		return instance;
	}
	
	private DefaultLocationServiceImpl()
	{
		MLog.i("LocationServiceImpl", "DefaultLocationServiceImpl");
		observers = new LinkedList<ILocationObserver>();
		gpsProvider = GpsLocationManager.getInstance();
		netProvider = NetLocationManager.getInstance();
		// Capacity 300 matches the batch size read from the database, and batches are only added
		// to an empty queue, so one batch always fits.
		failedLocations = new ArrayBlockingQueue<SGLocation>(300);
	}
	
	/**
	 * GPS fixes update gpsLocation and are reported at once, falling back to the cached network
	 * fix when the GPS fix has zero latitude. Network fixes update netLocation; with no cached GPS
	 * fix they are held while GPS is still locating, otherwise reported only to observers that
	 * accept network results. Every notified observer is removed, so each request gets one answer.
	 */
	@Override
	public void onLocation(SGLocation newLocation)
	{
		// With no one waiting the fix is dropped and not cached in gpsLocation or netLocation.
		if (observers.size() < 1)
		{
			MLog.i("LocationServiceImpl", "no observer wait location ");
			return;
		}
		SGLocation resutl;
		SGLocation.LocationType type = newLocation.getResultType();
		List<ILocationObserver> needRemoved = new ArrayList<ILocationObserver>();
		if (!SGLocation.LocationType.TYPE_NET.equals(type))
		{
			this.gpsLocation = newLocation;
			// A zero latitude marks an unusable GPS fix.
			if (this.gpsLocation == null || this.gpsLocation.getLatitude() == 0)
			{
				MLog.i("LocationServiceImpl","current is gps location but invalided");
				if (this.netLocation == null)
				{
					return;
				}
				else
				{
					resutl = this.netLocation;
					// A lastReport a minute old or more is dropped, so the distance check only
					// compares against a recent report.
					if (!isRecentLocation(this.lastReport))
					{
						this.lastReport = null;
					}
					else if (isTooFarAway(this.lastReport, resutl))
					{
						resutl = this.lastReport;
					}
					
					MLog.i("LocationServiceImpl", "report Location : " + resutl);
					synchronized (observers)
					{
						for (int i = 0; i < observers.size(); i++)
						{
							ILocationObserver notify = observers.get(i);
							MLog.i("LocationServiceImpl","observer2:"+notify+"LocationType==="+resutl.getResultType()+"wait GPS==="+notify.isNeedWaitGPS()+"net==="+notify.isNeedNetLocation());
							if (notify != null)
							{
								needRemoved.add(notify);
								// Observers that accept network results get a network-type point;
								// any observer gets a GPS-type point, which here can only be the
								// lastReport fallback; the rest get null. All of them are removed
								// below.
								if (notify.isNeedNetLocation()
										&& (SGLocation.LocationType.TYPE_NET.equals(resutl.getResultType())))
								{
									
									MLog.i("LocationServiceImpl", "notify 4 ");
									notify.NotifyLocation(resutl);
									
								}
								else 
								if ( SGLocation.LocationType.TYPE_GPS.equals(resutl.getResultType()))
								{
									MLog.i("LocationServiceImpl", "notify 4 ");
									notify.NotifyLocation(resutl);
									
								}
								else
								{
									MLog.i("LocationServiceImpl", "notify null 4 ");
									notify.NotifyLocation(null);
								}
							}
						}
						observers.removeAll(needRemoved);
					}
					// A zero longitude skips updating lastReport, so such a point never becomes
					// the fallback.
					if (resutl.getLongitude() == 0)
					{
						return;
					}
				}
			}
			else
			{
				MLog.i("LocationServiceImpl","current is valid gps location");
				resutl = this.gpsLocation;
				if (!isRecentLocation(this.lastReport))
				{
					this.lastReport = null;
				}
				else if (isTooFarAway(this.lastReport, resutl))
				{
					
					MLog.i("LocationServiceImpl","current is gps location is too far away,use last location");
					resutl = this.lastReport;
				}
				MLog.i("LocationServiceImpl", "report location:" + resutl);
				
				// A GPS-type result goes to every observer; a network-type one, possible only as
				// the lastReport fallback, goes to observers that accept network results; anything
				// else gets null.
				synchronized (observers)
				{
					for (int i = 0; i < observers.size(); i++)
					{
						ILocationObserver notify = observers.get(i);
						MLog.i("LocationServiceImpl","observer1:"+notify+"LocationType==="+resutl.getResultType()+"wait GPS==="+notify.isNeedWaitGPS()+"net==="+notify.isNeedNetLocation());
						
						if (notify != null)
						{
							needRemoved.add(notify);
							if (notify.isNeedNetLocation()
									&& (SGLocation.LocationType.TYPE_NET.equals(resutl.getResultType())))
							{
								
								MLog.i("LocationServiceImpl", "notify 3 ");
								notify.NotifyLocation(resutl);
								
							}
							else if ( SGLocation.LocationType.TYPE_GPS.equals(resutl.getResultType()))
							{
								
								MLog.i("LocationServiceImpl", "notify 3 ");
								notify.NotifyLocation(resutl);
								
							}
							else
							{
								MLog.i("LocationServiceImpl", "notify null 3");
								notify.NotifyLocation(null);
							}
						}
						
					}
					observers.removeAll(needRemoved);
				}
				if (resutl.getLongitude() == 0)
				{
					return;
				}
			}
			// Only reached when the reported point has a nonzero longitude.
			this.lastReport = resutl;
		}
		else
		{
			this.netLocation = newLocation;
			// No GPS fix has arrived since the last request cleared it.
			if (this.gpsLocation == null)
			{
				boolean isWait = gpsProvider.isLocating();
				MLog.i("LocationServiceImpl","current is net location,but gps location is not ready ,is waiting? "+isWait);
				// The network fix waits in netLocation so the coming GPS callback can fall back to
				// it.
				if (isWait)
				{
					MLog.i("LocationServiceImpl", "need wait gps ,hold net location");
					return;
				}
				
				resutl = this.netLocation;
				if (!isRecentLocation(this.lastReport))
				{
					this.lastReport = null;
				}
				else
				if (isTooFarAway(this.lastReport, resutl))
				{
					MLog.i("LocationServiceImpl","last report is recent location,and new location is too far away use last location");
					resutl = this.lastReport;
				}
				
				MLog.i("LocationServiceImpl","report Location  "+resutl+" as net, because current is waiting gps");
				synchronized (observers)
				{
					for (int i = 0; i < observers.size(); i++)
					{
						ILocationObserver notify = observers.get(i);
						MLog.i("LocationServiceImpl", "observer " + notify);
						// Observers that do not accept network results are neither notified nor
						// removed, so they stay registered for a later GPS fix.
						if (notify != null && notify.isNeedNetLocation() )
						{
							needRemoved.add(notify);
							
							MLog.i("LocationServiceImpl", "notify  2");
							notify.NotifyLocation(resutl);
						}
								
					}
					observers.removeAll(needRemoved);
				}
				
				if (resutl.getLongitude() == 0)
				{
					return;
				}
			}
			else
			{
				MLog.i("LocationServiceImpl","current is net location,and gps location had already came");
				// Prefers the cached GPS fix over the new network fix.
				resutl = this.gpsLocation;
			        // A cached GPS fix with zero latitude, or one older than a minute, is treated as
			        // invalid, so the fresh network fix is used instead.
			        if (this.gpsLocation.getLatitude() == 0 || !isRecentLocation(this.gpsLocation))
			        {
			          MLog.i("LocationServiceImpl","gps location was invalided use net location");
			          resutl = this.netLocation;
			        }
				if (!isRecentLocation(this.lastReport))
				{
					this.lastReport = null;
				}
				else
				if (isTooFarAway(this.lastReport, resutl))
				{
					MLog.i("LocationServiceImpl","last report is recent location,and new location is too far away use last location");
					resutl = this.lastReport;
				}
				MLog.i("LocationServiceImpl", "report location: " + resutl);
	
				synchronized (observers)
				{
					for (int i = 0; i < observers.size(); i++)
					{
						ILocationObserver notify = observers.get(i);
						MLog.i("LocationServiceImpl", "observer " + notify);
						if (notify != null)
						{
							needRemoved.add(notify);
							if (notify.isNeedNetLocation()
									&& (SGLocation.LocationType.TYPE_NET.equals(resutl.getResultType())))
							{
								
								MLog.i("LocationServiceImpl", "notify 1");
								notify.NotifyLocation(resutl);
							
							}
							else 
							if ( SGLocation.LocationType.TYPE_GPS.equals(resutl.getResultType()))
							{
								
								MLog.i("LocationServiceImpl", "notify 1");
								notify.NotifyLocation(resutl);
							
							}
							
							else
							{
								MLog.i("LocationServiceImpl", "notify null 1");
								notify.NotifyLocation(null);
							}
	
						}
					}
					observers.removeAll(needRemoved);
				}
				if (resutl.getLongitude() == 0)
				{
					return;
				}
			}
			this.lastReport = resutl;
		}
		
		return;
	}
	
	/**
	 * Removes a pending request so it gets no later callback; an unknown observer is ignored.
	 */
	public void cancelGetlLocation(ILocationObserver notify)
	{
		synchronized (this.observers)
		{
			if (observers.contains(notify))
			{
				observers.remove(notify);
			}
			MLog.i("LocationServiceImpl",
					"cancelGetlLocation  mNotifyList.size() = "
							+ observers.size());
		}
	}
	
	/**
	 * An observer that asks for neither GPS nor network is not registered and gets no callback.
	 * The cached fix of each requested kind is cleared first, and the observer is added before the
	 * providers are asked, since onLocation drops fixes when no one is waiting.
	 */
	public void getLocation(ILocationObserver notify)
	{
		boolean needGps = notify.isNeedWaitGPS();
		boolean needNet = notify.isNeedNetLocation();
		MLog.d("LocationServiceImpl", "getLocation needGps=" + needGps
				+ ",needNet=" + needNet);
		if (needGps || needNet)
		{
			if (needGps)
			{
				gpsLocation = null;
			}
			if (needNet)
			{
				netLocation = null;
			}
			addObserver(notify);
			if (needGps)
			{
				gpsProvider.getLocation();
			}
			if (needNet)
			{
				netProvider.requestLocation();
			}
		}
		return;
	}
	
	public boolean isGPSOpen()
	{
		boolean gpsOnen = gpsProvider.isGpsEnabled();
		MLog.i("LocationServiceImpl", "gpsOnen ?" + gpsOnen);
		return gpsOnen;
	}
	
	/**
	 * Stores extraParams for retries, builds form fields from the point (an empty address when
	 * none, createTime from timeL in milliseconds, type as "net" or "gps") and posts them
	 * asynchronously; LocationReportHandler handles the outcome.
	 */
	public void reportLocation(SGLocation location,
			Map<String, String> extraParams)
	{
		this.extraParams = extraParams;
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams(extraParams);
		params.put("longitude", String.valueOf(location.getLongitude()));
		params.put("latitude", String.valueOf(location.getLatitude()));
		String addr = "";
		
		if (!TextUtils.isEmpty(location.getAddress()))
		{
			addr = location.getAddress();
		}
		params.put("address", addr);
		params.put("createTime", String.valueOf(location.getTimeL()));
		params.put("type", location.getResultType().value);
		LocationReportHandler handler = new LocationReportHandler(location);
		httpClient.post(HttpURLs
				.getAPIAddress("&mod=MobileUserLocation&act=reportLocation"),
				params, handler);
		return;
	}
	
	/**
	 * Resets the GPS provider and marks the network request finished; registered observers are
	 * kept.
	 */
	public void resetState()
	{
		MLog.d("LocationServiceImpl", "resetState");
		gpsProvider.reset();
		netProvider.markLocationFinished();
		return;
	}
	
	public void setCoorType(String coordType)
	{
		MLog.d("LocationServiceImpl", "setCoorType " + coordType);
		netProvider.setCoordType(coordType);
	}
	
	
	public void setGpsAlwayEnable(Class<?> component,boolean isAlwayEnable)
	{
		gpsProvider.setGpsAlwaysEnable(component, isAlwayEnable);
	}
	  

	/**
	 * Providers are wired to this service only for the enabled kinds, then the retry queue is
	 * emptied and reloaded with up to 300 stored points.
	 */
	public void start(Context context)
	{
		MLog.i("LocationServiceImpl", "start enableNetLocation "
				+ enableNetLocation + ",enableGPSLocation:"
				+ enableGpsLocation);
		dbService = DefaultDBServiceImpl.getInstance(context);
		dbService.clearLocations();
		if (enableGpsLocation)
		{
			gpsProvider.setCallback(this);
			gpsProvider.init(context);
		}
		if (enableNetLocation)
		{
			netProvider.setCallback(this);
			netProvider.init(context);	
		}
		failedLocations.clear();
		List<SGLocation> locations = dbService.getLocations(300);
		if (locations != null && locations.size() > 0 )
			failedLocations.addAll(locations);
		started = true;
	}
	
	/**
	 * Destroys the enabled providers and drops all pending observers without notifying them.
	 */
	public void stop()
	{
		MLog.i("LocationServiceImpl", "stop");
		if (enableGpsLocation)
		{
			gpsProvider.destroy();
		}
		if (enableNetLocation)
		{
			netProvider.destroy();
		}
		clearObservers();
		started = false;
		return;
	}
	
	
	/**
	 * Flags are bit masks from ILocationService: NET_LOCATION is 1 and GPS_LOCATION is 16, so 17
	 * enables both and 16 only GPS. While started, each provider is destroyed or re-initialised
	 * right away to match.
	 */
	public void supportOption(Context context, int type)
	{
		
		enableNetLocation = (type & ILocationService.NET_LOCATION) != 0;
		enableGpsLocation = (type & ILocationService.GPS_LOCATION) != 0;
		MLog.i("LocationServiceImpl", "supportOption enableNetLocation "
				+ enableNetLocation + ",enableGPSLocation:"
				+ enableGpsLocation);
		if (started)
		{
			if (!enableNetLocation)
			{
				netProvider.destroy();
			}
			else
			{
				netProvider.init(context);
			        netProvider.setCallback(this);
			}
			
			if (!enableGpsLocation)
			{
				gpsProvider.destroy();
			}
			else
			{
				gpsProvider.init(context);
			        gpsProvider.setCallback(this);
			}
		}
		return;
	}
	  
	/**
	 * Keeps the posted point so the response can store it: a failure inserts it into the database
	 * for retry, and a success saves it as sent when the JSON body has status 1, otherwise inserts
	 * it.
	 */
	class LocationReportHandler extends AsyncHttpResponseHandler
	{
		  private final SGLocation location;

		  public LocationReportHandler(SGLocation location)
		  {
		    this.location = location;
		  }

		  public void onFailure(Throwable error, String content)
		  {
		    super.onFailure(error, content);
		    MLog.i("LocationServiceImpl", "onFailure:" + location + "," + content);
		    if (location != null) {
		      DefaultLocationServiceImpl.this.dbService.insertLocation(location);
		      return;
		    }
		  }

		  public void onSuccess(int status, String content)
		  {
		    super.onSuccess(status, content);
		    MLog.i("LocationServiceImpl", "onSuccess:" + location + "," + content);
		    if (location != null)
		    {
		      JSONObject jsonObject = DefaultLocationServiceImpl.this.parseJson(content);
		      try
		      {
		        // A missing body, non-JSON text or a status other than 1 counts as a failed report
		        // even though the HTTP request succeeded.
		        if ((jsonObject == null) || (1 != jsonObject.optInt("status", 0)))
		        {
		          DefaultLocationServiceImpl.this.dbService.insertLocation(location);
		        }
		        else DefaultLocationServiceImpl.this.dbService.saveLocation(location, true);

		      }
		      catch (Exception e)
		      {
		        e.printStackTrace();
		      }
		      // Chains the next upload after every HTTP success, whatever the status; the failure
		      // path does not chain, so queued points wait until another report succeeds.
		      DefaultLocationServiceImpl.this.uploadFailedLocations();
		      return;
		    }
		  }
	 }

}
