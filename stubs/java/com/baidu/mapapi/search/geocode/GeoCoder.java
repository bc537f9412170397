// Stand-in for the Baidu map SDK's GeoCoder (com.baidu.mapapi.search.geocode): reverse lookups go to the platform's
// android.location.Geocoder (context from SDKInitializer) on a worker thread; the reply comes on the main thread and
// keeps the asked point: the first platform address is the point's address, the others its places (none found: empty address, no places).
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        if (point == null) {
            return false;
        }
        new Thread(new Runnable() {
            public void run() {
                String address = "";
                List<PoiInfo> pois = new ArrayList<PoiInfo>();
                Context context = SDKInitializer.getContext();
                if (context != null && Geocoder.isPresent()) {
                    try {
                        // The platform geocoder answers instead of the SDK's own search service,
                        // so the places found depend on the device's provider and may be none.
                        List<Address> found = new Geocoder(context).getFromLocation(point.latitude, point.longitude, 10);
                        for (Address a : found != null ? found : new ArrayList<Address>()) {
                            PoiInfo poi = new PoiInfo();
                            poi.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
                            poi.name = a.getFeatureName() != null ? a.getFeatureName() : poi.address;
                            poi.location = a.hasLatitude() ? new LatLng(a.getLatitude(), a.getLongitude()) : point;
                            pois.add(poi);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!pois.isEmpty()) {
                    address = pois.remove(0).address;
                }
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, point, pois);
                // Always NO_ERROR here, even when the platform lookup threw or found nothing; the
                // SDK sets an error code when a search fails.
                result.error = SearchResult.ERRORNO.NO_ERROR;
                handler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }).start();
        return true;
    }
}
