/*
 * Each login variant builds form fields and hands them to authorize, which posts them
 * asynchronously and turns the reply into one result for every registered observer. Observers are
 * notified from a snapshot, on the thread of the handler that authorize builds. start does
 * nothing, and setOAuthToken only passes the uid on to the database service.
 */
package com.android.shuguotalk_lib.oauth;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Login through the data server's Oauth/authorize: the credentials go as a form POST and the reply
 * {status, msg, data{oauth_token, oauth_token_secret, uid}} gives the token. The token set
 * afterwards also names the account's local database.
 */
public class SafeOAuthServiceImpl implements IOAuthService {

    private static final String TAG = "SafeOAuthServiceImpl";
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static SafeOAuthServiceImpl instance;

    private final List<IOAuthObserver> observers = new ArrayList<>();

    public static synchronized IOAuthService getInstance() {
        if (instance == null) {
            instance = new SafeOAuthServiceImpl();
        }
        return instance;
    }

    @Override
    public void start(Context context) {
    }

    @Override
    public void doLogin(String username, String password) {
        RequestParams params = new RequestParams();
        params.put("login", username);
        params.put("password", password);
        authorize(params);
    }

    @Override
    public void doLoginByKey(String username, String authKey) {
        // Same request as doLogin, with auth_key in place of password.
        RequestParams params = new RequestParams();
        params.put("login", username);
        params.put("auth_key", authKey);
        authorize(params);
    }

    @Override
    public void doLoginExt(String username, String password, Map<String, Object> ext) {
        RequestParams params = new RequestParams();
        params.put("login", username);
        params.put("password", password);
        if (ext != null) {
            for (Map.Entry<String, Object> e : ext.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as "null". An ext key
                // of "login" or "password" replaces the value set above, and a null key is
                // skipped.
                params.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        authorize(params);
    }

    private void authorize(RequestParams params) {
        // The handler is built here, so callbacks run on the calling thread if it has a Looper and
        // otherwise on the main thread.
        new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=Oauth&act=authorize"), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            JSONObject json = new JSONObject(content);
                            // Only status 1 counts as success.
                            if (json.getInt("status") == 1) {
                                JSONObject data = json.getJSONObject("data");
                                // expiresIn is always 0. A missing data field makes getJSONObject
                                // or getString throw, which gives result 2 with the exception's
                                // message.
                                OAuthToken t = new OAuthToken(data.getString("oauth_token"),
                                        data.getString("oauth_token_secret"), 0L, data.getString("uid"));
                                notifyResult(0, t, null);
                            } else {
                                // optString gives "" when msg is absent.
                                notifyResult(2, null, json.optString("msg"));
                            }
                        } catch (Exception e) {
                            notifyResult(2, null, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        MLog.e(TAG, "authorize failed: " + error);
                        // Reached on an I/O error or a non-2xx status; content is then the
                        // response body or the exception's message, and observers get result 1.
                        notifyResult(1, null, content);
                    }
                });
    }

    private void notifyResult(int result, OAuthToken t, String error) {
        List<IOAuthObserver> copy;
        synchronized (observers) {
            // The snapshot lets observers unregister inside onOAuthResult.
            copy = new ArrayList<>(observers);
        }
        for (IOAuthObserver observer : copy) {
            observer.onOAuthResult(result, t, error);
        }
    }

    @Override
    public void registerObserver(IOAuthObserver observer) {
        synchronized (observers) {
            // Duplicate observers are ignored.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    @Override
    public void unregisterObserver(IOAuthObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /** Names the local database after the token's account (shuguotalk_<uid>.db). */
    @Override
    public void setOAuthToken(OAuthToken token) {
        // A null token clears the uid.
        DefaultDBServiceImpl.setUid(token != null ? token.getUid() : null);
    }
}
