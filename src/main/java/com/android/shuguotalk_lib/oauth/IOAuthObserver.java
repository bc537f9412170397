package com.android.shuguotalk_lib.oauth;

/**
 * Result of a login: result 0 with the token on success; otherwise 1 when the server could not be
 * reached and 2 when it refused the account, with its message in error.
 */
public interface IOAuthObserver {

    /**
     * token is null unless result is 0.
     */
    void onOAuthResult(int result, OAuthToken token, String error);
}
