package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.oauth.IOAuthObserver;
import com.android.shuguotalk_lib.oauth.OAuthToken;

import java.util.Map;

/**
 * 三方授权操作接口
 * 需要注意一下，因为SDK底层自带的TOKEN机制，如果用SDK里的META信息，从哪里拿就从哪里注册
 * 这里不需要再做回调注册和注销，使用成员变量记住回调Service就可以了。
 * 对于拿来授权应用认证的，有单独的注册和注销两个方法进行回调接口调用
 * 
 */
public interface IOAuthMethods {
	
	/**
	 * 直接登录
	 * @param username
	 * @param password
	 */
	public void doLogin(String username, String password);
	
	/**
	 * 使用授权码登录方式
	 * @param username
	 * @param auth_key
	 */
	public void doLoginByKey(String username, String auth_key);
	
	/**
	 * Login with username and password plus an ext map of extra parameters, for callers whose
	 * login needs fields beyond the fixed ones.
	 */
	public void doLoginExt(String username, String password, Map<String,Object> ext);
	
	/**
	 * 注册三方授权的观察者
	 * @param observer
	 */
	public void registerObserver(IOAuthObserver observer);
	
	/**
	 * 注销三方授权的观察者
	 * @param observer
	 */
	public void unregisterObserver(IOAuthObserver observer);
	
	/**
	 * 设置OAuth2授权
	 * @param oAuth2Token
	 */
	public void setAccessToken(OAuthToken oAuth2Token);
}
