/*
 * Mutable record describing one image, file or offline-video upload: its type, state, local and
 * remote paths, raw photo bytes, location, size, transferred byte count and failure text. Identity
 * for equals and hashCode rests only on fileId and uploadType, so records can sit in hash-based
 * collections while their other fields change. Fields are set through plain setters, except
 * latitude, longitude and altitude, which setLocation writes together.
 */
package com.android.shuguotalk_lib.upload;

import java.util.Arrays;

/**
 * 图片/文件上传对象
 */
public class UploadFileInfo {
    /**
     * uploadType defaults to TYPE_FILE below, and these values are compared as plain ints, so
     * equals treats two records with the same fileId but different types as distinct.
     */
    public static final int TYPE_USER_PHOTO = 0; //头像(个人图像和组图像)类型
    public static final int TYPE_GROUP_PHOTO = 1;  //组图像
    public static final int TYPE_FILE = 2;  //文件
    public static final int TYPE_TASK_PHOTO = 3;
    public static final int TYPE_OFFLINE_VIDEO = 4;

    /**
     * STATE_INIT is the starting value of state; the numbers do not follow the call order
     * (STATE_START is 4 while STATE_PROGRESS is 0), so test states with == rather than ordering
     * comparisons.
     */
    public static final int STATE_INIT = -1;
    public static final int STATE_PROGRESS = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_CANCEL = 3;
    public static final int STATE_START = 4;

    /**
     * fileType defaults to FILE_TYPE_IMAGE; setFileType stores any string without checking it
     * against these three.
     */
    public static final String FILE_TYPE_IMAGE = "image";
    public static final String FILE_TYPE_VIDEO = "video";
    public static final String FILE_TYPE_RECORDING = "recording";

    private String uId = null;
    /**
     * fileId defaults to 0, so two new records of the same uploadType compare equal until their
     * ids are set.
     */
    private long fileId = 0;
    
    // 本地文件路径
    private String localPath = null;
    // 服务器端文件地址
    private String remotePath = null;
    // 服务器端存储地址
    private String remoteSavePath = null;
    
    // 上传类型，取值为 TYPE_USER_PHOTO、TYPE_GROUP_PHOTO、TYPE_FILE 等
    private int uploadType = TYPE_FILE;
    
    // 头像数据
    private byte[] photoByte;
    // 时间
    private String createTime;
    // 上传状态，取值为 STATE_* 常量
    private int state = STATE_INIT;

    private String des;
    /**
     * The location fields have no individual setters and stay 0.0 until setLocation is called.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private String address;


    /**
     * 取值为 video、recording、image 三种类型
     */
    private String fileType= FILE_TYPE_IMAGE;
    /**
     * Capitalized field reached only through setFileSize and getFileSize.
     */
    private long FileSize;

    private long currentByte;
    
    /**
     * 原始的名字
     */
    private String fileName;
    /**
     * 失败信息
     */
    private String failUploadMsg;

    private String localuploadFilePath;//上传用的本地文件路径
    /**
     * 比较两个上传文件是否相等
     * 以 fileId、uploadType 为依据来进行判断
     * @return 是否相等 boolean
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an UploadOfflineVideoInfo never equals a
        // plain UploadFileInfo, even with the same fileId and uploadType.
        if (o == null || getClass() != o.getClass()) return false;

        UploadFileInfo that = (UploadFileInfo) o;

        // Paths, state and every other field are ignored, so records differing only in progress or
        // path are equal.
        if (fileId != that.fileId)
            return false;

        return uploadType == that.uploadType;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit fileId into an int by XORing its high and low halves, then mixes in
        // uploadType; e.g. fileId 0x100000002 gives 2 ^ 1 = 3, and with TYPE_FILE the result is 31
        // * 3 + 2 = 95. It uses the same two fields as equals, which keeps the two consistent.
        int result = (int) (fileId ^ (fileId >>> 32));
        result = 31 * result + uploadType;
        return result;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemoteSavePath() {
        return remoteSavePath;
    }

    public void setRemoteSavePath(String remoteSavePath) {
        this.remoteSavePath = remoteSavePath;
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * The array reference itself is returned and stored, so changes a caller makes to the array
     * afterwards show through this record.
     */
    public byte[] getPhotoByte() {
        return photoByte;
    }

    public void setPhotoByte(byte[] photoByte) {
        this.photoByte = photoByte;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * Writes all three coordinates at once; there is no way to set only one of them.
     */
    public void setLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getCurrentByte() {
        return currentByte;
    }

    public void setCurrentByte(long currentByte) {
        this.currentByte = currentByte;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        FileSize = fileSize;
    }

    public long getFileSize() {
        return FileSize;
    }

    public void setFailUploadMsg(String failUploadMsg) {
        this.failUploadMsg = failUploadMsg;
    }

    public String getFailUploadMsg() {
        return failUploadMsg;
    }

    public String getLocaluploadFilePath() {
        return localuploadFilePath;
    }

    public void setLocaluploadFilePath(String localuploadFilePath) {
        this.localuploadFilePath = localuploadFilePath;
    }

    /**
     * reserve is left out of toString, equals and hashCode.
     */
    private String reserve;

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    @Override
    public String toString() {
        // photoByte is printed in full through Arrays.toString, which yields null when no photo is
        // set.
        return "UploadFileInfo{" +
                "fileId=" + fileId +
                "uid=" + uId +
                ", localPath='" + localPath + '\'' +
                ", remotePath='" + remotePath + '\'' +
                ", remoteSavePath='" + remoteSavePath + '\'' +
                ", uploadType=" + uploadType +
                ", photoByte=" + Arrays.toString(photoByte) +
                ", createTime='" + createTime + '\'' +
                ", state=" + state +
                ", des='" + des + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", address='" + address + '\'' +
                ", FileSize=" + FileSize +
                ", currentByte=" + currentByte +
                ", fileName='" + fileName + '\'' +
                ", fileType='" + fileType + '\'' +
                ", failUploadMsg='" + failUploadMsg + '\'' +
                ", localuploadFilePath='" + localuploadFilePath + '\'' +
                '}';
    }
}
