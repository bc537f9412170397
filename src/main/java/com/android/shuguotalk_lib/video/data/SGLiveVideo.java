package com.android.shuguotalk_lib.video.data;

/**
 * A live stream of a group member (MobileUserMediaFile/findStreamingList): the member's uid, the
 * stream URL and its work mode.
 */
public class SGLiveVideo {

    /**
     * A string here, unlike the int uid of message.data.User.
     */
    private String uid;
    private String videoUrl;
    private String workmode;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getWorkmode() {
        return workmode;
    }

    public void setWorkmode(String workmode) {
        this.workmode = workmode;
    }
}
