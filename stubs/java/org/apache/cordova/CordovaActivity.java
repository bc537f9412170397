// Stand-in for the app's fork of Apache Cordova's CordovaActivity (org.apache.cordova): an
// AppCompatActivity that shows a toolbar view over a WebView, loads pages into it and runs the
// plugins named in config.xml (the file set by setConfigpath, else res/xml/config.xml:
// <feature name="Service"><param name="android-package" value="class"/></feature>).
// Page JavaScript calls _cordovaNative.exec(service, action, callbackId, argsJson); results come
// back as cordova.callbackFromNative(callbackId, isSuccess, status, [message], keepCallback).
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class CordovaActivity extends AppCompatActivity implements CordovaInterface {
    private static final String TAG = "CordovaActivity";

    private WebView appView;
    private LinearLayout root;
    private String configPath;
    private final Map<String, String> pluginClasses = new HashMap<>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<>();
    private final SparseArray<CordovaPlugin> permissionRequests = new SparseArray<>();
    private CordovaPlugin activityResultCallback;
    private HandlerThread bridgeThread;
    private Handler bridge;

    /** The config.xml file to read plugins from; call before onCreate. */
    public void setConfigpath(String path) {
        configPath = path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
        // Plugins run on their own thread with a looper, so they may block or post to a Handler.
        bridgeThread = new HandlerThread("CordovaBridge");
        bridgeThread.start();
        bridge = new Handler(bridgeThread.getLooper());

        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageFinished();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    receiveError();
                }
            }
        });
        appView.addJavascriptInterface(new Bridge(), "_cordovaNative");
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(appView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    /** Shows the given toolbar view above the page. */
    public void setToolbar(View toolbar) {
        root.addView(toolbar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    /** Called when the page starts loading. */
    public void pageStarted() {
    }

    /** Called when the page has loaded. */
    public void pageFinished() {
    }

    /** Called when the page could not be loaded. */
    public void receiveError() {
        Log.w(TAG, "page failed to load: " + appView.getUrl());
    }

    private void loadConfig() {
        try {
            XmlPullParser p;
            if (configPath != null && new File(configPath).isFile()) {
                p = Xml.newPullParser();
                p.setInput(new FileReader(configPath));
            } else {
                int id = getResources().getIdentifier("config", "xml", getPackageName());
                if (id == 0) {
                    return;
                }
                p = getResources().getXml(id);
            }
            String feature = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("feature".equals(p.getName())) {
                    feature = p.getAttributeValue(null, "name");
                } else if ("param".equals(p.getName()) && feature != null
                        && "android-package".equals(p.getAttributeValue(null, "name"))) {
                    pluginClasses.put(feature, p.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read config.xml", e);
        }
    }

    private synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        String cls = pluginClasses.get(service);
        if (plugin == null && cls != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(cls).newInstance();
                plugin.cordova = this;
                plugins.put(service, plugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "cannot make plugin " + cls, e);
            }
        }
        return plugin;
    }

    void exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callback = new CallbackContext(callbackId, this);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(argsJson), callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    void sendResult(String callbackId, PluginResult result) {
        final String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + (result.status == PluginResult.Status.OK) + "," + result.status.ordinal() + ",["
                + result.encodedMessage + "]," + result.getKeepCallback() + ");";
        runOnUiThread(() -> {
            if (appView != null) {
                appView.evaluateJavascript(js, null);
            }
        });
    }

    private class Bridge {
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson) {
            // Calls queue on one bridge thread and run in order, so a slow plugin holds back the
            // rest. Cordova runs exec on the WebView's JavaScript bridge thread instead.
            bridge.post(() -> CordovaActivity.this.exec(service, action, callbackId, argsJson));
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        runOnUiThread(() -> startActivityForResult(intent, requestCode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // A second request with the same code replaces the waiting plugin here. Cordova gives each
        // request its own internal code.
        permissionRequests.put(requestCode, plugin);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CordovaPlugin plugin = permissionRequests.get(requestCode);
        permissionRequests.remove(requestCode);
        if (plugin != null) {
            try {
                plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                Log.e(TAG, "permission result", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (appView != null) {
            appView.destroy();
            appView = null;
        }
        if (bridgeThread != null) {
            bridgeThread.quitSafely();
        }
        super.onDestroy();
    }
}
