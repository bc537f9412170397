package com.android.shuguotalk_lib.api.supports;

import android.graphics.Bitmap;

import com.android.shuguotalk_lib.upload.IUploadObserver;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Upload module interface; most upload methods return a long id that the lookup, retry, cancel and
 * isUploading calls use.
 */
public interface IUploadMethods {
	
	/**
	 * Deletes offline video records whose ids are in the list.
	 */
	public void deleteOfflineVideo(List<Long> list);
	/**
	 * 上载照片功能，ACTIVITY传递一个BITMAP
	 * 和一个MULTITYPE，代表上传的类型：全局或组播等，
	 * 服务器编码规则：
	 * REQ_PARAM_GLOBAL_INIT    = "FFFFFFFFFFFFFFFF";
	 * REQ_PARAM_GROUP_INIT     = "F000000000000000";
	 * REQ_PARAM_SINGLE_INIT    = "00000000000000"; 
	 * @param photo 照片BITMAP
	 * @param multicomplicated 类型号
	 */
	
	public long uploadPhoto(Bitmap photo, int multicomplicated);
	
	/**
	 * Uploads the file at path with the given type code and returns the upload id used by the
	 * other calls here.
	 */
	public long uploadFile(final String path, int type);
	
	/**
	 * 主要为了重新上传发生异常的上传文件方法
	 * 这里加重负荷了有几点
	 * 1：FILE文件的指定路径要改
	 * 2：在异常一次以后，需要立即上传第二次，于是RECORD的状态还是
	 * NECESSITY的状态，ACTIAL依据配置文件与当前状态重新判断
	 * @param fileinfo 文件信息对象，注意原来的异常本地缓存文件需要先删除
	 * @param isDeleteCurrent 删除原来的 
	 */
	public void retryUpload(UploadFileInfo fileinfo,  boolean isDeleteCurrent);
	
	/**
	 * 根据一个ID获取文件的具体信息
	 * @param id
	 * @return
	 */
	public UploadFileInfo getFileInfoById(long id);
	
	/**
	 * 根据文件类型获取附件列表
	 * 并不是全部附件，以为全部附件中大多是发出去的
	 * @param type
	 * @return
	 */
	public Collection<UploadFileInfo> getUploadInfoByType(int type);

	/**
	 * 定期将上载队列的内容反查，比如进程意外终止，等一系列事件发生后，付出的代价
	 * 总的来说本方没有持久化上载队列的对象，所以只能在上载队列附件出现状况的情况下
	 * 进行重新上载操作
	 */
	public Map<Long, UploadOfflineVideoInfo> loadOfflineVideoUploadDB();
	/**
	 * Loads all upload records from the local database, keyed by upload id, as with
	 * loadOfflineVideoUploadDB.
	 */
	public Map<Long, UploadFileInfo> loadUploadDB();

	/**
	 * 注册上载 文件信息接口
	 * @param oservice
	 */
	public void registerObserver(IUploadObserver oservice);
	
	/**
	 * 注销上载 文件信息接口
	 * @param oservice
	 */
	public void unregisterObserver(IUploadObserver oservice);

	/**
	 * 取消上载
	 * @param uploadId 附件编号
	 * @param deleteFile 是否删除本地文件
	 */
	public void cancelUpload(long uploadId, boolean deleteFile);
	
	/**
	 * 是否可以自动重试
	 * @param uploadId
	 * @return
	 */
	public boolean isEnableAutoRetry(long uploadId);

	/**
	 * Updates the offline video task for trackId with deskId.
	 */
	public void updateOfflineVideoTask(String trackId, String deskId);
	/**
	 * Deletes the upload records whose ids are in the list.
	 */
	public void deleteUpload(List<Long> list);
	
	/**
	 * Queues an offline video upload and returns its id.
	 */
	public long newOfflineVideoUpload(UploadOfflineVideoInfo videoUpload);
	/**
	 * Queues an upload described by info and returns its id.
	 */
	public long newUpload(UploadFileInfo info);
	/**
	 * Same as newUpload(info), with an extra code passed to the upload.
	 */
	public long newUpload(UploadFileInfo info, String code);
	/**
	 * Reports whether the upload with this id is still in progress.
	 */
	public boolean isUploading(long uploadId);
}
