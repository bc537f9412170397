/*
 * Lets the user choose a place on a Baidu map and returns it to the calling activity as a snapshot
 * file path, a latitude and longitude as strings, and an address. The location client's first fix
 * centers the map and sets currentLatLng. After that, each reverse geocode refills poiList,
 * whether it is for the map center after a gesture, a point sent back from another activity, or
 * the current location. The refilled list holds one entry for the geocoded address, followed by
 * nearby POIs. The values to send live in address, latitude and longitude. Geocode results and
 * list taps write them, and the send button reads them.
 */
package com.android.shuguotalk.locationshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk.storage.StoragePaths;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareLocationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BaiduMap.OnMapStatusChangeListener, OnGetGeoCoderResultListener {

    protected MapView mapView;
    private FrameLayout backLayout;
    private FrameLayout searchLayout;
    private TextView sendView;
    private ProgressBar progressBar;
    private ImageView backOriginView;
    private ListView listView;
    private PoiAdapter poiAdapter;
    private GeoCoder geoCoder;
    private Context context;
    /**
     * Screen point of the map's center target, read again on every touch release.
     */
    private Point centerPoint = null;
    /**
     * Starts as the map's default target and is replaced by the first location fix; the
     * back-to-origin button pans here.
     */
    private LatLng currentLatLng;
    private boolean isFirstLocation = true;
    /**
     * The address, latitude and longitude here form the selection that is sent; a latitude or
     * longitude of exactly 0 counts as nothing chosen yet.
     */
    private String address;
    private double latitude;
    private double longitude;
    private BaiduMap baiduMap;
    private boolean autoCenter = true;
    private MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.NORMAL;
    private BitmapDescriptor locationIcon = null;
    private int locationFillColor = 0xAAFFFF88;
    private int locationStrokeColor = 0xAA00FF00;
    private LocationClient locationClient;
    private List<PoiInfo> poiList;
    private LatLng selectedLatLng;
    /**
     * Stays null if the snapshot file could not be opened or written.
     */
    private String snapshotPath;
    private MyLocationConfiguration myLocationConfig;

    private void initViews() {
        context = this;
        listView = (ListView) findViewById(R.id.lv_location_position);
        progressBar = (ProgressBar) findViewById(R.id.pb_location_load_bar);
        backOriginView = (ImageView) findViewById(R.id.img_location_back_origin);
        backLayout = (FrameLayout) findViewById(R.id.fl_back);
        searchLayout = (FrameLayout) findViewById(R.id.fl_search);
        sendView = (TextView) findViewById(R.id.tv_send);
        mapView = (MapView) findViewById(R.id.bmapView);
        initMap();
    }


    /**
     * Wires the map listeners, starts the location client and creates the geocoder. The adapter
     * shares poiList by reference, so the geocode callback can refill the list in place and then
     * call notifyDataSetChanged.
     */
    private void initMap() {
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mapView.showZoomControls(false);
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setOnMapTouchListener(mapTouchListener);
        baiduMap.setOnMapStatusChangeListener(this);
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(new LocationReceiver());
        centerPoint = baiduMap.getMapStatus().targetScreen;
        currentLatLng = baiduMap.getMapStatus().target;
        mapView.setPadding(10, 0, 0, 10);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(15f);
        baiduMap.setMapStatus(mapStatusUpdate);
        poiList = new ArrayList<>();
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setPriority(LocationClientOption.GpsFirst);
        option.setCoorType("bd09ll");
        // 5 * 1000 = 5000 ms between fixes; the receiver acts only on the first one.
        option.setScanSpan(5 * 1000);
        locationClient.setLocOption(option);
        locationClient.start();
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        poiAdapter = new PoiAdapter(this, poiList);
        listView.setAdapter(poiAdapter);
        listView.setOnItemClickListener(this);
        backOriginView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        sendView.setOnClickListener(this);
    }

    /**
     * Re-geocodes as well as panning, so the list and the selection describe the current location
     * again.
     */
    private void moveToCurrentLocation() {
        backOriginView.setImageResource(R.drawable.back_origin_select);
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(currentLatLng);
        baiduMap.animateMapStatus(update);
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(currentLatLng));
    }

    /**
     * When the finger lifts, the point under the screen center is geocoded and the origin button
     * goes back to its normal icon.
     */
    BaiduMap.OnMapTouchListener mapTouchListener = new BaiduMap.OnMapTouchListener() {
        @Override
        public void onTouch(MotionEvent motionEvent) {
            autoCenter = true;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                reverseGeocodeCenter();
                backOriginView.setImageResource(R.drawable.back_origin_normal);
            }
        }
    };

    /**
     * Converts the map's target screen point to a LatLng through the projection and requests its
     * reverse geocode. The progress bar stays visible until a successful geocode result hides it.
     */
    public void reverseGeocodeCenter() {
        centerPoint = baiduMap.getMapStatus().targetScreen;
        if (centerPoint != null) {
            MLog.i("ShareLocationActivity", "onTouch: =============" + baiduMap + "mCenterPoint=============" + centerPoint);
            LatLng point = null;
            if (baiduMap != null) {
                point = baiduMap.getProjection().fromScreenLocation(centerPoint);
            }
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(point));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void location(View v) {
        moveToCurrentLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        backOriginView.setImageResource(R.drawable.back_origin_normal);

        // Only request code 291 with RESULT_OK is handled. The "LatLng" extra is panned to and
        // geocoded, and row 0 is marked because the geocode result puts that point's own address
        // first.
        if (requestCode == 291 && resultCode == RESULT_OK) {
            poiAdapter.setSelectedIndex(0);
            selectedLatLng = data.getParcelableExtra("LatLng");
            MLog.i("ShareLocationActivity", "onActivityResult: " + selectedLatLng);
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(selectedLatLng);
            baiduMap.animateMapStatus(update);
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(selectedLatLng));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_location_back_origin) {
            if (currentLatLng != null) {
                moveToCurrentLocation();
            }
        } else if (v.getId() == R.id.fl_back) {
            finish();
        } else if (v.getId() == R.id.tv_send) {
            // When either coordinate is exactly 0, the activity returns RESULT_OK with an empty
            // intent and a failure toast, and no snapshot is taken.
            if (latitude == 0 || longitude == 0) {
                setResult(RESULT_OK, new Intent());
                Toast.makeText(getApplicationContext(), R.string.send_location_fail, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The snapshot arrives through a callback, which writes it as a PNG to
            // dcimDir/location.png and overwrites any earlier file of that name.
            baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    // mkdirs returns false when the directory already exists, so the result is
                    // only logged.
                    boolean mkdirs = StoragePaths.dcimDir.mkdirs();
                    MLog.i("ShareLocationActivity", "onSnapshotReady: mkdirs =======" + mkdirs);
                    File file = new File(StoragePaths.dcimDir + "/location.png");
                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(file);
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            out.flush();
                            out.close();
                        }
                        snapshotPath = file.toString();
                        MLog.i("ShareLocationActivity", "onSnapshotReady: =======" + snapshotPath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Return the result once the snapshot has been written
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The coordinates go out as strings built by concatenation, so 39.9
                            // becomes "39.9". Even when the path or address is null, the result is
                            // RESULT_OK, but the user also sees a failure toast.
                            Intent intent = new Intent();
                            intent.putExtra("mappath", snapshotPath);
                            intent.putExtra("la", "" + latitude);
                            intent.putExtra("lo", "" + longitude);
                            intent.putExtra("addr", address);
                            if (snapshotPath == null || address == null) {
                                Toast.makeText(getApplicationContext(), R.string.send_location_fail, Toast.LENGTH_SHORT).show();
                            }
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            });
            // Runs right after the snapshot is requested, before the callback has written
            // anything.
            MLog.i("ShareLocationActivity", "onClick: ===============" + address + "mLa===" + latitude + "mLo===" + longitude);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        initViews();

    }

    @Override
    protected void onDestroy() {
        // After mapView is set to null, LocationReceiver drops any fix that still arrives.
        super.onDestroy();
        locationClient.stop();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
    }

    /**
     * Forward geocode results are not used; the listener only has to be registered for both kinds.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        if (geoCodeResult == null || geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            return;
        }
    }

    /**
     * Builds a first entry whose name and address are both the geocoded address, so row 0 stands
     * for the point itself. Nearby POIs follow it. For example, a non-empty address plus 3 POIs
     * gives 4 rows, while an empty address gives only the 3 POIs. The selection fields are updated
     * too, so send works before any row is tapped.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            return;
        }
        PoiInfo poiInfo = new PoiInfo();
        poiInfo.address = result.getAddress();
        poiInfo.location = result.getLocation();
        poiInfo.name = result.getAddress();

        address = result.getAddress();
        latitude = result.getLocation().latitude;
        longitude = result.getLocation().longitude;

        MLog.i("ShareLocationActivity", "onGetReverseGeoCodeResult: ===========" + latitude + "lon=" + longitude);
        poiList.clear();
        if (!TextUtils.isEmpty(address)) {
            poiList.add(poiInfo);
        }
        if (result.getPoiList() != null && result.getPoiList().size() > 0) {
            poiList.addAll(result.getPoiList());
        }
        poiAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        MLog.i("ShareLocationActivity", "onGetReverseGeoCodeResult: ");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row's POI name, not its address, becomes the address that is sent, and the
        // coordinates come from the POI's location.
        autoCenter = false;
        poiAdapter.setSelectedIndex(i);
        poiAdapter.notifyDataSetChanged();
        // Clears the map's overlays before the map pans to the chosen POI.
        baiduMap.clear();
        PoiInfo currentPoiInfo = (PoiInfo) poiAdapter.getItem(i);
        LatLng latLng = currentPoiInfo.location;
        address = currentPoiInfo.name;
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        // The finish handler geocodes only when the reason recorded at change start is 1, so this
        // pan must not refill the list unless that reason is set.
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(latLng);
        baiduMap.animateMapStatus(msu);
        backOriginView.setImageResource(R.drawable.back_origin_normal);
    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    /**
     * Holds -1 until the first change start; the two-argument onMapStatusChangeStart records the
     * reason it is given.
     */
    private int mapStatusReason = -1;

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Reason 1: the change was started by a user gesture
        if (mapStatusReason == 1) {
            // Geocodes the map's final target rather than a screen point.
            LatLng latLng = mapStatus.target;
            ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
            reverseGeoCodeOption.location(latLng);
            geoCoder.reverseGeoCode(reverseGeoCodeOption);
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
        mapStatusReason = i;
    }

    /**
     * Ignores null fixes and any that arrive after onDestroy. On the first fix it records
     * currentLatLng and shows the location with accuracy 0 in NORMAL mode with no custom icon. It
     * then pans to that point and geocodes it. Later fixes are only logged.
     */
    public class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null || mapView == null) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder().accuracy(0)
                    .latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude()).build();
            Double latitude = bdLocation.getLatitude();
            Double longitude = bdLocation.getLongitude();
            LatLng la = new LatLng(latitude, longitude);
            MLog.i("ShareLocationActivity", "onReceiveLocation: isFirstLoc=" + isFirstLocation);
            if (isFirstLocation) {
                currentLatLng = new LatLng(latitude, longitude);
                isFirstLocation = false;
                baiduMap.setMyLocationData(locData);
                myLocationConfig = new MyLocationConfiguration(locationMode, false, locationIcon);
                baiduMap.setMyLocationConfiguration(myLocationConfig);
                MapStatusUpdate nu = MapStatusUpdateFactory.newLatLng(la);
                baiduMap.animateMapStatus(nu);
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(la));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The MapView follows the activity's lifecycle because onPause and onResume are forwarded
        // to it.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        MLog.i("ShareLocationActivity", "onResume: ===" + currentLatLng);
    }
}
