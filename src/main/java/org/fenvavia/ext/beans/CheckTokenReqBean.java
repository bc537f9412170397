/*
 * Request bean holding the token-check fields. UserInterfaceImp reads them for business code 3,
 * putting code at the top level of the JSON body and the other seven fields under a nested body
 * object. Setters store values unchanged, with no null checks or defaults.
 */
package org.fenvavia.ext.beans;

public class CheckTokenReqBean extends RequestBean{
	
    private static final long serialVersionUID = 1L;


	/** 应用信息 */
    private String appInfo;
    
    /** app包名 */
    private String appPackage;
    
    /** 业务数据 */
    private String code;
    
    /** 用户号码 */
    private String consumerId;
    
    /** 用户手机imei */
    private String imei;
    
    /** 操作系统版本 */
    private String osVer;
    
    /** 手机型号 */
    private String phoneModel;
    
    /** token */
    private String ssoToken;

	public String getAppInfo() {
		return appInfo;
	}

	public String getAppPackage() {
		return appPackage;
	}

	/**
	 * Becomes the top-level "code" field and is the only field the request log prints.
	 */
	public String getCode() {
		return code;
	}

	public String getConsumerId() {
		return consumerId;
	}

	public String getImei() {
		return imei;
	}

	public String getOsVer() {
		return osVer;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public String getSsoToken() {
		return ssoToken;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setConsumerId(String consumerId) {
		this.consumerId = consumerId;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setOsVer(String osVer) {
		this.osVer = osVer;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public void setSsoToken(String ssoToken) {
		this.ssoToken = ssoToken;
	}

    
}
