package com.android.shuguotalk_lib.oauth;

/**
 * Access token of the talk account: token and secret go with every request as oauth_token and
 * oauth_token_secret; uid is the account's user id.
 */
public class OAuthToken {

    private final String token;
    private final String secret;
    private final long expiresIn;
    private final String uid;

    public OAuthToken(String token, String secret, long expiresIn, String uid) {
        this.token = token;
        this.secret = secret;
        this.expiresIn = expiresIn;
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // Leaves out token and secret so logging the object does not print them.
        return "OAuthToken{uid=" + uid + ", expiresIn=" + expiresIn + "}";
    }
}
