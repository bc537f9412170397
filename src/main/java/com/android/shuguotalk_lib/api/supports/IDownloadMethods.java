package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.download.DownloadResource;
import com.android.shuguotalk_lib.download.IDownloadObserver;

/**
 * Download operations keyed by DownloadResource; each control call returns a boolean for whether
 * the request took effect.
 */
public interface IDownloadMethods {

	/**
	 * 添加下载
	 * @param resource
	 * @return
	 */
	public boolean newDownload(DownloadResource resource);
	
	/**
	 * 暂停下载
	 * @param resource
	 * @return
	 */
	public boolean stopDownload(DownloadResource resource);
	
	/**
	 * 继续下载
	 * @param resource
	 * @return
	 */
	public boolean continueDownload(DownloadResource resource);
	
	/**
	 * 删除下载
	 * @param resource
	 * @return
	 */
	public boolean deleteDownload(DownloadResource resource);
	
	/**
	 * 根据某个下载的url来获取下载数据对象
	 * @param url 下载的链接地址
	 * @return
	 */
	public DownloadResource getDownloadResourceByUrl(String url);
	
	/**
	 * Registers a callback for download progress and state changes.
	 */
	public void registerObserver(IDownloadObserver observer);
	
	/**
	 * Removes a callback added with registerObserver.
	 */
	public void unregisterObserver(IDownloadObserver observer);
}
