package com.android.shuguotalk_lib.net;

/**
 * Posts a JSON body to a URL on the thread that runs it and calls the handler on that same thread;
 * if the first address cannot be reached the second one is tried.
 */
public class HttpThread implements Runnable {

    private static final String JSON = "application/json; charset=UTF-8";

    private final String json;
    private final String url;
    private final String backupUrl;
    private final AsyncHttpResponseHandler handler;

    public HttpThread(String json, String url, String backupUrl, AsyncHttpResponseHandler handler) {
        this.json = json;
        this.url = url;
        this.backupUrl = backupUrl;
        this.handler = handler;
    }

    @Override
    public void run() {
        AsyncHttpClient.Result r = AsyncHttpClient.request(url, JSON, json);
        // The backup is tried once, only after a failure (non-2xx included) and only when it
        // differs from the first address.
        if (r.error != null && backupUrl != null && !backupUrl.equals(url)) {
            r = AsyncHttpClient.request(backupUrl, JSON, json);
        }
        if (r.error == null) {
            // Called directly, not through sendSuccess, so callbacks run on the thread running
            // this Runnable, not on the handler's Looper.
            handler.onSuccess(r.code, r.content);
        } else {
            handler.onFailure(r.error, r.content);
        }
    }
}
