/*
 * Holds one signed-in user's profile, login credentials, OAuth token pair and department in
 * memory, along with checks for login state, verification and company derived from them.
 * AccountStore.load fills it through the setters. getAccessToken and setAccessToken convert to and
 * from the library OAuthToken, and toString masks the secret fields so the object can be logged.
 */
package com.android.shuguotalk.account;

import android.text.TextUtils;

import com.android.shuguotalk_lib.oauth.OAuthToken;

/**
 * 账户信息
 */
public class AccountInfo {
    private String screenName;
    private String photo;
    private String loginName;
    private String loginPassword;
    private String loginState;
    private String token;
    private String tokenSecret;
    private String uid;
    private String departmentId;

    /**
     * Treats null and the empty string alike, so isVerified and toString handle unset fields the
     * same way as blank ones.
     */
    private boolean isEmpty(String accessToken) {
        return accessToken == null || accessToken.equals("");
    }

    /**
     * Resets only the profile, credentials and token pair; loginState, uid and departmentId keep
     * their values, so isLogined can still return true after clearing.
     */
    public void clear() {
        screenName = null;
        photo = null;
        loginName = null;
        loginPassword = null;
        token = null;
        tokenSecret = null;
    }

    /**
     * Builds a new OAuthToken from the stored token, secret and uid on each call.
     */
    public OAuthToken getAccessToken() {
        return new OAuthToken(token, tokenSecret, 0L, uid);
    }

    /**
     * The company id is the text before the first hyphen of departmentId: "12-7-3" gives "12",
     * "12" with no hyphen gives "12", and null or empty gives "".
     */
    public String getCompanyId() {
        if (TextUtils.isEmpty(departmentId)) {
            return "";
        } else {
            String[] deptArray = departmentId.split("-");
            return deptArray[0];
        }
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public String getLoginState() {
        return loginState;
    }


    public String getPhoto() {
        return photo;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Only the exact string "registered" counts as logged in; null, "unregistered" or any other
     * value gives false.
     */
    public boolean isLogined() {
        return "registered".equals(loginState);
    }

    /**
     * True when any one of token, secret or login name is non-empty, so a stored login name alone
     * is enough even without a token.
     */
    public boolean isVerified() {
        return !isEmpty(token) || !isEmpty(tokenSecret) || !isEmpty(loginName);
    }

    /**
     * The argument must not be null, since its getters are called directly; all three fields are
     * overwritten, with null if the token returns null.
     */
    public void setAccessToken(OAuthToken accessToken) {
        this.token = accessToken.getToken();
        this.tokenSecret = accessToken.getSecret();
        this.uid = accessToken.getUid();
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }



    public void setLoginInfo(String loginName, String loginPassword) {
        this.loginName = loginName;
        this.loginPassword = loginPassword;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public void setLoginState(String status) {
    	this.loginState = status;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setTokenAndSecret(String token, String tokenSecret, String uid) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.uid = uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AccountInfo [");
        builder.append("screenName=").append(screenName);
        builder.append(", photo=").append(photo);
        builder.append(", loginName=").append(loginName);
        builder.append(", loginState=").append(loginState);
        // A non-empty secret prints as "******" and an empty one as nothing, so the output shows
        // whether each is set without revealing it.
        builder.append(", loginPassword=").append(isEmpty(loginPassword) ? "" : "******");
        builder.append(", token=").append(isEmpty(token) ? "" : "******");
        builder.append(", tokenSecret=").append(isEmpty(tokenSecret) ? "" : "******");
        builder.append(",uid=").append(uid);
        builder.append("]");
        return builder.toString();
    }
}
