package org.fenvavia.nsq;

/**
 * 播放本地语音回调接口
 */
public interface OnLocalSoundListener {
    /**
     * 播放开始
     *
     * @param path 文件路径
     */
    void onStart(String path);

    /**
     * 播放过程中由于接收到了临时组呼或者按了按压说话按钮(PTT)，需要停止本地语音播放
     */
    void onInterrupt();

    /**
     * 播放完成
     *
     * @param path 文件路径
     */
    void onComplete(String path);
}
