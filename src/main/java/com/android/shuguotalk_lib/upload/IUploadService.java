/*
 * Contract of the upload service: observers are registered and removed, and uploads of a file
 * path, a Bitmap or an offline video are started with a parameter map and return a long. Uploads
 * are then queried, cancelled, retried or deleted by a long fileId, and the stored records can be
 * loaded as maps keyed by a long.
 */
package com.android.shuguotalk_lib.upload;

import android.graphics.Bitmap;

import com.android.shuguotalk_lib.Startable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IUploadService extends Startable {

    void registerObserver(IUploadObserver observer);

    void unRegisterObserver(IUploadObserver observer);

    /**
     * 重新上传
     */
    void retryUpload(String fileURL, UploadFileInfo uploadInfo, Map<String, String> params, boolean isVideo);


    long newUpload(String fileURL, UploadFileInfo uploadInfo, Map<String, String> params);

    /**
     * Overload adding a u_id string; UploadFileInfo also carries a uId field.
     */
    long newUpload(String fileURL, UploadFileInfo uploadInfo, Map<String, String> params, String u_id);

    long newOfflineVideoUpload(String fileURL, UploadOfflineVideoInfo uploadInfo, Map<String, String> params);


    long uploadFile(String filePath, int uploadType, Map<String, String> params);

    long uploadPhoto(Bitmap bitmap, int uploadType, Map<String, String> params);

    void cancelUpload(long fileId, boolean deleteFile);

    void deleteUpload(List<Long> fileIdList);

    void deleteOfflineVideo(List<Long> fileIdList);

    UploadFileInfo getFileInfoById(long uploadInfoid);
    
    Collection<UploadFileInfo> getUploadInfoByType(int type);

    boolean isUploading(long fileId);

    boolean isEnableAutoRetry(long fileId);

    Map<Long, UploadFileInfo> loadUploadDB();

    Map<Long, UploadOfflineVideoInfo> loadUploadOfflineVideoDB();

    void updateOfflineVideo(String tastNo,String liveSeq);

}
