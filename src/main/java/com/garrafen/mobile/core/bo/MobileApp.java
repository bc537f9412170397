/*
 * Plain mutable holder for an app release's download link, version code and version explanation
 * text; each getter returns what its setter last stored, or null before any set.
 */
package com.garrafen.mobile.core.bo;

public class MobileApp {

	private String downloadUrl;
    
	private String versionCode;
	
	private String versionExplain;

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getVersionExplain() {
		return versionExplain;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionExplain(String versionExplain) {
		this.versionExplain = versionExplain;
	}



}
