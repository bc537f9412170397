package com.android.shuguotalk_lib.download;

import com.android.shuguotalk_lib.Startable;

/**
 * Download control: each call moves a resource between paused, downloading, completed, failed and
 * deleted, and observers are told of the change.
 */
public interface IDownloadService extends Startable {
	/**
	 * Continue to download a file.
	 * 
	 * @param resource
	 *            ,the file to download
	 */
	void continueDownload(DownloadResource resource);

	/**
	 * Delete a file from download list. If the file still downloading or
	 * waitting the downloading, a callback should be called.
	 */
	void deleteDownload(DownloadResource resource);

	/**
	 * Get download resource by url
	 */
	DownloadResource getDownloadResourceByUrl(String url);

	/**
	 * New a file to download.
	 * 
	 * @param resource
	 *            ,the file to download
	 */
	void newDownload(DownloadResource resource);

	/**
	 * Register a download observer.
	 */
	void registerObserver(IDownloadObserver observer);

	/**
	 * Pause a file download. If the file still downloading, callback should be
	 * be called.
	 */
	void stopDownload(DownloadResource resource);

	/**
	 * Unregister a download observer.
	 */
	void unregisterObserver(IDownloadObserver observer);
}
