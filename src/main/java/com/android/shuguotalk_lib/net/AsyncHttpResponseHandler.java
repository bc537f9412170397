package com.android.shuguotalk_lib.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Callbacks of one request. A handler made on a thread with a Looper gets its callbacks on that
 * thread; otherwise on the main thread.
 */
public class AsyncHttpResponseHandler {

    private final Handler handler;

    public AsyncHttpResponseHandler() {
        // Looked up in the constructor, so callbacks go to the thread that created the handler,
        // not the one that ran the request.
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void onSuccess(String content) {
    }

    /**
     * Forwards to the one-argument form; overriding this form without calling super leaves that
     * one uncalled.
     */
    public void onSuccess(int statusCode, String content) {
        onSuccess(content);
    }

    public void onFailure(Throwable error) {
    }

    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    void sendSuccess(final int statusCode, final String content) {
        post(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, content);
            }
        });
    }

    void sendFailure(final Throwable error, final String content) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(error, content);
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
