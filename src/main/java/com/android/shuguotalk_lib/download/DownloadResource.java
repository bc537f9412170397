/*
 * Holds the data for one downloadable resource: its kind, source URL, target file, byte progress
 * and state. It has getters and setters and no behaviour of its own. State values come from the
 * STATE_ constants and the download type from the DOWNLOAD_TYPE_ strings, but the class enforces
 * neither, so callers must keep them consistent.
 */
package com.android.shuguotalk_lib.download;

public class DownloadResource {
	// 初始化
	public static final int STATE_INIT = 0;
	// 正在下载中
	public static final int STATE_PROGRESS = 1;
	// 下载完成
	public static final int STATE_SUCCESS = 2;
	// 下载失败
	public static final int STATE_FAILED = 3;
	// 暂停下载
	public static final int STATE_PAUSED = 4;
	// 删除
	public static final int STATE_DELETED = 5;

	// 下载类型:im_attach:聊天消息附件
	public static final String DOWNLOAD_TYPE_IM_ATTACH = "im_attach";
	// 下载类型:upgrade:升级包
	public static final String DOWNLOAD_TYPE_UPGRADE = "upgrade";

	// 附件消息内容
	private String attachInfo;
	// 下载类型
	private String downloadType;
	// 下载链接
	private String url;
	// 该资源标识符
	private String fileId;
	// 文件真实路径
	private String filePath;
	// 文件名
	private String fileName;
	// 文件类型
	private String fileType;
	// 描述
	private String description;
	// 当前下载的字节数
	private long currByte;
	// 内容总大小
	private long contentSize;
	// 状态属性
	private int state;
	// 重试次数
	private int retryCount;

	public String getAttachInfo() {
		return attachInfo;
	}

	public long getContentSize() {
		return contentSize;
	}

	public long getCurrByte() {
		return currByte;
	}

	public String getDescription() {
		return description;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public String getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileType() {
		return fileType;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}

	public void setAttachInfo(String attachInfo) {
		this.attachInfo = attachInfo;
	}

	/**
	 * Neither this setter nor setCurrByte compares the two values, so currByte can exceed
	 * contentSize if a caller sets it that way.
	 */
	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public void setCurrByte(long currByte) {
		this.currByte = currByte;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * Stored as given, since no bound or increment logic lives here, so counting retries is left
	 * to the caller.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Expects one of the STATE_ constants.
	 */
	public void setState(int state) {
		// Any int is accepted, including values outside the 0 to 5 range covered by the STATE_
		// constants.
		this.state = state;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
