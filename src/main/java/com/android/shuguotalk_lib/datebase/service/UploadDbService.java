/*
 * Declares storage for two kinds of pending uploads, regular files and offline videos. Each kind
 * is read as a map keyed by long id and deleted through a list of ids.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import java.util.List;
import java.util.Map;

public interface UploadDbService {
	void insertUploadFile(UploadFileInfo info);

	void insertOfflineVideo(UploadOfflineVideoInfo info);

	/**
	 * Takes the task number as a String, whereas the other update methods take a long.
	 */
	void updateUploadUrl(String taskNum, String url);

	Map<Long, UploadFileInfo> getUploadFiles();

	void deleteUploadFiles(List<Long> deletedIds);

	void updateFileStatus(long taskNum, int status);

	void updateFilePath(long taskNum, String filePath);

	Map<Long, UploadOfflineVideoInfo> getOfflineVideos();

	void deleteOfflineVideos(List<Long> removeIds);

	void updateOfflineVideoStatus(long record, int status);
}
