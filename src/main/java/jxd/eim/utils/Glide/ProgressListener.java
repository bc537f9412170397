/*
 * Callback that receives an image download's progress as an integer percent.
 */
package jxd.eim.utils.Glide;

/**
 * 实现百分比监听
 */

public interface ProgressListener {
    void onProgress(int progress);
}
