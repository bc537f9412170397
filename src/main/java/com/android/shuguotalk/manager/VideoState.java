/*
 * Lists states of video recording, reconnection and playback.
 */
package com.android.shuguotalk.manager;

public enum VideoState {
	//@formatter:off
	VIDEO_RECORDING,
	VIDEO_RECORD_STOP,
	VIDEO_RECONNECTING,
	VIDEO_PLAY_START,
	VIDEO_PLAY_STOP,
}
