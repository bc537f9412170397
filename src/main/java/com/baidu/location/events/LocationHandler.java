/*
 * Routes location messages to a LocationEngine while the location service is serving, and reacts
 * to Wi-Fi broadcasts through a nested receiver. Message codes 1, 3 and 4 carry a Location in
 * msg.obj: code 1 goes to onLocation, and codes 3 and 4 go to reportLocation with a tag. On scan
 * results the receiver records the scan time and posts work that flushes the scheduler and may
 * upload the last location together with scan info.
 */
package com.baidu.location.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.LocationService;
import com.baidu.location.core.LocationParams;
import com.baidu.location.core.LocationScheduler;
import com.baidu.location.core.LocationUploader;

public class LocationHandler extends Handler {
    final LocationEngine engine;

    LocationHandler(LocationEngine engine) {
        this.engine = engine;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while the service is not serving are dropped, not queued.
        if (!LocationService.isServing) {
            return;
        }
        // Every handled case casts msg.obj to Location, so senders of codes 1, 3 and 4 must put a
        // Location there; any other code is ignored.
        switch (msg.what) {
            case 1:
                engine.onLocation((Location) msg.obj);
                return;
            case 3:
                // Codes 3 and 4 differ only in the query fragment passed to reportLocation.
                engine.reportLocation("&og=1", (Location) msg.obj);
                return;
            case 4:
                engine.reportLocation("&og=2",(Location)msg.obj);
                return;
            default:
                return;
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Milliseconds of the last accepted CONNECTED event, used to debounce repeated connect
         * broadcasts.
         */
        private long lastConnectTime = 0;
        private boolean initialized = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                String intentAction = intent.getAction();
                if (intentAction.equals("android.net.wifi.SCAN_RESULTS")) {
                    // Stored in seconds, unlike lastConnectTime, which holds milliseconds.
                    lastScanTime = System.currentTimeMillis() / 1000;
                    LocationHandler.getHandler(LocationHandler.this).post(new Runnable() {
                        @Override
                        public void run() {
                            // Order inside the posted task is checkScan, then the scheduler flush,
                            // then the conditional upload.
                            LocationHandler.checkScan(LocationHandler.this);
                            LocationScheduler.getInstance().flush();
                            // Upload the scan only while the last location is at most 5 s old
                            if (!(System.currentTimeMillis() - LocationParams.getLastUpdateTime() > 5000)) {

                                LocationUploader.upload(LocationParams.getLastLocation(),
                                        LocationHandler.this.getScanInfo(),
                                        LocationParams.getLastLocationDetail(),
                                        LocationParams.getLastLocationExtras());
                            }
                        }
                    });
                } else if (intentAction.equals("android.net.wifi.STATE_CHANGE")) {
                    NetworkInfo.State state = ((NetworkInfo) intent.getParcelableExtra("networkInfo")).getState();
                    // A CONNECTED event within 5000 ms of the last accepted one is ignored: a
                    // connect at t=0 is accepted, one at t=3000 is skipped, and one at t=5000 is
                    // accepted.
                    if (state.equals(NetworkInfo.State.CONNECTED) && System.currentTimeMillis() - this.lastConnectTime >= 5000) {
                        this.lastConnectTime = System.currentTimeMillis();
                        if (!this.initialized) {
                            this.initialized = true;
                        }
                    }
                }
            }
        }
    }
}
