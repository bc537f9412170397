/*
 * Shows a destination, given as latitude, longitude and address intent extras, on a Baidu map and
 * hands navigation to an installed map app. onCreate reads the extras, then runs initViews,
 * initMap and bindListeners in that order, since each later step uses views or values the earlier
 * ones set. Tapping the navigate row tries the Baidu Map app first, then the com.autonavi.minimap
 * app, and otherwise shows a toast; launching either app finishes this activity. The MapView's
 * pause, resume and destroy follow the activity's own.
 */
package com.android.shuguotalk.locationshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class DaoHangActivity extends Activity {
	private TextView addressView;
	private RelativeLayout navigateLayout;
	private MapView mapView;
	private String latitude;
	private String address;
	private String longitude;
	private LocationClient locationClient;
	private LocationClientOption locationOption;
	private BaiduMap baiduMap;

	private void bindListeners() {
		navigateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				navigateToMap();
			}
		});
	}

	/**
	 * Collects every installed package name and checks for an exact match; a null list from the
	 * package manager yields false.
	 */
	private boolean isAppInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
		final List<String> packageNames = new ArrayList<String>();
		if (packageInfoList != null) {
			for (int i = 0; i < packageInfoList.size(); i++) {
				String packName = packageInfoList.get(i).packageName;
				packageNames.add(packName);
			}
		}
		return packageNames.contains(packagename);
	}

	private void navigateToMap() {
		if (!isAppInstalled(this, "com.baidu.BaiduMap")) {
			if (!isAppInstalled(this, "com.autonavi.minimap")) {
				Toast.makeText(this, R.string.str_baidu_map_install,
						Toast.LENGTH_LONG).show();
			} else {
				// The destination coordinates and name are appended exactly as they arrived in the
				// intent extras.
				StringBuffer stringBuffer = new StringBuffer("amapuri://route/plan?sourceApplication=maxuslife");
				stringBuffer.append("&sname=").append("我的位置");
				stringBuffer.append("&dlat=").append(latitude);
				stringBuffer.append("&dlon=").append(longitude);
				stringBuffer.append("&dname=").append(address);
				stringBuffer.append("&dev=0").append("&t=1");

				Intent i = new Intent("android.intent.action.VIEW",
						Uri.parse(stringBuffer.toString()));
				i.addCategory("android.intent.category.DEFAULT");
				i.setPackage("com.autonavi.minimap");
				startActivity(i);
				// Finishing after the hand-off means going back from the map app skips this
				// screen.
				finish();
			}
		} else {
			try {
				MLog.i("DaoHangActivity", "goToMap: " + address);
				// Only the address is sent as the Baidu destination; the coordinates are not used.
				// If the URI cannot be parsed, the stack trace is printed and the activity stays
				// open.
				Intent intent = Intent
						.getIntent("intent://map/direction?origin=我的位置&destination="
								+ address
								+ "&mode=driving&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
				startActivity(intent);
				finish();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}

	private void initMap() {
		baiduMap = mapView.getMap();
		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 地图颜色样式
		baiduMap.setMyLocationEnabled(true);// 开启定位
		baiduMap.setOnMapTouchListener(null);
		mapView.showZoomControls(false);

		// 定位初始化
		locationClient = new LocationClient(this);
		// 设置定位参数
		locationOption = new LocationClientOption();
		locationOption.setOpenGps(true); // 打开gps
		locationOption.setCoorType("bd09ll"); // 设置坐标类型
		// Location updates are requested every 1000 ms, in bd09ll coordinates, with GPS on.
		locationOption.setScanSpan(1000);
		locationClient.setLocOption(locationOption);
		// 启动地图定位
		locationClient.start();

		// Both extras must be numeric strings: a missing one throws NullPointerException and bad
		// text throws NumberFormatException, aborting onCreate. The point then serves as both the
		// my-location marker, with direction 1, and the camera target at zoom 18.
		LatLng point = new LatLng(Double.parseDouble(latitude),
				Double.parseDouble(longitude));

		//构造定位数据
		MyLocationData locData = new MyLocationData.Builder()
		.direction(1)
		.latitude(point.latitude)
		.longitude(point.longitude)
		.build();
		//设置定位数据
		baiduMap.setMyLocationData(locData);

		//更新地图状态到传入的中心点
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(point).zoom(18.0f);
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
	}

	private void initViews() {
		addressView = (TextView) findViewById(R.id.daohang_address);
		addressView.setText(address);
		navigateLayout = (RelativeLayout) findViewById(R.id.daohang_rl);

		mapView = (MapView) findViewById(R.id.daohang_map);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires this call before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// Extras are read before the views are set up because initViews shows the address and
		// initMap parses the coordinates.
		latitude = intent.getStringExtra("latitude");
		longitude = intent.getStringExtra("longitude");
		address = intent.getStringExtra("address");
		setContentView(R.layout.activity_dao_hang);

		initViews();
		initMap();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the periodic location requests started in initMap before the map view is
		// destroyed.
		locationClient.stop();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		baiduMap = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The MapView is paused and resumed along with the activity.
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
}
