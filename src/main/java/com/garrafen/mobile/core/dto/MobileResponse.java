/*
 * Result sent back for a mobile request: a status code with its user-facing message, the invoked
 * method's return value, the client and user objects, a session id and a page count. The status
 * setter also writes the message, so status and message stay paired unless setMsg is called
 * afterwards.
 */
package com.garrafen.mobile.core.dto;

import com.garrafen.mobile.core.bo.MobileClient;
import com.garrafen.mobile.core.bo.MobileUser;

/**
 * 通用响应类
 *
 */
public class MobileResponse {
	/**
	 * Starts as NORMAL while msg stays null; nothing calls setStatuCode at construction, so msg is
	 * only filled when that setter or setMsg runs.
	 */
	private StatusCode statuCode = StatusCode.NORMAL;
	private String msg ;
	private Object methodReturn ;
	private MobileClient mobileClient;
	private MobileUser mobileUser;
	private String sessionId;
	private int colsePageNum = 0;
	
	
	
	public int getColsePageNum() {
		return colsePageNum;
	}

	public Object getMethodReturn() {
		return methodReturn;
	}

	public MobileClient getMobileClient() {
		return mobileClient;
	}

	public MobileUser getMobileUser() {
		return mobileUser;
	}

	public String getMsg() {
		return msg;
	}

	public String getSessionId() {
		return sessionId;
	}

	public StatusCode getStatuCode() {
		return statuCode;
	}

	public void setColsePageNum(int colsePageNum) {
		this.colsePageNum = colsePageNum;
	}

	public void setMethodReturn(Object methodReturn) {
		this.methodReturn = methodReturn;
	}

	public void setMobileClient(MobileClient mobileClient) {
		this.mobileClient = mobileClient;
	}

	public void setMobileUser(MobileUser mobileUser) {
		this.mobileUser = mobileUser;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setStatuCode(StatusCode statuCode) {
		this.statuCode = statuCode;
		// Overwrites msg with fixed Chinese text for each code; for example SESSIONTIMEOUT gives
		// the session-timeout prompt and NORMAL gives an empty string. A null argument is stored
		// first, then makes this switch throw NullPointerException.
		switch (statuCode){
			case NORMAL:
				this.setMsg("");
				break;
			case LOGINERROR:
				this.setMsg("用户名或密码错误！");	;
				break;
			case UNLINKMOBILE:
				this.setMsg("您的信息已收集正在审核！");	;
				break;
			case UNVERIFY:
				this.setMsg("正在审核您的信息！");	;
				break;
			case CLIENTUNVERIFY:
				this.setMsg("正在审核您的移动设备！");	;
				break;
			case USERUNVERIFY:
				this.setMsg("正在审核您的账户信息！");	;
				break;
			case USERLOCK:
				this.setMsg("您的账号已被锁定无法在本机上继续使用！");	;
				break;
			case CLIENTLOCK:
				this.setMsg("您的移动设备已被锁定！");	;
				break;	
			case USERNOTMATCHMOBILE:
				this.setMsg("账号与移动设备未绑定无法使用！");	;
				break;	
			case SESSIONTIMEOUT:
				this.setMsg("Session超时请重新登录!");	;
				break;
			case NOPERMIT:
				this.setMsg("您没有对应权限！");	;
				break;
			// Every current constant has its own case, so this branch runs only for constants
			// added later without one.
			default:
				this.setMsg("");
				break;
		}
	}

	public enum StatusCode {
   		NORMAL,	//正常
   		LOGINERROR,//登录错误，用户名或密码错误
   		UNLINKMOBILE,//移动设备未收集
   		UNVERIFY,//用户未审核
   		CLIENTUNVERIFY,//移动设备未审核
   		USERUNVERIFY,//账户信息未审核
   		CLIENTLOCK,//移动设备被锁
   		USERLOCK,//账号被锁
   		USERNOTMATCHMOBILE,//账号与移动设备未绑定
   		SESSIONTIMEOUT,//session超时
   		NOPERMIT//没有对应权限
   }

}
