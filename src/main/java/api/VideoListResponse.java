package api;

import java.util.List;

/**
 * Answer to a video list request: success 0 with the list, otherwise an error and its message.
 */
public interface VideoListResponse {
    /**
     * success is 0 or 1. errno holds the message text and is empty on success.
     */
    void onResult(int success, String errno, List<VideoInfo> values);
}
