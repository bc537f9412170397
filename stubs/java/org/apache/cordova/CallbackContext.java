// Stand-in for Apache Cordova's CallbackContext (org.apache.cordova): answers one JavaScript call;
// after a result without keepCallback, later results are dropped.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final CordovaActivity host;
    private boolean finished;

    CallbackContext(String callbackId, CordovaActivity host) {
        this.callbackId = callbackId;
        this.host = host;
    }

    public void sendPluginResult(PluginResult result) {
        synchronized (this) {
            if (finished) {
                Log.w("CordovaPlugin", "Attempted to send a second callback for ID: " + callbackId);
                return;
            }
            finished = !result.getKeepCallback();
        }
        host.sendResult(callbackId, result);
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
