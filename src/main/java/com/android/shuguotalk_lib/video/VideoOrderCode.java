/*
 * Holds one video order code with its status and creation time; the order code service sets the
 * time as epoch milliseconds in a string.
 */
package com.android.shuguotalk_lib.video;

public class VideoOrderCode {

	private String videoOrderCode;
	/**
	 * Public, yet also exposed through getStatus and setStatus; the service sets 0 on each new
	 * code.
	 */
	public int status;
	private String createTime;

	public String getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}

	public String getVideoOrderCode() {
		return videoOrderCode;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setVideoOrderCode(String videoOrderCode) {
		this.videoOrderCode = videoOrderCode;
	}

	@Override
	public String toString() {
		return "VideoOrderCode{" + "status=" + status + ", videoOrderCode='"
				+ videoOrderCode + '\'' + ", createTime='" + createTime + '\''
				+ '}';
	}
}
