/*
 * Callback that DownloadServiceImpl calls on its handler thread for each download event.
 */
package com.android.shuguotalk_lib.download;

public interface IDownloadObserver {
	void onDownloadEvent(int eventType, DownloadResource resource, int info);
}
