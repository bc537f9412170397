/*
 * Carries one call from a mobile client: the class name and method name to run, a context id, the
 * client and user objects, and an ordered list of parameters for that method.
 */
package com.garrafen.mobile.core.dto;

import com.garrafen.mobile.core.bo.MobileClient;
import com.garrafen.mobile.core.bo.MobileUser;

import java.util.ArrayList;

/**
 * 通用请求类
 *
 */
public class MobileRequest {
    private String className;
    private String methodName;
    private String contextId;

    private MobileClient client;
    private MobileUser mobileUser;
    
	/**
	 * Created empty in the constructor, so a freshly built request has an empty list rather than
	 * null.
	 */
	private ArrayList<Object> params = null;
	
	public MobileRequest() {
		params = new ArrayList<Object>() ;
	}

	public String getClassName() {
		return className;
	}
	
	public MobileClient getClient() {
		return client;
	}
	
	public String getContextId() {
		return contextId;
	}

	public String getMethodName() {
		return methodName;
	}

	public MobileUser getMobileUser() {
		return mobileUser;
	}

	/**
	 * Returns the live list itself, so callers can append parameters without calling the setter.
	 */
	public ArrayList<Object> getParams() {
		return params;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setClient(MobileClient client) {
		this.client = client;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setMobileUser(MobileUser mobileUser) {
		this.mobileUser = mobileUser;
	}

	public void setParams(ArrayList<Object> params) {
		this.params = params;
	}

}
