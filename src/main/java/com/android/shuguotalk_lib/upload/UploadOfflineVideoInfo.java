/*
 * Extends the upload record with offline-video details: task and sub-task numbers, duration, the
 * consulting person's name and code, an offline-mode flag, a live name and a live sequence. It
 * adds no equality of its own, so identity still rests on the inherited fileId and uploadType. The
 * inherited getClass check keeps its instances unequal to plain UploadFileInfo records.
 */
package com.android.shuguotalk_lib.upload;

import java.util.Arrays;

public class UploadOfflineVideoInfo extends UploadFileInfo{
    /**
     * 任务单号
     */
    private String mTaskNo = null;
    /**
     * 任务子单号
     */
    private String mSubTaskNo = null;
    /**
     * 时长
     */
    private long mDuration = 0;
    /**
     * 会诊人姓名
     */
    private String mReferUserName = null;
    /**
     * 会诊人专家编号
     */
    private String mReferUserCode = null;
    /**
     * 是否离线发送
     */
    private int mModeOffline = 1;
    /**
     * 会诊名称
     */
    private String mReferLiveName = null;

    /**
     * Like the other added string fields it starts null and changes only through its setter.
     */
    private String mLiveseq = null;


    public String getTaskNo() {
        return mTaskNo;
    }

    public void setTaskNo(String taskNo) {
        mTaskNo = taskNo;
    }

    public String getSubTaskNo() {
        return mSubTaskNo;
    }

    public void setSubTaskNo(String subTaskNo) {
        mSubTaskNo = subTaskNo;
    }

    /**
     * Duration starts at 0 until setDuration is called.
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public String getReferUserName() {
        return mReferUserName;
    }

    public void setReferUserName(String referUserName) {
        mReferUserName = referUserName;
    }

    public String getReferUserCode() {
        return mReferUserCode;
    }

    public void setReferUserCode(String referUserCode) {
        mReferUserCode = referUserCode;
    }

    /**
     * Returns an int flag rather than a boolean; it starts at 1, and setModeOffline stores any
     * value unchecked.
     */
    public int isModeOffline() {
        return mModeOffline;
    }

    public void setModeOffline(int modeOffline) {
        mModeOffline = modeOffline;
    }

    public String getReferLiveName() {
        return mReferLiveName;
    }

    public void setReferLiveName(String referLiveName) {
        mReferLiveName = referLiveName;
    }

    public String getLiveseq() {
        return mLiveseq;
    }

    public void setLiveseq(String liveseq) {
        mLiveseq = liveseq;
    }

    @Override
    public String toString() {
        // The base fields are private, so they are read through super getters in the same order as
        // UploadFileInfo.toString, then the offline fields are appended. The prefix still reads
        // UploadFileInfo, so log output does not name the subclass, and mReferUserName,
        // mReferUserCode and mDuration are not printed.
        return "UploadFileInfo{" +
                "fileId=" + super.getFileId() + "uid=" + super.getuId() +
                ", localPath='" + super.getLocalPath() + '\'' +
                ", remotePath='" + super.getRemotePath() + '\'' +
                ", remoteSavePath='" + super.getRemoteSavePath() + '\'' +
                ", uploadType=" + super.getUploadType() +
                ", photoByte=" + Arrays.toString(super.getPhotoByte()) +
                ", createTime='" + super.getCreateTime() + '\'' +
                ", state=" + super.getState() +
                ", des='" + super.getDes() + '\'' +
                ", latitude=" + super.getLatitude() +
                ", longitude=" + super.getLongitude() +
                ", altitude=" + super.getAltitude() +
                ", address='" + super.getAddress() + '\'' +
                ", FileSize=" + super.getFileSize() +
                ", currentByte=" + super.getCurrentByte() +
                ", fileName='" + super.getFileName() + '\'' +
                ", fileType='" + super.getFileType() + '\'' +
                ", failUploadMsg='" + super.getFailUploadMsg() + '\'' +
                ", localuploadFilePath='" + super.getLocaluploadFilePath() + '\'' +
                ", taskno ='" + getTaskNo() + '\'' +
                ", tasksubno ='" + getSubTaskNo() + '\'' +
                ", mModeOffline ='" + isModeOffline() + '\'' +
                ", ReferLiveName ='" + getReferLiveName() + '\'' +
                ", ReferLiveName ='" + getLiveseq() + '\'' +
                '}';
    }
}
