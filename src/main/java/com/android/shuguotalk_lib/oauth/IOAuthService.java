/*
 * Login contract: start with a Context, log in by password, by key or with extra fields, let
 * observers hear the results, and set the current token.
 */
package com.android.shuguotalk_lib.oauth;

import android.content.Context;

import java.util.Map;

/**
 * Login of the talk account against the data server.
 */
public interface IOAuthService {

    void start(Context context);

    void doLogin(String username, String password);

    void doLoginByKey(String username, String authKey);

    void doLoginExt(String username, String password, Map<String, Object> ext);

    void registerObserver(IOAuthObserver observer);

    void unregisterObserver(IOAuthObserver observer);

    void setOAuthToken(OAuthToken token);
}
