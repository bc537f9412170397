// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location): hands on to android.location.LocationManager.
// start() and requestLocation() deliver the newest last-known fix of the used providers (GPS only with setOpenGps(true),
// network always) and ask the system for a fresh one; with a scan span of 1000 ms or more it keeps receiving updates
// until stop(). Fixes are given in BD-09 when the coordinate type is "bd09ll", else as the system reports them.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;

    private final LocationListener systemListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            deliver(location);
            if (option == null || option.scanSpan < 1000) {
                manager.removeUpdates(this);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
        if (manager != null) {
            manager.removeUpdates(systemListener);
        }
    }

    public int requestLocation() {
        if (!started || manager == null) {
            return 1;
        }
        Location newest = null;
        for (String provider : providers()) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                manager.requestLocationUpdates(provider, option != null ? Math.max(option.scanSpan, 0) : 0, 0,
                        systemListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // no permission or no such provider: this provider gives nothing
            }
        }
        if (newest != null) {
            final Location fix = newest;
            handler.post(new Runnable() {
                public void run() {
                    deliver(fix);
                }
            });
        }
        return 0;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        List<String> known = manager.getAllProviders();
        if (option != null && option.openGps && known.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (known.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        double lat = location.getLatitude(), lon = location.getLongitude();
        // Any other coordinate type, including the SDK's default gcj02, leaves the system's WGS-84
        // values as they are, unlike the Baidu SDK, which reports in the requested system.
        if (option != null && "bd09ll".equals(option.coorType)) {
            LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lat, lon)).convert();
            lat = bd.latitude;
            lon = bd.longitude;
        }
        // Any provider other than GPS counts as a network fix, and no failure type is ever
        // produced because without a fix nothing is delivered, unlike the SDK, which also reports
        // failed attempts to its listeners.
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        BDLocation fix = new BDLocation(type, lat, lon, location.getAccuracy(), time);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
