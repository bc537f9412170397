package com.android.shuguotalk_mqtt;

/**
 * Told on each tick of a timer registered with SGMmiTimer, with the tag it was registered with.
 */
public interface SGMmiTimerListener {
    /**
     * Runs on the main thread, as the receiver's onReceive does. The tag is passed back exactly as
     * it was registered, null included.
     */
    void onMmiTimer(Object tag);
}
