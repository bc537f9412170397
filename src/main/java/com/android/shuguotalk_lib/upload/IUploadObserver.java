/*
 * Callback contract through which an upload's start, percentage progress, success, failure code
 * and cancellation are reported for each UploadFileInfo.
 */
package com.android.shuguotalk_lib.upload;

/**
 * 上传监听接口
 */
public interface IUploadObserver {
    void onStartUpload(UploadFileInfo info);

    void onProgress(UploadFileInfo info, int percent);

    void onSuccess(UploadFileInfo info);

    void onFailed(UploadFileInfo info, int failedType);

    void onCancelUpload(UploadFileInfo info);
}
